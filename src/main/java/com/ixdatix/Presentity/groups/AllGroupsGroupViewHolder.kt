/*
 * Binds one group row: the name and address go into two text views, the row turns green when the
 * group is open and red otherwise, and the transfer button's visibility follows isOpen. Taps on
 * that button go, with the adapter position, to a weakly held listener.
 */
package com.ixdatix.Presentity.groups

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.extensions.goneWhenFalse

import java.lang.ref.WeakReference

class AllGroupsGroupViewHolder (itemView: View, listener: GroupViewHolderClickListener<AllGroupsGroupViewHolder>?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val text1: TextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<View>(R.id.text1) as TextView
    }
    private val text2: TextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<View>(R.id.text2) as TextView
    }
    private val transfer: ImageView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<View>(R.id.transfer) as ImageView
    }

    /**
     * The reference is weak, so the holder does not keep the listener alive. If the listener has
     * been collected, clicks are dropped. The adapter holds its own listener strongly.
     */
    private val weakClickListener = WeakReference(listener)

    override fun onClick(v: View) {
        if (v == transfer) {
            weakClickListener.get()?.onItemClicked(
                    this, transfer, bindingAdapterPosition, GroupViewClickedEventData("transfer")
            )
        }
    }

    fun bind(groupView: AllGroupsGroupViewInfo) {
        val group = groupView.group
        transfer.setOnClickListener(this@AllGroupsGroupViewHolder)
        text1.text = group.name
        text2.text = group.address
        itemView.setBackgroundColor(itemView.context.getColor(if (group.isOpen) R.color.buddies_background_green else R.color.buddies_background_red))
        transfer.visibility = goneWhenFalse(group.isOpen)
    }
}
