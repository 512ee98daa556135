/*
 * Holds process-wide state for the app: the singleton instance, logon, connection and feature
 * state with change events, diversion status, devices, search providers and dynamic fields.
 * onCreate registers notification channels, a default-network callback, a process lifecycle
 * observer and a local broadcast receiver, then loads the stored settings. Network callbacks go
 * through flagConnectionSucceeded and flagConnectionFailed, which raise events and may call
 * loadData. ON_START posts attach, which starts the user monitor and loads data. ON_STOP calls
 * detach, which starts a 10 second timer that marks the app detached, resets the data-requested
 * flag and stops the monitor. Separate lock objects guard separate groups of fields.
 */
package com.ixdatix.Presentity

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.buddies.BuddySearchService
import com.ixdatix.Presentity.buddies.BuddyService
import com.ixdatix.Presentity.callhistory.CallHistoryProvider
import com.ixdatix.Presentity.callprofiles.Device
import com.ixdatix.Presentity.core.CurrentUserInfo
import com.ixdatix.Presentity.core.PropertyChangedEvent
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.debug.RunConfiguration
import com.ixdatix.Presentity.core.helpers.Helper
import com.ixdatix.Presentity.core.net.EndpointRegistry
import com.ixdatix.Presentity.data.AppBehaviours
import com.ixdatix.Presentity.data.AppFeatures
import com.ixdatix.Presentity.data.AppSettings
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.data.DynamicFieldFilter
import com.ixdatix.Presentity.data.SearchProvider
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.data.UserRegistry
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.diversion.HvdCodeInfo
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.firebase.FirebaseManager
import com.ixdatix.Presentity.firebase.FirebaseMessageService
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.groups.GroupService
import com.ixdatix.Presentity.groups.UnmonitoredGroup
import com.ixdatix.Presentity.processor.receivers.DelayReceiver
import com.ixdatix.Presentity.quickbuttons.QuickbuttonInfo
import com.ixdatix.Presentity.route.RouteInfo
import com.ixdatix.Presentity.scheduling.Schedule
import com.ixdatix.Presentity.services.CurrentUserMonitorService
import com.ixdatix.Presentity.telephony.TelephonyManager
import com.ixdatix.Presentity.telephony.dialing.CallProfileProvider
import com.ixdatix.Presentity.whitelabel.WhiteLabelConfig
import com.ixdatix.Presentity.whitelabel.WhiteLabelProvider

import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

class PresentityApplication: Application() {
    companion object {
        /**
         * Shared by every caller in the process and starts at 0, so the first index handed out is
         * 1.
         */
        private val currentSearchIndex = AtomicInteger()

        /**
         * Increments atomically, so concurrent searches each get a distinct index without a lock:
         * the first call returns 1, the next returns 2, and so on.
         */
        fun getNextSearchIndex(): Int {
            return currentSearchIndex.incrementAndGet()
        }

        /**
         * Assigned at the start of onCreate; it stays null until then.
         */
        private var instance:PresentityApplication? = null

        /**
         * Throws NullPointerException if called before onCreate has assigned the instance.
         */
        fun instance(): PresentityApplication {
            return instance!!
        }
    }

    var isCallHistoryLoaded = false
    /**
     * The setter acts only on a real change. It raises logonStateChanged, then configures
     * userUpdater only when the value becomes true. Setting true twice configures once, and
     * setting false does not undo the configuration.
     */
    var isLoggedOn = false
        set(value) {
            if (field != value) {
                field = value
                logonStateChanged(this, "LogonState", value)
                if (value) {
                    userUpdater.configure()
                }
            }
        }

    val logonStateChanged = PropertyChangedEvent<Boolean>()
    val featuresChanged = PropertyChangedEvent<AppFeatures?>()
    /**
     * Raised only when the state moves to available, always with true.
     */
    val connectionAvailable = PropertyChangedEvent<Boolean>()
    /**
     * Raised with true when a failure is flagged and with false when a success is flagged.
     */
    val connectionFailed = PropertyChangedEvent<Boolean>()
    val telephonyManagerStarted = PropertyChangedEvent<TelephonyManager?>()

