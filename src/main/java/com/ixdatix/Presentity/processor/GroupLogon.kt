/*
 * Logs an extension on to one group, or, for group id "0", to every member entry found for that
 * extension, and updates local state to match. processResponse records parse success in a field
 * that the state broadcast reads, so it must run before that broadcast can report success. On
 * success, matching member entries are marked logged on and a state change is broadcast. If the
 * target is the logged-in user, a delayed group reload is also requested through DelayReceiver. On
 * failure, only a broadcast with state 2 is sent.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.GroupLogonParser
import com.ixdatix.Presentity.processor.receivers.DelayReceiver
import com.ixdatix.Presentity.processor.receivers.GroupStateChangedReceiver

class GroupLogon(
    appContext: PresentityApplication,
    processorContext: ProcessorContext
) : ProcessorBase(appContext, processorContext), Processor {
    private val _groupId: String = processorContext.extras.getString("extra.group_id", "")
    private val _targetUserExtension: String = processorContext.extras.getString("extra.target_extension", "")
    private var _logonSuccess = false

    override fun sendRequest(): RequestResult {
        val clientResponse = client.logonGroup(
            appContext.appUser.getExtension(),
            _groupId,
            _targetUserExtension
        )
        return RequestResultBase(clientResponse)
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val response = GroupLogonParser().parse(result)
        _logonSuccess = response.getSuccess()

        if (_logonSuccess) {
            // An empty target extra means the logged-in user.
            val targetUserExtension = if (_targetUserExtension.isEmpty()) appContext.appUser.getExtension() else _targetUserExtension

            val memberInfo = appContext.groupService
            when {
                // The "0" id means every group membership held by that extension, not one group.
                _groupId.equals("0", true) -> {
                    memberInfo.getGroupMembersWithUserExtension(targetUserExtension).forEach {
                        it.loggedOn = true
                    }
                }
                else -> {
                    try {
                        val entry = memberInfo.getMemberWithExtension(_groupId, targetUserExtension)
                        entry?.loggedOn = true
                    } catch (ex: Exception) {
                        val message = StringBuilder().append("Error changing user group logon status to logged on for user: ")
                            .append(targetUserExtension).append(" group: ").append(_groupId).append(':')
                        // A failed member update is logged, and the broadcast and the delayed
                        // reload still follow.
                        Log.e("GroupLogon", message.toString(), ex)
                    }
                }
            }

            broadcastGroupLogonStateChanged()
            // The first check is true only when the app user's own extension is empty; otherwise
            // the target must equal it, ignoring case.
            if (targetUserExtension.isEmpty() || appContext.appUser.getExtension().equals(targetUserExtension, true)) {
                var logonDelay = appContext.behaviours?.getInt("groupReadDelay", 500) ?: 500
                // A configured delay of exactly 1000 is raised to 2000; any other value, or the
                // default of 500, is used as is.
                if (logonDelay == 1000) logonDelay = 2000
                val delayReceiverIntent = Intent(appContext, DelayReceiver::class.java).also {
                    it.setAction("com.ixdatix.Presentity.ACTION_DELAY_GET_GROUPS")
                    it.putExtra("com.ixdatix.Presentity.ACTION_DELAY_LENGTH", logonDelay)
                }
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(delayReceiverIntent)
            }
        } else {
            broadcastGroupLogonStateChanged()
        }
        return response
    }

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        super.notifyResult(context, success, errorMessage)
        if (!success) {
            // processResponse also broadcasts when parsing fails, so a failure can produce
            // broadcasts from both places.
            broadcastGroupLogonStateChanged()
        }
    }

    /**
     * Built on appContext, not on the context given to notifyResult. The extension extra is the
     * raw target, which may be empty.
     */
    private fun broadcastGroupLogonStateChanged() {
        val intent = Intent(
            appContext,
            GroupStateChangedReceiver::class.java
        ).also {
            it.setAction("action.logon_state_changed")
            it.putExtra("extra.group_id", _groupId)
            it.putExtra("com.ixdatix.presentity.EXTRA_TRIGGERING_ACTION", "action.login_group")
            it.putExtra("extra.user_extension", _targetUserExtension)
            // 1 means logged on and 2 means failed; GroupLogoff sends 0 for a successful logoff.
            it.putExtra("extra.group_state", if (_logonSuccess)  1 else 2)
        }

        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }
}
