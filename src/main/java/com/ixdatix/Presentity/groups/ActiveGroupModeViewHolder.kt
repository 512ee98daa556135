/*
 * Binds one group mode row: its title, a radio button for selection, and a progress bar shown in
 * place of the radio while the item is loading. The radio's background is red when the mode's
 * state is "unavailable", in any case, and green otherwise. The row's click handler is reset on
 * each bind and reports the holder's current adapter position back to the adapter's shared
 * listener.
 */
package com.ixdatix.Presentity.groups

import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

class ActiveGroupModeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    /**
     * The view lookup runs on first access and is then cached. With NONE there is no locking, so
     * these views must only be touched on the UI thread.
     */
    val text1 by lazy(mode = LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.title) }
    val check1 by lazy(mode = LazyThreadSafetyMode.NONE) { itemView.findViewById<RadioButton>(R.id.check1) }
    val progress1 by lazy(mode = LazyThreadSafetyMode.NONE) { itemView.findViewById<ProgressBar>(R.id.progress1) }


    fun bind(viewItem : ActiveGroupModeViewItem, clickListener: ViewHolderClickListener<ActiveGroupModeViewHolder>) {
        val groupMode = viewItem.value
        text1.text = groupMode.title
        // Exactly one of the radio and the spinner is visible at a time.
        check1.visibility = if(viewItem.isLoading) View.INVISIBLE else View.VISIBLE
        progress1.visibility = if(!viewItem.isLoading) View.INVISIBLE else View.VISIBLE
        check1.isChecked = viewItem.isSelected
        check1.setBackgroundColor(ContextCompat.getColor(itemView.context,
                if ("unavailable".equals(groupMode.state, ignoreCase = true)) R.color.groups_background_red else R.color.groups_background_green))
        itemView.setOnClickListener {
            // The position is read when the click happens, not at bind time, so it stays correct
            // after items move. NO_POSITION means the row is no longer bound, and the click is
            // dropped.
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            // itemView is passed as extraData, which the adapter's handler ignores.
            clickListener.onItemClicked(this, itemView, position, itemView)
        }
    }
}