    val appUser = CurrentUserInfo()
    val appUserMonitor = CurrentUserMonitorService(this)

    /**
     * Guarded by synchronizing on the list itself, not on a separate lock object.
     */
    private val _devices = mutableListOf<Device>()
    /**
     * Volatile so that the unlocked first check in callHistoryProvider sees an instance published
     * by another thread.
     */
    @Volatile private var _callHistoryProvider: CallHistoryProvider? = null
    /**
     * One-shot flag; shouldShutdown reads and clears it.
     */
    private var _exitApplication = false
    private var _currentDiversionText: String? = null
    /**
     * Starts at -1 until it is set or cleared; clearDiversionStatus sets it to 0.
     */
    private var _currentDiversionFlags: Int = -1
    /**
     * One lock guards both the diversion text and the flags, so clearDiversionStatus resets the
     * two together.
     */
    private val _diversionTextLock = Object()
    /**
     * Assigned in onCreate before startConnectivityMonitor runs, because the network callback
     * reads it.
     */
    private lateinit var _connectivityManager: ConnectivityManager
    /**
     * Together with _isConnectivityMonitorStarted, prevents the callback from being registered
     * twice.
     */
    private var _isConnectivityMonitorStarting = false
    private var _isConnectivityMonitorStarted = false
    private var _features: AppFeatures? = null
    val hasFeatures
        get() = synchronized(_featuresLock) { _features != null }
    private val _featuresLock = Object()
    /**
     * Cached by myVoicemailAddress the first time it is computed.
     */
    private var _myVoicemailAddress: String? = null
    var allowMakeCalls = false
    private var _settings = AppSettings()
    private val _settingsLock = Object()
    /**
     * Null means no connectivity result has arrived yet; both flag functions treat null as a
     * change of state.
     */
    var isConnectionAvailable: Boolean? = null; private set
    var scheduleTemplate: com.ixdatix.Presentity.scheduling.Schedule? = null
    var behaviours: AppBehaviours? = null
    private val _searchProviders = mutableListOf<SearchProvider>()
    /**
     * On a change, passes the manager to userRegistry and groupService before raising
     * telephonyManagerStarted, so listeners see those services already updated. Assigning the same
     * value does nothing.
     */
    var telephonyManager: TelephonyManager? = null
        set(value) {
            if (value != field) {
                field = value
                userRegistry.telephonyManager = value
                groupService.setTelephonyManager(value)
                telephonyManagerStarted(this, "TelephonyManagerStarted", value)
            }
        }

    /**
     * The getter returns a snapshot copy. The setter swaps the contents under the list's monitor,
     * so readers never see a half-filled list.
     */
    var searchProviders: List<SearchProvider>
        get() = synchronized(_searchProviders) { _searchProviders.toList() }
        set(searchProviders) {
            synchronized(_searchProviders) {
                _searchProviders.clear()
                _searchProviders.addAll(searchProviders)
            }
        }

    /**
     * Loads settings on each read. The match against provider titles ignores case: with providers
     * "A" and "B" and a stored source "b", it returns B. An empty stored source or no match falls
     * back to the first provider, and an empty provider list gives null.
     */
    val selectedSearchProvider: SearchProvider?
        get() {
            val searchProviders = this.searchProviders
            if (searchProviders.isEmpty()) {
                return null
            }

            val settings = PresentitySettings.load()
            if (settings.selectedSearchSource.any()) {
                for (provider in searchProviders) {
                    if (settings.selectedSearchSource.equals(provider.title, true)) {
                        return provider
                    }
                }
            }

            return searchProviders.firstOrNull()
        }

    var currentDiversionText: String?
        get() = synchronized(_diversionTextLock) { return _currentDiversionText }
        set(value) = synchronized(_diversionTextLock) { _currentDiversionText = value }

