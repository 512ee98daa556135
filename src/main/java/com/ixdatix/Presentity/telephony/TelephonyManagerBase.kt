/*
 * Forms the shared base of a telephony manager. It creates one network client, chosen by the
 * websocket setting, hands it to a TransactionManager and registers itself for that manager's
 * service state changes. The TransactionManager delivers incoming events and transaction
 * responses, and this class routes each one by its runtime type to an abstract handler that
 * subclasses implement. Service state changes become connection state notifications, and on
 * disconnect the device, call and subscription registries are reset. Service state callbacks reach
 * this class only after configureClient registers it.
 */
package com.ixdatix.Presentity.telephony

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs
import com.ixdatix.Presentity.core.net.EndpointRegistry
import com.ixdatix.Presentity.core.net.TcpClient
import com.ixdatix.Presentity.core.net.WebSocketClient
import com.ixdatix.Presentity.groups.GroupService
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
import com.ixdatix.Presentity.telephony.monitor.MonitorRegistry
import com.ixdatix.Presentity.telephony.transaction.AutoDeflect
import com.ixdatix.Presentity.telephony.transaction.GetForwardingStatus
import com.ixdatix.Presentity.telephony.transaction.GetGroupPresenceInformation
import com.ixdatix.Presentity.telephony.transaction.GetGroupPresenceModes
import com.ixdatix.Presentity.telephony.transaction.GetGroupPresenceModesV2
import com.ixdatix.Presentity.telephony.transaction.GetGroupsForUser
import com.ixdatix.Presentity.telephony.transaction.GetLoggedOnUsersForGroup
import com.ixdatix.Presentity.telephony.transaction.GetPresenceInfo
import com.ixdatix.Presentity.telephony.transaction.Hangup
import com.ixdatix.Presentity.telephony.transaction.LoginUserToGroup
import com.ixdatix.Presentity.telephony.transaction.LoginUserToGroupV2
import com.ixdatix.Presentity.telephony.transaction.MexCall
import com.ixdatix.Presentity.telephony.transaction.MoveCall
import com.ixdatix.Presentity.telephony.transaction.SetDefaultContext
import com.ixdatix.Presentity.telephony.transaction.SetGroupPresenceInformation
import com.ixdatix.Presentity.telephony.transaction.Start
import com.ixdatix.Presentity.telephony.transaction.Stop
import com.ixdatix.Presentity.telephony.transaction.Subscribe
import com.ixdatix.Presentity.telephony.transaction.Suspend
import com.ixdatix.Presentity.telephony.transaction.Transaction
import com.ixdatix.Presentity.telephony.transaction.Unsubscribe
import com.ixdatix.Presentity.telephony.transaction.VerifyIdentity

