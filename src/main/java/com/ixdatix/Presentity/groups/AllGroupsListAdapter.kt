/*
 * Feeds the all-groups RecyclerView from a private list of row items that setData rebuilds. Each
 * holder gets the adapter's own click listener. That listener maps a holder position back to its
 * group and passes the tapped view on to the listener the caller supplied.
 */
package com.ixdatix.Presentity.groups

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R

class AllGroupsListAdapter(application: Application, private val _groupClickListener: OnGroupClickListener?) : RecyclerView.Adapter<AllGroupsGroupViewHolder>() {
    interface OnGroupClickListener {
        fun onGroupClicked(view: View, position: Int, group: UnmonitoredGroup)
    }

    private val groupViews: ArrayList<AllGroupsGroupViewInfo> = ArrayList<AllGroupsGroupViewInfo>()

    private val inflater = LayoutInflater.from(application)

    /**
     * The adapter holds this object strongly, so the holders' weak references to it stay valid for
     * as long as the adapter exists.
     */
    private val groupViewHolderClickListener = object : GroupViewHolderClickListener<AllGroupsGroupViewHolder> {
        override fun onGroupStateChanging(holder: AllGroupsGroupViewHolder, listening: Boolean, position: Int) {}
        override fun onItemClicked(holder: AllGroupsGroupViewHolder, view: View, position: Int, data: Any?) {
            // A click stops here when data is null or the position is negative, as for a row that
            // is no longer bound. Otherwise the position indexes groupViews directly.
            if (data == null || position < 0) return
            val groupViewInfo = groupViews[position]
            val group = groupViewInfo.group
            _groupClickListener?.onGroupClicked(view, position, group)
        }
    }

    fun setData(list: List<UnmonitoredGroup>?) {
        // A null or empty list leaves the adapter empty, and the full notify redraws every row.
        groupViews.clear()
        if (list != null && list.any()) {
            for (group in list) {
                val groupViewInfo = AllGroupsGroupViewInfo(group)
                groupViews.add(groupViewInfo)
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllGroupsGroupViewHolder {
        val layout = R.layout.all_groups_group_row
        val v = inflater.inflate(layout, parent, false)
        return AllGroupsGroupViewHolder(v, groupViewHolderClickListener)
    }

    override fun onBindViewHolder(holder: AllGroupsGroupViewHolder, position: Int) {
        holder.bind(groupViews[position])
    }

    override fun getItemCount(): Int {
        return groupViews.size
    }
}
