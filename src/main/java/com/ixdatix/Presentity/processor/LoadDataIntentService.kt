/*
 * Runs queued data requests on a background worker, where each intent's action picks a processor
 * that sends its request and handles the reply. Before a processor runs, the server's API version
 * is probed once over https and the service waits briefly for the application to report a
 * connection. While the application is detached, intents are dropped unless they carry a non-zero
 * priority. A local receiver, registered for the service's lifetime, releases a semaphore when
 * user information is updated.
 */
package com.ixdatix.Presentity.processor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.util.Log

import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.ConfigurationInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.http.FlexiSoapClient

import java.util.Locale
import java.util.concurrent.Semaphore

open class LoadDataIntentService : JobIntentService() {
    companion object {
        /**
         * Entry point for callers: every intent is enqueued under the fixed job id 1 and later
         * reaches onHandleWork on a background thread.
         */
        fun enqueueWork(ctxt: Context, i: Intent) {
            enqueueWork(ctxt, LoadDataIntentService::class.java, 1, i)
        }
    }

    private lateinit var appContext: PresentityApplication
    /**
     * Starts with no permits; each matching broadcast to UserInformationUpdatedReceiver adds one.
     */
    private val waitForInput = Semaphore(0)
    private val userInformationUpdatedRecv = UserInformationUpdatedReceiver()

    override fun onCreate() {
        super.onCreate()

        appContext = PresentityApplication.instance()
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(userInformationUpdatedRecv, IntentFilter("com.ixdatix.Presentity.ACTION_USER_INFORMATION_UPDATED"))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userInformationUpdatedRecv)

