/*
 * Wraps a quickbutton action response in event args carrying the quickbutton id read from the
 * intent, then passes them to onResultReceived.
 */
package com.ixdatix.Presentity.processor.receivers

import android.content.Intent

class QuickbuttonEventReceiver : ProcessorActionStatusReceiverBase() {
    class QuickbuttonEventArgs(args: ProcessorActionEventArgsBase) :
        ProcessorActionEventArgsBase(args) {
        var quickbuttonId = 0
    }

    override fun handleResponse(
        action: String,
        success: Boolean,
        args: ProcessorActionEventArgsBase,
        intent: Intent,
    ) {
        val quickArgs = QuickbuttonEventArgs(args)
        // Defaults to -1 when the intent has no "extra.quickbutton_id" extra.
        quickArgs.quickbuttonId =
            intent.getIntExtra("extra.quickbutton_id", -1)
        onResultReceived(quickArgs)
    }

    companion object
}
