/*
 * Asks the server to switch a group to a new mode and, once the reply parses, broadcasts the mode
 * the local group service now reports as active.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.GroupModeSetParser
import com.ixdatix.Presentity.parser.xml.GroupsGetParser

class GroupModeSet(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {

    private val groupId: String
    private val newGroupModeId: String

    init {
        // Read at construction: missing keys become empty strings, but a processor with no extras
        // at all throws here.
        groupId = processorContext.extras!!.getString("extra.group_id", "")
        newGroupModeId = processorContext.extras!!.getString("extra.group_mode", "")
    }

    override fun sendRequest(): RequestResult {
        val requestResult = client.setGroupMode(groupId, newGroupModeId)
        return RequestResultBase(requestResult)
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val parserResult = GroupModeSetParser().parse(result)
        if (parserResult.success) {
            // The same reply must also parse as a group list; the broadcast then carries the
            // cached group's active mode id, or an empty string if the group or its mode is
            // absent, rather than newGroupModeId.
            if (GroupsGetParser().parse(result).success) {
                val group = appContext.groupService.getGroup(groupId)
                val groupMode = group?.activeGroupMode
                IntentUtils.Groups.notifyGroupModeChanged(appContext, groupId, groupMode?.id ?: "")
            }
        }
        return parserResult
    }
}
