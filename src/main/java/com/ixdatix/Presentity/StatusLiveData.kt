/*
 * Keeps observers of the status screen up to date with the user's diversion text and flags.
 * Telephony connection events subscribe this object to the user's extension for "ForwardingState".
 * A matching forwarding event asks IntentUtils for the active diversion status. The resulting
 * local broadcast reaches onDiversionStateChanged through DiversionStatusChangedReceiver, and that
 * method posts a new StatusFragmentState when the text or flags differ. StatusViewModel creates
 * the object and must call destroy when it is cleared.
 */
package com.ixdatix.Presentity

import android.app.Application
import android.content.IntentFilter

import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs
import com.ixdatix.Presentity.processor.receivers.DiversionStatusChangedReceiver
import com.ixdatix.Presentity.telephony.ForwardingStateChangedListener
import com.ixdatix.Presentity.telephony.TelephonyManager
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice
import com.ixdatix.Presentity.telephony.TelephonyManagerEventListener
import com.ixdatix.Presentity.telephony.event.ForwardingStateEvent

class StatusLiveData(viewModel: StatusViewModel) : LiveData<StatusViewModel.StatusFragmentState>(),
    DiversionStatusChangedReceiver.StatusChangedListener,
    ForwardingStateChangedListener,
    TelephonyManagerEventListener {

    /**
     * Used only to reach the Application that LocalBroadcastManager needs in onActive.
     */
    private var viewModel = viewModel
    /**
     * The subscribed forwarding-state device, or null while unsubscribed;
     * onTelephonyConnectionStateChanged subscribes only while this is null, and unloadMonitor
     * resets it.
     */
    private var _device: TelephonyManagerDevice? = null


    /**
     * Calls back into onDiversionStateChanged through the listener set in init, but receives
     * broadcasts only between onActive and onInactive.
     */
    private val _divStateReceiver = DiversionStatusChangedReceiver()

    init{
        _divStateReceiver.setStatusChangedListener(this)
        // The telephony listener is added here, before any observer exists. Only the broadcast
        // receiver and the logon handler wait for onActive. A manager started later is picked up
        // by onTelephonyManagerStarted.
        loadMonitor()
        PresentityApplication.instance().telephonyManagerStarted.add(this::onTelephonyManagerStarted)
    }

    /**
     * A start event that carries a null manager is ignored.
     */
    internal fun onTelephonyManagerStarted(sender: Any, name: String, value: TelephonyManager?) {
        if (value != null)
            this.loadMonitor()
    }

    /**
     * Reacts only to the "LogonState" property, matched ignoring case: true loads the monitor,
     * false unloads it and drops the subscription, and a null value does nothing.
     */
    internal fun onLogonPropertyChanged(sender: Any, name: String, value: Boolean?) {
        if (value != null && name.equals("LogonState",
                ignoreCase = true
            )
        ) {
            if (value)
                this.loadMonitor()
            else
                this.unloadMonitor()
        }
    }
    override fun onActive() {
        super.onActive()
        val filter = IntentFilter()
        // While no observer is active the receiver is unregistered, so diversion broadcasts sent
        // in that time never reach this object.
        filter.addAction("com.ixdatix.presentity.DIVERSION_STATUS_CHANGED")
        LocalBroadcastManager.getInstance(viewModel.getApplication<Application>())
            .registerReceiver(_divStateReceiver, filter)
        PresentityApplication.instance().logonStateChanged.add(this::onLogonPropertyChanged)
    }

    override fun onInactive() {
        val application = PresentityApplication.instance()
        // A function reference to the same member compares equal, so this removes the handler added in onActive
        application.logonStateChanged.remove(this::onLogonPropertyChanged)
        LocalBroadcastManager.getInstance(application)
            .unregisterReceiver(_divStateReceiver)
        super.onInactive()
    }



    override fun onTelephonyConnectionStateChanged(
        sender: TelephonyManager,
        eventArgs: ConnectionStateEventArgs
    ) {
        // Subscribes at most once: a device that is already held, or a sender that is not
        // connected, leaves things as they are.
        if (_device == null && sender.isConnected) {

            val extension = PresentityApplication.instance().appUser.extension
            _device = PresentityApplication.instance().telephonyManager!!.subscribe(
                "ForwardingState",
                extension,
                true
            )
            // If subscribe returns null, _device stays null, so the next connection event tries to
            // subscribe again.
            if (_device != null) {
                _device!!.addForwardingStateChangedListener(this)
            }
        }
    }

    /**
     * Skips the post only when the new text is non-empty, equals the current text ignoring case,
     * and the flags match. Example: current ("Busy", 2) and application ("busy", 2) returns early.
     * Empty application text always posts. With no value yet, flags read as -1, so the first
     * non-empty text always posts.
     */
    override fun onDiversionStateChanged(args: DiversionStatusChangedEventArgs) {
        val currentState = (value as StatusViewModel.StatusFragmentState?)?.text ?: ""
        var newState = PresentityApplication.instance().currentDiversionText ?: ""
        val currentdivFlags = PresentityApplication.instance().currentDiversionFlags
        val flags: Int = (value as StatusViewModel.StatusFragmentState?)?.flags ?: -1;
        if (newState.isNotEmpty() && currentState.equals(newState, true)
            && flags == currentdivFlags
        ) {
            return;
        }


        // postValue lets this run off the main thread; LiveData delivers the value on the main
        // thread.
        postValue(StatusViewModel.StatusFragmentState(newState, currentdivFlags));

    }
    override fun onTelephonyInitialized(sender: TelephonyManager) {

    }
    /**
     * Only events for the user's own extension, matched ignoring case, with forwardingState 1
     * trigger a status request. All other events are ignored.
     */
    override fun onForwardingStateChanged(event: ForwardingStateEvent) {
        val extension = PresentityApplication.instance().appUser.extension
        if ((event.extension.equals(extension, ignoreCase = true)
                    && event.forwardingState == 1)
        ) {
            IntentUtils.Diversions.getActiveStatus(PresentityApplication.instance())
            return
        }

    }

    /**
     * Does nothing while no telephony manager exists; onTelephonyManagerStarted calls this again
     * once one starts.
     */
    fun loadMonitor() {
        if (PresentityApplication.instance().telephonyManager != null) {
            PresentityApplication.instance().telephonyManager!!.addEventListener(this)
            // A manager that is already connected sends no CONNECTED event, so subscribe now.
            onTelephonyConnectionStateChanged(PresentityApplication.instance().telephonyManager!!, ConnectionStateEventArgs(4))
        }
    }

    /**
     * _device is cleared before unsubscribing, so a later connection event can subscribe afresh.
     */
    fun unloadMonitor() {
        val device = _device
        _device = null
        if (device != null) {
            if (PresentityApplication.instance().telephonyManager != null) {
                PresentityApplication.instance().telephonyManager!!.unsubscribe("ForwardingState", device)
            }
        }
        if (PresentityApplication.instance().telephonyManager != null) {
            PresentityApplication.instance().telephonyManager!!.removeEventListener(this)
        }
    }

    /**
     * Removes the start handler added in init and drops the subscription and telephony listener.
     */
    public fun destroy() {
        PresentityApplication.instance().telephonyManagerStarted.remove(this::onTelephonyManagerStarted)
        this.unloadMonitor()
    }

    companion object
}
