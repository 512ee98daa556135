/*
 * Fetches the group list from the server and, when it parses, refreshes the group menu item's
 * description and re-requests the active diversion status if a diversion is currently set.
 */
package com.ixdatix.Presentity.processor

import android.content.Context

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.GroupsGetParser
import com.ixdatix.Presentity.provider.PresentityProvider

class GroupsGet(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {

    override fun sendRequest(): RequestResult
            = RequestResultBase(client.getGroups())

    override fun processResponse(result: RequestResult): ParserResult {
        val parserResult = GroupsGetParser().parse(result)
        if (parserResult.success) {
            PresentityProvider.updateGroupMenuItemDescription(appContext)
            // Diversion status is only re-requested while the provider reports a diversion;
            // otherwise nothing more is fetched.
            if (PresentityProvider.isCurrentlyDiverted(contentResolver)) {
                IntentUtils.Diversions.getActiveStatus(appContext)
            }
        }
        return parserResult
    }

    /**
     * Broadcasts the refresh whatever the outcome, tagged with the triggering intent's action, or
     * an empty string when there is none.
     */
    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        IntentUtils.Groups.notifyAllGroupsRefreshed(context, processorContext.intent?.action ?: "")
    }

}
