/*
 * Reports diversion download progress. Every action the base receiver passes in is handled, since
 * no action is checked. Each one becomes DiversionDownloadEventArgs with the downloaded and total
 * counts, which go to the base receiver's listener.
 */
package com.ixdatix.Presentity.processor.receivers

import android.content.Intent

/**
 * Receiver for diversion download update.
 */
class DiversionDownloadReceiver : ProcessorActionStatusReceiverBase() {

    companion object {
    }

    class DiversionDownloadEventArgs(args: ProcessorActionEventArgsBase) :
        ProcessorActionEventArgsBase(args) {
        var numDiversionsDownloaded = 0
        var totalDiversions = 0
    }

    override fun handleResponse(
        action: String, success: Boolean,
        args: ProcessorActionEventArgsBase, intent: Intent
    ) {
        val eventArgs = DiversionDownloadEventArgs(args)
        // Both counts default to 0 when their extras are absent, so the listener then sees 0 of 0.
        eventArgs.numDiversionsDownloaded = intent.getIntExtra(
            "com.ixdatix.Presentity.EXTRA_DIVERSIONS_DOWNLOADED", 0
        )
        eventArgs.totalDiversions = intent.getIntExtra(
            "com.ixdatix.Presentity.EXTRA_TOTAL_DIVERSIONS", 0
        )
        onResultReceived(eventArgs)
    }
}
