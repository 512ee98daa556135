/*
 * Asks the server to clear the current user's call history. When both the request and the parser
 * report success, it empties the local history provider, broadcasts the update, requests the
 * history again and shows a confirmation message.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.CallHistoryClearParser

class CallHistoryClear(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor{

    override fun sendRequest(): RequestResult {
        return RequestResultBase(client.callHistoryClear(appContext.appUser.extension, -1, "", ""))
    }

    override fun processResponse(requestResult: RequestResult): ParserResult {
        val parser = CallHistoryClearParser()
        val failed = parser.parse(requestResult)

        if (requestResult.success && parser.success())
        {
            PresentityApplication.instance().callHistoryProvider.clear()
            IntentUtils.CallHistory.broadcastCallHistoryUpdated(appContext)
            IntentUtils.CallHistory.get(appContext)
            showMessage(appContext.getString(R.string.history_cleared))
        }

        // The parse result is returned whether or not the local clearing ran.
        return failed
    }

}
