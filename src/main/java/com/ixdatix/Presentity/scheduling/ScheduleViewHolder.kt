package com.ixdatix.Presentity.scheduling

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import kotlin.LazyThreadSafetyMode

class ScheduleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Looked up once on first access, with no locking.
     */
    val text1: TextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.text1)
    }

    val text2: TextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.text2)
    }

    private val errorIcon: TextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.error_icon)
    }

    fun bind(item: Schedule, itemClickListener: ViewHolderClickListener<ScheduleViewHolder>) {
        text1.setText(item.name)
        text2.setText(item.description)

        errorIcon.apply {
            // GONE rather than INVISIBLE so a schedule without errors takes no space for the icon.
            visibility = if (Schedule.hasErrors(item)) View.VISIBLE else View.GONE
            error = ""
        }

        // Position is read at click time rather than bind time, so a moved row reports where it is
        // now; a removed row can report NO_POSITION, and such clicks are ignored.
        itemView.setOnClickListener {
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            itemClickListener.onItemClicked(this, itemView, position, itemView)
        }
    }
}
