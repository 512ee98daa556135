/*
 * Binds one VoicemailHistoryInfo into two text views: one line for the event and one for when it
 * happened and, if known, who did it.
 */
package com.ixdatix.Presentity.voicemail

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R

import kotlin.LazyThreadSafetyMode

class VoicemailHistoryItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

  companion object {
  }

  /**
   * Looked up lazily, once per holder, with no locking, so it is meant for the UI thread only.
   */
  val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text1) }
  val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text2) }

  fun bind(info: VoicemailHistoryInfo) {
    // Event ids 0 to 8 each pick their own string resource; any other id, including a negative
    // one, shows the unknown-event string.
    text1.text = when (info.eventId) {
      0 -> itemView.context.getString(R.string.vm_history_event_0)
      1 -> itemView.context.getString(R.string.vm_history_event_1)
      2 -> itemView.context.getString(R.string.vm_history_event_2)
      3 -> itemView.context.getString(R.string.vm_history_event_3)
      4 -> itemView.context.getString(R.string.vm_history_event_4)
      5 -> itemView.context.getString(R.string.vm_history_event_5)
      6 -> itemView.context.getString(R.string.vm_history_event_6)
      7 -> itemView.context.getString(R.string.vm_history_event_7)
      8 -> itemView.context.getString(R.string.vm_history_event_8)
      else -> itemView.context.getString(R.string.vm_history_event_unknown)
    }
    // With an empty name only the short date is shown; otherwise the date and name fill the two
    // arguments of history_event_date_by_whom, in that order.
    text2.text = if (info.name.isEmpty()) {
      info.shortDate
    } else {
      itemView.context.getString(R.string.history_event_date_by_whom, info.shortDate, info.name)
    }
  }
}
