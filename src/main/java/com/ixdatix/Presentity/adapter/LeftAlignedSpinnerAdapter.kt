/*
 * A spinner adapter whose selected-item view drops its left padding while keeping the top, right
 * and bottom padding, so the text sits flush left; the dropdown rows are left to ArrayAdapter
 * unchanged.
 */
package com.ixdatix.Presentity.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class LeftAlignedSpinnerAdapter(context: Context,
                                resource: Int,
                                textViewResourceId: Int) : ArrayAdapter<Any>(context, resource, textViewResourceId) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        view.setPadding(0,
                view.paddingTop,
                view.paddingRight,
                view.paddingBottom)
        return view
    }
}
