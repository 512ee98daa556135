/*
 * Backs the buddy list and buddy detail screens by turning local broadcasts and telephony events
 * into LiveData. The constructor registers two broadcast receivers, builds BuddiesLiveData and
 * BuddyDetailsLiveData, and adds them as listeners on those receivers. From then on, incoming
 * intents update the lists that are exposed as buddies and buddyDetails. The "mode" extra decides
 * which monitors are taken from the telephony manager and whether the buddy list is requested.
 * onCleared undoes each registration and stops the monitors, so the receivers and listeners do not
 * outlive the view model.
 */
package com.ixdatix.Presentity.buddies

import android.app.Activity
import android.app.Application
import android.content.IntentFilter
import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.groups.GroupStateChangeController
import com.ixdatix.Presentity.livedata.Event
import com.ixdatix.Presentity.processor.receivers.GroupStateChangedReceiver
import com.ixdatix.Presentity.telephony.TelephonyManager
import com.ixdatix.Presentity.telephony.TelephonyManagerBase
import com.ixdatix.Presentity.telephony.TelephonyManagerEventListener
import com.ixdatix.Presentity.telephony.monitor.MonitorClient

/**
 * extras must carry a "mode" string; a missing key reads as empty, which loads no monitors and
 * requests no buddy list.
 */
