/*
 * Binds one dynamic field row, showing its title and value, and routes clicks to the given
 * listener. A row click passes itemView as its payload, and the transfer button passes a
 * ViewClickedEventData with the "transfer" action. The views are looked up lazily without
 * synchronization, so the first access is expected on the UI thread.
 */
package com.ixdatix.Presentity.buddies

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.data.DynamicField
import kotlin.LazyThreadSafetyMode

class DynamicfieldViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val text1:TextView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<TextView>(R.id.text1) }
    private val text2:TextView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<TextView>(R.id.text2) }
    private val transfer:ImageView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<ImageView>(R.id.transfer) }

    fun bind(field:DynamicField, allowTransfer:Boolean, clickListener: (DynamicfieldViewHolder, View, Int, Any) -> Unit) {
        text1.text = field.title
        text2.text = field.value
        // bindingAdapterPosition is read when the click happens, not at bind time, so it reflects
        // the holder's current position.
        itemView.setOnClickListener { v: View ->
            clickListener(this, itemView, bindingAdapterPosition, itemView)
        }
        // This must come after setOnClickListener, which makes the view clickable, or
        // non-actionable rows would stay clickable.
        itemView.isClickable = field.isActionable()

        // Transfer button is only shown for dialable fields when transfer is allowed
        if (field.isDialable && allowTransfer) {
            transfer.setOnClickListener { v ->
                clickListener(this, transfer, bindingAdapterPosition, ViewClickedEventData("transfer", field.value, field.dialableNumber))
                Unit
            }
            transfer.visibility = View.VISIBLE
        } else {
            // Both branches set visibility because recycled holders otherwise keep the button
            // state of their previous field.
            transfer.visibility = View.GONE
        }
    }
}
