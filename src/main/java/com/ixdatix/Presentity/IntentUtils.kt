/*
 * Turns calls from the rest of the app into three kinds of intents, and sends each one the right
 * way. Server requests are action-only intents passed to enqueue, which stamps a priority and
 * hands them to LoadDataIntentService. Results go out through broadcast over
 * LocalBroadcastManager. Screens start through show, which adds a new-task flag outside an
 * activity. The nested objects group these builders by feature, and the extra keys are plain
 * strings, so a request builder and the code that reads it must use the same key. The object holds
 * no state, so its calls can run in any order.
 */
package com.ixdatix.Presentity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.buddies.BuddyActivity
import com.ixdatix.Presentity.buddies.BuddySearchActivity
import com.ixdatix.Presentity.callhistory.CallHistoryActivity
import com.ixdatix.Presentity.callprofiles.DevicesActivity
import com.ixdatix.Presentity.data.PushFilter
import com.ixdatix.Presentity.debug.ImageCacheActivity
import com.ixdatix.Presentity.dialer.DialerService
import com.ixdatix.Presentity.diversion.DiversionEditActivity
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.diversion.DiversionListActivity
import com.ixdatix.Presentity.diversion.HvdCodeActivity
import com.ixdatix.Presentity.diversion.ReturnTime
import com.ixdatix.Presentity.groups.AllGroupsActivity
import com.ixdatix.Presentity.groups.GroupActivity
import com.ixdatix.Presentity.processor.LoadDataIntentService
import com.ixdatix.Presentity.quickbuttons.QuickbuttonEditActivity
import com.ixdatix.Presentity.quickbuttons.QuickbuttonsListActivity
import com.ixdatix.Presentity.scheduling.SchedulingActivity
import com.ixdatix.Presentity.search.SearchActivity
import com.ixdatix.Presentity.telephony.dialing.CallProfile
import com.ixdatix.Presentity.voicemail.VoicemailForwardFragmentActivity
import com.ixdatix.Presentity.voicemail.VoicemailInfo
import com.ixdatix.Presentity.voicemail.VoicemailListenActivity
import com.ixdatix.Presentity.whitelabel.WhiteLabelConfig
import com.ixdatix.Presentity.whitelabel.WhiteLabelIntentService

/**
 * Builds the intents of the app in one place: server requests queued on LoadDataIntentService
 * (the action and extra names are the ones LoadDataIntentService and the processors read), local
 * broadcasts of processor results (names as read by the receivers) and the screens to start.
 */
object IntentUtils {

    /**
     * Bundle lookups match keys exactly, case included, so every key here must stay identical to
     * the one the reader uses. Changing a single letter makes the reader get a missing extra,
     * which is null or the reader's default, and no error is raised.
     */
    private const val EXTRA_REQUEST_PRIORITY = "extra.request_priority"
    private const val EXTRA_ACTION_STATUS = "com.ixdatix.Presentity.EXTRA_ACTION_STATUS"
    private const val EXTRA_ERROR_CODE = "com.ixdatix.Presentity.EXTRA_ERROR_CODE"
    private const val EXTRA_ERROR_MESSAGE = "com.ixdatix.Presentity.EXTRA_ERROR_MESSAGE"
    private const val EXTRA_TRIGGERING_ACTION = "com.ixdatix.presentity.EXTRA_TRIGGERING_ACTION"
    private const val EXTRA_TARGET_ADDRESS = "com.ixdatix.Presentity.EXTRA_TARGET_ADDRESS"

    /**
     * Queues a server request. Priority 0 requests are dropped while the application is detached,
     * priority 1 (low) requests still run and show no error messages. The priority extra is always
     * set, so the processors always find extras on the intent.
     */
    private fun enqueue(context: Context, intent: Intent, priority: Int = 0) {
        // putExtra replaces any priority already on the intent, so the value passed here always
        // wins. The default of 0 makes a request a normal one unless the caller asks otherwise, as
        // CallHistory.get and Phone.open can.
        intent.putExtra(EXTRA_REQUEST_PRIORITY, priority)
        // The intent carries only an action and no component, so its action string alone tells
        // LoadDataIntentService which processor handles it.
        LoadDataIntentService.enqueueWork(context, intent)
    }

    private fun broadcast(context: Context, intent: Intent) {
        // LocalBroadcastManager delivers only to receivers registered with it inside this process.
        // Receivers declared in the manifest and other apps never see these broadcasts.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Starts a screen; from a context that is not an activity (the application, a service) the
     * screen needs a task of its own.
     */
    private fun show(context: Context, intent: Intent) {
        // An activity context can start a screen in its own task. Any other context, such as the
        // application instance, must ask for a new task, or the platform refuses the start. The
        // flag is added to the caller's intent object itself.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Exceptions from startActivity, such as ActivityNotFoundException when no app handles an
        // implicit intent, are not caught here. They reach the caller, and initCall is the only
        // caller that catches them.
        context.startActivity(intent)
    }

    fun basicDataGet(context: Context) {
        // Takes no parameters, so only the priority extra is added by enqueue.
        enqueue(context, Intent("action.basic_data_get"))
    }

    /**
     * Sets one bit of the push configuration; the result is broadcast by PushConfigSet as
     * com.ixdatix.presentity.PUSH_CONFIG_CHANGED.
     */
    fun setPushConfig(context: Context, bitIndex: Int, value: Int, filter: PushFilter?) {
        // When filter is null the extra is simply left off, so the reader gets null when it asks
        // for that key.
        val intent = Intent("action.push_config_set")
        intent.putExtra("extra.config_bit", bitIndex)
        intent.putExtra("extra.config_value", value)
        if (filter != null) {
            intent.putExtra("extra.config_filter", filter)
        }
        enqueue(context, intent)
    }

    /**
     * Looks the number up with the selected search provider: the number is appended to the
     * provider's address and the result opened in the browser. Without a provider nothing opens
     * (the menu entry is hidden then).
     */
    fun searchPhonenumber(context: Context, phoneNumber: String) {
        // The elvis return leaves quietly when no provider is selected, so callers need no check
        // of their own.
        val provider = PresentityApplication.instance().selectedSearchProvider ?: return
        // Only the number is encoded; the provider address is used as it stands. Uri.encode
        // escapes everything but letters, digits and a few marks, so "+31 20" becomes
        // "%2B31%2020". The plus sign and the spaces therefore cannot break the query string.
        showWebPage(context, provider.address.toString() + Uri.encode(phoneNumber))
    }

    fun createContact(context: Context, name: String?, otherPartyNumber: String?) {
        // The insert action with the raw contact content type opens the system contact editor
        // rather than saving a contact directly, so the user confirms what is saved.
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        // Null and empty values are both left off, so the editor shows an empty field instead of a
        // blank name or number.
        if (!name.isNullOrEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
        }
        if (!otherPartyNumber.isNullOrEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, otherPartyNumber)
        }
        show(context, intent)
    }

