/*
 * Receives push data messages, drops any with an empty payload or not addressed to this device's
 * saved system or licence id and extension, and sends the rest by notification type to a handler.
 * Each handler builds a system notification from the payload or cancels an earlier one. All
 * handlers start from getDefaultBuilder for the shared look and post through
 * tryDisplayNotification, which only posts when notification permission is granted. Settings are
 * read under PresentitySettings.LOCK, and the call-waiting id is saved once so later counts
 * replace the same notification. The missed-call and voicemail handlers then request fresh call
 * history.
 */
package com.ixdatix.Presentity.firebase

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityActivity
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.callhistory.CallHistoryActivity
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.contacts.ContactUtils
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.diversion.DiversionListActivity
import com.ixdatix.Presentity.groups.GroupActivity
import com.ixdatix.Presentity.processor.receivers.DelayReceiver
import com.ixdatix.Presentity.voicemail.VoicemailState
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * The Firebase library calls onMessageReceived and onNewToken. Everything else here is private and
 * reached only from onMessageReceived.
 */
class FirebaseMessageService : FirebaseMessagingService() {

    companion object{
        /**
         * Android reads a vibration pattern as a delay, then alternating on and off times in ms.
         * Here that is 0 delay, 500 on, 0 off and 500 on, so one 1000 ms buzz. It is used only for
         * diversion updates when useVibrateAlert is set.
         */
        val DEFAULT_VIBRATION_PATTTERN = longArrayOf(0, 500, 0, 500)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only the data map is read, so a message that carries only a notification block has empty
        // data and is ignored here.
        val payload = remoteMessage.data
        if (payload.isEmpty())
            return

        processPayload(payload)
    }

    override fun onNewToken(token: String) {
        // Blank tokens are skipped, so a token already stored on firebaseManager is not replaced
        // by an empty one.
        if (!token.isBlank())
            PresentityApplication.instance().firebaseManager.firebaseToken = token
    }

    private fun processPayload(payload: Map<String, String>){
        // Two key spellings are accepted; when both are present, "notification_type" wins.
        val notificationType = payload["notification_type"] ?: payload["notification-typeId"]
        handleNotification(notificationType, payload)
    }

    private fun handleNotification(notificationTypeId: String?, payload: Map<String, String>) {
        // A missing or blank type returns before concernsMe, so settings are not loaded for such
        // messages.
        if (notificationTypeId.isNullOrBlank()) return

        if (!concernsMe(payload)) return

        // The try covers every handler, so an exception such as a failed date parse or contact
        // lookup is logged and does not leave onMessageReceived. A type matching no branch does
        // nothing, because the when has no else.
        try {
            when {
                "voicemail-status-update".equals(notificationTypeId, true) -> {
                    handleVoicemailNotification(payload)
                }
                "missed-call".equals(notificationTypeId, true) -> {
                    handleMissedCall(payload)
                }
                "diversion-status-update".equals(notificationTypeId, true) -> {
                    handleDiversionStatusUpdated(payload)
                }
                "new-call-in-empty-group".equals(notificationTypeId, true) -> {
                    handleCallEmptyGroup(payload)
                }
                "queued-call".equals(notificationTypeId, true) -> {
                    handleCallWaiting(payload)
                }
                "generic-message".equals(notificationTypeId, true) -> {
                    handleGenericNotification(payload)
                }
                "incoming-group-call".equals(notificationTypeId, true) -> {
                    handleNewCallFromGroup(payload)
                }
            }
        } catch (e: Exception) {
            Log.e("FirebaseMessageService", "Failed to handle notification $notificationTypeId", e)
        }
    }

