/*
 * Fills one search-list row for a group with its name and address, and a green or red background
 * depending on whether the group is open. Clicking the row sends a "make-call" event and clicking
 * the transfer button sends a "transfer" event. Both events go to the shared listener with the
 * group's address and dialable number. The transfer button's visibility is derived from isOpen.
 */
package com.ixdatix.Presentity.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.buddies.ViewClickedEventData
import com.ixdatix.Presentity.extensions.goneWhenFalse

class SearchGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text1) }
    private val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text2) }
    private val transfer: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.transfer) }

    fun bind(groupViewItem: GroupSearchResultViewItem, clickListener: ViewHolderClickListener<RecyclerView.ViewHolder>) {
        val group = groupViewItem.groupInfo
        itemView.setOnClickListener {
            // bindingAdapterPosition is read when the click happens, not at bind time.
            clickListener.onItemClicked(this, itemView, bindingAdapterPosition,
                ViewClickedEventData("make-call", group.address, group.dialableNumber))
        }

        text1.text = group.name
        text2.text = group.address
        itemView.setBackgroundColor(
            itemView.context.getColor(
                if (group.isOpen) R.color.buddies_background_green else R.color.buddies_background_red
            )
        )
        transfer.visibility = group.isOpen.goneWhenFalse()
        // The transfer listener is attached whether or not the button is visible.
        transfer.setOnClickListener {
            clickListener.onItemClicked(
                this,
                transfer,
                bindingAdapterPosition,
                ViewClickedEventData("transfer", group.address, group.dialableNumber)
            )
        }
    }
}
