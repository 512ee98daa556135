/*
 * Requests one user's details by id and, when the request succeeds, parses the reply and notifies
 * listeners. sendRequest stores the id read from the intent and processResponse reuses it, so
 * sendRequest must run first. After a successful request it sends a details-downloaded broadcast
 * if the id is the app's buddy-details user, and asks for active status if it is the current user.
 * It then sends a reload broadcast carrying the id and notifies that user's group members. A
 * failed request returns a ParserResponse built with false.
 */
package com.ixdatix.Presentity.processor

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.buddies.BuddyStateReceiver
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.BuddyDetailsGetParser
import com.ixdatix.Presentity.parser.xml.ParserResponse

class BuddyDetailsGet(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor{

    /**
     * Written by sendRequest and read by processResponse; it holds 0 until sendRequest runs.
     */
    private var _requestedUserId = 0

    override fun sendRequest(): RequestResult {
        // Falls back to 0 both when the intent has no extras and when the key is absent.
        _requestedUserId = processorContext.intent.extras?.getInt("extra.user_id", 0) ?:0
        return RequestResultBase(client.getUserInfo(_requestedUserId))
    }

    override fun processResponse(requestResult: RequestResult): ParserResult {
        val parser = BuddyDetailsGetParser()
        var result : ParserResult  = ParserResponse(false)

        if (requestResult.success) {
            val parserResult = parser.parse(requestResult)
            result = parserResult
            val broadcastManager = LocalBroadcastManager.getInstance(appContext)

            if(appContext.isBuddyDetailsUserId(_requestedUserId))
            {
                val intent = Intent(appContext,BuddyStateReceiver::class.java)
                intent.setAction("action.BuddyDetailsDownloaded")

                // The broadcast is sent even when parsing failed, and only in that case does it
                // carry the parser's error message.
                if(!parserResult.success)
                    intent.putExtra("extra.USER_DETAILS_SERCH_ERROR_MESSAGE",parserResult.error?.message)

                broadcastManager.sendBroadcast(intent)
            }

            if(appContext.appUser.isCurrentUserId(_requestedUserId))
                IntentUtils.Diversions.getActiveStatus(appContext)

            val intent = Intent(appContext,BuddyStateReceiver::class.java)
            intent.setAction("action.BUDDY_RELOADED")
            intent.putExtra("extra.USER_DETAILS_EXTRA_USER_ID",_requestedUserId)
            broadcastManager.sendBroadcast(intent)

            val members  = appContext.groupService.getGroupMembersForUserId(_requestedUserId);
            members.forEach {
                it.notifyPropertyChanged()
            }
        }else{
            result.error.toString()
        }

        return result
    }

    companion object
}