    /**
     * Lists the diversion (IC) codes to add a diversion for the user; a null extension and user id
     * 0 stand for the own user.
     */
    fun icCodesShow(context: Context, extension: String?, userId: Int) {
        val intent = Intent(context, HvdCodeActivity::class.java)
        // A null extension is sent as an empty string, so the screen always finds a string under
        // this key.
        intent.putExtra("extra.user_extension", extension ?: "")
        intent.putExtra("extra.user_id", userId)
        show(context, intent)
    }

    fun showImageCache(context: Context) {
        show(context, Intent(context, ImageCacheActivity::class.java))
    }

    /**
     * Opens the search for a colleague or group to transfer the active call to.
     */
    fun showSearchTransferTargetActivity(context: Context) {
        val intent = Intent(context, SearchActivity::class.java)
        // The custom action is the only thing that tells SearchActivity to pick a transfer target
        // rather than run a normal search. A plain intent to the same class would not get this
        // mode.
        intent.action = "com.ixdatix.Presentity.ACTION_SELECT_TRANSFER_TARGET"
        show(context, intent)
    }

    fun showSendEmailTo(context: Context, emailAddress: String) {
        // SENDTO with a mailto: URI limits the offer to apps that handle that scheme. The address
        // is appended without encoding.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress))
        // createChooser shows the picker each time, even if the user has set a default app. The
        // chooser intent is the one passed to show, so that is the one that gets the new-task
        // flag.
        show(context, Intent.createChooser(intent, context.getString(R.string.send_email_to)))
    }

    fun showSendSmsTo(context: Context, phoneNumber: String) {
        // The smsto: scheme works the same way as mailto: above. The number goes into the URI as
        // given.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber))
        show(context, Intent.createChooser(intent, context.getString(R.string.send_sms_to)))
    }

    fun showWebPage(context: Context, uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // The uri string is parsed as given, with no check of its scheme, so any scheme the caller
        // passes is offered to the apps that handle it.
        show(context, Intent.createChooser(intent, context.getString(R.string.display_web_page)))
    }

    object Buddies {
        fun getBuddies(context: Context) {
            // Loads the buddy list; the result reaches screens only through whatever the processor
            // broadcasts afterwards.
            enqueue(context, Intent("action.buddies_get"))
        }

        /**
         * A forced request (details screen) is queued at once; other refreshes go through the
         * application's UserUpdater, which merges requests for the same user and runs them as low
         * priority background work.
         */
        fun getUserInfo(context: Context, userId: Int, extension: String, forced: Boolean = false) {
            val intent = Intent("action.buddy_info_get")
            intent.putExtra("extra.user_id", userId)
            intent.putExtra("extra.user_extension", extension)
            if (forced) {
                // The forced path goes through enqueue at priority 0, so it is dropped like any
                // normal request while the application is detached.
                enqueue(context, intent)
            } else {
                // This path does not go through enqueue, so the low-priority marker has to be put
                // on the intent here, before UserUpdater gets it.
                intent.putExtra(EXTRA_REQUEST_PRIORITY, 1)
                // userId is handed over separately from the intent, so UserUpdater can merge
                // requests by user without reading the extras.
                PresentityApplication.instance().userUpdater.update(userId, intent)
            }
        }

        fun add(context: Context, userId: Int) {
            val intent = Intent("action.colleague_add")
            // add and remove differ only in the action, so the processor chosen by the action
            // decides the direction.
            intent.putExtra("extra.user_id", userId)
            enqueue(context, intent)
        }

        fun remove(context: Context, userId: Int) {
            val intent = Intent("action.colleague_remove")
            intent.putExtra("extra.user_id", userId)
            enqueue(context, intent)
        }

        /**
         * Searches the directory; domains limits the search (e.g. "user,buddy,telephony-group"),
         * empty searches everything the server offers. The search index comes back with the result.
         */
        fun search(context: Context, searchIndex: Int, searchText: String, domains: String = "") {
            val intent = Intent("action.colleague_search")
            intent.putExtra("extra.search_index", searchIndex)
            // This key is read by the search processor, and a Bundle finds an extra only by its
            // exact key, so it must be used exactly as written.
            intent.putExtra("extra.colleage_search_param", searchText)
            // The default empty string is still put on the intent, so the processor always finds a
            // filter value, even when it means no limit.
            intent.putExtra("extra.search_filter", domains)
            enqueue(context, intent)
        }

