package com.ixdatix.Presentity.groups

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.buddies.ConfirmLoginEventData
import com.ixdatix.Presentity.buddies.ConfirmLogoutEventData
import com.ixdatix.Presentity.buddies.VerifyGroupStateChangeCallback
import com.ixdatix.Presentity.livedata.Event
import java.lang.ref.WeakReference

/**
 * Receives the local "confirm group login/logout" broadcasts of the group rows and hands them, as
 * one-shot events with the text to show, to the callback's confirmation LiveData. The screen
 * observing it shows the dialog and sends the logon or logoff once the user agrees.
 */
class VerifyLoginReceiver() : BroadcastReceiver() {

    companion object {
        const val ACTION_CONFIRM_GROUP_LOGIN = "com.ixdatix.Presentity.ACTION_CONFIRM_GROUP_LOGIN"
        const val ACTION_CONFIRM_GROUP_LOGOUT = "com.ixdatix.Presentity.ACTION_CONFIRM_GROUP_LOGOUT"
        const val EXTRA_GROUP_ID = "com.ixdatix.Presentity.EXTRA_GROUP_ID"
        const val EXTRA_GROUP_NAME = "com.ixdatix.Presentity.EXTRA_GROUP_NAME"
        const val EXTRA_USER_NAME = "com.ixdatix.Presentity.EXTRA_USER_NAME"
        const val EXTRA_USER_EXTENSION = "com.ixdatix.Presentity.EXTRA_USER_EXTENSION"
    }

    /**
     * Held weakly so a registered receiver does not keep a cleared view model alive.
     */
    private var _callback: WeakReference<VerifyGroupStateChangeCallback>? = null

    var callback: VerifyGroupStateChangeCallback?
        get() = _callback?.get()
        set(value) {
            _callback = if (value != null) WeakReference(value) else null
        }

    override fun onReceive(context: Context, intent: Intent) {
        val callback = this.callback ?: return

        val groupId = intent.getStringExtra(EXTRA_GROUP_ID) ?: ""
        val groupName = intent.getStringExtra(EXTRA_GROUP_NAME) ?: ""
        val userName = intent.getStringExtra(EXTRA_USER_NAME) ?: ""
        val userExtension = intent.getStringExtra(EXTRA_USER_EXTENSION) ?: ""

        when (intent.action) {
            ACTION_CONFIRM_GROUP_LOGIN -> {
                val message = context.getString(R.string.warn_login_group_while_diverted)
                callback.displayLoginConfirmation.postValue(Event(ConfirmLoginEventData(groupId, userExtension, message)))
            }
            ACTION_CONFIRM_GROUP_LOGOUT -> {
                // Logging out the last logged-on member: the text depends on whether that is the
                // user or a colleague.
                val isMe = userExtension.isEmpty() ||
                        userExtension.equals(PresentityApplication.instance().appUser.extension, true)
                val message = if (isMe)
                    context.getString(R.string.group_last_user_logged_on, groupName)
                else
                    context.getString(R.string.warn_login_group_agent_other, userName, groupName)
                callback.displayLogoutConfirmation.postValue(
                    Event(ConfirmLogoutEventData(groupId, groupName, userExtension, userName, message)))
            }
        }
    }
}
