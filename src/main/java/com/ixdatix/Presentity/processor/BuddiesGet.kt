/*
 * Downloads the buddy list and reports the outcome to BuddyStateReceiver through a local
 * broadcast. processResponse parses the result and picks one of three actions: failed when parsing
 * fails, no-buddies when it succeeds with a count of zero, and all-downloaded otherwise. The
 * parser result is returned unchanged.
 */
package com.ixdatix.Presentity.processor

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.buddies.BuddyStateReceiver
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.BuddiesGetParser

class BuddiesGet(appContext: PresentityApplication, processorContext: ProcessorContext) :
    ProcessorBase(appContext, processorContext) {
    override fun sendRequest(): RequestResult {
        return RequestResultBase(client.getBuddies())
    }

    override fun processResponse(result: RequestResult): ParserResult {
        // A new parser is made for each response, so the buddy count comes only from this
        // download.
        val parser = BuddiesGetParser()
        val parserResult = parser.parse(result)
        val action =
            if (parserResult.success) ((if (parser.buddyCount == 0) "action.BuddyDownloadNoBuddies" else "action.BuddyAllBuddiesDownloaded")) else "action.BuddyDownloadFailed"
        val intent: Intent = Intent(appContext, BuddyStateReceiver::class.java)
        intent.setAction(action)
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
        return parserResult
    }
}
