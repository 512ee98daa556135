/*
 * Receives history broadcasts and forwards them to an optional callback together with the target
 * address from the intent. An update action triggers a reload. A filter change action reports the
 * sanitized filter id and then triggers a reload as well. Action names are matched ignoring case.
 */
package com.ixdatix.Presentity.callhistory

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.provider.PresentityProviderMetaData.CallHistoryTableMetaData.CallHistoryFilter

class CallHistoryReceiver (private val _callback: ReceiverCallback?) : BroadcastReceiver() {

    interface ReceiverCallback {
        fun onHistoryLoaded(targetAddress: String)
        fun onFilterChanged(targetAddress: String, filterId: Int)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // If the extra is missing, an empty address is used.
        val targetAddress = intent.getStringExtra("com.ixdatix.Presentity.EXTRA_TARGET_ADDRESS", "")
        if(null != _callback) {
            // With a callback set, an intent without an action throws a NullPointerException here.
            if("com.ixdatix.Presentity.CALL_HISTORY_UPDATED".equals(action!!, true)) _callback.onHistoryLoaded(targetAddress)
            else if("com.ixdatix.Presentity.CALL_HISTORY_FILTER_CHANGED".equals(action, true)) {
                _callback.onFilterChanged(targetAddress,
                    CallHistoryFilter.sanitizedId(intent.getIntExtra("com.ixdatix.Presentity.EXTRA_FILTER_ID", -1)))
                _callback.onHistoryLoaded(targetAddress)
            }
        }
    }

    companion object {

    }
}