abstract class TelephonyManagerBase(appContext: PresentityApplication) :
    TransactionManager.ServiceStateChangeListener,
    TransactionManager.TransactionReceivedListener {
    /**
     * Write permission byte. 0 means read-only, as isReadOnlyMode checks, and resetWriteMode
     * restores 0 on each SYNCHRONIZING state.
     */
    protected var writeMode: Byte = 0
    /**
     * Stays null until configureClient runs, and the connection properties treat a null client as
     * FAILED.
     */
    internal var telephonyClient: TelephonyClient? = null
    /**
     * Monitor guarding telephonyEventListeners in addEventListener, removeEventListener and
     * destroy.
     */
    internal val eventLock = Any()

    internal val transactionManager: TransactionManager = TransactionManager(this)
    internal val groupService: GroupService = appContext.groupService
    open val callRegistry: CallRegistry = CallRegistry()
    open val devices: DeviceRegistry = DeviceRegistry()
    internal val subscriptions: SubscriptionRegistry = SubscriptionRegistry()
    internal val knownMonitors: MonitorRegistry = MonitorRegistry()
    internal val serviceRegistry: EndpointRegistry = EndpointRegistry()
    /**
     * Plain mutable list that is not thread-safe on its own, so mutate it only under eventLock, as
     * the methods here do.
     */
    internal val telephonyEventListeners: MutableList<TelephonyManagerEventListener> = mutableListOf()

    abstract fun authenticate()
    abstract fun connectionStateChanged(eventArgs: ConnectionStateEventArgs)
    protected abstract fun onLineStateEvent(event: LineStateEvent)
    protected abstract fun onForwardingEvent(event: ForwardingStateEvent)
    protected abstract fun onCallTransferResponse(response: AutoDeflect)
    protected abstract fun onSubscribeResponse(response: Subscribe)
    protected abstract fun onUnsubscribeResponse(response: Unsubscribe)
    protected abstract fun onCallStateEvent(event: CallStateEvent)
    protected abstract fun onInitializedEvent(event: InitializedEvent)
    protected abstract fun onMonitorUnloaded(event: MonitorUnloadedEvent)
    protected abstract fun onPresenceInfoResponse(response: GetPresenceInfo)
    protected abstract fun onAuthenticateResponse(response: VerifyIdentity)
    protected abstract fun onMexCallResponse(response: MexCall)
    protected abstract fun onGroupInformationEvent(event: GroupInfoEvent)
    protected abstract fun onGroupPresenceInfoEvent(event: GroupPresenceInfoEvent)
    protected abstract fun onGroupChangedEvent(event: GroupChangedEvent)
    protected abstract fun onGroupModeInfoEvent(event: GroupModeInfoEvent)
    protected abstract fun onGetGroupsForUserResponse(response: GetGroupsForUser)
    protected abstract fun onGetLoggedOnUsersForGroupResponse(response: GetLoggedOnUsersForGroup)
    protected abstract fun onGetGroupPresenceModesResponse(response: GetGroupPresenceModes)
    protected abstract fun onGetGroupPresenceModesV2Response(response: GetGroupPresenceModesV2)
    protected abstract fun onGetGroupPresenceInfoResponse(response: GetGroupPresenceInformation)
    protected abstract fun onForwardingStatusResponse(response: GetForwardingStatus)
    protected abstract fun onRecordingStateEvent(event: RecordingStateEvent)
    protected abstract fun onPresenceInfoEvent(event: PresenceInformationEvent)
    protected abstract fun onGroupCallHistoryUpdatedEvent(event: GroupCallHistoryUpdatedEvent)
    protected abstract fun onLookupEvent(event: LookupEvent)
    protected abstract fun onStartResponse(response: Start)
    protected abstract fun onStopResponse(response: Stop)
    protected abstract fun onSuspendResponse(response: Suspend)
    protected abstract fun onMoveCall(call: MoveCall)

    /**
     * True only when a client exists and reports CONNECTED. With no client the Elvis fallback
     * yields FAILED, so the result is false.
     */
    val isConnected: Boolean
        get() = TelephonyClientBase.ConnectionState.CONNECTED == (telephonyClient?.connectionState
            ?: TelephonyClientBase.ConnectionState.FAILED)

    /**
     * Unlike isConnected, this is also true while CONNECTING, and it is false when no client
     * exists.
     */
    val isConnectingOrConnected: Boolean get() = telephonyClient != null && (telephonyClient?.connectionState == TelephonyClientBase.ConnectionState.CONNECTING || telephonyClient?.connectionState == TelephonyClientBase.ConnectionState.CONNECTED)

    /**
     * Creates the client at most once: an existing client returns early, so the enableWebsocket
     * setting is read only when the first client is built. The client is set on the transaction
     * manager before this instance registers for service state changes.
     */
    protected fun configureClient() {
        if (telephonyClient != null) {
            return
        }

        val settings = PresentitySettings.load()
        val client: TelephonyClient = if (settings.enableWebsocket) WebSocketClient() else TcpClient()
        telephonyClient = client
        transactionManager.setClient(client)
        transactionManager.addServiceStateChangedListener(this)
    }

    /**
     * Maps TransactionManager states to actions, and states other than these four are ignored.
     * RECEIVING_EVENTS authenticates, resubscribes and reports CONNECTED, in that order.
     * SHUTTING_DOWN and IDLE both reset registries through onDisconnected before reporting
     * DISCONNECTED or FAILED.
     */
    override fun onServiceStateChanged(state: Int) {
        when (state) {
            TransactionManager.Companion.State.SYNCHRONIZING -> {
                // Each synchronization starts in read-only mode until setWriteMode grants write
                // access.
                resetWriteMode()
            }

            TransactionManager.Companion.State.RECEIVING_EVENTS -> {
                authenticate()
                resubscribeAnyMonitors()
                connectionStateChanged(ConnectionStateEventArgs(TelephonyClientBase.ConnectionState.CONNECTED))
            }

            TransactionManager.Companion.State.SHUTTING_DOWN -> {
                onDisconnected(TransactionManager.Companion.State.SHUTTING_DOWN)
                connectionStateChanged(ConnectionStateEventArgs(TelephonyClientBase.ConnectionState.DISCONNECTED))
            }

            TransactionManager.Companion.State.IDLE -> {
                onDisconnected(TransactionManager.Companion.State.IDLE)
                connectionStateChanged(ConnectionStateEventArgs(TelephonyClientBase.ConnectionState.FAILED))
            }
        }
    }

    private fun resubscribeAnyMonitors() {
    }

    internal fun loadTelephonyServices(registry: EndpointRegistry) {
        // 1 selects the telephony services of the registry
        serviceRegistry.set(registry.getServicesOfType(1))
    }

    /**
     * Resets client-side state after the service stops. A SHUTTING_DOWN state marks every device
     * SUBSCRIPTION_CLOSED, and any other state, such as IDLE, marks SUBSCRIPTION_FAILED. Calls are
     * dropped both per device and from callRegistry, and subscriptions are cleared.
     */
    private fun onDisconnected(state: Int) {
        val subscriptionState = when (state) {
            TransactionManager.Companion.State.SHUTTING_DOWN -> SubscriptionState.SUBSCRIPTION_CLOSED
            else -> SubscriptionState.SUBSCRIPTION_FAILED
        }
        // Devices are walked under devices.lock so their list is not changed while each device's
        // state and calls are reset.
        synchronized(devices.lock) {
            for (device in devices.get()) {
                device.subscriptionState = subscriptionState
                device.calls.clear()
            }
        }

        // These registries are cleared after the device lock is released, so devices.lock does not
        // guard them here.
        callRegistry.clear()
        subscriptions.clear()
    }

    internal fun resetWriteMode() {
        writeMode = 0
    }

    internal fun setWriteMode(b: Byte) {
        writeMode = b
    }

    /**
     * Compares against 0 as a Byte, so any nonzero writeMode set through setWriteMode counts as
     * writable.
     */
    val isReadOnlyMode: Boolean get() = writeMode == 0.toByte()

    /**
     * Dispatches by runtime type, and the first matching is-check wins. If one event type extended
     * another, the earlier branch would take it.
     */
    override fun eventReceived(event: Transaction) {
        if (event is LineStateEvent) onLineStateEvent(event)
        else if (event is ForwardingStateEvent) onForwardingEvent(event)
        else if (event is CallStateEvent) onCallStateEvent(event)
        else if (event is InitializedEvent) onInitializedEvent(event)
        else if (event is MonitorUnloadedEvent) onMonitorUnloaded(event)
        else if (event is GroupInfoEvent) onGroupInformationEvent(event)
        else if (event is GroupPresenceInfoEvent) onGroupPresenceInfoEvent(event)
        else if (event is GroupChangedEvent) onGroupChangedEvent(event)
        else if (event is GroupModeInfoEvent) onGroupModeInfoEvent(event)
        else if (event is RecordingStateEvent) onRecordingStateEvent(event)
        else if (event is PresenceInformationEvent) onPresenceInfoEvent(event)
        else if (event is GroupCallHistoryUpdatedEvent) onGroupCallHistoryUpdatedEvent(event)
        else if (event is LookupEvent) onLookupEvent(event)
        // other events are ignored
    }

    /**
     * Uses the same first-match dispatch for responses. SetDefaultContext,
     * SetGroupPresenceInformation, LoginUserToGroup and LoginUserToGroupV2 are consumed with no
     * action. Hangup processes itself by receiving this manager instead of going through an
     * abstract handler.
     */
    override fun transactionResponseReceived(response: Transaction) {
        if (response is Subscribe) onSubscribeResponse(response)
        else if (response is Unsubscribe) onUnsubscribeResponse(response)
        else if (response is GetPresenceInfo) onPresenceInfoResponse(response)
        else if (response is AutoDeflect) onCallTransferResponse(response)
        else if (response is VerifyIdentity) onAuthenticateResponse(response)
        else if (response is MexCall) onMexCallResponse(response)
        else if (response is GetGroupsForUser) onGetGroupsForUserResponse(response)
        else if (response is GetLoggedOnUsersForGroup) onGetLoggedOnUsersForGroupResponse(response)
        else if (response is GetGroupPresenceModes) onGetGroupPresenceModesResponse(response)
        else if (response is GetGroupPresenceModesV2) onGetGroupPresenceModesV2Response(response)
        else if (response is GetGroupPresenceInformation) onGetGroupPresenceInfoResponse(response)
        else if (response is Start) onStartResponse(response)
        else if (response is Stop) onStopResponse(response)
        else if (response is Suspend) onSuspendResponse(response)
        else if (response is SetDefaultContext) {}
        else if (response is SetGroupPresenceInformation) {}
        else if (response is LoginUserToGroup) {}
        else if (response is LoginUserToGroupV2) {}
        else if (response is GetForwardingStatus) onForwardingStatusResponse(response)
        else if (response is MoveCall) onMoveCall(response)
        else if (response is Hangup) response.processResponse(this)
        // other responses are ignored
    }

    /**
     * Returns the client's raw state code, or FAILED when no client has been configured.
     */
    open fun connectionState(): Int {
        return telephonyClient?.connectionState ?: TelephonyClientBase.ConnectionState.FAILED
    }

    /**
     * Adding the same listener twice keeps two entries, since the list allows duplicates, and
     * removeEventListener removes only the first of them.
     */
    open fun addEventListener(listener: TelephonyManagerEventListener) {
        synchronized(eventLock) {
            telephonyEventListeners.add(listener)
        }
    }

    open fun removeEventListener(listener: TelephonyManagerEventListener) {
        synchronized(eventLock) {
            telephonyEventListeners.remove(listener)
        }
    }

    /**
     * Clears listeners first, under eventLock, then destroys the client and transaction manager,
     * and then empties the group service and registries. knownMonitors is destroyed rather than
     * cleared.
     */
    open fun destroy() {
        synchronized(eventLock) {
            telephonyEventListeners.clear()
        }
        telephonyClient?.destroy()
        transactionManager.destroy()
        groupService.clear()

        callRegistry.clear()
        subscriptions.clear()
        devices.clear()
        knownMonitors.destroy()
    }

    companion object {
        const val DEFAULT_TELEPHONY_PORT = 9692
        const val LOG_TAG = "TelephonyManager"
    }
}
