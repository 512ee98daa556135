/*
 * Binds one main menu row, where the numeric menu item type selects the title and subtitle
 * colours, the icon and the background selector. Types 7 and 8 also get a default subtitle from
 * string resources. The view lookups are lazy and cached per holder, so a recycled holder reuses
 * them across binds. Clicks report the holder, its item view and the current binding position to
 * the listener supplied by the adapter.
 */
package com.ixdatix.Presentity.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R

class AppMenuItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * NONE skips locking, which is sufficient as long as these views are read only from the main
     * thread.
     */
    val title: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.title) }
    val description: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.description) }
    val icon: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }

    fun bind(menuItem: AppMenuItem, itemClickListener: ViewHolderClickListener<AppMenuItemViewHolder>) {
        val menuType = menuItem.mainMenuItemType

        // Type 7 is the groups item, type 8 the routes item
        var subtitle = menuItem.description
        // A type 7 row keeps its own description unless that is empty, while a type 8 row always
        // shows the route text.
        if (menuType == 7 && subtitle.isEmpty()) {
            subtitle = itemView.context.getString(R.string.main_menu_groups_description)
        } else if (menuType == 8) {
            subtitle = itemView.context.getString(R.string.main_menu_route_description)
        }

        this.title.text = menuItem.name
        this.title.setTextColor(
            ContextCompat.getColor(
                itemView.context,
                getTitleColor(menuType)
            )
        )

        this.description.text = subtitle
        this.description.setTextColor(
            ContextCompat.getColor(
                itemView.context,
                getSubtitleColor(menuType)
            )
        )

        this.icon.setImageDrawable(
            ContextCompat.getDrawable(
                itemView.context, getImageResource(menuType)
            )
        )

        // The background is set on every bind so that a recycled row doesn't keep the selector of
        // a previous type.
        itemView.setBackgroundResource(getBackground(menuType))
        itemView.setOnClickListener {
            // The position is read at click time, not bind time, so it follows later moves, and
            // the adapter catches an index that no longer exists.
            itemClickListener.onItemClicked(this, itemView, bindingAdapterPosition, itemView)
        }
    }

    companion object {
        @ColorRes
        private fun getTitleColor(mainMenuItemType: Int): Int {
            return when (mainMenuItemType) {
                2 -> R.color.open_phone_title_color
                1 -> R.color.hotkey_title_color
                else -> R.color.dark_gray_title
            }
        }

        @ColorRes
        private fun getSubtitleColor(mainMenuItemType: Int): Int {
            return when (mainMenuItemType) {
                2 -> R.color.open_phone_subtitle_color
                1 -> R.color.hotkey_subtitle_color
                else -> R.color.dark_gray_subtitle
            }
        }

        @DrawableRes
        private fun getImageResource(mainMenuItemType: Int): Int {
            // Types 10 and 11 share the phone icon, and a type that isn't listed yields -1.
            return when (mainMenuItemType) {
                3 -> R.drawable.menu_divert
                4 -> R.drawable.menu_diversions
                9 -> R.drawable.menu_history
                7 -> R.drawable.menu_groups
                2 -> R.drawable.menu_openphone
                6 -> R.drawable.menu_buddies
                5 -> R.drawable.menu_voicemail
                8 -> R.drawable.menu_routes
                10 -> R.drawable.menu_phone
                1 -> R.drawable.menu_hotkey
                11 -> R.drawable.menu_phone
                else -> -1
            }
        }

        @DrawableRes
        private fun getBackground(mainMenuItemType: Int): Int {
            return when (mainMenuItemType) {
                1 -> R.drawable.menu_selector_quickbutton
                2 -> R.drawable.menu_selector_open_phone
                else -> R.drawable.menu_selector
            }
        }
    }

}
