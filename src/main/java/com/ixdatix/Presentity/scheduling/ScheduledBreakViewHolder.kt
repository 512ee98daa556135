package com.ixdatix.Presentity.scheduling

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

import android.view.View

/**
 * The view holder component displaying a scheduled break.
 * @param view : View component displaying break item.
 */
class ScheduledBreakViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The view for displaying the break time.
     */
    val text1: TextView by lazy(LazyThreadSafetyMode.NONE) {
        // The lookup runs only once per holder rather than on every bind; no locking is used since
        // binding happens on the main thread.
        itemView.findViewById(R.id.text1)
    }

    /**
     * The view for displaying title.
     */
    val text2: TextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById(R.id.text2)
    }

    /**
     * The view for displaying extra information.
     */
    val text3: TextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById(R.id.text3)
    }

    /**
     * Binds the scheduled break to this view.
     * @param item: The object to bind.
     */
    fun bind(item: ScheduledBreak, itemClickListener: ViewHolderClickListener<ScheduledBreakViewHolder>) {
        text1.text = timeSpanFrom(item.closeTime, item.openTime)
        val callProfileTitle = item.description
        // A non-empty description takes precedence; an empty one falls back to the PABX code name.
        text2.text = if (callProfileTitle.isEmpty()) item.pabxCodeName else callProfileTitle
        val number = item.redirectNumber
        // Order matters here: an open diversion wins even when a redirect number is set. With
        // neither, the text shows calls diverted to voicemail.
        text3.text = when {
            item.openDiversion -> {
                itemView.context.getString(R.string.diverted_with_open_phone)

            }
            number.isNotEmpty() -> {
                itemView.context.getString(R.string.calls_are_diverted_to, number)

            }
            else -> {
                itemView.context.getString(
                    R.string.calls_are_diverted_to,
                    itemView.context.getString(R.string.destination_type_voicemail)
                )
            }
        }
        itemView.setOnClickListener {
            // The position is read when the click happens, not at bind time, so it reflects any
            // moves since binding.
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            itemClickListener.onItemClicked(this, itemView, position, itemView)
        }
    }

    /**
     * Constructs a string representing an interval of time (13:30 - 15:00)
     * @param fromTime: The start time of the interval.
     * @param toTime: The end time of the interval.
     * @return : The time interval formatted.
     */
    private fun timeSpanFrom(fromTime: String, toTime: String): String {
        // For example, "13:30" and "15:00" give "13:30 - 15:00"; the times are not parsed or
        // validated.
        return "$fromTime - $toTime"
    }
}
