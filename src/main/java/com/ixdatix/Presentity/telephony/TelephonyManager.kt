/*
 * Keeps the app's link to the telephony server. It finds endpoints, connects the client, and turns
 * server responses and events into updates of devices, calls, groups and group modes. Callers
 * subscribe and unsubscribe devices per monitor, and a per-extension count from subscriptions
 * decides when a Subscribe or Unsubscribe request is actually enqueued; the response handlers then
 * move the device's subscriptionState. Most actions are requests enqueued on transactionManager,
 * whose results come back through the on...Response overrides, and those may enqueue follow-up
 * requests, as the group modes and group presence pair does. Listener broadcasts run under
 * eventLock, and a local broadcast of ACTION_AUTHENTICATION_CONFIGURED makes the manager call
 * authenticate again.
 */
package com.ixdatix.Presentity.telephony

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.ConfigurationInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs
import com.ixdatix.Presentity.core.net.Endpoint
import com.ixdatix.Presentity.groups.GroupMode
import com.ixdatix.Presentity.telephony.dialing.CallProfile
import com.ixdatix.Presentity.telephony.event.CallStateChangedEventArgs
import com.ixdatix.Presentity.telephony.event.CallStateEvent
import com.ixdatix.Presentity.telephony.event.ForwardingStateEvent
import com.ixdatix.Presentity.telephony.event.GroupCallHistoryUpdatedEvent
import com.ixdatix.Presentity.telephony.event.GroupChangedEvent
import com.ixdatix.Presentity.telephony.event.GroupInfoEvent
import com.ixdatix.Presentity.telephony.event.GroupModeInfoEvent
import com.ixdatix.Presentity.telephony.event.GroupPresenceInfoEvent
import com.ixdatix.Presentity.telephony.event.InitializedEvent
import com.ixdatix.Presentity.telephony.event.LineStateEvent
import com.ixdatix.Presentity.telephony.event.LookupEvent
import com.ixdatix.Presentity.telephony.event.MonitorUnloadedEvent
import com.ixdatix.Presentity.telephony.event.PresenceInformationEvent
import com.ixdatix.Presentity.telephony.event.RecordingStateEvent
import com.ixdatix.Presentity.telephony.monitor.MonitorClient
import com.ixdatix.Presentity.telephony.transaction.AutoDeflect
import com.ixdatix.Presentity.telephony.transaction.GetForwardingStatus
import com.ixdatix.Presentity.telephony.transaction.GetGroupPresenceInformation
import com.ixdatix.Presentity.telephony.transaction.GetGroupPresenceModes
import com.ixdatix.Presentity.telephony.transaction.GetGroupPresenceModesV2
import com.ixdatix.Presentity.telephony.transaction.GetGroupsForUser
import com.ixdatix.Presentity.telephony.transaction.GetLoggedOnUsersForGroup
import com.ixdatix.Presentity.telephony.transaction.GetPresenceInfo
import com.ixdatix.Presentity.telephony.transaction.Hangup
import com.ixdatix.Presentity.telephony.transaction.MexCall
import com.ixdatix.Presentity.telephony.transaction.MoveCall
import com.ixdatix.Presentity.telephony.transaction.Start
import com.ixdatix.Presentity.telephony.transaction.Stop
import com.ixdatix.Presentity.telephony.transaction.Subscribe
import com.ixdatix.Presentity.telephony.transaction.Suspend
import com.ixdatix.Presentity.telephony.transaction.TransferCalls
import com.ixdatix.Presentity.telephony.transaction.Unsubscribe
import com.ixdatix.Presentity.telephony.transaction.VerifyIdentity

import java.lang.ref.WeakReference

/**
 * Telephony manager ensures the application [Subscribe] to the required devices via the Presentity Connection Client.
 * It also issues the [AutoDeflect] requests as needed
 */
