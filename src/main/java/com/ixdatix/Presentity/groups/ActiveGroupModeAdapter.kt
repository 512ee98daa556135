/*
 * Lists a group's modes in a RecyclerView and ticks the one whose id matches the active mode id,
 * ignoring case. setData rebuilds the wrapped items and redraws the whole list. onBindViewHolder
 * gives each view holder its item and one click handler that the adapter shares. A click marks the
 * item as loading and forwards it to the outer listener. It then clears the tick from the
 * previously active mode, so the new tick only appears after setData runs again with the new
 * active id.
 */
package com.ixdatix.Presentity.groups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

import java.lang.ref.WeakReference

class ActiveGroupModeAdapter(clickListener: ItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The listener is held weakly, so once it has been collected, clicks change nothing and no
     * loading state is shown.
     */
    private val weakItemClickListener = WeakReference(clickListener)
    private val groupModes = mutableListOf<ActiveGroupModeViewItem>()

    private var activeModeId = ""

    fun setData(modes : List<GroupMode>, activeModeId : String) {
        groupModes.clear()
        this.activeModeId = activeModeId
        if(modes.any()){
            modes.forEach { m ->
                val newViewItem = ActiveGroupModeViewItem(m)
                // If no mode matches, for example when the id is empty, no row starts out
                // selected.
                newViewItem.isSelected = activeModeId.equals(m.id, ignoreCase = true)
                groupModes.add(newViewItem)
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.groupmode_item, parent, false)
        return ActiveGroupModeViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = groupModes[position]
        if (holder is ActiveGroupModeViewHolder)
            holder.bind(item, groupModeClickListener)
    }

    override fun getItemCount(): Int = groupModes.count()

    /**
     * This is built when the adapter is constructed, and bindings read it later, so it is set
     * before any row is bound.
     */
    private val groupModeClickListener = object : ViewHolderClickListener<ActiveGroupModeViewHolder> {
        override fun onItemClicked(holder: ActiveGroupModeViewHolder, view: View, position: Int, extraData: Any) {
            val item = groupModes[position]
            val groupMode = item.value
            weakItemClickListener.get()?.also {
                // Loading is flagged and redrawn before the listener runs, so the spinner shows
                // while the mode change is pending.
                item.isLoading = true
                notifyItemChanged(position)
                it.onItemClicked(view, position, groupMode)
                // activeModeId is not updated here, so this finds the mode that was active before
                // the click and unticks it.
                val idx = groupModes.indexOfFirst { gm -> activeModeId.equals(gm.value.id, ignoreCase = true) }
                if(idx > -1)
                {
                    groupModes[idx].isSelected = false
                    notifyItemChanged(idx)
                }
            }
        }
    }

    interface ItemClickListener {
        fun onItemClicked(view: View, position: Int, item: GroupMode)
    }


}
