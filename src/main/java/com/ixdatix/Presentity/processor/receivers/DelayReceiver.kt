package com.ixdatix.Presentity.processor.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.ixdatix.Presentity.IntentUtils

/**
 * Broadcast Receiver used to perform an action after a delay.
 */
class DelayReceiver : BroadcastReceiver() {

    companion object {
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // The priority is read for every action but is only used when opening the phone.
        val requestPriority = intent.getIntExtra("extra.request_priority", 0)
        if ("com.ixdatix.Presentity.ACTION_DELAY_GET_GROUPS".equals(action, true)) {
            val delayLength = intent.getIntExtra(
                "com.ixdatix.Presentity.ACTION_DELAY_LENGTH", 500
            )
            Thread {
                if (delayLength > 0) {
                    try {
                        // This blocks a worker thread for the whole delay, 500 ms by
                        // default. Zero or a negative length skips the wait.
                        Thread.sleep(delayLength.toLong())
                    } catch (e: Throwable) {
                        // The trace is logged, and the groups request below still runs after
                        // a failed sleep.
                        Log.e("DelayReceiver", Log.getStackTraceString(e))
                    }
                }
                IntentUtils.Groups.get(context)
            }.start()
        } else if ("com.ixdatix.Presentity.ACTION_OPEN_PHONE".equals(action, true)) {
            IntentUtils.Phone.open(context, requestPriority)
        }
    }
}
