/*
 * Turns CONFIGS_CHANGED broadcasts into ConfigsChangedEventArgs, adds the changed config bit
 * index, and passes them to the listener held by the base receiver. It ignores any other action.
 */
package com.ixdatix.Presentity.processor.receivers

import android.content.Intent

/**
 * Receiver for application Configs changed.
 */
class ConfigsChangedReceiver : ProcessorActionStatusReceiverBase() {

    companion object {
    }

    class ConfigsChangedEventArgs(args: ProcessorActionEventArgsBase) :
        ProcessorActionEventArgsBase(args) {
        var bitIndex = 0
    }

    override fun handleResponse(
        action: String, success: Boolean,
        args: ProcessorActionEventArgsBase, intent: Intent
    ) {
        if ("com.ixdatix.presentity.CONFIGS_CHANGED".equals(action, true)) {
            val eventArgs = ConfigsChangedEventArgs(args)
            // A missing bit extra yields 0.
            eventArgs.bitIndex = intent.getIntExtra(
                "com.ixdatix.presentity.EXTRA_CONFIG_BIT", 0
            )
            onResultReceived(eventArgs)
        }
    }
}
