/*
 * An ArrayAdapter for a ListView of menu items, where each item builds its own row view and
 * reports its view type and whether it can be clicked.
 */
package com.ixdatix.Presentity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class SectionedAdapter(context: Context) : ArrayAdapter<InflatableMenuItem>(context, android.R.layout.simple_list_item_1) {

    override fun getViewTypeCount(): Int {
        // Item view types must stay within 0 to 5, and getItemViewType falls back to 0 for a null
        // item.
        return 6
    }

    override fun addAll(vararg sections: InflatableMenuItem) {
        for (section in sections) {
            add(section)
        }
    }

    override fun isEnabled(position: Int): Boolean {
        val item = getItem(position)
        return item != null && item.isEnabled
    }

    /**
     * Returning false makes the ListView ask isEnabled for each row, so headers stay unclickable.
     */
    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)!!
        val inflater = LayoutInflater.from(parent.context)
        return item.getView(inflater, convertView, parent)
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return item?.itemViewType ?: 0
    }
}