        fun showBuddies(context: Context) {
            val intent = Intent(context, BuddyActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            show(context, intent)
        }

        fun showSearch(context: Context, query: String) {
            val intent = Intent(context, BuddySearchActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            // "query" is the same key as the platform's SearchManager.QUERY, so the screen can
            // read it the way it would read a system search request.
            intent.putExtra("query", query)
            // This extra records that the search was started with ACTION_VIEW, and it is sent
            // together with the action of the same value.
            intent.putExtra("com.ixdatix.Presentity.EXTRA_INITIATING_ACTION", Intent.ACTION_VIEW)
            show(context, intent)
        }

        fun broadcastBuddyAdded(context: Context, userId: Int, success: Boolean, message: String) {
            val intent = Intent("action.BUDDY_ADDED")
            // Both buddy broadcasts use the same three keys, so one receiver can parse either one.
            // The message goes under the error-message key whether the call succeeded or not.
            intent.putExtra(EXTRA_ACTION_STATUS, success)
            intent.putExtra("extra.USER_DETAILS_EXTRA_USER_ID", userId)
            intent.putExtra("extra.USER_DETAILS_SERCH_ERROR_MESSAGE", message)
            broadcast(context, intent)
        }

        fun broadcastBuddyRemoved(context: Context, userId: Int, success: Boolean, message: String) {
            val intent = Intent("action.BUDDY_REMOVED")
            intent.putExtra(EXTRA_ACTION_STATUS, success)
            intent.putExtra("extra.USER_DETAILS_EXTRA_USER_ID", userId)
            intent.putExtra("extra.USER_DETAILS_SERCH_ERROR_MESSAGE", message)
            broadcast(context, intent)
        }

        fun broadcastSearchCompleted(context: Context, success: Boolean, searchIndex: Int) {
            val intent = Intent("action.USER_DETAILS_SERCH_RESULT_NOTIFIER_COMPLETED")
            intent.putExtra(EXTRA_ACTION_STATUS, success)
            // Same key and number as the request sent by search, so a receiver can compare it with
            // the index it last sent and drop the results of older searches.
            intent.putExtra("extra.search_index", searchIndex)
            broadcast(context, intent)
        }
    }

    object CallHistory {
        /**
         * Loads the own call history, or the one of targetAddress; requestType is the request
         * priority (1 = low priority, also runs while the application is in the background).
         */
        fun get(context: Context, targetAddress: String = "", requestType: Int = 0) {
            val intent = Intent("action.get_call_history")
            // The default empty address is still sent, so the processor can always read a target.
            // An empty one asks for the caller's own history.
            intent.putExtra("extra.call_history_target_address", targetAddress)
            // requestType becomes the priority passed to enqueue. For example, get(ctx,
            // requestType = 1) queues a low-priority request that still runs while the application
            // is in the background.
            enqueue(context, intent, requestType)
        }

        fun clear(context: Context) {
            enqueue(context, Intent("action.clear_call_history"))
        }

        fun show(context: Context) {
            // This call goes to IntentUtils.show, because the local show takes only a Context.
            // Kotlin looks outward when no function in the nearer scope fits. Adding a
            // show(Context, Intent) to this object would capture the call and recurse.
            show(context, Intent(context, CallHistoryActivity::class.java))
        }

        fun broadcastCallHistoryUpdated(context: Context, targetAddress: String = "") {
            val intent = Intent("com.ixdatix.Presentity.CALL_HISTORY_UPDATED")
            // The address used for the request is echoed back, so a screen showing one party's
            // history can ignore updates for others. The empty default stands for the own history.
            intent.putExtra(EXTRA_TARGET_ADDRESS, targetAddress)
            broadcast(context, intent)
        }
    }

    object Calls {
        fun showApplicationDialer(context: Context, numberToCall: String?, name: String?) {
            // DialerActivity is named without an import, so it lives in this same package.
            val intent = Intent(context, DialerActivity::class.java)
            // Null number and name both become empty strings, so the dialer always reads strings
            // and never a missing extra.
            intent.putExtra("com.ixdatix.Presentity.Dialer.EXTRA_NUMBER_TO_CALL", numberToCall ?: "")
            intent.putExtra("com.ixdatix.Presentity.Dialer.EXTRA_NAME", name ?: "")
            show(context, intent)
        }

        /**
         * Opens the phone's own dialer with the number filled in.
         */
        fun showAndroidDialer(context: Context, phoneNumber: String) {
            // Uri.fromParts encodes the number as the scheme-specific part, so characters such as
            // '#' stay part of the number rather than starting a fragment. ACTION_DIAL only fills
            // in the dialer, so it needs no call permission.
            show(context, Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)))
        }

        /**
         * Places the call through the company (call profile): DialerService asks the telephony
         * server to make the call and reports the progress to the dial progress dialog.
         */
        fun startDialerService(context: Context, callProfile: CallProfile, phoneNumber: String, alternativeNumber: String) {
            val intent = Intent(context, DialerService::class.java)
            intent.putExtra("com.ixdatix.Presentity.Dialer.EXTRA_NUMBER_TO_CALL", phoneNumber)
            // Both numbers are always sent, and the alternative one may be empty if the caller has
            // none.
            intent.putExtra("com.ixdatix.Presentity.Dialer.EXTRA_ALTERNATIVE_NUMBER", alternativeNumber)
            // uniqueId is what CallProfileProvider.getProfileWithId looks profiles up by.
            intent.putExtra("com.ixdatix.Presentity.Dialer.EXTRA_CALL_PROFILE_ID", callProfile.uniqueId)
            // This goes straight to DialerService with startService, not through
            // LoadDataIntentService. As a result it carries no priority extra, and it is not
            // affected by the detached-application rule.
            context.startService(intent)
        }

