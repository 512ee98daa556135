/*
 * Fetches every known group, stores the parsed list on the application singleton when parsing
 * succeeds, and always announces a data change in-process afterwards.
 */
package com.ixdatix.Presentity.processor

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.GroupsGetAllKnownParser
import com.ixdatix.Presentity.processor.receivers.GroupsDataChangedReceiver

class GroupsGetAllKnown(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {

    override fun sendRequest():RequestResult
    {
        return RequestResultBase(client.getAllKnownGroups())
    }

    override fun processResponse(result: RequestResult): ParserResult
    {
        val allknownGroupsParser = GroupsGetAllKnownParser()
        val parserResult = allknownGroupsParser.parse(result)
        if (parserResult.success) {
            // Replaces the stored list wholesale; on a failed parse the previous list stays.
            PresentityApplication.instance().allknownGroups = allknownGroupsParser.companyCallGroups
        }
        // Sent even when parsing failed, so listeners should re-read allknownGroups rather than
        // assume it changed.
        notifyDataChanged()
        return parserResult
    }
    /**
     * Goes through LocalBroadcastManager, so only receivers registered with it in this process see
     * the action below.
     */
    private fun notifyDataChanged() {
        val bm = LocalBroadcastManager.getInstance(appContext)
        val intent = Intent(appContext, GroupsDataChangedReceiver::class.java)
        intent.action = "com.ixdatix.presentity.GROUPS_ALL_DATA_CHANGED"
        bm.sendBroadcast(intent)
    }

}
