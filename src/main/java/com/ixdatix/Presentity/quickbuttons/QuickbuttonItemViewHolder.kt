/*
 * Holds the views of one quickbutton row and fills them from a QuickbuttonInfo. Each view is
 * looked up lazily on first access. LazyThreadSafetyMode.NONE skips locking, so the first read
 * must not race across threads. bind sets the texts, fixed colours, icon and background, then
 * installs a click listener that reports the row's current adapter position.
 */
package com.ixdatix.Presentity.quickbuttons

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

import kotlin.LazyThreadSafetyMode

class QuickbuttonItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView by lazy(LazyThreadSafetyMode.NONE) {
        // The !! throws if the inflated row layout has no view with this id.
        itemView.findViewById<TextView>(R.id.title)!!
    }

    val description: TextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.description)!!
    }

    val icon: ImageView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<ImageView>(R.id.icon)!!
    }


    fun bind(quickbutton: QuickbuttonInfo, itemClickListener: ViewHolderClickListener<QuickbuttonItemViewHolder>) {
        title.text = quickbutton.name
        title.setTextColor(ContextCompat.getColor(itemView.context, R.color.hotkey_title_color))
        description.text = quickbutton.description
        description.setTextColor(ContextCompat.getColor(itemView.context, R.color.hotkey_subtitle_color))
        icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.menu_hotkey))
        itemView.setBackgroundResource(R.drawable.menu_selector_quickbutton)

        // Handle item clicks
        itemView.setOnClickListener({ view ->
            val position = bindingAdapterPosition
            // NO_POSITION means the row was removed or is awaiting layout, so the click is
            // dropped.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            // itemView is passed as both the clicked view and the extra data.
            itemClickListener.onItemClicked(this@QuickbuttonItemViewHolder, itemView, position, itemView)
        })
    }

}