class TelephonyManager (
    appContext : PresentityApplication
) : TelephonyManagerBase (appContext) {

    //region Members

    private var _destroyed = false

    /**
     * References the [PresentityApplication] instance
     */
    var appContext : PresentityApplication = appContext

    /**
     * Uses the [LocalBroadcastManager] to receive requests from other application components
     */
    private var telephonyActionReceiver : TelephonyActionReceiver? = TelephonyActionReceiver(this)

    /**
     * Maintains the list of endpoints last loaded for the connection.
     */
    private val _endpoints : MutableList<Endpoint> = mutableListOf()

    /**
     * Flag indicating that we have a connection to the Presentity Connection Client
     */
    companion object {
        // Action name that init registers the receiver for and that
        // TelephonyActionReceiver.onReceive compares against, ignoring case.
        const val ACTION_AUTHENTICATION_CONFIGURED = "com.ixdatix.Presentity.ACTION_AUTHENTICATION_CONFIGURED"
        // Shared by every instance because it lives in the companion. It is written only in
        // connectionStateChanged, and only while at least one telephony listener is registered.
        var isConnected = false
    }

    //endregion

    //region Constructors

    init {
        // The monitor registry gets its back reference before anything else, so monitors looked up
        // later by tag can reach this manager.
        knownMonitors.setTelephonyManager(this)
        // The application holds this instance until destroy sets the reference back to null.
        PresentityApplication.instance().telephonyManager = this
        // register the LocalBroadcastManager
        LocalBroadcastManager.getInstance(appContext)
            .registerReceiver(telephonyActionReceiver!!, IntentFilter(ACTION_AUTHENTICATION_CONFIGURED))
    }

    //endregion

    //region Public Methods

    fun connect () {
        // With the setting enabled, connect does nothing at all: the client is not configured and
        // the endpoint list is not touched.
        if (disableTelephonyManager()) return
        // The client must be configured before the connection state is read and before connect is
        // called on it below.
        configureClient()
        val endpoints = loadAvailableEndpoints()
        _endpoints.clear()
        _endpoints.addAll(endpoints)
        // With no endpoint from either the registry or the settings, listeners receive a
        // ConnectionStateEventArgs built with 5 instead of a connection attempt.
        if (endpoints.isEmpty()) {
            connectionStateChanged(ConnectionStateEventArgs(5))
            return
        }
        // execute a connection if we haven't attempted a connection already
        val theClient = telephonyClient ?: return
        // A client in state 3 or 4 is left as it is; any other state, including a fresh client,
        // gets connect with the endpoint list just loaded.
        when (theClient.connectionState) {
            3, 4 -> {}
            else -> theClient.connect(endpoints)
        }
    }

    private fun disableTelephonyManager() : Boolean {
        // Reads the settings fresh on each call, so a changed value applies from the next connect.
        return PresentitySettings.load().disableTelephonyManagerConnection
    }

    /**
     * Loads the available service endpoints from the registry, or as a last ditch attempt, attempts to create an
     * endpoint from the Presentity Connection Server (PCS) address set in the [PresentitySettings]
     * @return List[Endpoint] - returns a list of service endpoints resolved by the service discovery mechanism
     */
    private fun loadAvailableEndpoints () : MutableList<Endpoint> {
        val endpoints : MutableList<Endpoint> =  mutableListOf<Endpoint>()
        // Registry services of type 1 come first. The settings path below runs only when the
        // registry returns none of that type.
        endpoints.addAll(serviceRegistry.getServicesOfType(1))
        if (endpoints.isEmpty()) loadEndpointFromSettings(endpoints)
        return endpoints
    }

    /**
     * Appends to the caller's list rather than returning a new one. For example, an empty registry
     * plus settings that hold external services and a non-empty server address gives those
     * services first, then one Endpoint built from the address, port 9692 and type 1.
     */
    private fun loadEndpointFromSettings (endpoints: MutableList<Endpoint>) {
        lateinit var serverAddress : String
        with(PresentitySettings) {
            // Both the settings load and loadTelephonyServices run under PresentitySettings.LOCK,
            // so the registry is filled from a single consistent settings snapshot.
            synchronized(LOCK) {
                load(appContext).apply {
                    serverAddress = this.serverAddress
                    // External services are loaded only when the endpoint registry exists, holds
                    // at least one entry and hasExternalServices is set. After loading, the
                    // registry is queried again for type 1.
                    if (null != endpointRegistry && endpointRegistry!!.count() > 0 && hasExternalServices) {
                        loadTelephonyServices(endpointRegistry!!)
                        endpoints.addAll(serviceRegistry.getServicesOfType(1))
                    }
                }
            }
        }
        // add the endpoint from settings if a server address is configured
        if (serverAddress.isNotEmpty()) {
            // The settings address is added even when the external services above already produced
            // endpoints, so it always ends up last in the list.
            endpoints.add(Endpoint(serverAddress, 9692, 1))
        }

    }

    //endregion

    //region Event Broadcasters

    public override fun connectionStateChanged (args: ConnectionStateEventArgs) {
        // eventLock serializes this broadcast with onInitializedEvent and any other listener-list
        // access that uses the same lock.
        synchronized(eventLock) {
            if (telephonyEventListeners.count() > 0) with(telephonyEventListeners) {
                // A copy, because a listener may remove itself (PhoneMonitorServiceImpl.reconnect).
                for (listener in this.toList()) {
                    // Every listener gets the same args object, and all of them are notified
                    // before the shared flag changes.
                    listener.onTelephonyConnectionStateChanged(this@TelephonyManager, args)
                }
                // Written after the loop, so a listener that reads isConnected during its callback
                // still sees the previous value.
                TelephonyManager.isConnected = args.isConnected
            }
        }
    }
    //endregion

    //region Event Observers

    override fun onGetGroupsForUserResponse(response: GetGroupsForUser) {
        // The settings object is the receiver here only to supply voicemailExtension to every
        // member created below.
        with(PresentityApplication.instance().settings) {
            for (group in response.groups) {
                // Each group is reused when it already exists. The requesting address becomes a
                // member of it, created with id 0 when not yet known.
                val newGroup = groupService.getOrCreateGroup(group.id, group.extension, "GroupMonitor")
                newGroup.name = group.name
                val newGroupMember = groupService.getOrCreateMember(newGroup, 0, response.address, "GroupMemberMonitor")
                newGroupMember.user.voicemailExtension = voicemailExtension
                newGroupMember.loggedOn = group.isLoggedIn
                // Add group modes and group presence
                transactionManager.enqueue(GetGroupPresenceModesV2.createRequest(response.address, group.id))
                transactionManager.enqueue(GetGroupPresenceInformation.createRequest(response.address, group.id))
                transactionManager.enqueue(GetLoggedOnUsersForGroup.createRequest(response.address, group.id, group.name))
            }
        }
    }

    override fun onGetGroupPresenceModesV2Response (response: GetGroupPresenceModesV2) {
        // The same value is passed as both lookup arguments, because the response carries a single
        // groupIdOrAddress field.
        val newGroup = groupService.getGroup(response.groupIdOrAddress, response.groupIdOrAddress)
        val modes = response.groupModes
        if (newGroup != null) {
            var anyNewMode = false
            for(mode in modes) {
                // The flag is computed before addOrUpdateGroupMode stores the mode. A response
                // that only repeats known ids leaves it false, even when their names change.
                if (!newGroup.containsGroupModeId(mode.id)) anyNewMode = true
                newGroup.addOrUpdateGroupMode(mode)
            }
            // Presence is requested after the modes are stored, so its mode id can be matched
            // against them. Without a new mode it would find the same modes, and a mode id that
            // is not among them would request the modes again, without end.
            if (anyNewMode) {
                // Example: a group holds modes A and B and presence reports C. That presence reply
                // asks for modes, this response brings C, the flag turns true, and presence is
                // asked again, now matching C. If the reply lacks C, no request follows and the
                // group keeps its current mode.
                transactionManager.enqueue(GetGroupPresenceInformation.createRequest(response.address, response.groupIdOrAddress))
            }
        }
    }

    override fun onGetGroupPresenceInfoResponse(response: GetGroupPresenceInformation) {
        // A failed response changes nothing and queues nothing.
        if (response.success) {
            val group = groupService.getGroup(response.groupId)
            if (group != null) {
                // An unknown mode id triggers a modes refresh. A modes response with a new mode
                // enqueues this presence request again, so the mode is applied on that second pass.
                if (group.containsGroupModeId(response.groupModeId)) {
                    // The source travels with the mode id, so the group records both who set the
                    // mode and which mode is active.
                    group.setGroupMode(response.groupModeId, response.groupModeSource)
                }
                else {
                    transactionManager.enqueue(GetGroupPresenceModesV2.createRequest(response.address, group.id))
                }
            }
        }
    }

    override fun onGetLoggedOnUsersForGroupResponse(response: GetLoggedOnUsersForGroup) {
        if (response.success)  {
            // A group missing from groupService is created from the response, with
            // response.address given as its second argument.
            val group = groupService.getOrCreateGroup(response.groupId, response.address, "GroupMonitor")
            group.name = response.groupName
            for (member in response.members) {
                // Members are keyed by extension with id 0. Members absent from the response are
                // neither removed nor marked logged off.
                val newGroupMember = groupService.getOrCreateMember(group, 0, member.extension, "GroupMemberMonitor")
                newGroupMember.loggedOn = member.isLoggedOn
            }
            // Post event on success
            IntentUtils.Groups.notifyAllGroupsRefreshed(appContext)
        }
    }

    override fun onMoveCall(response: MoveCall) {

    }

    /**
     * Only success chooses the value: a successful identity check sets writeMode to 1, and any
     * failure sets it to 0.
     */
    override fun onAuthenticateResponse (response: com.ixdatix.Presentity.telephony.transaction.VerifyIdentity) {
        if (response.success) {
            writeMode = 1
        }
        else {
            writeMode = 0
        }
    }

    fun subscribe (monitorTag: String, device: TelephonyManagerDevice) {
        // The monitor is resolved from its tag through knownMonitors, and then the call goes to
        // the MonitorClient overload.
        subscribe(knownMonitors.getMonitor(monitorTag), device)
    }

    fun subscribe (monitorTag: String, extension : String, shouldSubscribe: Boolean, isGroupDevice: Boolean = false) : TelephonyManagerDevice? {
        return subscribe(knownMonitors.getMonitor(monitorTag), extension, shouldSubscribe, isGroupDevice)
    }

    /**
     * An empty extension yields null and registers nothing. A known device is reused, otherwise a
     * new one is built; with shouldSubscribe false, that new device is returned without being
     * added to devices.
     */
    fun subscribe (monitor: MonitorClient, extension : String, shouldSubscribe: Boolean, isGroupDevice: Boolean = false) : TelephonyManagerDevice? {
        if (extension.isEmpty()) return null
        var device = devices.findByExtension(extension)
        if (null == device) {
            device = TelephonyManagerDevice(extension)
        }
        // isGroupDevice is overwritten on every call, also for an existing device.
        // onSubscribeResponse later uses it to pick the group path or the user path.
        device.isGroupDevice = isGroupDevice
        if (shouldSubscribe) {
            subscribe(monitor, device)
        }
        return device
    }

    fun subscribe (monitor: MonitorClient, device: TelephonyManagerDevice) {
        if (device.extension.isEmpty()) return
        // The device is marked for monitoring before the early return below, so it is set even
        // when no request goes out.
        device.shouldBeMonitored = true
        // The subscription is registered per monitor first, so unsubscribe can count it down later
        // whether or not a request is sent now.
        val numSub = subscriptions.register(monitor, device.extension)
        val tmDevice = devices.findByExtension(device.extension)
        // A request is skipped only when all three hold: the device is already tracked, its state
        // is not 5, and register did not return 1. For example, a second monitor on a tracked
        // device in state 2 gets 2 back and sends nothing.
        if (null != tmDevice && tmDevice.subscriptionState != 5 && numSub != 1) {
            return
        }
        startSubscription(monitor, device)
    }

    private fun startSubscription (sender: MonitorClient?, device: TelephonyManagerDevice) {
        // The device is added before the request goes out, so onSubscribeResponse can find it by
        // extension.
        devices.add(device)
        // Only service state 2 sends a request. In any other state the device is parked in state
        // 5, where stopSubscription removes it locally and onMonitorUnloaded may start it again.
        if (2 == transactionManager.serviceState) {
            device.subscriptionState = 1
            transactionManager.enqueue(Subscribe.createRequest(device.extension))
        }else {
            // transaction manager service is not running
            device.subscriptionState = 5
        }
    }

    fun unsubscribe (monitorTag: String, device: TelephonyManagerDevice) {
        unsubscribe(knownMonitors.getMonitor(monitorTag), device)
    }

    fun unsubscribe (monitor: MonitorClient, device: TelephonyManagerDevice) {
        // Once destroy has run, unsubscribing is ignored entirely: the counter is not changed and
        // no request is sent.
        if (_destroyed) return
        val numSub = subscriptions.unregister(device.extension, monitor)
        // The server subscription is dropped only when the last monitor for the extension
        // unregisters. Any other count keeps it running.
        if (0 == numSub) {
            stopSubscription(device)
        }
    }

    private fun stopSubscription (device: TelephonyManagerDevice) {
        // A device in state 5 has no active server subscription from this manager, so it is reset
        // and removed locally without a request.
        if (device.subscriptionState == 5) {
            device.subscriptionState = 4
            device.lineState = 0
            // remove the device
            devices.remove(device)
            return
        }
        // State 3 lasts until onUnsubscribeResponse, which either removes the device or puts it
        // back to state 5.
        device.subscriptionState = 3
        transactionManager.enqueue(Unsubscribe.createRequest(device.extension))
    }

    override fun onUnsubscribeResponse (response: Unsubscribe) {
        val device = devices.findByExtension(response.extension)
        // A response for a device that was already removed is ignored.
        if (null == device) return
        device.apply {
            if (response.success) {
                // Success clears line, diversion and calls before the device is removed, so any
                // code still holding the device object sees it reset.
                subscriptionState = 4
                lineState = 0
                diversionState.status = 0
                calls.clear()
                // remove the device
                devices.remove(this)
            }
            else {
                // On failure the device stays in devices with state 5, so a later stopSubscription
                // removes it without sending another request.
                subscriptionState = 5
                lineState = 0
            }
        }
    }

    override fun onInitializedEvent(event: InitializedEvent) {
        // Unlike connectionStateChanged, this loop runs over the live listener list, not a copy.
        synchronized(eventLock) {
            if (telephonyEventListeners.isNotEmpty()) with(telephonyEventListeners) {
                for (listener in this) {
                    listener.onTelephonyInitialized(this@TelephonyManager)
                }
            }
        }
    }

    override fun onSubscribeResponse(response: Subscribe) {
        val device = devices.findByExtension(response.extension)
        // A response for an extension no longer in devices is dropped, and no presence or group
        // requests follow.
        if (null == device) {
            return
        }
        if (response.success) {
            // State 2 and the line and diversion values from the response are set before any
            // follow-up request is queued.
            device.subscriptionState = 2
            device.lineState = response.deviceState
            device.diversionState.status = response.diversionState
            val appUserExtension = PresentityApplication.instance().appUser.extension
            // Group devices are matched to a group whose id or address equals the extension. When
            // no such group exists, the follow-up requests are skipped but the subscription state
            // stays 2.
            if (device.isGroupDevice) {
                val group = groupService.getGroup(device.extension, device.extension)
                if (group == null) {
                    return
                }
                // The presence request goes out in the app user's name, not in the group device's.
                transactionManager.enqueue(GetGroupPresenceInformation.createRequest(appUserExtension, group.id))
                // call to get participants from server
                getLoggedOnUsersForGroup(group.id, group.name)
            }
            else {
                // On an API below version 6, getPresenceInfo sends nothing.
                getPresenceInfo(response.extension)
                // get groups for appUser if device extension is the same as appUser extension
                if (response.extension.equals(appUserExtension, true)) {
                    getGroupsForUser(appUserExtension)
                }
            }
        }
        else {
            // A failed subscription leaves the device in devices with state 5 and line state -1,
            // with its calls cleared.
            device.subscriptionState = 5
            device.lineState = -1
            device.diversionState.status = 0
            device.calls.clear()
        }
    }

    override fun onForwardingEvent(event: ForwardingStateEvent) {
        // Events for extensions that are not tracked are ignored.
        val device = devices.findByExtension(event.extension)
        device?.apply {
            // the all-calls target, as the server's destination-all gives it
            forwardingState.forwardingAddress = if (event.forwardingState == ForwardingState.ALL) event.forwardingAddress else ""
            // Observers are notified after the address is updated, so they read the new value.
            forwardingStateChanged(event)
        }
    }

    override fun onPresenceInfoEvent(event: PresenceInformationEvent) {
        // Only tracked extensions are followed up. The event only triggers a fresh GetPresenceInfo
        // request and carries no data that is used here.
        val device = devices.findByExtension(event.eventAddress)
        if (null == device) {
            return
        }
        getPresenceInfo(event.eventAddress)
    }

    //endregion

    //region Event Observers

    override fun onLineStateEvent (event: LineStateEvent) {
        val device = devices.findByExtension(event.extension)
        if (null == device) {
            return
        }
        // Both fields are written before lineStateChanged, so the device's observers read the new
        // values.
        device.lineState = event.lineState
        device.diversionState.status = event.diversionState
        // invoke the line state changed handler on the device to delegate the state event to its state observers
        device.lineStateChanged(event)
    }

    override fun onCallStateEvent (event: CallStateEvent) {
        val remoteParty : String
        val isOutbound : Boolean
        // A known call id updates the registered call; an unknown id gets a new Call, which is
        // registered further down unless the state is 0.
        var call = callRegistry.findCallWithId(event.callId)
        if (null == call) call = Call()
        call.callId = event.callId
        call.callState = event.callState
        val id = event.eventAddress
        call.source.extension = id
        val ani = event.ani
        val dnis = event.dnis
        val cmpnum = event.cmpnum
        // use the direction within the packet
        var shouldDiscard = false
        // Any direction greater than 0 is taken as given, and only 2 counts as outbound.
        if (event.direction > 0) {
            call.direction = event.direction
            isOutbound = (2.toByte() == event.direction)
        }
        // make assumptions on the direction if none is provided within the packet
        else if (!id.equals(ani, true)) {
            call.direction = 1
            isOutbound = false
        }
        // set the call direction to outbound if the calling id is the given device
        else {
            call.direction = 2
            isOutbound = true
        }
        // States not listed here change neither destination nor discard flag. For 5 only dnis is
        // used, and remoteParty stays unassigned.
        when (event.callState) {
            // the call is dropped
            0 -> shouldDiscard = true
            // the remote party is the calling id
            1, 14 -> {
                remoteParty = ani
                call.destination.extension = remoteParty
            }
            // destination is the called id
            5 -> {
                call.destination.extension = dnis
            }
            // the remote party depends on the call direction
            8, 10 -> {
                // Example: an outbound call in state 10 with an empty cmpnum uses dnis, and with a
                // non-empty cmpnum uses cmpnum; an inbound call uses ani.
                remoteParty = if (isOutbound) {
                    if (cmpnum.isNotEmpty()) cmpnum else dnis
                } else ani
                call.destination.extension = remoteParty
            }
            else -> {
                // no action taken
            }
        }
        // update the call device class
        if (event.deviceClass.isNotEmpty()) call.deviceClass = event.deviceClass
        // discard or update the call based on the packet
        if (shouldDiscard) {
            // A dropped call leaves the registry, but the device below is still notified with this
            // call object, so monitors learn about state 0.
            callRegistry.removeCallWithId(call.callId)
        }
        else {
            callRegistry.addOrUpdate(call)
        }
        // notify the associated monitor that the call state has changed
        val device = devices.findByExtension(id)
        // Only a tracked device whose extension equals the event address is notified.
        device?.apply { callStateChanged(CallStateChangedEventArgs(this, call)) }
    }

    override fun onRecordingStateEvent(event: RecordingStateEvent) {
        // Recording events for call ids not in the registry are ignored.
        val call = callRegistry.findCallWithId(event.callId) ?: return
        call.recordState = event.action
        val device = devices.findByExtension(event.address)
        device?.apply { callStateChanged(CallStateChangedEventArgs(this, call)) }
    }

    override fun onGroupPresenceInfoEvent(event: GroupPresenceInfoEvent) {
        // The same rule as onGetGroupPresenceInfoResponse: a known mode is applied at once, and an
        // unknown one first refreshes the modes.
        val g = groupService.getGroup(event.groupId)
        if (g != null) {
            if (g.containsGroupModeId(event.activeModeId)) {
                g.setGroupMode(event.activeModeId, event.activeModeSource)
            }
            else {
                transactionManager.enqueue(GetGroupPresenceModesV2.createRequest(event.address, event.groupId))
            }

        }
    }

    /**
     * Only the name is updated, and only for a group already known. Unknown groups are not
     * created.
     */
    override fun onGroupChangedEvent(event: GroupChangedEvent) {
        val g = groupService.getGroup(event.groupId)
        if (g != null) {
            g.name = event.groupName
        }
    }

    override fun onGroupModeInfoEvent(event: GroupModeInfoEvent) {
        // modificationType is compared ignoring case. Added and Updated end in the same
        // addOrUpdateGroupMode call; any other type is ignored.
        if ("Added".equals(event.modificationType, true)) groupModeAdded(event)
        else if ("Updated".equals(event.modificationType, true)) groupModeUpdated(event)
        else if ("Deleted".equals(event.modificationType, true)) groupModeDeleted(event)
    }

    private fun groupModeAdded(event: GroupModeInfoEvent) {
        // The group is found by the event's address, with no group id given.
        val g = groupService.getGroup("", event.address)
        if (g != null) {
            val mode = GroupMode(event.modeId, event.modeName, event.groupState)
            g.addOrUpdateGroupMode(mode)
        }
    }

    private fun groupModeUpdated(event: GroupModeInfoEvent) {
        val g = groupService.getGroup("", event.address)
        if (g != null) {
            val mode = GroupMode(event.modeId, event.modeName, event.groupState)
            g.addOrUpdateGroupMode(mode)
        }
    }

    private fun groupModeDeleted(event: GroupModeInfoEvent) {
        val g = groupService.getGroup("", event.address)
        if (g != null) {
            // The mode id is passed to deleteGroupMode as it is, even when no such mode is stored.
            g.deleteGroupMode(event.modeId)
        }
    }

    override fun onGroupCallHistoryUpdatedEvent(event: GroupCallHistoryUpdatedEvent) {
        val group = groupService.getGroup("", event.address)
        val historyProvider = group?.historyProvider
        // A refresh is requested only when the group's history provider already holds the item, so
        // unknown items do not trigger a request.
        if (historyProvider != null && historyProvider.findWithId(event.historyItemId) != null) {
            IntentUtils.Groups.CallHistory.get(appContext,
                event.address,
                "HISTORY_ONLY",
                historyItemId = event.historyItemId)
        }
    }

    override fun onGroupInformationEvent(event: GroupInfoEvent) {
        // Only member-level events are handled. action is compared ignoring case, and unknown
        // actions are ignored.
        if (event.isEventForGroup) {
            // events for the group itself are ignored
        }
        else {
            if ("New".equals(event.action, true)) {
                // New creates the group when needed, names it, and adds the member with its
                // logged-on flag from the event.
                val newGroup = groupService.getOrCreateGroup(event.groupIdOrAgentId, event.groupAddress, "GroupMonitor")
                newGroup.name = event.groupName
                val newGroupMember = groupService.getOrCreateMember(newGroup, 0, event.address, "GroupMemberMonitor")
                newGroupMember.loggedOn = event.isLoggedIn
            }
            else if ("Deleted".equals(event.action, true)) {
                // For Deleted, both group and member must already exist. The member is removed
                // from the group and marked logged off.
                val group = groupService.getGroup(event.groupIdOrAgentId)
                if (group != null) {
                    val groupMember = groupService.getMemberWithExtension(group.id, event.address)
                    if (groupMember != null) {
                        groupService.removeMemberFromGroup(group, groupMember)
                        groupMember.loggedOn = false
                    }
                }
            }
            else if ("Changed".equals(event.action, true)) {
                // For Changed, the group must exist, but the member is created when missing.
                val group = groupService.getGroup(event.groupIdOrAgentId, event.groupAddress)
                if (group != null) {
                    val groupMember = groupService.getOrCreateMember(group, 0, event.address, "GroupMemberMonitor")
                    groupMember.loggedOn = event.isLoggedIn
                }
            }
        }
    }

    override fun onPresenceInfoResponse(response: GetPresenceInfo) {
        // At most one target receives the response: a registered user first, then the app user's
        // diversions, and otherwise the tracked device.
        var dispatched = false
        // dispatch the user info if the user is registered
        val user = PresentityApplication.instance().userRegistry.getUser(0, response.address)
        // Only users with an id above 0 count as registered. A lookup that returns a user with id
        // 0 falls through to the checks below.
        if (null != user && user.userId > 0) {
            IntentUtils.Buddies.getUserInfo(this.appContext, user.userId, response.address)
            dispatched = true
        }
        // check if we are receiving the update for appUser diversions
        if (!dispatched && PresentityApplication.instance().appUser.extension == response.address) {
            // The app user's own address leads to a refresh of the active diversion status, not to
            // a device update.
            IntentUtils.Diversions.getActiveStatus(appContext)
            dispatched = true
        }
        // notify the device if nothing was dispatched
        if (!dispatched) {
            // get the associated device
            val device = devices.findByExtension(response.address) ?: return

            // The device is updated only when absenceReason is empty; with a reason given, the
            // response changes nothing.
            if (response.absenceReason.isEmpty()) {
                device.diversionState.setState(1, "", "")
                device.presenceInfoStateChanged(response)
            }
        }
    }

    override fun onForwardingStatusResponse(response: GetForwardingStatus) {

    }

    override fun onGetGroupPresenceModesResponse(response: GetGroupPresenceModes) {

    }

    override fun onMexCallResponse(response: MexCall) {
        // MexCall results are delivered only to the device that placed the call, matched by the
        // response address.
        val device = devices.findByExtension(response.address)
        if (null == device) {
            return
        }
        device.mexCallStateChanged(response)
    }

    override fun onCallTransferResponse(response: AutoDeflect) {
        // Only failure is handled. The toast is posted to the main looper, so it shows on the UI
        // thread whichever thread runs this.
        if (!response.getSuccess()) {
            // TODO: localize
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(appContext,"Call transfer failed!", Toast.LENGTH_LONG).show()
            }
            return
        }
    }

    override fun onStartResponse(response: Start) {
        val call = callRegistry.findCallWithId(response.callId)
        if (call != null) {
            // recordState 1 is set on the registered call only; an unknown call id is ignored.
            call.recordState = 1
        }
    }

    override fun onStopResponse(response: Stop) {

    }

    override fun onSuspendResponse(response: Suspend) {

    }

    override fun onMonitorUnloaded (event: MonitorUnloadedEvent) {
        var device : TelephonyManagerDevice
        var subscriptionState : Int

        // make sure the device to update exists
        synchronized(devices.lock) {
            // The lookup and the state change share devices.lock, and the early return on a
            // missing device also releases the lock.
            device = devices.findByExtension(event.extension) ?: return
            device.subscriptionState = 5
            // save state for check after lock
            subscriptionState = device.previousSubscriptionState
        }
        // restart the subscription if it had not failed before
        if (subscriptionState != 5) {
            // start the subscription without a sending monitor
            startSubscription(null, device)
        }
    }

    override fun onLookupEvent(event: LookupEvent) {
        val call = callRegistry.findCallWithId(event.callId)
        if (null == call) {
            return
        }
        if (event.displayName.isNotEmpty()) call.destination.name = event.displayName
        if (event.companyName.isNotEmpty()) call.destination.companyName = event.companyName
        // get the associated device and notify it of the call change
        val device = devices.findByExtension(event.address) ?: return
        // push the update to the registered monitor for the device
        device.callStateChanged(CallStateChangedEventArgs(device, call))
    }

    public override fun authenticate() {
        // The settings are read under the shared settings lock, the same lock used by
        // loadEndpointFromSettings.
        val info : ConfigurationInfo = synchronized(PresentitySettings.LOCK) {
            PresentitySettings.load(appContext)
        }
        // only request write access when it is missing and credentials are configured
        if (isReadOnlyMode && info.hasAuthenticationInfo) {
            transactionManager.enqueue(VerifyIdentity.createRequest(info.extension, info.apiTicket))
        }
    }

    public fun transferCalls (first: Call, second: Call) {
        // The request keeps the caller's order of the two calls.
        transactionManager.enqueue(TransferCalls.createRequest(first, second))
    }

    public fun autoDeflectCall (call: Call, destination: String) {
        transactionManager.enqueue(AutoDeflect.createRequest(call, destination))
    }

    public fun retrieveCall (call: Call) {
        transactionManager.enqueue(MoveCall.createRequest(call))
    }

    public fun makeCall (profile: CallProfile, call: Call) {
        // A call from an extension with no subscription returns silently, and no request is
        // queued.
        if (subscriptions.countSubscriptionsForExtension(call.source.extension) == 0) {
            return
        }
        transactionManager.enqueue(MexCall.createRequest(call.source.extension,
            call.destination.extension, call.destination.dialableNumber, profile)
        )
    }

    public fun hangupCall (call: Call) {
        // The hangup is addressed by the call's source extension and its call id.
        transactionManager.enqueue(Hangup.createRequest(call.source.extension, call.callId))
    }

    public fun getGroupsForUser(extension: String) {
        // Public, so callers outside the subscribe flow can also start the group refresh chain.
        transactionManager.enqueue(GetGroupsForUser.createRequest(extension))
    }

    private fun getPresenceInfo(access: String) {
        // return if the API version is less than 6.0
        if (API.getVersionInfo().versionNumber < 6) return
        transactionManager.enqueue(GetPresenceInfo.createRequest(access))
    }

    public fun getLoggedOnUsersForGroup(groupId: String, groupName: String) {
        // The request is always sent in the app user's name, whoever the group belongs to.
        val appUser = PresentityApplication.instance().appUser
        transactionManager.enqueue(
            GetLoggedOnUsersForGroup.createRequest(
                appUser.extension,
                groupId,
                groupName))
    }

    private fun startRecording(call: Call) {
        transactionManager.enqueue(Start.createRequest(call.callId))
    }

    private fun suspendRecording(call: Call) {
        transactionManager.enqueue(Suspend.createRequest(call.callId))
    }

    public fun toggleRecording (call: Call) {
        val callId = call.callId
        // The registry's copy decides, not the object passed in, so a stale call object cannot
        // flip the recording state wrongly.
        val registeredCall = callRegistry.findCallWithId(callId)
        if (registeredCall == null) {
            return
        }
        // A recording call gets a Suspend request; any other call gets a Start request.
        if (registeredCall.isRecording) {
            suspendRecording(registeredCall)
        }
        else {
            startRecording(registeredCall)
        }
    }

    public fun disconnect () {
        // The client is disconnected before the registries are cleared. _endpoints keeps its list
        // until the next connect replaces it.
        telephonyClient?.apply { disconnect() }
        callRegistry.clear()
        subscriptions.clear()
        devices.clear()
        // knownMonitors is cleared too, so monitor tags must be registered again before the
        // tag-based subscribe overloads are used.
        knownMonitors.clear()
    }

    //endregion

    override fun destroy() {
        // intent listener cleanup
        _destroyed = true
        // The field is cleared before unregistering, so a second destroy finds null and does not
        // unregister again.
        val receiver = telephonyActionReceiver
        telephonyActionReceiver = null
        if (null != receiver) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver)
        }
        // The application reference set in init is cleared before the base class tears down.
        PresentityApplication.instance().telephonyManager = null
        super.destroy()
    }

    /**
     * Provides the customization necessary to reauthenticate telephony requests outside of the service execution.
     */
    class TelephonyActionReceiver (tm: TelephonyManager) : BroadcastReceiver() {

        //region Member Variables
        /**
         * Uses a weak reference to the [TelephonyManager] to prevent memory leaks
         */
        private val weakTelephony = WeakReference<TelephonyManager>(tm)
        //endregion

        /**
         * When the [BroadcastReceiver] is notified of the [ACTION_AUTHENTICATION_CONFIGURED] action,
         * the [TelephonyManager] resubmits an authentication request.
         * @param context
         * @param intent
         */
        override fun onReceive(context: Context, intent: Intent) {
            // The action is compared ignoring case. When the manager has already been collected,
            // get returns null and the broadcast is ignored.
            if (ACTION_AUTHENTICATION_CONFIGURED.equals(intent.action, true)) {
                weakTelephony.get()?.apply {
                    authenticate()
                }
            }
        }
    }
}