    var currentDiversionFlags: Int
        get() = synchronized(_diversionTextLock) { return _currentDiversionFlags }
        set(value) = synchronized(_diversionTextLock) { _currentDiversionFlags = value }

    /**
     * The setter raises featuresChanged outside the lock, even when the value is unchanged, so
     * listeners do not run while holding _featuresLock.
     */
    var features: AppFeatures?
        get() = synchronized(_featuresLock) { return _features }
        set(value) {
            synchronized(_featuresLock) { _features = value }
            featuresChanged(this, "Features", value)
        }

    /**
     * The lock only protects swapping the reference. Changes inside the AppSettings object are not
     * guarded.
     */
    var settings: AppSettings
        get() = synchronized(_settingsLock) { return _settings }
        set(value) = synchronized(_settingsLock) { _settings = value }

    var selectedBuddy: UserInfo? = null

    /**
     * These lists are replaced as a whole rather than modified in place; getHvdCodeName reads a
     * clone of hvdCodes.
     */
    var futureDiversions = listOf<DiversionInfo>()
    var hvdCodes = listOf<HvdCodeInfo>()
    var quickbuttons = listOf<QuickbuttonInfo>()
    var routes = listOf<RouteInfo>()
    var allknownGroups = listOf<UnmonitoredGroup>()
    var schedules = listOf<Schedule>()

    private var pbxId = 0
    fun setPbxId(id: Int) {
        if (pbxId != id) {
            pbxId = id
        }
    }
    /**
     * Several supportsFeature checks below depend on this result.
     */
    fun isGateway(): Boolean { return (15 == pbxId) }

    /**
     * The getter hands out a clone taken under the list's monitor, and the setter replaces the
     * contents under the same monitor.
     */
    var devices: List<Device>
        get() = synchronized(_devices) { return _devices.clone() }
        set(value) {
            synchronized(_devices) {
                _devices.clear()
                _devices.addAll(value)
            }
        }

    /**
     * Double-checked lazy creation: the first null test skips the lock once the provider exists,
     * and the second test inside the lock stops two threads from each creating one.
     */
    val callHistoryProvider: CallHistoryProvider
        get() {
            if (_callHistoryProvider == null) {
                synchronized(_callHistoryLock) { if (_callHistoryProvider == null) _callHistoryProvider = CallHistoryProvider() }
            }

            return _callHistoryProvider!!
        }
    private val _callHistoryLock = Object()

    /**
     * The default lazy mode is synchronized, so only one provider is created even with concurrent
     * first access.
     */
    val callProfileProvider: CallProfileProvider by lazy {
        CallProfileProvider()
    }


    /**
     * Returns the title of the device matching both the class id and the profile id, or "" when
     * none matches. Taking the monitor again inside the devices getter works because JVM monitors
     * are reentrant.
     */
    fun getCallProfile(deviceClassId: String, profileId: String): String {
        synchronized(_devices) {
            val dev = devices.firstOrNull { i -> i.classId == deviceClassId && i.profileId == profileId }
            return dev?.profileTitle ?: ""
        }
    }

    /**
     * Returns the profile id of the first device of that class in list order, or "" when no device
     * has that class.
     */
    fun getDefaultProfileIdForDeviceClassId(deviceClassId: String): String {
        synchronized(_devices) {
            val dev = _devices.clone().firstOrNull { i -> i.classId == deviceClassId }
            return dev?.profileId ?: ""
        }
    }

    /**
     * Looks up the platform's default notification colour by resource name, then creates each
     * group before the channels that reference it. Every channel uses high importance. Creating a
     * channel with an existing id again only updates its name and description, so the user's own
     * settings survive this running on every start.
     */
    private fun setupNotificationChannels() {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val androidSystemNotificationId = resources.getIdentifier("config_defaultNotificationColor", "color", "android")
        val notificationColor = ContextCompat.getColor(this, androidSystemNotificationId)

        // The vibration pattern is set only when vibrate is true, and the light colour defaults to
        // 0 unless one is passed.
        fun getChannel(groupKey: String, channelId: String, title: String, description: String, showBadge: Boolean = false, color: Int = 0, vibrate: Boolean = false): NotificationChannel {
            val channel = NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH)
            channel.description = description
            channel.group = groupKey
            channel.setShowBadge(showBadge)
            channel.lightColor = color
            if (vibrate) {
                channel.vibrationPattern = FirebaseMessageService.DEFAULT_VIBRATION_PATTTERN
            }
            return channel
        }