    /**
     * Payload keys that are missing become empty strings, so they match only a stored value that
     * is itself null or empty. The extension must match in every case, and all comparisons ignore
     * case.
     */
    private fun concernsMe(payload: Map<String, String>): Boolean {
        val myExtension: String
        val myLicenceId : String
        val myFlexiId : String

        // The three values come from one load under the same lock that handleCallWaiting holds
        // while it saves, so they form a consistent snapshot.
        synchronized(PresentitySettings.LOCK) {
            with(PresentitySettings.load(this)) {
                myExtension = extension
                myLicenceId = licenseId ?: ""
                myFlexiId = systemId ?: ""
            }
        }

        val flexiId = payload["flexi-db-id"] ?: ""

        // A non-empty flexi-db-id takes precedence. license_id is checked only when flexi-db-id is
        // absent or empty, and then it is ignored even if present.
        if(flexiId.any()) {
            if (!flexiId.equals(myFlexiId, true)) return false
        }else {
            val licenceId = payload["license_id"] ?: ""
            if(!licenceId.equals(myLicenceId, true)) return false
        }


        val extension = payload["extension"] ?: ""
        if (!extension.equals(myExtension, true)) return false

        return true
    }

    /**
     * Returns an unposted builder; callers add flags, actions and the content intent, then build.
     * channelId selects the notification channel and notificationGroup lets the system bundle
     * notifications that share it.
     */
    private fun getDefaultBuilder(
            notificationGroup: String,
            channelId: String,
            title: String,
            message: String,
            bigText: String? = null,
    ) : NotificationCompat.Builder {

        val builder = NotificationCompat.Builder(this, channelId)
                .setGroup(notificationGroup)
                .setContentTitle(title)
                .setContentText(message)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setColor(ContextCompat.getColor(this, R.color.app_notification_accent))
                .setSmallIcon(R.drawable.notification)
                .setLights(Color.TRANSPARENT, 500, 500)

        // When bigText is null or empty, the expanded view repeats message, so the big style
        // always has text.
        if (bigText.isNullOrEmpty()) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
        }

