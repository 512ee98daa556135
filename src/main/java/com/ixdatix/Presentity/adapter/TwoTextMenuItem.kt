/*
 * Builds a row showing a title and a value, with the value kept in description. It recycles rows
 * the same way the title-only row does: it inflates only when convertView is null and keeps both
 * TextViews in the tag. The listener and both texts are set again on each call, so a reused row
 * never shows stale text.
 */
package com.ixdatix.Presentity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixdatix.Presentity.R

class TwoTextMenuItem(title: String, value: String) : MenuItemRow(R.layout.list_menu_item_two_text, 5) {
    private var _listener: View.OnClickListener? = null

    init {
        super.title = title
        super.description = value
    }

    override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup): View {
        var itemView = convertView
        if (convertView == null) {
            itemView = inflater.inflate(menuItemLayout, parent, false)

            val wrapper = ViewWrapper(itemView)

            itemView.tag = wrapper
        }

        itemView!!.setOnClickListener(_listener)

        val wrapper = itemView.tag as ViewWrapper
        wrapper.title.text = super.title
        wrapper.value.text = super.description

        itemView.isEnabled = true
        return itemView
    }

    override val isEnabled: Boolean
        get() = true

    inner class ViewWrapper(view: View) {
        val title: TextView = view.findViewById(R.id.title)
        val value: TextView = view.findViewById(R.id.value)
    }
}
