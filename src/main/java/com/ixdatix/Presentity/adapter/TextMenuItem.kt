/*
 * Builds a title-only list row that reuses convertView when one is given, and keeps the TextView
 * lookup in the view's tag so findViewById runs once per inflated row. The listener and title are
 * applied again on every call because a recycled row still holds the previous item's values. With
 * no listener set, null is passed, which clears any earlier listener.
 */
package com.ixdatix.Presentity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixdatix.Presentity.R

class TextMenuItem(title: String?) : MenuItemRow(R.layout.list_menu_item_text, 2) {
    private var _listener: View.OnClickListener? = null

    init {
        super.title = title
    }

    override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup): View {
        var itemView = convertView
        if (convertView == null) {
            itemView = inflater.inflate(menuItemLayout, parent, false)

            val wrapper = ViewWrapper(itemView)

            itemView.tag = wrapper
        }
        itemView!!.setOnClickListener(_listener)

        // Any convertView passed in must carry this class's ViewWrapper as its tag, or the cast
        // throws.
        val wrapper = itemView.tag as ViewWrapper
        wrapper.title.text = super.title

        itemView.isEnabled = true
        return itemView
    }

    fun setOnClickListener(listener: View.OnClickListener) {
        _listener = listener
    }

    inner class ViewWrapper(view: View) {
        val title: TextView = view.findViewById(R.id.title)
    }

    override val isEnabled: Boolean
        get() = true
}
