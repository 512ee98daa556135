/*
 * Binds a details header row, showing its title and an optional image button that reports clicks
 * to the caller.
 */
package com.ixdatix.Presentity.buddies

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R

class BuddyDetailsActionHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text1) }
    private val actionButton: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.action) }

    fun bind(title: String, actionButtonImageResourceId: Int, button_clicked: View.OnClickListener?) {
        text1.text = title

        // Resource id 0 means no action, so the button is hidden and no listener is attached.
        if (actionButtonImageResourceId == 0) {
            actionButton.visibility = View.GONE
            return
        }

        actionButton.setImageResource(actionButtonImageResourceId);
        // The caller's listener receives the whole row view, not the button, and a null listener
        // makes the click do nothing.
        actionButton.setOnClickListener { button_clicked?.onClick(itemView) }
        actionButton.isEnabled = true
        actionButton.visibility = View.VISIBLE
    }

}
