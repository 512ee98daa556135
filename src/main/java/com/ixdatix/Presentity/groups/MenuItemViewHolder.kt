/*
 * Fills a recycled menu row from a MenuItemViewItem and forwards each tap, with the holder, view,
 * position and item, to the listener given at construction.
 */
package com.ixdatix.Presentity.groups

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

/**
 * A menu row (layout menu_item: title, description) that reports taps to its listener.
 */
class MenuItemViewHolder(view: View, private val clickListener: ViewHolderClickListener<MenuItemViewHolder>) : RecyclerView.ViewHolder(view) {
    /**
     * Looked up once on first bind; NONE skips locking, as RecyclerView binds on the UI thread.
     */
    private val title: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.title) }
    private val description: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.description) }

    fun bind(viewItem: MenuItemViewItem) {
        title.text = viewItem.title
        description.text = viewItem.desc
        // Set on every bind so a tap carries the current item; the position is read at tap time,
        // and can be NO_POSITION while the row is removed.
        itemView.setOnClickListener {
            clickListener.onItemClicked(this, itemView, bindingAdapterPosition, viewItem)
        }
    }
}
