/*
 * Holds a section header row: the text view is found on first access, and the row is made
 * non-clickable on creation.
 */
package com.ixdatix.Presentity.diversion

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R

class SectionHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text1) }

    init {
        itemView.isClickable = false
    }
}
