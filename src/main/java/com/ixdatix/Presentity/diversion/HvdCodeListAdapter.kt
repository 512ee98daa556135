/*
 * Feeds diversion codes into a RecyclerView, showing each code's name and description in an
 * hvd_code row. setData replaces the adapter's own list and redraws every row. Each view holder
 * reports clicks to one shared listener, which looks up the item at the clicked position and
 * passes view, position and item on to the caller's OnItemClickListener.
 */
package com.ixdatix.Presentity.diversion

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

class HvdCodeListAdapter(private val appContext: Application, private val _clickListener: OnItemClickListener) : RecyclerView.Adapter<HvdCodeViewHolder>() {

    private val _hvdCodes = ArrayList<HvdCodeInfo>()

    /**
     * The holder's position indexes the current list, so the item passed on is whatever occupies
     * that slot now. The extraData argument is ignored.
     */
    private val onItemClickedListener = object : ViewHolderClickListener<HvdCodeViewHolder> {
        override fun onItemClicked(holder: HvdCodeViewHolder, v: View, i: Int, extraData: Any) {
            _clickListener.onItemClicked(v, i, _hvdCodes[i])
        }
    }

    fun setData(newHvdCodes: List<HvdCodeInfo>) {
        // The new elements are copied into the adapter's own list, so later adds or removals on
        // the caller's list do not change what is shown. Empty input leaves the list empty.
        _hvdCodes.clear()
        if (newHvdCodes.any())
            _hvdCodes.addAll(newHvdCodes)

        // The change is reported wholesale, so every visible row is rebound, including when the
        // new list is empty.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HvdCodeViewHolder {
        val view = LayoutInflater.from(appContext).inflate(R.layout.hvd_code, parent, false)
        return HvdCodeViewHolder(view, onItemClickedListener)
    }

    override fun onBindViewHolder(holder: HvdCodeViewHolder, position: Int) {
        val item = _hvdCodes[position]
        holder.text1.text = item.name
        holder.text2.text = item.description
    }

    override fun getItemCount(): Int {
        return _hvdCodes.size
    }

    interface OnItemClickListener {
        fun onItemClicked(view: View, position: Int, info: HvdCodeInfo)
    }
}
