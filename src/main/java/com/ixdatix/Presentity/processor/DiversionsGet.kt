/*
 * Downloads the list of future diversions, stores it on the application object and broadcasts how
 * many were received out of the total. processResponse fills the two counters that notifyResult
 * later puts into the intent. notifyResult must therefore run after processResponse for the counts
 * to mean anything. The counters stay at 0 when the transport or the parse fails.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.DiversionsGetParser
import com.ixdatix.Presentity.parser.xml.ParserResponse
import com.ixdatix.Presentity.processor.receivers.DiversionDownloadReceiver

class DiversionsGet(appContext: PresentityApplication, processorContext: ProcessorContext) :
    ProcessorBase(appContext, processorContext), Processor {
    private var _totalIcs = 0
    private var _downloadedIcs = 0

    override fun sendRequest(): RequestResult {
        // -1 when no limit is given in the intent extra
        val limit: Int = processorContext.extras.getInt("extra.get_diversion.extra_limit", -1)
        return RequestResultBase(client.getDiversions(limit))
    }

    override fun processResponse(result: RequestResult): ParserResult {
        // The response starts as failed, so a transport failure returns an unsuccessful result
        // without parsing.
        var response: ParserResult = ParserResponse(false)

        if (result.success) {
            val parser = DiversionsGetParser()
            response = parser.parse(result)
            if (response.success) {
                // Application state and counters change only when both the transport and the parse
                // succeed.
                appContext.futureDiversions = parser.diversions
                _downloadedIcs = parser.downloadedDiversions
                _totalIcs = parser.totalDiversions
            }
        }

        return response
    }

    override fun notifyResult(
        context: Context,
        success: Boolean,
        errorMessage: String
    ) {
        // The counts are sent on failure as well, where they are still 0.
        val intent = Intent(
            appContext,
            DiversionDownloadReceiver::class.java
        )

        intent.action = "com.ixdatix.Presentity.ACTION_DIVERSIONS_DOWNLOADED"
        intent.putExtra("com.ixdatix.Presentity.EXTRA_DIVERSIONS_DOWNLOADED", _downloadedIcs)
        intent.putExtra("com.ixdatix.Presentity.EXTRA_TOTAL_DIVERSIONS", _totalIcs)
        if (!success) {
            // In case of error
            intent.putExtra("com.ixdatix.Presentity.EXTRA_ACTION_STATUS", false)
        } else {
            // In case of success
            intent.putExtra("com.ixdatix.Presentity.EXTRA_ACTION_STATUS", true)
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
