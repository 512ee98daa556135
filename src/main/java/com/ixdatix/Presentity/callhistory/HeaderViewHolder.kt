/*
 * Holds a header row's view and shows the header text of a HeaderViewItem in its text1 view.
 */
package com.ixdatix.Presentity.callhistory

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R

import kotlin.LazyThreadSafetyMode

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Looked up once, on first bind, with no locking, because binding happens on the main thread.
     */
    private val text1 : TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text1) as TextView }

    fun bind(viewItem: HeaderViewItem) {
        text1.text = viewItem.header
    }
}
