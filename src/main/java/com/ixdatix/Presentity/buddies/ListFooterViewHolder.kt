/*
 * Holds the list footer row, and its connection-status image is looked up on first access.
 */
package com.ixdatix.Presentity.buddies

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import kotlin.LazyThreadSafetyMode

class ListFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val status:ImageView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<ImageView>(R.id.connectionstatus) }
}
