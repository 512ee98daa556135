/*
 * Handles PUSH_CONFIG_CHANGED broadcasts much as ConfigsChangedReceiver handles its own. The
 * config bit index, 0 when missing, becomes a read-only bitIndex on PushconfigChangedEventArgs,
 * which goes to the base receiver's listener.
 */
package com.ixdatix.Presentity.processor.receivers

import android.content.Intent

/**
 * Receiver for push configs changed.
 */
class PushConfigChangedReceiver : ProcessorActionStatusReceiverBase() {

    companion object {
    }

    class PushconfigChangedEventArgs(
        val bitIndex: Int,
        args: ProcessorActionEventArgsBase
    ) :
        ProcessorActionEventArgsBase(args) {
    }

    override fun handleResponse(
        action: String, success: Boolean,
        args: ProcessorActionEventArgsBase, intent: Intent
    ) {
        if ("com.ixdatix.presentity.PUSH_CONFIG_CHANGED".equals(action, true)) {
            val bitIndex = intent.getIntExtra(
                "com.ixdatix.presentity.EXTRA_CONFIG_BIT", 0
            )
            onResultReceived(PushconfigChangedEventArgs(bitIndex, args))
        }
    }
}