        /**
         * Places a plain phone call from this phone.
         */
        fun initCall(context: Context, phoneNumber: String) {
            // ACTION_CALL dials at once, unlike ACTION_DIAL, and needs the CALL_PHONE permission.
            // Without that permission the platform throws SecurityException.
            val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null))
            try {
                show(context, intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, context.getString(R.string.failed_to_initiate_call_simple), Toast.LENGTH_LONG).show()
            } catch (e: SecurityException) {
                Toast.makeText(context, context.getString(R.string.failed_to_initiate_call_simple), Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Calls the access number the server handed out for a DialApp2 (MEX) call.
         */
        fun initDialApp2Call(context: Context, mexNumber: String?) {
            // After this check, Kotlin's isNullOrEmpty contract smart-casts mexNumber to a
            // non-null String, which is why initCall below accepts it. The toast here is the same
            // one initCall shows, so the user sees one message whatever went wrong.
            if (mexNumber.isNullOrEmpty()) {
                Toast.makeText(context, context.getString(R.string.failed_to_initiate_call_simple), Toast.LENGTH_LONG).show()
                return
            }
            initCall(context, mexNumber)
        }

        fun setCallRecordingStatus(context: Context, status: Int) {
            val intent = Intent("action.set_call_recording_status")
            // The status number is passed through unchanged; this method does not check its range.
            intent.putExtra("extra.recording_config_flag", status)
            enqueue(context, intent)
        }
    }

    object Devices {
        fun setCallProfile(context: Context, deviceClassId: String, profileId: String) {
            val intent = Intent("action.callprofiles_set")
            // The request uses "extra.class_id" while the notification below uses
            // "extra.device_class_id" for the same value. Each key must match its own reader, so
            // they cannot be merged.
            intent.putExtra("extra.class_id", deviceClassId)
            intent.putExtra("extra.profile_id", profileId)
            enqueue(context, intent)
        }

        fun notifyCallProfileStateChanged(context: Context, deviceClassId: String, profileId: String) {
            val intent = Intent("action.call_profile_state_changed")
            intent.putExtra("extra.device_class_id", deviceClassId)
            intent.putExtra("extra.profile_id", profileId)
            broadcast(context, intent)
        }

        fun notifyCallProfilesLoaded(context: Context) {
            // Has no extras; receivers should reload the profiles from wherever the processor
            // stored them.
            broadcast(context, Intent("action.call_profiles_loaded"))
        }

        fun showDeviceList(context: Context) {
            show(context, Intent(context, DevicesActivity::class.java))
        }
    }

    object Diversions {
        /**
         * Loads the registered diversions; a limit below 1 loads all of them.
         */
        fun get(context: Context, limit: Int = -1) {
            val intent = Intent("action.get_registered_diversions")
            // The default -1 is sent as is, so leaving the argument out loads every diversion.
            intent.putExtra("extra.get_diversion.extra_limit", limit)
            enqueue(context, intent)
        }

        fun getActiveStatus(context: Context) {
            enqueue(context, Intent("action.get_active_diversion_status"))
        }

        /**
         * Puts the fields shared by adding and updating a diversion. Dates are yyyyMMdd and times
         * HHmm, empty when not set; next working day and continuous (until further notice) are sent
         * as the to-time flag.
         */
        private fun putDiversionExtras(
            intent: Intent, extension: String?, userId: Int, hvdCodeId: Int,
            fromDate: String, fromTime: String, toDate: String, toTime: String,
            openPhone: Boolean, destination: String, nextWorkingDay: Boolean, continuos: Boolean,
            message: String?, targetDevices: Int, callProfileId: String?
        ) {
            // extension is nullable and stored as given. A reader calling getStringExtra on this
            // key gets null back for the own user.
            intent.putExtra("extra.user_extension", extension)
            intent.putExtra("extra.user_id", userId)
            intent.putExtra("extra_diversion_code_id", hvdCodeId)
            intent.putExtra("extra.diversion_from_date", fromDate)
            intent.putExtra("extra.diversion_from_time", fromTime)
            intent.putExtra("extra.diversion_to_date", toDate)
            intent.putExtra("extra.diversion_to_time", toTime)
            intent.putExtra("extra.diversion_is_open_phone", openPhone)
            intent.putExtra("extra.diversion_destination", destination)
            // nextWorkingDay is checked first, so it wins when both flags are true. When neither
            // is set the flag extra is left off, and only the to-date and to-time mark the end.
            // For example, nextWorkingDay=false and continuos=true sends the second flag value,
            // and toDate and toTime are still sent as given.
            if (nextWorkingDay) {
                intent.putExtra("extra.diversion_to_time_flag", "extra.diversion_flag_nwd")
            } else if (continuos) {
                intent.putExtra("extra.diversion_to_time_flag", "extra._diversion_flag_ufn")
            }
            // message and callProfileId may be null and are stored that way, so readers of these
            // keys must accept null.
            intent.putExtra("extra.diversion_message", message)
            intent.putExtra("extra.target_devices", targetDevices)
            intent.putExtra("extra.diversion_call_profile_id", callProfileId)
        }

        fun add(
            context: Context, extension: String?, userId: Int, hvdCodeId: Int,
            fromDate: String, fromTime: String, toDate: String, toTime: String,
            openPhone: Boolean, destination: String, nextWorkingDay: Boolean, continuos: Boolean,
            message: String?, targetDevices: Int, callProfileId: String?
        ) {
            val intent = Intent("action.add_interception")
            // add and update share putDiversionExtras, so a new field belongs there to reach both
            // requests. update differs only in its action and the diversion id.
            putDiversionExtras(intent, extension, userId, hvdCodeId, fromDate, fromTime, toDate, toTime,
                openPhone, destination, nextWorkingDay, continuos, message, targetDevices, callProfileId)
            enqueue(context, intent)
        }

        fun update(
            context: Context, extension: String?, userId: Int, diversionId: Int, hvdCodeId: Int,
            fromDate: String, fromTime: String, toDate: String, toTime: String,
            openPhone: Boolean, destination: String, nextWorkingDay: Boolean, continuos: Boolean,
            message: String?, targetDevices: Int, callProfileId: String?
        ) {
            val intent = Intent("action.update_interception")
            // The id is put before the shared extras, which use other keys, so the order does not
            // matter here.
            intent.putExtra("extra.diversion_id", diversionId)
            putDiversionExtras(intent, extension, userId, hvdCodeId, fromDate, fromTime, toDate, toTime,
                openPhone, destination, nextWorkingDay, continuos, message, targetDevices, callProfileId)
            enqueue(context, intent)
        }

        /**
         * DiversionRemove reads the diversion id from "extra_diversion_code_id".
         */
        fun remove(context: Context, diversionId: Int, extension: String?) {
            val intent = Intent("action.remove_interception")
            // extension is sent even when null, the same way putDiversionExtras sends it.
            intent.putExtra("extra_diversion_code_id", diversionId)
            intent.putExtra("extra.user_extension", extension)
            enqueue(context, intent)
        }

        fun show(context: Context) {
            // Resolves to IntentUtils.show for the same reason as CallHistory.show.
            show(context, Intent(context, DiversionListActivity::class.java))
        }

        /**
         * Opens a diversion for editing; the result comes back to the activity with requestCode.
         */
        fun showEdit(activity: Activity, info: DiversionInfo, requestCode: Int, extension: String?, userId: Int) {
            val intent = Intent(activity, DiversionEditActivity::class.java)
            // DiversionInfo is put as a parcelable or serializable extra, so the edit screen works
            // on its own copy. Changes come back only through the activity result.
            intent.putExtra("extra.diversion_data", info)
            intent.putExtra("extra.user_extension", extension ?: "")
            intent.putExtra("extra.user_id", userId)
            // startActivityForResult is called on the activity itself rather than through show, so
            // no new-task flag is added. The result reaches that activity's onActivityResult with
            // requestCode.
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Opens a new diversion with the chosen code; the result comes back with requestCode.
         */
        fun addForResult(activity: Activity, hvdCodeId: Int, requestCode: Int, extension: String, userId: Int) {
            val intent = Intent(activity, DiversionEditActivity::class.java)
            // Unlike showEdit, no diversion data is sent, only the chosen code under the code-id
            // key. The extension is non-null here, so no empty-string fallback is needed.
            intent.putExtra("extra_diversion_code_id", hvdCodeId)
            intent.putExtra("extra.user_extension", extension)
            intent.putExtra("extra.user_id", userId)
            activity.startActivityForResult(intent, requestCode)
        }

        fun broadcastDiversionStatusChanged(context: Context) {
            // Has no extras; it only tells receivers to reload the diversion state.
            broadcast(context, Intent("com.ixdatix.presentity.DIVERSION_STATUS_CHANGED"))
        }
    }

    object Groups {
        fun get(context: Context) {
            // get and getAllKnown differ only in action, so the processor chosen by each action
            // decides which groups come back.
            enqueue(context, Intent("action.get_groups"))
        }

        fun getAllKnown(context: Context) {
            enqueue(context, Intent("action.get_all_known_groups"))
        }

        /**
         * Group id "0" means all groups, a null or empty extension the own user.
         */
        fun logon(context: Context, groupId: String?, extension: String?) {
            val intent = Intent("action.login_group")
            // Nulls become empty strings, so the processor always reads strings.
            intent.putExtra("extra.group_id", groupId ?: "")
            intent.putExtra("extra.target_extension", extension ?: "")
            enqueue(context, intent)
        }

        fun logoff(context: Context, groupId: String?, extension: String?) {
            // Mirrors logon key for key, so the processor can read both with the same code.
            val intent = Intent("action.logoff_group")
            intent.putExtra("extra.group_id", groupId ?: "")
            intent.putExtra("extra.target_extension", extension ?: "")
            enqueue(context, intent)
        }

        fun setGroupMode(context: Context, groupId: String, groupModeId: String) {
            val intent = Intent("action.set_group_mode")
            // notifyGroupModeChanged below uses the same two keys, so a screen can match a
            // confirmation to the mode it asked for.
            intent.putExtra("extra.group_id", groupId)
            intent.putExtra("extra.group_mode", groupModeId)
            enqueue(context, intent)
        }

        /**
         * Tells that the group data was refreshed; triggeringAction names the request that did it.
         */
        fun notifyAllGroupsRefreshed(context: Context, triggeringAction: String = "") {
            val intent = Intent("com.ixdatix.presentity.GROUPS_ALL_DATA_CHANGED")
            // The status is always true; this broadcast is only sent for a successful refresh.
            intent.putExtra(EXTRA_ACTION_STATUS, true)
            // The empty default still puts the key, so receivers can always compare the action
            // without a null check.
            intent.putExtra(EXTRA_TRIGGERING_ACTION, triggeringAction)
            broadcast(context, intent)
        }

        fun notifyGroupModeChanged(context: Context, groupId: String, groupModeId: String) {
            val intent = Intent("action.group_mode_changed")
            // This broadcast is likewise sent only for a success, so the status is fixed to true.
            intent.putExtra(EXTRA_ACTION_STATUS, true)
            intent.putExtra("extra.group_id", groupId)
            intent.putExtra("extra.group_mode", groupModeId)
            broadcast(context, intent)
        }

        fun show(context: Context) {
            // show and showAllGroups differ only in the activity they open.
            show(context, Intent(context, GroupActivity::class.java))
        }

        fun showAllGroups(context: Context) {
            show(context, Intent(context, AllGroupsActivity::class.java))
        }

        /**
         * Inside Groups, the name CallHistory means this nested object and not
         * IntentUtils.CallHistory. Code in Groups that wants the user history must write the full
         * path.
         */
        object CallHistory {
            /**
             * Loads the call history ("HISTORY_ONLY") or voicemails ("VOICEMAIL_ONLY") of a group.
             * With append the entries older than the oldest one held are loaded (the processor
             * takes that entry as the start), so startBehindId and newerThan need not be sent.
             * historyItemId > 0 reloads a single entry.
             */
            fun get(
                context: Context, targetAddress: String, historyType: String,
                startBehindId: Int? = null, newerThan: String? = null, count: Int = 100,
                append: Boolean = false, historyItemId: Int = 0
            ) {
                val intent = Intent("action.get_group_call_history")
                intent.putExtra("extra.call_history_target_address", targetAddress)
                intent.putExtra("extra.call_history_type", historyType)
                // count goes under the load-more key, with a default of 100 entries per request.
                intent.putExtra("extra.call_history_load_x_more", count)
                intent.putExtra("extra.append", append)
                // The default 0 is always sent, and the existing comment above gives its meaning
                // when it is above 0.
                intent.putExtra("extra.group_call_history_id", historyItemId)
                enqueue(context, intent)
            }

            fun reserveHistoryItem(context: Context, groupAddress: String, historyId: Int, unreserve: Boolean) {
                val intent = Intent("action.reserve_call_history_item")
                intent.putExtra("extra.group_address", groupAddress)
                intent.putExtra("extra.group_call_history_id", historyId)
                // One action covers both directions: unreserve=true releases the item, and false
                // reserves it.
                intent.putExtra("extra.flag_unreserve", unreserve)
                enqueue(context, intent)
            }

            fun broadcastCallHistoryUpdated(context: Context, targetAddress: String, historyType: String) {
                val intent = Intent("com.ixdatix.Presentity.GROUP_CALL_HISTORY_UPDATED")
                intent.putExtra(EXTRA_TARGET_ADDRESS, targetAddress)
                // The history type is echoed back, so a screen showing voicemails can ignore
                // history updates for the same group and the other way round.
                intent.putExtra("com.ixdatix.Presentity.EXTRA_HISTORY_TYPE", historyType)
                broadcast(context, intent)
            }

            fun broadcastCallHistoryItemUpdated(context: Context, targetAddress: String, historyItemId: Int) {
                val intent = Intent("com.ixdatix.Presentity.GROUP_CALL_HISTORY_ITEM_UPDATED")
                intent.putExtra(EXTRA_TARGET_ADDRESS, targetAddress)
                // A single-item update is its own action, so list screens can refresh one row
                // rather than reload the whole list.
                intent.putExtra("com.ixdatix.Presentity.EXTRA_HISTORY_ITEM_ID", historyItemId)
                broadcast(context, intent)
            }
        }
    }

    object Phone {
        fun open(context: Context, priority: Int = 0) {
            // The priority is passed through to enqueue, so a caller can use 1 to open the phone
            // while the application is in the background.
            enqueue(context, Intent("action.open_phone"), priority)
        }
    }

    object QuickButtons {
        fun execute(context: Context, buttonId: Int) {
            val intent = Intent("action.execute_quickbutton")
            intent.putExtra("extra.quickbutton_id", buttonId)
            // Only the id is sent, and the processor looks up what the button does.
            enqueue(context, intent)
        }

        /**
         * Adds (id 0) or updates a quickbutton; the return time gives the time type and its data.
         */
        fun addEdit(
            context: Context, buttonId: Int, name: String, returnTime: ReturnTime, openPhone: Boolean,
            hvdCodeId: Int, redirectNumber: String, message: String, targetDevices: Int, callProfileId: String
        ) {
            val intent = Intent("action.quickbutton_update")
            intent.putExtra("extra.quickbutton_id", buttonId)
            intent.putExtra("extra.qickbutton_name", name)
            // The type and its data both come from the same ReturnTime, so they always belong
            // together.
            intent.putExtra("extra.quickbutton_type", returnTime.typeId)
            intent.putExtra("extra.quickbutton_time_data", returnTime.value)
            intent.putExtra("extra.quickbutton_open_phone", openPhone)
            intent.putExtra("extra.quickbutton_hvdcode_id", hvdCodeId)
            intent.putExtra("extra.quickbutton_redirectnumber", redirectNumber)
            intent.putExtra("extra.quickbutton_message", message)
            intent.putExtra("extra.target_devices", targetDevices)
            // callProfileId is non-null here, unlike in the diversion requests.
            intent.putExtra("extra.quickbutton_callprofileid", callProfileId)
            enqueue(context, intent)
        }

        fun remove(context: Context, buttonId: Int) {
            val intent = Intent("action.remove_quickbutton")
            intent.putExtra("extra.quickbutton_id", buttonId)
            enqueue(context, intent)
        }

        fun show(context: Context) {
            // The two show overloads pick by parameter type: this one opens the list, and the one
            // below opens the editor.
            show(context, Intent(context, QuickbuttonsListActivity::class.java))
        }

        /**
         * Opens the edit screen of a quickbutton; id 0 creates a new one.
         */
        fun show(context: Context, buttonId: Int) {
            val intent = Intent(context, QuickbuttonEditActivity::class.java)
            // This screen reads the id under "extra_id", not the quickbutton key used by the
            // requests.
            intent.putExtra("extra_id", buttonId)
            show(context, intent)
        }

        fun broadcastModified(context: Context, buttonId: Int, success: Boolean, errorCode: Int, message: String?) {
            val intent = Intent("com.ixdatix.presentity.ACTION_QUICKBUTTON_UPDATED")
            intent.putExtra("extra.quickbutton_id", buttonId)
            intent.putExtra(EXTRA_ACTION_STATUS, success)
            intent.putExtra(EXTRA_ERROR_CODE, errorCode)
            // A null message becomes an empty string, so receivers always read a string. errorCode
            // is sent whether or not the call succeeded.
            intent.putExtra(EXTRA_ERROR_MESSAGE, message ?: "")
            broadcast(context, intent)
        }

        fun broadcastRemoved(context: Context, buttonId: Int, success: Boolean) {
            val intent = Intent("com.ixdatix.presentity.ACTION_QUICKBUTTON_REMOVED")
            intent.putExtra("extra.quickbutton_id", buttonId)
            intent.putExtra(EXTRA_ACTION_STATUS, success)
            // Carries no error code or message, only the id and the success flag.
            broadcast(context, intent)
        }
    }

    object Routes {
        fun activate(context: Context, routeId: Int) {
            val intent = Intent("action.update_active_route")
            // Only the route id is sent.
            intent.putExtra("extra.route_id", routeId)
            enqueue(context, intent)
        }
    }

    object Schedule {
        fun get(context: Context) {
            enqueue(context, Intent("action.schedules_get"))
        }

        fun update(context: Context, schemaDocument: String) {
            val intent = Intent("action.schedules_update")
            // The whole schema document goes as one string extra. Very large documents are limited
            // by the size cap on intents passed between processes, since LoadDataIntentService is
            // started through the platform.
            intent.putExtra("extra.schema_document", schemaDocument)
            enqueue(context, intent)
        }

        fun show(context: Context) {
            show(context, Intent(context, SchedulingActivity::class.java))
        }
    }

    object Settings {
        /**
         * Each settings screen below is chosen by the value under this key. Intents without it, as
         * from showEdit, open the normal preferences.
         */
        private const val EXTRA_SHOW_FRAGMENT = "com.ixdatix.presentity.preferenceactivity.SHOW_FRAGMENT"

        fun showEdit(context: Context) {
            show(context, Intent(context, PreferenceActivity::class.java))
        }

        /**
         * Opens the settings with the login dialog; exitOnAbort ends the application when the
         * login is cancelled.
         */
        fun showEditLoginInfoForced(context: Context, exitOnAbort: Boolean = true) {
            val intent = Intent(context, PreferenceActivity::class.java)
            intent.putExtra(EXTRA_SHOW_FRAGMENT, "com.ixdatix.presentity.preferenaceactivity.SHOW_LOGIN_DIALOG")
            // The default true means a caller that passes nothing ends the application if the
            // login is cancelled.
            intent.putExtra("com.ixdatix.presentity.preferenceactivity.FLAG_EXIT_ON_ABORT", exitOnAbort)
            show(context, intent)
        }

        fun showChangedPasswordDialogForced(context: Context) {
            val intent = Intent(context, PreferenceActivity::class.java)
            intent.putExtra(EXTRA_SHOW_FRAGMENT, "com.ixdatix.presentity.preferenceactivity.SHOW_CHANGE_PINCODE_DIALOG")
            show(context, intent)
        }

        fun showPinChangedOnOtherDevice(context: Context) {
            val intent = Intent(context, PreferenceActivity::class.java)
            intent.putExtra(EXTRA_SHOW_FRAGMENT, "com.ixdatix.presentity.preferenaceactivity.SHOW_PIN_CHANGED_ON_OTHER_DEVICE")
            show(context, intent)
        }

        /**
         * Asks the server given (not the stored one, the user is not logged in) to send a new
         * password for the extension.
         */
        fun forgotPassword(context: Context, extension: String, serverAddress: String) {
            val intent = Intent("action.forgot_password")
            intent.putExtra("extra.user_extension", extension)
            // The server address goes with the request, so the processor does not need saved login
            // data.
            intent.putExtra("extra.server_address", serverAddress)
            enqueue(context, intent)
        }

        /**
         * Changes the password of the extension on the given server (ChangePincodeDialogFragment).
         */
        fun changePassword(context: Context, extension: String, oldPassword: String, newPassword: String, serverAddress: String) {
            val intent = Intent("action.change_password")
            intent.putExtra("extra.user_extension", extension)
            intent.putExtra("extra.old_password", oldPassword)
            intent.putExtra("extra.new_password", newPassword)
            // The old password, new password and server address all travel as plain string extras
            // in the intent.
            intent.putExtra("extra.server_address", serverAddress)
            enqueue(context, intent)
        }

        fun broadcastPasswordForgot(context: Context, success: Boolean, errorCode: Int, message: String, email: String) {
            val intent = Intent("com.ixdatix.Presentity.ACTION_FORGOT_PASSWORD")
            // These broadcasts use the bare key names, not the prefixed constants at the top of
            // this object. Using EXTRA_ERROR_CODE here would change the key, and the receivers
            // would read nothing.
            intent.putExtra("EXTRA_ERROR_STATUS", success)
            intent.putExtra("EXTRA_ERROR_CODE", errorCode)
            intent.putExtra("EXTRA_ERROR_MESSAGE", message)
            intent.putExtra("EXTRA_EMAIL", email)
            broadcast(context, intent)
        }

        fun broadcastPasswordChanged(context: Context, success: Boolean, errorCode: Int, message: String?) {
            val intent = Intent("com.ixdatix.presentity.ACTION_PASSWORD_CHANGED_STATE")
            // Same bare-key rule as broadcastPasswordForgot. The message can be null, and it is
            // stored that way.
            intent.putExtra("EXTRA_ACTION_STATUS", success)
            intent.putExtra("EXTRA_ERROR_CODE", errorCode)
            intent.putExtra("EXTRA_ERROR_MESSAGE", message)
            broadcast(context, intent)
        }

        fun notifySettingsChanged(context: Context, settingsName: String, success: Boolean) {
            // settingsName tells receivers which setting the result is about; the success flag
            // uses the shared status key.
            val intent = Intent("settings_changed")
            intent.putExtra("extra.settings_name", settingsName)
            intent.putExtra(EXTRA_ACTION_STATUS, success)
            broadcast(context, intent)
        }
    }

    object Voicemail {
        private const val EXTRA_VOICEMAIL_ID = "action.extra_voicemail_id"
        private const val EXTRA_AUDIO_TYPE = "extra.call_history_audio_type"
        private const val EXTRA_TARGET_EXTENSION = "extra.target_extension"

        /**
         * audioType 3 is a voicemail, 5 a call recording; ownerType is the simple class name of
         * the owner (GroupInfo for a group's message at targetAddress).
         */
        fun archive(context: Context, audioType: Int, messageId: Int, archive: Boolean, ownerType: String, targetAddress: String) {
            val intent = Intent("action.voicemial_archive")
            // archive and delete send the same identifying extras, so a new owner or address field
            // must be added to both.
            intent.putExtra(EXTRA_AUDIO_TYPE, audioType)
            intent.putExtra(EXTRA_VOICEMAIL_ID, messageId)
            // The archive flag picks the direction: true archives the message, and false takes it
            // out of the archive.
            intent.putExtra("action.extra_archive_status", archive)
            intent.putExtra("extra.owner_data_type", ownerType)
            intent.putExtra(EXTRA_TARGET_EXTENSION, targetAddress)
            enqueue(context, intent)
        }

        fun delete(context: Context, audioType: Int, messageId: Int, ownerType: String, targetAddress: String) {
            val intent = Intent("action.voicemail_delete")
            intent.putExtra(EXTRA_AUDIO_TYPE, audioType)
            intent.putExtra(EXTRA_VOICEMAIL_ID, messageId)
            intent.putExtra("extra.owner_data_type", ownerType)
            intent.putExtra(EXTRA_TARGET_EXTENSION, targetAddress)
            enqueue(context, intent)
        }

        fun setMessageStatus(context: Context, messageId: Int, audioType: Int, status: Int, targetAddress: String) {
            val intent = Intent("action.voicemail_set_status")
            intent.putExtra(EXTRA_VOICEMAIL_ID, messageId)
            intent.putExtra(EXTRA_AUDIO_TYPE, audioType)
            // The status number is passed through unchanged, and is reported back by
            // broadcastVoicemailStatusChanged under a different key.
            intent.putExtra("extra.voicemail_status", status)
            intent.putExtra(EXTRA_TARGET_EXTENSION, targetAddress)
            enqueue(context, intent)
        }

        fun forward(context: Context, messageId: Int, destination: String) {
            val intent = Intent("action.forward_voicemail")
            intent.putExtra(EXTRA_VOICEMAIL_ID, messageId)
            // The destination is sent as given and is not checked here.
            intent.putExtra("action.extra_voicemail_destination", destination)
            enqueue(context, intent)
        }

        fun setNote(context: Context, messageId: Int, note: String) {
            val intent = Intent("action.note_set")
            // Notes use "extra.message_id", not EXTRA_VOICEMAIL_ID, so this processor reads a
            // different key from the other voicemail requests.
            intent.putExtra("extra.message_id", messageId)
            intent.putExtra("extra.note", note)
            enqueue(context, intent)
        }

        /**
         * Reports that playing a message started; objectType is "extra.object_type_group" for a
         * group's message (at targetAddress) and "extra.object_type_user" otherwise.
         */
        fun notifyVoicemailPlayed(messageId: Int, audioType: Int, objectType: String?, targetAddress: String?) {
            val intent = Intent("action.voicemail_played")
            intent.putExtra(EXTRA_VOICEMAIL_ID, messageId)
            intent.putExtra(EXTRA_AUDIO_TYPE, audioType)
            // objectType is stored as given, so a null value reaches the processor as null under
            // this key.
            intent.putExtra("extra.data_type", objectType)
            intent.putExtra(EXTRA_TARGET_EXTENSION, targetAddress ?: "")
            // There is no context parameter, so the application instance is used. That makes this
            // callable from player code that has no context.
            enqueue(PresentityApplication.instance(), intent)
        }

        fun showListenCallHistory(context: Context, audioType: Int, messageId: Int, targetAddress: String) {
            val intent = Intent(context, VoicemailListenActivity::class.java)
            intent.putExtra(EXTRA_AUDIO_TYPE, audioType)
            // The listen screen reads the id under "extra.message_id" and the address under
            // "extra_target_address", not the keys used by the requests.
            intent.putExtra("extra.message_id", messageId)
            intent.putExtra("extra_target_address", targetAddress)
            show(context, intent)
        }

        fun showForwardForResult(requestCode: Int, info: VoicemailInfo, activity: Activity) {
            val intent = Intent(activity, VoicemailForwardFragmentActivity::class.java)
            intent.putExtra("com.ixdatix.presentity.VOICEMAIL_FORWARD_ACTIVITY.VOICEMAIL", info)
            // Started from the activity with startActivityForResult, so the outcome comes back to
            // its onActivityResult with requestCode.
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Builds the base for every message result broadcast below. They all share these two keys,
         * so one receiver can read the id and the success of any of them.
         */
        private fun messageStatusIntent(action: String, messageId: Int, success: Boolean): Intent {
            val intent = Intent(action)
            intent.putExtra("com.ixdatix.presentity.action.EXTRA_MESSAGE_ID", messageId)
            intent.putExtra("com.ixdatix.presentity.action.EXTRA_MESSAGE_STATUS", success)
            return intent
        }

        fun broadcastVoicemailStatusChanged(context: Context, audioType: Int, messageId: Int, status: Int, success: Boolean) {
            val intent = messageStatusIntent("action_MESSAGE_STATE_CHANGED", messageId, success)
            intent.putExtra(EXTRA_AUDIO_TYPE, audioType)
            // The new status uses "extra.message_status", which is separate from the success flag
            // put by messageStatusIntent.
            intent.putExtra("extra.message_status", status)
            broadcast(context, intent)
        }

        fun broadcastVoicemailRemoved(context: Context, audioType: Int, messageId: Int, success: Boolean) {
            val intent = messageStatusIntent("action.MESSAGE_REMOVED", messageId, success)
            intent.putExtra(EXTRA_AUDIO_TYPE, audioType)
            broadcast(context, intent)
        }

        fun broadcastVoicemailArchiveStatusChanged(context: Context, audioType: Int, messageId: Int, success: Boolean) {
            val intent = messageStatusIntent("action.voicemail_archive_state_changed", messageId, success)
            intent.putExtra(EXTRA_AUDIO_TYPE, audioType)
            broadcast(context, intent)
        }

        fun broadcastNoteSaved(context: Context, messageId: Int) {
            // Always reports success; there is no failure form of this broadcast.
            broadcast(context, messageStatusIntent("action.NOTE_SAVED", messageId, true))
        }

        fun broadcastVoicemailForwarded(context: Context, messageId: Int, success: Boolean) {
            // Unlike the other message broadcasts, this one carries no audio type.
            broadcast(context, messageStatusIntent("com.ixdatix.presentity.action.MESSAGE_FORWARDED", messageId, success))
        }
    }

    object WhiteLabel {
        fun getWhiteLabelConfig(context: Context) {
            // Goes to WhiteLabelIntentService directly, not through enqueue, so this intent has no
            // priority extra.
            WhiteLabelIntentService.enqueueWork(context, Intent("GET_CONFIG"))
        }

        fun broadCastConfigChanged(context: Context, config: WhiteLabelConfig) {
            val intent = Intent("CONFIG_UPDATED")
            // The whole WhiteLabelConfig travels in the broadcast under "CONFIG", so receivers
            // need no second lookup.
            intent.putExtra("CONFIG", config)
            broadcast(context, intent)
        }
    }
}