        //
        // voicemail
        //
        notificationManager.createNotificationChannelGroup(NotificationChannelGroup("voicemailGroupKey", getString(R.string.voicemail_group_name)))
        // The only channel with a badge and the resolved system colour.
        notificationManager.createNotificationChannel(
            getChannel("voicemailGroupKey", "NewVoicemails",
                getString(R.string.voicemail_group_name), getString(R.string.voicemail_new_channel_description), showBadge = true, color = notificationColor)
        )
        notificationManager.createNotificationChannel(
            getChannel("voicemailGroupKey", "MissedCalls",
                getString(R.string.voicemail_missed_channel_name), getString(R.string.voicemail_missed_channel_description))
        )
        notificationManager.createNotificationChannel(
            getChannel("voicemailGroupKey", "CallWaiting",
                getString(R.string.voicemail_call_waiting_channel_name), getString(R.string.voicemail_call_waiting_channel_description))
        )

        //
        // Call Group
        //
        notificationManager.createNotificationChannelGroup(NotificationChannelGroup("groupCallGroupKey", getString(R.string.callgroup_group_name)))
        notificationManager.createNotificationChannel(
            getChannel("groupCallGroupKey", "MissedCallToEmptyGroup",
                getString(R.string.callgroup_incoming_to_empty_channel_name), getString(R.string.callgroup_incoming_to_empty_channel_description))
        )
        notificationManager.createNotificationChannel(
            getChannel("groupCallGroupKey", "NewCallToGroup",
                getString(R.string.callgroup_incoming_to_empty_channel_name), getString(R.string.callgroup_incoming_to_empty_channel_description))
        )

        //
        // Generic Message
        //
        notificationManager.createNotificationChannel(
            getChannel("groupCallGroupKey", "genericMessage",
                getString(R.string.generic_message_channel_name), getString(R.string.generic_message_channel_description))
        )

