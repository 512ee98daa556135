/*
 * Reserves or releases a group call history item on the server. When the reply's code is 0, it
 * also records the reserving user on the locally stored copy and broadcasts that this item
 * changed. The constructor reads all inputs from the intent extras, so a missing extras bundle or
 * group address makes construction throw.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.groups.GroupInfo
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.CallHistoryTagParser

internal class CallHistoryReserveItem(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {

    private val groupAddress: String
    private val historyId : Int
    private  val shouldUnreserve  : Boolean

    /**
     * The extras bundle and group address are required, and !! throws if either is missing. The
     * history id falls back to 0 and the unreserve flag to false.
     */
    init {
        val extras = processorContext.intent.extras!!
        groupAddress       = extras.getString("extra.group_address")!!
        historyId          = extras.getInt("extra.group_call_history_id")
        shouldUnreserve    = extras.getBoolean("extra.flag_unreserve", false)
    }

    override fun sendRequest(): RequestResult {
        return RequestResultBase(client.callHistoryReserve(historyId, shouldUnreserve))
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val callHistoryParser = CallHistoryTagParser()
        val parserResult = callHistoryParser.parse(result)

        val groupManagerService = PresentityApplication.instance().groupService
        val groupInfo : GroupInfo? = groupManagerService.allGroups.firstOrNull({ g -> g.extension == groupAddress })
        val historyProvider  = groupInfo?.historyProvider

        // Only the tag parser's code is checked, not parse success. The broadcast is sent even
        // when the item is not stored locally, and the parser result is returned either way.
        if (historyProvider != null && callHistoryParser.getCode() == 0) {
            val historyInfo = historyProvider.findWithId(historyId)
            if (historyInfo != null)
            {
                historyInfo.reservedByUserId = callHistoryParser.getTagUserId()
                // A null tag name is stored as an empty string.
                historyInfo.reservedByName = callHistoryParser.getTagName() ?: ""
            }
            IntentUtils.Groups.CallHistory.broadcastCallHistoryItemUpdated(appContext, groupAddress, historyId)
        }

        return parserResult
    }

}
