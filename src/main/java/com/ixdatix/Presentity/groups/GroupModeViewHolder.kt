package com.ixdatix.Presentity.groups

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

/**
 * The active group mode row (layout active_group_mode: title, description). Red when the mode
 * makes the group unavailable, green otherwise. A tap opens the mode choice.
 */
class GroupModeViewHolder(view: View, private val clickListener: ViewHolderClickListener<GroupModeViewHolder>) : RecyclerView.ViewHolder(view) {
    private val title: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.title) }
    private val description: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.description) }

    fun bind(viewItem: GroupModeViewItem) {
        val context = itemView.context
        val mode = viewItem.value
        title.text = mode.title
        // The source line is hidden when the server gave none.
        if (viewItem.source.isNotEmpty()) {
            description.text = context.getString(R.string.group_mode_source) + ": " + viewItem.source
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }
        itemView.setBackgroundColor(ContextCompat.getColor(context,
            if ("unavailable".equals(mode.state, ignoreCase = true)) R.color.groups_background_red else R.color.groups_background_green))
        itemView.setOnClickListener {
            clickListener.onItemClicked(this, itemView, bindingAdapterPosition, viewItem)
        }
    }
}