class BuddyViewModel(appContext: Application, extras: Bundle) : 
    CallTransferViewModelBase(appContext),
    TelephonyManagerEventListener,
    VerifyGroupStateChangeCallback {
    companion object

    private var _action: String? = null
    private val _mode: String
    private val _allowDivertOthers: Boolean

    private var _monitor: MonitorClient? = null
    private var _buddyDetailsMonitor: MonitorClient? = null

    internal val _buddyUpdated = MutableLiveData<Event<Int>>()
    public val buddyUpdated: LiveData<Event<Int>>
    public val action get() = _action ?: ""
    public val buddyExtension get() = _buddyDetails.extension
    public val buddyUserId get() = _buddyDetails.userId
    /**
     * Compares extensions ignoring case, so an app user on "A100" viewing buddy "a100" counts as
     * editing self.
     */
    public val isEditingSelf: Boolean
        get() {
            val appUser = PresentityApplication.instance().appUser
            return appUser.extension.equals(buddyExtension, true)
        }

    public val allowDivertOthers get() = _allowDivertOthers

    private val _errorMessage = MutableLiveData<String>()
    public val errorMessage: LiveData<String> get() = this._errorMessage;

    private val _connectionState = MutableLiveData<Boolean>()
    public val connectionState: LiveData<Boolean> get() = _connectionState;

    /**
     * Declared read-only but created mutable; init casts it back to post the initial true before
     * any data arrives.
     */
    public val isLoading: LiveData<Boolean> = MutableLiveData<Boolean>()
    public val isLoadingDetails: LiveData<Event<Boolean>> = MutableLiveData<Event<Boolean>>()

    private val _displayLoginConfirmation = MutableLiveData<Event<ConfirmLoginEventData>>()
    override fun getDisplayLoginConfirmation(): MutableLiveData<Event<ConfirmLoginEventData>> = _displayLoginConfirmation

    private val _displayLogoutConfirmation = MutableLiveData<Event<ConfirmLogoutEventData>>()
    override fun getDisplayLogoutConfirmation(): MutableLiveData<Event<ConfirmLogoutEventData>> = _displayLogoutConfirmation

    /**
     * Nullable so onCleared can drop them; init uses !! because both are always set at
     * construction.
     */
    private var _buddyStateReceiver: BuddyStateReceiver? = BuddyStateReceiver()
    private var _groupStateReceiver: GroupStateChangedReceiver? = GroupStateChangedReceiver()
    internal val imageClient: ImageClient

    public val buddies: LiveData<List<UserInfo>>
    public val buddyDetails: LiveData<BuddyDetailsViewData?>

    private val _buddies: BuddiesLiveData
    private val _buddyDetails: BuddyDetailsLiveData
    private var _groupStateController: GroupStateChangeController? = null
    private val selectedDynamicField: LiveData<Any?> = MutableLiveData()

    var supportedMimeTypes = emptyArray<String>();

    init {
        _mode = extras.getString("mode", "");

        (isLoading as MutableLiveData<Boolean>).postValue(true)
        (isLoadingDetails as MutableLiveData<Event<Boolean>>).postValue(Event(true))
        _allowDivertOthers = PresentitySettings.allowDivertOthers

        val ctx = appContext;
        var telephonyManager: TelephonyManagerBase?

        val localBroadcastMgr: LocalBroadcastManager = LocalBroadcastManager.getInstance(ctx)
        // BuddyStateReceiver receives these actions and passes them to the listeners added below,
        // the list and detail LiveData.
        localBroadcastMgr.registerReceiver(_buddyStateReceiver!!, IntentFilter().apply {
            addAction("action.BuddyDownloadFailed")
            addAction("action.BuddyDownloadNoBuddies")
            addAction("action.BuddyAllBuddiesDownloaded")
            addAction("action.BUDDY_ADDED")
            addAction("action.BUDDY_REMOVED")
            addAction("action.BUDDY_RELOADED")
            addAction("action.BuddyDetailsDownloaded")
        })

        // Logon state changes reach _buddyDetails through this receiver.
        localBroadcastMgr.registerReceiver(_groupStateReceiver!!, 
            IntentFilter("action.logon_state_changed"));

        this.imageClient = ImageClient(ctx, ImageClient.defaultProfileImageMeta)

        telephonyManager = PresentityApplication.instance().telephonyManager
        if (telephonyManager != null) {
            // Registering here makes onTelephonyConnectionStateChanged update _connectionState
            // until onCleared removes the listener.
            telephonyManager.addEventListener(this)
            // The link may be up already; later changes come through onTelephonyConnectionStateChanged.
            _connectionState.postValue(telephonyManager.isConnected)

            // These checks are case-sensitive. "Buddy" also counts as details mode, so it fetches
            // both monitors, "BuddyDetails" fetches only the details monitor, and any other value
            // fetches none.
            val isBuddyMode = "Buddy".equals(_mode, ignoreCase = false);
            val isBuddyDetailsMode = isBuddyMode || "BuddyDetails".equals(_mode, ignoreCase = false);

            if (isBuddyMode) {
                _monitor = telephonyManager.knownMonitors.getMonitor("Buddy");
            }

            if (isBuddyDetailsMode) {
                _buddyDetailsMonitor =
                    telephonyManager.knownMonitors.getMonitor("BuddyDetails");
            }
        }

        // Both take this view model, so they are created only after the fields above are set.
        _buddies = BuddiesLiveData(this)
        _buddyDetails = BuddyDetailsLiveData(this);

        _groupStateReceiver!!.addListener(_buddyDetails)
        _buddyStateReceiver!!.addListeners(_buddies, _buddyDetails)

        // Registered here and unregistered and destroyed in onCleared.
        _groupStateController = GroupStateChangeController(appContext, 
            this, null);
        _groupStateController!!.register()

        // Unlike the monitor checks, this ignores case, so "buddy" requests the list but gets no
        // Buddy monitor.
        if ("Buddy".equals(_mode, ignoreCase = true)) {
            IntentUtils.Buddies.getBuddies(appContext)
        }

        // These public vals are assigned last, from the private backing objects built above.
        buddies = _buddies
        buddyUpdated = _buddyUpdated

        buddyDetails = _buddyDetails
    }

    public val buddyDetailsUserId: Int get() {
        // Returns 0 until details have loaded, or when the loaded user has no id.
        val buddy = _buddyDetails.value as? BuddyDetailsViewData
        return buddy?.user?.userId ?: 0
    }

    public val buddyDetailsExtension: String get() {
        // Gives an empty string when there are no details yet, or the user has no device or
        // extension.
        val buddy = _buddyDetails.value as? BuddyDetailsViewData
        return buddy?.user?.device?.extension ?: ""
    }

    public fun registerActivity(activity: Activity) {
        // The receiver may use this activity while handling broadcasts; onCleared also clears it.
        if (_buddyStateReceiver != null) _buddyStateReceiver!!.owningActivity = activity
    }

    public fun unregisterActivity(activity: Activity) {
        // Clears the owner whichever activity is passed in.
        if (_buddyStateReceiver != null) _buddyStateReceiver!!.owningActivity = null
    }

    public fun startLoadingDetails(userId: Int, extension: String) {
        // Needs at least one key; with id 0 and an empty extension there is nothing to look up, so
        // it returns quietly.
        if (userId == 0 && extension.length == 0) return;

        _buddyDetails.loadBuddyDetails(userId, extension)
    }

    public fun reloadBuddyDetails() {
        // Asks again for the current buddy's info without changing which buddy is shown.
        _buddyDetails.requestUserInfo()
    }

    override fun onTelephonyInitialized(sender: TelephonyManager) {

    }

    override fun onTelephonyConnectionStateChanged(
        sender: TelephonyManager, 
        eventArgs: ConnectionStateEventArgs) {
        // Reads the live state from sender rather than from eventArgs, and posts it so it can be
        // called from any thread.
        this._connectionState.postValue(sender.isConnected);
    }

    override fun onCleared() {
        val app = getApplication<PresentityApplication>()

        // The controller is stopped first, then each receiver is unregistered before its listeners
        // are removed. After that the monitors stop and the telephony listener goes, so no
        // broadcast or callback reaches this view model.
        if (_groupStateController != null) _groupStateController!!.unregister()
        if (_groupStateController != null) _groupStateController!!.onDestroy()
        _groupStateController = null

        val localBroadcastMgr = LocalBroadcastManager.getInstance(app)
        if (_groupStateReceiver != null) localBroadcastMgr.unregisterReceiver(_groupStateReceiver!!)
        if (_buddyStateReceiver != null) localBroadcastMgr.unregisterReceiver(_buddyStateReceiver!!)

        if (_groupStateReceiver != null) _groupStateReceiver!!.removeListener(_buddyDetails)

        _groupStateReceiver = null

        if (_buddyStateReceiver != null) {
            _buddyStateReceiver!!.removeListener(_buddies)
            _buddyStateReceiver!!.removeListener(_buddyDetails)
            _buddyStateReceiver!!.owningActivity = null
        }

        _buddyStateReceiver = null

        // Each field is nulled after unloading so the monitor is not reused.
        unloadMonitor(_monitor)
        _monitor = null

        unloadMonitor(_buddyDetailsMonitor)
        _buddyDetailsMonitor = null

        val telephonyManager = PresentityApplication.instance().telephonyManager
        if (telephonyManager != null) telephonyManager.removeEventListener(this)
    }

    private fun unloadMonitor(monitor: MonitorClient?) {
        if (monitor == null) return;

        // The listener is detached before the delayed stop, so this view model stops getting the
        // monitor's connection callbacks even while the monitor is still running.
        monitor.setConnectionStateChangedListener(null);
        monitor.delayedStop();
    }
}
