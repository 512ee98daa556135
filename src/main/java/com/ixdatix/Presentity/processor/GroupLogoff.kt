/*
 * Logs an extension off one group, or, for group id "0", off every member entry found for that
 * extension, and updates local state to match. processResponse records parse success in a field
 * that the state broadcast reads later, so it has to run before that broadcast can report success.
 * When the logged-in user logs themselves off, a delayed group reload is requested through
 * DelayReceiver and no member entries are edited. For another user, matching member entries are
 * marked logged off and a state change is broadcast. Failures broadcast state 2.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.GroupLogoffParser
import com.ixdatix.Presentity.processor.receivers.DelayReceiver
import com.ixdatix.Presentity.processor.receivers.GroupStateChangedReceiver

class GroupLogoff(
    appContext: PresentityApplication,
    processorContext: ProcessorContext
) : ProcessorBase(appContext, processorContext), Processor {
    private val _groupId: String  = processorContext.extras.getString("extra.group_id", "")
    private val _targetExtension: String =  processorContext.extras.getString("extra.target_extension", "")
    private var _logoffSuccess = false

    override fun sendRequest(): RequestResult {
        val clientResponse = client.logoffGroup(
            appContext.appUser.getExtension(),
            _groupId,
            _targetExtension
        )
        return RequestResultBase(clientResponse)
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val response = GroupLogoffParser().parse(result)
        _logoffSuccess = response.getSuccess()
        val loggedInUserExtension = appContext.appUser.getExtension()
        // An empty target extra means the logged-in user.
        val targetExtension = if (_targetExtension.isEmpty()) loggedInUserExtension else _targetExtension
        // The self case compares extensions without regard to case.
        if (_logoffSuccess && (_targetExtension.isEmpty() || _targetExtension.equals(loggedInUserExtension, true))) {
            var logoffDelay = appContext.behaviours?.getInt("groupReadDelay", 500) ?: 500
            // A configured delay of exactly 1000 is raised to 2000; any other value, or the
            // default of 500, is used as is.
            if (logoffDelay == 1000) logoffDelay = 2000
            val intent = Intent(appContext, DelayReceiver::class.java).also {
                it.setAction("com.ixdatix.Presentity.ACTION_DELAY_GET_GROUPS")
                it.putExtra("com.ixdatix.Presentity.ACTION_DELAY_LENGTH", logoffDelay)
            }
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
        } else if (_logoffSuccess) {
            val memberInfo = appContext.groupService
            when  {
                // The "0" id means every group membership held by that extension, not one group.
                _groupId.equals("0", true) -> {
                    memberInfo.getGroupMembersWithUserExtension(targetExtension).forEach {
                        it.loggedOn = false
                    }
                }
                else -> {
                    try {
                        val entry = memberInfo.getMemberWithExtension(_groupId, targetExtension)
                        entry?.loggedOn = false
                    } catch (ex: Exception) {
                        StringBuilder().append("Error changing user group logon status to logged off for user: ")
                            .append(targetExtension).append(" group: ").append(_groupId).append(':')
                    }
                }
            }
            broadcastGroupStateChanged(appContext)
        } else {
            broadcastGroupStateChanged(appContext)
        }

        return response
    }

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        super.notifyResult(context, success, errorMessage)
        // processResponse also broadcasts when parsing fails, so a failure can produce broadcasts
        // from both places.
        if (!success) {
            broadcastGroupStateChanged(context)
        }
    }

    /**
     * Before processResponse sets the flag, the state sent is 2. The extension extra is the raw
     * target, which may be empty.
     */
    private fun broadcastGroupStateChanged(context: Context) {
        val intent = Intent(
            context,
            GroupStateChangedReceiver::class.java
        ).also { i ->
            i.setAction("action.logon_state_changed")
            i.putExtra("com.ixdatix.presentity.EXTRA_TRIGGERING_ACTION", "action.logoff_group")
            i.putExtra("extra.group_id", _groupId)
            i.putExtra("extra.user_extension", _targetExtension)
            // 0 means logged off and 2 means failed; GroupLogon sends 1 for a successful logon.
            i.putExtra("extra.group_state", if (_logoffSuccess)  0 else 2)
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
