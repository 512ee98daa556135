/*
 * Forwards GROUPS_ALL_DATA_CHANGED broadcasts to the base receiver's listener as
 * DataChangedEventArgs, a copy of the base args with no extra fields. It ignores any other action.
 */
package com.ixdatix.Presentity.processor.receivers

import android.content.Intent

/**
 * Registered BroadcastReceiver for notification after any of the groups data has changed.
 */
class GroupsDataChangedReceiver : ProcessorActionStatusReceiverBase() {

    companion object {
    }

    class DataChangedEventArgs(args: ProcessorActionEventArgsBase) :
        ProcessorActionEventArgsBase(args) {
    }

    override fun handleResponse(
        action: String, success: Boolean,
        args: ProcessorActionEventArgsBase, intent: Intent
    ) {
        if ("com.ixdatix.presentity.GROUPS_ALL_DATA_CHANGED".equals(
                action, true
            )
        ) {
            onResultReceived(DataChangedEventArgs(args))
        }
    }
}
