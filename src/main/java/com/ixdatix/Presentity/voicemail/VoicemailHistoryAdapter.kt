/*
 * Shows a voicemail's history events in a RecyclerView. setData swaps in a new list, and each item
 * is bound by a VoicemailHistoryItemViewHolder.
 */
package com.ixdatix.Presentity.voicemail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R

import java.util.ArrayList

class VoicemailHistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  private val voicemailHistory = ArrayList<VoicemailHistoryInfo>()

  fun setData(newHistoryItems: List<VoicemailHistoryInfo>) {
    voicemailHistory.clear()
    // The clear is announced first, so no view holds a stale position while items are added.
    notifyDataSetChanged()

    newHistoryItems.forEachIndexed { i, item ->
      voicemailHistory.add(item)
      // Each item is reported at its own index; for three items the inserts are at 0, 1 and 2.
      notifyItemInserted(i)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val view: View = LayoutInflater.from(parent.context).inflate(R.layout.voicemail_history_item, parent, false)
    return VoicemailHistoryItemViewHolder(view)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when(holder) {
      is VoicemailHistoryItemViewHolder -> {
        val vm = voicemailHistory[position]
        holder.bind(vm)
      }
    }
  }

  override fun getItemCount(): Int {
    return voicemailHistory.size
  }

  override fun getItemId(position: Int): Long {
    // Ids are just positions, so an item's id changes whenever the list is replaced.
    return position.toLong()
  }

  override fun getItemViewType(position: Int): Int {
    // With only one view type, every holder is a VoicemailHistoryItemViewHolder, so the when in
    // onBindViewHolder always matches.
    return 0
  }
}
