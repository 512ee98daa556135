/*
 * Turns group call-history broadcasts into calls on a ReceiverCallback, passing along the target
 * address and history type read from the intent extras. With no callback, every broadcast is
 * ignored.
 */
package com.ixdatix.Presentity.groups

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.provider.PresentityProviderMetaData

class GroupCallHistoryReceiver(private val _callback: ReceiverCallback?) : BroadcastReceiver() {

    companion object { }

    /**
     * Each method receives the target address, which is an empty string when the broadcast lacks
     * it.
     */
    interface ReceiverCallback {
        fun onHistoryItemUpdated(targetAddress: String, itemId: Int)
        fun onHistoryLoaded(targetAddress: String, historyType: String)
        fun onFilterChanged(targetAddress: String, filterId: Int, historyType: String)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val targetAddress: String = intent.getStringExtra("com.ixdatix.Presentity.EXTRA_TARGET_ADDRESS", "")
        val historyTypeName: String = intent.getStringExtra("com.ixdatix.Presentity.EXTRA_HISTORY_TYPE", "")

        // The action is matched case-insensitively and must be non-null while a callback is set.
        // Unknown actions do nothing.
        _callback?.also { callback ->
            when {
                "com.ixdatix.Presentity.GROUP_CALL_HISTORY_ITEM_UPDATED".equals(action!!, ignoreCase = true) -> {
                    // A missing item id arrives as -1.
                    val itemId: Int = intent.getIntExtra("com.ixdatix.Presentity.EXTRA_HISTORY_ITEM_ID", -1)
                    callback.onHistoryItemUpdated(targetAddress, itemId)
                }
                "com.ixdatix.Presentity.GROUP_CALL_HISTORY_UPDATED".equals(action, ignoreCase = true) -> {
                    callback.onHistoryLoaded(targetAddress, historyTypeName)
                }
                "com.ixdatix.Presentity.GROUP_CALL_HISTORY_FILTER_CHANGED".equals(action, ignoreCase = true) -> {
                    // The raw filter id, or -1 when it is absent, goes through sanitizedId before
                    // use.
                    val filterId = PresentityProviderMetaData.CallHistoryTableMetaData.CallHistoryFilter.sanitizedId(intent.getIntExtra("com.ixdatix.Presentity.EXTRA_FILTER_ID", -1))
                    callback.onFilterChanged(targetAddress, filterId, historyTypeName)
                    // A filter change reports the new filter first and then asks for a history
                    // reload with the same type.
                    callback.onHistoryLoaded(targetAddress, historyTypeName)
                }
            }
        }
    }
}
