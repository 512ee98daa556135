/*
 * A menu row that shows a section title and can't be selected, because isEnabled is fixed at false
 * and the inflated view is disabled as well. getView reuses a convertView and keeps a ViewWrapper
 * in its tag, so the TextView lookup is done once per view.
 */
package com.ixdatix.Presentity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixdatix.Presentity.R

class MenuItemHeader(title: String) : InflatableMenuItem(R.layout.row_presentity_header, 1) {

    override val isEnabled = false

    init {
        this.title = title
    }

    override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup): View {
        var view = convertView

        if (view == null) {
            view = inflater.inflate(menuItemLayout, parent, false)
            val vw = ViewWrapper(view!!)
            view.tag = vw
        }

        // A recycled view is assumed to come from this same layout, since its tag is cast to
        // ViewWrapper.
        val holder = (view.tag as ViewWrapper)

        holder.getText1().text = title
        view.isEnabled = false // disable menu item - nonclickable

        return view
    }


    private inner class ViewWrapper(private val view: View) {

        private var _text1: TextView? = null

        fun getText1(): TextView {
            if (_text1 == null) {
                _text1 = view.findViewById<View>(R.id.text1) as TextView
            }
            return _text1!!
        }
    }
}