        super.onDestroy()
    }

    /**
     * Returns false only when the first probe fails on a connection that was not already https.
     * Every other path returns true, and every path except that one clears isFirstApiRequest, so
     * later calls return true at once.
     */
    private fun checkShouldSendParamsAsHeaders(): Boolean {
        if (!appContext.isFirstApiRequest) {
            return true
        }

        val settings = PresentitySettings
        var configurationInfo: ConfigurationInfo
        synchronized(settings.LOCK) {
            configurationInfo = settings.load(appContext)
        }

        // The original setting is kept because the probe forces https on the shared settings.
        val usingHttps = configurationInfo.useSecureConnection
        if (!configurationInfo.useSecureConnection) {
            configurationInfo.useSecureConnection = true // use https to find out version
        }
        val client = FlexiSoapClient(configurationInfo)
        val version = client.apiVersion
        // Double.MIN_VALUE is the smallest positive double, so any positive version counts as a
        // successful probe and zero or a negative value counts as failure.
        if (version > java.lang.Double.MIN_VALUE) {
            API.versionInfo.versionNumber = version
            // Only a user who was on http gets https persisted, saved here because the probe just
            // succeeded over https.
            if (!usingHttps) {
                synchronized(settings.LOCK) {
                    configurationInfo.useSecureConnection = true
                    settings.save(configurationInfo)
                }
            }
        } else if (!usingHttps) {
            configurationInfo.useSecureConnection = false
            IntentUtils.Settings.showEditLoginInfoForced(appContext) // no proper info for connecting over http
            return false
        }

        appContext.isFirstApiRequest = false

        return true
    }

    override fun onHandleWork(intent: Intent) {
        try {
            // A failure to lower the thread priority is logged and the work still runs.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        } catch (e: Exception) {
            Log.e("LoadDataIntentService", Log.getStackTraceString(e))
        }

        // A missing priority defaults to 0; a detached application drops such intents silently,
        // while any other value still runs.
        val priority = intent.getIntExtra("extra.request_priority", 0)
        val application = PresentityApplication.instance()

        if (application.isDetached && priority == 0) {
            return
        }

        try {
            // Runs the one-time version probe before any processor is built, so any client
            // settings it saves are already in place.
            checkShouldSendParamsAsHeaders()

            val processor = createProcessor(application, ProcessorContext(intent))
            // Waits up to about five seconds for a connection, but on timeout only logs a debug
            // message and processes the intent anyway.
            if (!isConnectionAvailable()) {
                application.showDebugMessage("Proceeding to load data without getting a connection available signal.")
            }

            processor.processIntent()
        } catch (e: Exception) {
            Log.e("LoadDataIntentService", Log.getStackTraceString(e))
        }
    }

    /**
     * Polls the application's flag up to 100 times with 50 ms sleeps, about 5 s at most. A null
     * flag counts as unavailable, and an exception skips that round's sleep.
     */
    private fun isConnectionAvailable(): Boolean {
        for (i in 0..99) {
            try {
                val connectionStateObject = appContext.isConnectionAvailable
                if (connectionStateObject != null && connectionStateObject as Boolean) {
                    return true
                }
                Thread.sleep(50) // wait for the connection to be available
            } catch (ignored: Exception) {
            }

        }
        return false
    }

    private fun createProcessor(application: PresentityApplication, context: ProcessorContext): Processor {
        // Lower-casing with Locale.ROOT makes matching case-insensitive and independent of locale,
        // so every key below must be lower case; a missing action becomes an empty string and,
        // like any unknown action, yields DoNothing.
        val action = context.intent?.action?.lowercase(Locale.ROOT)
        return when (action ?: "") {
            "action.basic_data_get"          -> BasicDataGet(application, context)
            "action.schedules_get"           -> SchedulesGet(application, context)
            "action.schedules_update"        -> SchedulesUpdate(application, context)
            "action.get_groups"              -> GroupsGet(application, context);
            "action.get_all_known_groups"    -> GroupsGetAllKnown(application, context);
            "action.login_group"             -> GroupLogon(application, context)
            "action.logoff_group"            -> GroupLogoff(application, context)
            "action.set_group_mode"          -> GroupModeSet(application, context)

            // Quickbuttons:
            "action.execute_quickbutton"     -> QuickbuttonExecute(application, context)
            "action.quickbutton_update"      -> QuickbuttonAddEdit(application, context)
            "action.remove_quickbutton"      -> QuickbuttonRemove(application, context)

            // Buddies:
            "action.buddies_get"             -> BuddiesGet(application, context)
            "action.colleague_add" 			-> BuddyAdd(application, context)
            "action.colleague_remove" 		-> BuddyRemove(application, context)
            "action.buddy_info_get"          -> BuddyDetailsGet(application, context)
            "action.colleague_search"        -> BuddySearch(application, context)

            "action.open_phone"              -> OpenPhone(application, context)

            //  Interceptions:
            "action.add_interception"        -> DiversionAdd(application, context)
            "action.remove_interception"     -> DiversionRemove(application, context)
            "action.update_interception"     -> DiversionUpdate(application, context)
            "action.get_registered_diversions"-> DiversionsGet(application, context)
            "action.get_active_diversion_status"    -> DiversionGetActive(application, context)

            //  Voice mail:
            "action.voicemial_archive"       -> VoicemailArchive(application, context)
            "action.voicemail_set_status"    -> VoicemailSetStatus(application, context)
            "action.voicemail_delete"        -> VoicemailDelete(application, context)
            "action.forward_voicemail"       -> VoicemailForward(application, context)
            "action.voicemail_played"        -> VoicemailPlayed(application, context)

            "action.change_password"         -> PasswordChange(application, context)
            "action.forgot_password"         -> PasswordForgot(application, context)

            "action.get_call_history"        -> CallHistoryGet(application, context)

            "action.reserve_call_history_item"-> CallHistoryReserveItem(application, context)
            "action.clear_call_history"       -> CallHistoryClear(application, context)
            "action.update_group_callhistory_item"-> CallHistoryGetItem(application, context)

            "action.note_set"                -> MessageNoteSet(application, context)

            "action.callprofiles_set"        -> CallProfileSet(application, context)
            "action.user_config_get"         -> ConfigsGet(application, context)

            "action.set_call_recording_status"       -> RecordingSetConfig(application, context)
            "action.lookup_phonenumber"       -> LookupPhonenumber(application, context)

            "action.update_active_route"     -> RouteSetActive(application, context)

            "action.get_group_call_history"   -> GroupCallHistoryGet(application, context)
            "action.push_config_set"  -> PushConfigSet(application, context)
            "action.multi_active_ic_get" -> UserInfoMultiGet(application, context)
            "action.get_features" -> FeaturesGet(application, context)
            else                -> DoNothing(application, context)
        }
    }

    /**
     * Inner class so that onReceive can release the enclosing service's waitForInput permit when
     * the action matches.
     */
    inner class UserInformationUpdatedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val intentAction = intent.action
            if (intentAction!!.equals("com.ixdatix.Presentity.ACTION_USER_INFORMATION_UPDATED", ignoreCase = true)) {
                waitForInput.release()
            }
        }
    }
}