        return builder
    }

    private fun handleCallWaiting(payload: Map<String, String>) {
        // The call-waiting id is allocated only once and persisted. Example: with
        // callWaitingNotificationId 0 and notificationId 7, id becomes 7 and notificationId ends
        // at 8. Then 7 is saved and returned, and every later queued-call message reuses 7.
        var callWaitingNotificationId = synchronized(PresentitySettings.LOCK){
            with(PresentitySettings.load()){
                if (callWaitingNotificationId <= 0) {
                    val id = notificationId++
                    notificationId = id + 1
                    callWaitingNotificationId = id
                    PresentitySettings.save(this)
                }
                callWaitingNotificationId
            }
        }

        val notificationManager = NotificationManagerCompat.from(this)

        // A missing or non-numeric count reads as 0. So a zero or negative count clears the
        // call-waiting notification instead of showing one.
        val count = payload["count"]?.toIntOrNull() ?: 0
        if (count <= 0) {
            notificationManager.cancel("queued-call", callWaitingNotificationId)
            return
        }

        val notificationTitle = payload["alert_title"].let {
            if(it.isNullOrBlank())
                getString(R.string.app_name)
            else
                it
        }

        val message = payload["alert_text"]

        // With a positive count but no text, the handler returns without posting or cancelling, so
        // any earlier call-waiting notification stays as it was.
        if(message.isNullOrBlank())
            return

        // This group key is shared with missed calls, so the system may bundle call-waiting and
        // missed-call notifications together.
        val notificationGroupKey = "voicemailGroupKey"
        val builder = getDefaultBuilder(
                notificationGroupKey,
                "CallWaiting",
                notificationTitle,
                message)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setNumber(count)

        val stackBuilder = TaskStackBuilder.create(this)
        val resultIntent = Intent(this, PresentityActivity::class.java)

        resultIntent.action = Intent.ACTION_MAIN
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        stackBuilder.addNextIntentWithParentStack(resultIntent)

        // FLAG_UPDATE_CURRENT with request code 0 means equal intents share one PendingIntent and
        // the newest extras win. The generic handler builds the same main-activity intent.
        val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(resultPendingIntent)

        val notification = builder.build()
        val oldDefaults = notification.defaults

        // Set on the built Notification, so the default sound, vibration and lights apply on top
        // of what the builder configured.
        notification.defaults = Notification.DEFAULT_ALL

        // Posting with tag "queued-call" and the saved id replaces the previous call-waiting
        // notification instead of adding another.
        tryDisplayNotification("queued-call", notification, callWaitingNotificationId)

    }

    /**
     * Title falls back to the app name; blank text means nothing is posted. The tag is the group
     * key, and the id comes from PresentitySettings.nextNotificationId instead of a fixed value.
     */
    private fun handleGenericNotification(payload: Map<String, String>) {
        val notificationTitle = payload["alert_title"].let {
            if(it.isNullOrBlank())
                getString(R.string.app_name)
            else
                it
        }

        val message = payload["alert_text"]
        if(message.isNullOrBlank())
            return

        val intent = Intent(this, PresentityActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        val stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent)
        val resultPendingIntent =
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notificationGroupKey = "genericMessageGroupKey"

        val builder = getDefaultBuilder(
                notificationGroupKey,
                "genericMessage",
                notificationTitle,
                message)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)

        builder.setContentIntent(resultPendingIntent)

        val notification = builder.build()
        val oldDefaults = notification.defaults

        notification.defaults = Notification.DEFAULT_ALL

        tryDisplayNotification(notificationGroupKey, notification, PresentitySettings.nextNotificationId)
    }

    /**
     * Unlike the other handlers, setOnlyAlertOnce is false, so each post alerts again. Tag
     * "incoming-group-call" with fixed id 1 means a newer group call replaces the previous one.
     */
    private fun handleNewCallFromGroup(payload: Map<String, String>) {
        val message = payload["alert_text"] ?: ""
        if(message.length == 0) return

        val notificationTitle = payload["alert_title"].let {
            if(it.isNullOrBlank())
                getString(R.string.app_name)
            else
                it
        }

        val notificationGroupKey = "genericMessageGroupKey"
        val builder = getDefaultBuilder(
                notificationGroupKey,
                "NewCallToGroup",
                notificationTitle,
                message)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)

        val stackBuilder = TaskStackBuilder.create(this)
        // Adding the parent stack means Back from GroupActivity goes to its declared parent
        // instead of leaving the app.
        stackBuilder.addParentStack(GroupActivity::class.java)
        stackBuilder.addNextIntent(Intent(this, GroupActivity::class.java))
        val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        builder.setContentIntent(resultPendingIntent)

        val notification = builder.build()
        tryDisplayNotification("incoming-group-call", notification, 1)

    }

    /**
     * The expanded text is always the formatted resource string, even when alert_text supplies the
     * collapsed line. Example: num-calls "3" and group-name "Sales" format that string with 3 and
     * "Sales". A missing or bad num-calls formats as 0.
     */
    private fun handleCallEmptyGroup(payload: Map<String, String>) {
        val groupId = payload["group-id"]
        val groupName = payload["group-name"] ?: ""
        val numCalls = payload["num-calls"]?.toIntOrNull() ?: 0

        val notificationTitle = payload["alert_title"].let {
            if(it.isNullOrBlank())
                getString(R.string.app_name)
            else
                it
        }
        val message = payload["alert_text"]

        val notificationGroupKey = "groupCallGroupKey"
        val builder  = getDefaultBuilder(
                notificationGroupKey,
                "MissedCallToEmptyGroup",
                notificationTitle,
                if(message.isNullOrEmpty()) getString(R.string.notify_call_to_empty_group, numCalls, groupName) else message,
                getString(R.string.notify_call_to_empty_group, numCalls, groupName)
                )
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)

        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addParentStack(GroupActivity::class.java)
        stackBuilder.addNextIntent(Intent(this, GroupActivity::class.java))
        val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        builder.setContentIntent(resultPendingIntent)

        val notification = builder.build()
        // Fixed tag and id 1 make each new empty-group call notification replace the previous one.
        tryDisplayNotification("new-call-in-empty-group", notification, 1)

    }

    private fun handleDiversionStatusUpdated(payload: Map<String, String>) {

        // Updates whose source is 501 are not shown.
        if ("501".equals(payload["source"], true))
            return

        var codeDescription = payload["code-desc"] ?: ""
        val intCode = payload["ic-code"]
        var returnTime = payload["return-time"] ?: ""

        // Code "99" cancels the diversion notification, using the tag and default id 1 that this
        // handler posts with below, and shows nothing new.
        if ("99".equals(intCode, true)) {
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.cancel("diversion-status-update", 1)
            return
        }

        // return-time is parsed as an ISO-8601 string and moved to the device's time zone before
        // being formatted against the current time. A value that fails to parse throws, and
        // handleNotification's catch logs it.
        val icDate = DateTime.parse(returnTime).toDateTime(DateTimeZone.getDefault())
        val diversionStatus = DateHelper.formatReturnDateTimeString(this, codeDescription, DateTime.now(), icDate)

        val notificationTitle : String
        if (payload.containsKey("alert_title") && !payload["alert_title"].isNullOrBlank()) {
            notificationTitle = payload["alert_title"] ?: getString(R.string.app_name)
        } else {
            notificationTitle = getString(R.string.app_name)
        }

        val builder = getDefaultBuilder(
                "genericMessageGroupKey",
                "DiversionStateChange",
                notificationTitle,
                diversionStatus)
        builder.setOnlyAlertOnce(true)
        // The vibration setting is read under the settings lock. Without it, the notification
        // keeps whatever vibration its channel defines.
        synchronized(PresentitySettings.LOCK) {
            if (PresentitySettings.load().useVibrateAlert) {
                builder.setVibrate(DEFAULT_VIBRATION_PATTTERN)
            }
        }

        val openIcon = R.drawable.menu_openphone
        val openText = getString(R.string.main_menu_open_phone_title).uppercase()



        // The action button sends a broadcast to DelayReceiver carrying the open-phone action and
        // a priority extra. A tap on the body instead opens DiversionListActivity.
        val messageIntent = Intent(this, DelayReceiver::class.java)
        messageIntent.action = "com.ixdatix.Presentity.ACTION_OPEN_PHONE"
        messageIntent.putExtra("extra.request_priority", 1)
        val messagePending = PendingIntent.getBroadcast(this, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        builder.addAction(NotificationCompat.Action.Builder(openIcon, openText, messagePending).build())

        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addParentStack(DiversionListActivity::class.java)
        stackBuilder.addNextIntent(Intent(this, DiversionListActivity::class.java))
        val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        builder.setContentIntent(resultPendingIntent)

        val notification = builder.build()
        // No id is passed, so the default 1 applies; that matches the cancel for code "99".
        tryDisplayNotification("diversion-status-update", notification)
    }

    /**
     * The channel parameter is passed to notify as the notification tag; the real channel comes
     * from the builder. Without POST_NOTIFICATIONS the notification is dropped without logging,
     * and any failure in notify is logged and swallowed.
     */
    private fun tryDisplayNotification(channel: String, notification: Notification, id: Int = 1) {
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            try {
                val notificationManager = NotificationManagerCompat.from(this)
                notificationManager.notify(channel, id, notification)
            } catch (e: Exception) {
                Log.e("FirebaseMessageService", Log.getStackTraceString(e))
            }
        }
    }

    /**
     * Text is chosen in this order: server display name, then a contact matched exactly by the
     * calling number, then alert_text, then an empty string. Example: no from_display_name, number
     * matching contact "Ann" gives the from-string with "Ann".
     */
    private fun getMissedCallText(payload: Map<String, String>): String {
        var missedCallText: String?

        missedCallText = payload["from_display_name"]
        if (missedCallText?.isNotEmpty() == true) {
            return getString(R.string.notify_missed_call_from, missedCallText)
        }

        val missedCallNumber = payload["missed-call-ani"]
        if (missedCallNumber?.isNotEmpty() == true) {
            val contact = ContactUtils.getContactWithExactPhoneNumber(this, missedCallNumber, false)
            if (contact != null) {
                missedCallText = contact.displayName;
                // A matched contact with an empty display name falls through to alert_text instead
                // of returning.
                if (missedCallText?.isNotEmpty() == true) {
                    return getString(R.string.notify_missed_call_from, missedCallText)
                }
            }
        }

        missedCallText = payload["alert_text"]
        return missedCallText ?: ""
    }

    private fun handleMissedCall(payload: Map<String, String>) {
        val missedCallText = getMissedCallText(payload);

        val notificationTitle = payload["alert_title"].let {
            if(it.isNullOrBlank())
                getString(R.string.app_name)
            else
                it
        }

        val notificationGroupKey = "voicemailGroupKey"
        val builder = getDefaultBuilder(
                notificationGroupKey,
                "MissedCalls",
                notificationTitle,
                missedCallText)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)

        val resultIntent = Intent(this, CallHistoryActivity::class.java)
        resultIntent.action = Intent.ACTION_VIEW

        // The call-list type and missed-calls extra are added only when call history is enabled.
        // Otherwise the tap opens CallHistoryActivity with a bare ACTION_VIEW.
        if ( API.versionInfo.useCallHistory ) {
            resultIntent.type = "vnd.android.content.dir/vnd.presentity.call"
            resultIntent.putExtra("show-missed-calls", true)
        }

        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntentWithParentStack(resultIntent)
        val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        builder.setContentIntent(resultPendingIntent)

        val notification = builder.build()

        // Each missed call gets its own id under this tag, so missed calls accumulate instead of
        // replacing each other.
        tryDisplayNotification("voicemailGroupKey", notification, PresentitySettings.nextNotificationId)

        updateCallHistoryData()
    }

    /**
     * The title falls back to the app name. msg_id is the notification id for both posting and
     * cancelling, so a later status for the same message removes its notification. A missing or
     * bad msg_id becomes 0.
     */
    private fun handleVoicemailNotification(payload: Map<String, String>) {
        val notificationTitle = payload["alert_title"].let {
            if(it.isNullOrBlank())
                getString(R.string.app_name)
            else
                it
        }

        val message = payload["alert_text"] ?: ""
        val updatedVmStatus = payload["msg_status"] ?: ""
        var newVoicemails = payload["msg_count"]?.toIntOrNull() ?: 0
        var messageId = payload["msg_id"]?.toIntOrNull() ?: 0

        val voicemailState = VoicemailState.fromString(updatedVmStatus)
        // The voicemail state comes back as an Int: state 0 posts a notification, state 1 cancels
        // the one for this message, and any other state shows nothing.
        when(voicemailState) {
            0 -> {
                val notificationGroupKey = "voicemailGroupKey"
                val builder = getDefaultBuilder(
                        notificationGroupKey,
                        "NewVoicemails",
                        notificationTitle,
                        message)
                        .setOnlyAlertOnce(false)
                        .setAutoCancel(true)
                        .setNumber(newVoicemails)
                        .setTicker(message)

                val stackBuilder = TaskStackBuilder.create(this);
                val resultIntent = Intent(this, CallHistoryActivity::class.java)
                resultIntent.action = Intent.ACTION_VIEW
                resultIntent.type = "vnd.android.content.dir/vnd.presentity.call"
                resultIntent.putExtra("show-voicemails", true)

                stackBuilder.addNextIntentWithParentStack(resultIntent)
                // Request code 1: with 0 this intent equals the missed-call one, and its extras would turn that
                // notification's tap into the voicemail list too.
                val resultPendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                builder.setContentIntent(resultPendingIntent)

                val notification = builder.build()
                tryDisplayNotification("voicemail-status-update", notification, messageId)

            }
            1 -> {
                val manager = NotificationManagerCompat.from(this)
                manager.cancel("voicemail-status-update", messageId)
            }
            else -> {
                //nothing
            }
        }


        // The call history refresh runs for every voicemail state, including ones that neither
        // post nor cancel.
        updateCallHistoryData()
    }

    /**
     * Both branches make the same request, so history is fetched when either the voicemail menu or
     * call history is enabled. When neither is enabled, nothing is requested.
     */
    private fun updateCallHistoryData() {
        if (API.versionInfo.showVoicemailMenu) {
            IntentUtils.CallHistory.get(applicationContext, requestType = 1)
        } else if( API.versionInfo.useCallHistory ) {
            IntentUtils.CallHistory.get(applicationContext, requestType = 1)
        }
    }

}
