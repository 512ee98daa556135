/*
 * Turns dialer state-change broadcasts into success or failure events for one listener. onReceive
 * reads the status and an optional error message from the intent extras. It forwards them only
 * when the action matches, compared without regard to case, and a null action never matches. The
 * listener is held weakly, so events are dropped once the listener is collected.
 */
package com.ixdatix.Presentity.dialer.calllog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference

class DialerProgressNotifier(listener: DialerProgressNotifierListener) :
    BroadcastReceiver() {

    private val weakProgressListener = WeakReference(listener)

    override fun onReceive(context: Context, intent: Intent) {

        val action = intent.action
        // Status 1 means success; a missing status defaults to 2 (failure).
        val status = intent.getIntExtra(
            "com.ixdatix.Presentity.EXTRA_DIALER_STATUS",
            2
        )
        // Any other value, such as 3, is also treated as failure.
        val isSuccess = status == 1

        if ("com.ixdatix.Presentity.EXTRA_DIALER_STATE_CHANGED".equals(action, ignoreCase = true)) {
            weakProgressListener.get()?.onDialerProgress(
                DialProgressEventArgs(
                    isSuccess,
                    intent.getStringExtra("com.ixdatix.Presentity.EXTRA_DIALER_ERROR_MESSAGE")
                )
            )
        }
    }

    companion object

    class DialProgressEventArgs(val isSuccess: Boolean, val errorMessage: String?) {

        /**
         * Null and empty messages both count as having no message.
         */
        fun hasErrorMessage(): Boolean = errorMessage?.isNotEmpty() ?: false
    }

    fun interface DialerProgressNotifierListener {

        fun onDialerProgress(eventArgs: DialProgressEventArgs)
    }
}