        //
        // Diversion state change group
        //
        notificationManager.createNotificationChannelGroup(NotificationChannelGroup("genericMessageGroupKey", getString(R.string.generic_message_group_name)))
        // The only channel created with vibration.
        notificationManager.createNotificationChannel(
            getChannel("genericMessageGroupKey", "DiversionStateChange",
                getString(R.string.diversion_state_change_channel_name), getString(R.string.diversion_state_change_channel_description),
                vibrate = true)
        )
    }

    /**
     * Guards _isAttached, the detach timer and isDetached, so attach, detach and the timer task do
     * not interleave.
     */
    private val _detachLockObject = Object()
    private var _detachedTimer: Timer? = null
    /**
     * Written from the timer's thread and read elsewhere, so both accessors lock.
     */
    var isDetached: Boolean = false
        get() = synchronized(_detachLockObject) { return field }
        set(value) = synchronized(_detachLockObject) { field = value }

    var appVersion: Long = 0L
        private set
    var appVersionName = ""
        private set

    /**
     * Reads longVersionCode on Android P and later, and widens the deprecated int version code on
     * older releases. A missing package is rethrown as RuntimeException, which aborts onCreate.
     */
    private fun loadAppInfo() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            appVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            // The string template turns a null versionName into the text "null" instead of leaving
            // the field null.
            appVersionName = "${pInfo.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException("Could not get package name: $e")
        }
    }

    /**
     * Resets the flags to 0 rather than to the initial -1.
     */
    fun clearDiversionStatus() {
        synchronized(_diversionTextLock) {
            _currentDiversionText = null
            _currentDiversionFlags = 0
        }
    }

    fun flagForShutdown() {
        _exitApplication = true
    }

    /**
     * Returns true once per flagForShutdown call, then clears the flag, so a second call returns
     * false.
     */
    fun shouldShutdown(): Boolean {
        if (_exitApplication) {
            _exitApplication = false
            return true
        }

        return false
    }

    val userUpdater = UserUpdater()


    /**
     * Hands the registry's services to the application's own registry rather than keeping the
     * passed object. The field is declared further down, but it is initialized during
     * construction, before onCreate calls this.
     */
    fun setEndpointRegistry(registry: EndpointRegistry) {
        _externalServiceRegistry.set(registry.services)
    }

    /**
     * NONE skips synchronization, so the first access must come from a single thread, or two
     * managers could be created.
     */
    val firebaseManager by lazy(LazyThreadSafetyMode.NONE) {
        FirebaseManager(this)
    }

    /**
     * Must stay above groupService, buddyService and buddySearchService, because property
     * initializers run top to bottom and those services receive it.
     */
    val userRegistry = UserRegistry()

    val groupService = GroupService(this, userRegistry)
    val buddyService = BuddyService(userRegistry)

    val buddySearchService = BuddySearchService(userRegistry, groupService)
    /**
     * Set by loadData. Cleared on a connection failure and when the detach timer fires, so the
     * next success or attach requests data again.
     */
    private var _dataRequested = false

    /**
     * Guarded by _settingsLock, the same lock used for settings and the voicemail address.
     */
    private val _dynamicFields = mutableListOf<DynamicField>()
    /**
     * Passing null clears the list.
     */
    fun setDynamicFields(value: List<DynamicField>?) {
        synchronized(_settingsLock) {
            _dynamicFields.clear()
            if (null != value) {
                _dynamicFields.addAll(value)
            }
        }
    }

    /**
     * Runs the filter while holding _settingsLock and returns a new list, which is empty when
     * nothing matches.
     */
    fun dynamicFields(filter: DynamicFieldFilter): List<DynamicField> {
        val list = mutableListOf<DynamicField>()
        synchronized(_settingsLock) {
            for (item in _dynamicFields) {
                if (filter.matches(item)) {
                    list.add(item)
                }
            }
        }
        return list
    }

    /**
     * Same as the filter-object overload, but takes a predicate.
     */
    fun dynamicFields(filter: (df: DynamicField) -> Boolean ): List<DynamicField> {
        val list = mutableListOf<DynamicField>()
        synchronized(_settingsLock) {
            for (item in _dynamicFields) {
                if (filter(item)) {
                    list.add(item)
                }
            }
        }
        return list
    }

    /**
     * Builds the address from the settings' voicemail extension and appUser.extension only while
     * the cached value is null or empty. Once it is non-empty, the cached value is returned, and
     * later changes to those inputs no longer affect it.
     */
    fun myVoicemailAddress(): String {
        synchronized(_settingsLock) {
            if (null == _myVoicemailAddress || _myVoicemailAddress!!.isEmpty()) {
                _myVoicemailAddress = Helper.formatAddress(_settings.voicemailExtension, appUser.extension)
            }
            return _myVoicemailAddress ?: ""
        }
    }

    fun supportsFeatureSupervisedTransfer(): Boolean {
        return isGateway()
    }

    /**
     * Compares the server API version as a number: a gateway reporting 26.0 gets call merge, while
     * 25.9 or any non-gateway does not.
     */
    fun supportsFeatureCallMerge(): Boolean {
        // only for gateway at this time, and only for API-vXX and up
        return isGateway() && API.versionInfo.versionNumber >= 26.0
    }

    fun supportsFeatureDivertWithCallProfile(): Boolean {
        // only for gateway at this time, and only for API-vXX and up
        return isGateway() && API.versionInfo.versionNumber >= 32.0
    }

    fun supportsFeatureGroupHistory(): Boolean {
        // only for gateway at this time, and only for API-vXX and up
        return isGateway() && API.versionInfo.versionNumber >= 32.0
    }

    /**
     * Unlike most checks here, this one and supportsFeatureCallUsingMobileApi do not require a
     * gateway.
     */
    fun supportsFeaturePrioritizeMobilenumbers(): Boolean {
        return API.versionInfo.versionNumber >= 33.0
    }

    fun supportsFeatureSearchGroups(): Boolean {
        return isGateway() && API.versionInfo.versionNumber >= 27.0
    }

    fun supportsFeatureCallUsingMobileApi() : Boolean {
        return API.versionInfo.versionNumber >= 34.0
    }

    var whiteLabelConfig: WhiteLabelConfig? = null

    /**
     * Does nothing unless this is a white-label build. A null load result keeps any earlier
     * whiteLabelConfig. The IntentUtils call runs whenever the build is white-label, whether or
     * not loading succeeded.
     */
    private fun prepareWhiteLabelData() {
        if (!RunConfiguration.isWhiteLabelApp) {
            return
        }

        val whiteLabelConfig = WhiteLabelProvider.load(this)
        if (whiteLabelConfig != null) {
            this.whiteLabelConfig = whiteLabelConfig
        }

        IntentUtils.WhiteLabel.getWhiteLabelConfig(this)
    }

    private val _externalServiceRegistry = EndpointRegistry()

    /**
     * Registered in onCreate for the delay-get-groups and open-phone actions.
     */
    private val _delayReceiver = DelayReceiver()

    /**
     * ON_START posts attach to the main looper to run after the current event dispatch, while
     * ON_STOP calls detach directly.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when(event) {
            Lifecycle.Event.ON_START -> {
                Handler(Looper.getMainLooper())
                    .post { attach() }
            }
            Lifecycle.Event.ON_STOP -> {
                detach()
            }
            else -> { }
        }
    }

    fun setBuddyDetailsUserId(buddyDetailsUserId: Int) {
        this.buddyDetailsUserId = buddyDetailsUserId
    }
    
    /**
     * A stored id of 0 or below means none is set, so the method returns false even when userId
     * equals that stored value.
     */
    fun isBuddyDetailsUserId(userId: Int): Boolean {
        return buddyDetailsUserId > 0 && buddyDetailsUserId == userId
    }

    private var buddyDetailsUserId = 0
    /**
     * Maps each lower-cased message to the time in milliseconds it was last offered.
     */
    private val _errorMessageLimiter = mutableMapOf<String, Long>()
    /**
     * Reset to true by clear().
     */
    var isFirstApiRequest = true

    /**
     * Acts only when moving from unknown or available to failed, so repeated failures raise
     * connectionFailed once. It also clears _dataRequested so the next success loads data again.
     */
    fun flagConnectionFailed() {
        if (isConnectionAvailable == null || isConnectionAvailable == true) {
            isConnectionAvailable = false
            _dataRequested = false
            connectionFailed(this, "ConnectionFailed", true)
        }
    }

    /**
     * Acts only when moving from unknown or failed to available. It raises
     * connectionFailed(false), then connectionAvailable(true), then loads data unless requestData
     * is false. loadData may still skip the request if it was already made or the minimum
     * configuration is missing.
     */
    fun flagConnectionSucceeded(requestData: Boolean = true) {
        if (isConnectionAvailable == null || isConnectionAvailable == false) {
            isConnectionAvailable = true
            connectionFailed(this, "ConnectionFailed", false)
            connectionAvailable(this, "ConnectionAvailable", isConnectionAvailable!!)
            if (requestData) {
                loadData()
            }
        }
    }

    /**
     * Returns null when no code has that id.
     */
    fun getHvdCodeName(hvdCodeId:Int):String? {
        return hvdCodes.clone()
            .firstOrNull { it.hvdCodeId == hvdCodeId }
            ?.name
    }

    /**
     * Resets per-session state and caches. It leaves isLoggedOn, features, settings and the cached
     * voicemail address untouched.
     */
    fun clear() {
        isFirstApiRequest = true
        appUser.reset()
        ImageClient.clearCache(this)
        groupService.clear()
        buddyService.clear()
        userRegistry.clear()
        clearDiversionStatus()
    }

    private var _isAttached = false
    /**
     * _wasConnected records whether success has been flagged for the current default network, so
     * later capability updates do not flag it again.
     */
    private val _connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        private var _wasConnected = false

        private val NetworkCapabilities.hasInternet: Boolean
            get() = this.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        private val NetworkCapabilities.isValidated: Boolean
            get() = this.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Counts as connected only with both internet capability and validation; internet alone is
        // not enough.
        private val NetworkCapabilities.isConnected: Boolean
            get() = this.hasInternet && this.isValidated

        private fun debugPrintNetwork(network: Network, capabilities: NetworkCapabilities?) {
            val linkProperties = _connectivityManager.getLinkProperties(network)
            val networkLinkProperties = if (linkProperties == null) {
                ""
            } else {
                TextUtils.join(", ", linkProperties.linkAddresses) + ", " + linkProperties.interfaceName
            }
            val hasInternet = capabilities?.hasInternet ?: false
            val isValidated = capabilities?.isValidated ?: false
        }

        // Null capabilities count as not connected. A network that is not yet validated is left
        // for onCapabilitiesChanged to report.
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            val capabilities = _connectivityManager.getNetworkCapabilities(network)
            debugPrintNetwork(network, capabilities)

            _wasConnected = capabilities?.isConnected ?: false
            if (_wasConnected) {
                flagConnectionSucceeded()
            }
        }

        override fun onUnavailable() {
            super.onUnavailable()
            flagConnectionFailed()
        }

        // Clearing _wasConnected lets the next validated capability update flag success again.
        override fun onLost(network: Network) {
            super.onLost(network)
            _wasConnected = false
            debugPrintNetwork(network, null)
            flagConnectionFailed()
        }

        // Does not change the connection state.
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            super.onBlockedStatusChanged(network, blocked)
            debugPrintNetwork(network, null)
        }

        // Acts only while not connected. Example: available with internet but not validated sets
        // nothing; an update still lacking validation flags failure once; an update with
        // validation flags success and loads data. After that, updates are ignored until onLost,
        // even if validation drops.
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            debugPrintNetwork(network, networkCapabilities)

            if (!_wasConnected) {
                if (networkCapabilities.isConnected) {
                    _wasConnected = true
                    flagConnectionSucceeded()
                } else {
                    flagConnectionFailed()
                }
            }
        }
    }

    /**
     * Only the first attach after a detach does anything. Stopping the pending timer means a trip
     * to the background under 10 seconds never stops the monitor. loadData is a no-op if data was
     * already requested.
     */
    fun attach() {
        synchronized(_detachLockObject)
        {
            if (!_isAttached) {
                _isAttached = true
                isDetached = false
                stopDetachTimer()
                appUserMonitor.startService()
                loadData()
            }
        }
    }

    /**
     * Does not mark the app detached immediately; it only starts the delay timer.
     */
    fun detach() {
        synchronized(_detachLockObject) {
            if (_isAttached) {
                _isAttached = false
                startDetachTimer()
            }
        }
    }

    /**
     * Schedules one task 10 * 1000 = 10000 ms later on the Timer's own thread; a timer that
     * already exists is not replaced. The task sets isDetached, which takes the lock, clears
     * _dataRequested so the next attach reloads, and stops the user monitor.
     */
    private fun startDetachTimer() {
        synchronized(_detachLockObject) {
            // flag as detached only after 10 seconds in the background
            if (_detachedTimer == null) {
                _detachedTimer = Timer()

                val task = object : TimerTask() {
                    override fun run() {
                        isDetached = true
                        _dataRequested = false
                        appUserMonitor.stopService()
                    }
                }

                _detachedTimer!!.schedule(task, 10 * 1000)
            }
        }
    }

    /**
     * Detaches the timer reference first, then cancels it; exceptions from cancel or purge are
     * swallowed.
     */
    private fun stopDetachTimer() {
        synchronized(_detachLockObject) {
            val oldTimer = _detachedTimer
            _detachedTimer = null

            if (oldTimer != null) {
                try {
                    oldTimer.cancel()
                    oldTimer.purge()
                } catch (ex: Exception) { }
            }
        }
    }

    /**
     * Requests data only when the connection is known to be up and the settings meet the minimum
     * configuration. The flag is set before the request, so attach and a connection success
     * arriving together send one request. When offline or unconfigured, the flag stays false so a
     * later call retries.
     */
    private fun loadData() {
        // request the basic data only once until the flag is reset
        if (_dataRequested) {
            return
        }

        val isOnline = (isConnectionAvailable == true)

        if (isOnline) {
            val pbSettings = synchronized(PresentitySettings.LOCK) { PresentitySettings.load(this) }
            if (pbSettings.hasMinimumConfiguration) {
                _dataRequested = true
                IntentUtils.basicDataGet(this)
            }
        }
    }

    /**
     * Matching ignores case, and the timestamp is updated even when the message is suppressed.
     * Example: first shown at 5000 ms (then 0, difference 5000, returns true); again at 5600
     * (difference 600, false); again at 6400 (difference 800, false). A message repeated faster
     * than once a second therefore stays suppressed.
     */
    fun shouldNotifyMessage(message: String): Boolean {
        synchronized(_errorMessageLimiter) {
            val lcMessage = message.lowercase(Locale.ROOT)

            val now = System.currentTimeMillis()
            val then = _errorMessageLimiter.getOrDefault(lcMessage, 0)
            _errorMessageLimiter[lcMessage] = now
            // rate limit identical messages to one per second
            return (now - then) > 1000
        }
    }

    /**
     * May be called from any thread, because the toast is posted to the main looper.
     */
    fun showMessage(message: String)
    {
        val mainLooper = Handler(Looper.getMainLooper())
        mainLooper.post {
            Toast
                .makeText(this, message, Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Reloads settings on each call, so toggling diagnostic messages takes effect on the next
     * message.
     */
    fun showDebugMessage(message: String)
    {
        val settings = PresentitySettings.load()
        if (settings.enableDiagnosticMessages) {
            showMessage(message)
        }
    }

    /**
     * instance is assigned first so instance() works for code reached later in this method. The
     * connectivity manager is set before the monitor starts. The !! on endpointRegistry throws if
     * the stored settings have none.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this

        loadAppInfo()
        setupNotificationChannels()

        _connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        startConnectivityMonitor()

        // follow the app moving between foreground and background
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        LocalBroadcastManager
            .getInstance(this)
            .registerReceiver(
                _delayReceiver,
                IntentFilter("com.ixdatix.Presentity.ACTION_DELAY_GET_GROUPS").apply {
                    addAction("com.ixdatix.Presentity.ACTION_OPEN_PHONE")
                }
            )

        val pbSettings = synchronized(PresentitySettings.LOCK) { PresentitySettings.load(this) }
        setEndpointRegistry(pbSettings.endpointRegistry!!)

        if (pbSettings.hasMinimumConfiguration) {
            appUser.extension = pbSettings.extension
        }

        prepareWhiteLabelData()
    }

    /**
     * The two flags stop a second registration. If registering throws, the monitor stays marked
     * not started, so a later call could try again.
     */
    private fun startConnectivityMonitor() {
        if (!_isConnectivityMonitorStarted && !_isConnectivityMonitorStarting) {
            _isConnectivityMonitorStarting = true
            try {
                _connectivityManager.registerDefaultNetworkCallback(_connectivityCallback)
                _isConnectivityMonitorStarted = true
            } catch (ex: Exception) {
                _isConnectivityMonitorStarted = false
            }
            _isConnectivityMonitorStarting = false
        }
    }
}
