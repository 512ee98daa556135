/*
 * Asks the server to add the user from the intent's extra.user_id as a buddy, and turns the reply
 * into broadcasts. On success, or on warning code 1, the local user record is flagged as a buddy,
 * an added broadcast is sent and a buddy list reload is requested. Warning code 2 produces a
 * not-added broadcast with the warning text, and a failed-to-add-favorite error produces one with
 * the error message. Every path returns FakeResponse(true), so the returned result is successful
 * even when the request failed.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.parser.FakeResponse
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.Warning
import com.ixdatix.Presentity.parser.xml.BuddyAddParser

class BuddyAdd(appContext: PresentityApplication, processorContext: ProcessorContext) :
    ProcessorBase(appContext, processorContext) {
    /**
     * Holds -1 when the intent lacks extra.user_id, and that value is sent to the server as it is.
     */
    private val _userId: Int
    override fun sendRequest(): RequestResult {
        return RequestResultBase(client.addBuddy(_userId))
    }

    override fun processResponse(result: RequestResult): ParserResult {
        if (result.success) {
            val parser: BuddyAddParser = BuddyAddParser()
            val parserResult = parser.parse(result)
            // Warning code 1 is handled exactly like full success.
            if (parser.success || parser.hasWarningWithCode(1)) {
                // If the user is not in the registry, only the broadcast and the buddy list reload
                // happen.
                var user: UserInfo? = appContext.userRegistry.getUser(
                    _userId,
                    ""
                )
                if (user != null) {
                    user.isBuddy = true
                }
                IntentUtils.Buddies.broadcastBuddyAdded(appContext, _userId, true, "")

                // Get buddyList.
                IntentUtils.Buddies.getBuddies(appContext)
            } else if (parser.hasWarningWithCode(2)) {
                val warning: Warning? = parser.getWarningForCode(2)
                if (warning != null) {
                    IntentUtils.Buddies.broadcastBuddyAdded(
                        appContext,
                        _userId,
                        false,
                        warning.getMessage()
                    )
                }
                return FakeResponse(true)
            } else if (parserResult!!.error
                    .code != 0 && parserResult.error.hasErrorMessageContaining(
                    "failed to add favorite"
                )
            ) {
                // Only a nonzero error code whose message mentions failing to add a favorite is
                // broadcast; any other failed reply returns without a broadcast.
                IntentUtils.Buddies.broadcastBuddyAdded(
                    appContext, _userId, false,
                    parserResult.error.message
                )
            }
        }
        return FakeResponse(true)
    }

    init {
        _userId = processorContext.intent.getIntExtra("extra.user_id", -1)
    }
}
