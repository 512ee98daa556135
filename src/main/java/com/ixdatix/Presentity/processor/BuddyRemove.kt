/*
 * Removes one buddy on the server, and also from the local buddy service once the server confirms,
 * then broadcasts the outcome. The user id is read once from the intent at construction and used
 * by all three methods.
 */
package com.ixdatix.Presentity.processor

import android.content.Context

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.FakeResponse
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.BuddyRemoveParser

class BuddyRemove(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext),Processor{

    /**
     * Defaults to -1 when the intent has no user id extra.
     */
    private val _userId = processorContext.intent.getIntExtra("extra.user_id", -1)

    override fun sendRequest(): RequestResult {
        return RequestResultBase(client.removeBuddy(_userId))
    }

    override fun processResponse(requestResult: RequestResult): ParserResult {
        var success = false
        if (requestResult.success) {
            val parser = BuddyRemoveParser()
            // A warning with code 1 is also treated as a successful removal
            success = parser.parse(requestResult).success && (parser.getSuccess() || parser.hasWarningWithCode(1))
            if (success) {
                appContext.buddyService.remove(_userId);
            }
        }

        // Only a success flag is returned. A failed request, a failed parse or an unconfirmed
        // removal all yield false and leave the local buddy list untouched.
        return FakeResponse(success)
    }

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        IntentUtils.Buddies.broadcastBuddyRemoved(context,_userId, success, errorMessage)
    }
}
