/*
 * Keeps the live state of one telephony device (subscription, line state, calls, diversion and
 * forwarding) and fans out change notifications to registered listeners. Each incoming event
 * updates state first, then informs the listeners for that event kind, and then calls
 * deviceStateChanged with a numeric item code so that filtered device-state listeners hear about
 * it. One lock object guards the state and every listener list. Call, forwarding and device-state
 * dispatch copy their list under the lock and invoke listeners outside it. Mex call listeners are
 * invoked while the lock is held.
 */
package com.ixdatix.Presentity.telephony

import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.telephony.event.CallStateChangedEventArgs
import com.ixdatix.Presentity.telephony.event.ForwardingStateEvent
import com.ixdatix.Presentity.telephony.event.LineStateEvent
import com.ixdatix.Presentity.telephony.transaction.DeviceStateFilter
import com.ixdatix.Presentity.telephony.transaction.DeviceStateFilterAllowAll
import com.ixdatix.Presentity.telephony.transaction.GetPresenceInfo
import com.ixdatix.Presentity.telephony.transaction.MexCall

class TelephonyManagerDevice(
    val extension: String,
    var dialableNumber: String = ""
) {
    var isGroupDevice = false
    /**
     * The setter stores the old value as the previous state and raises device item 4 while still
     * holding the lock. Device-state listeners therefore run inside the monitor, which is allowed
     * because JVM monitors are reentrant.
     */
    var subscriptionState = 0
        get() = synchronized(lock) { field }
        set(v) {
            synchronized(lock) {
                _previousSubscriptionState = field
                field = v
                deviceStateChanged(4)
            }
        }

    private val lock = Object()

    val previousSubscriptionState: Int
        get() = synchronized(lock) { _previousSubscriptionState }

    private var _previousSubscriptionState: Int = 0

    val isSubscribed: Boolean
        get() = synchronized(lock) {
            // Reading subscriptionState takes the same lock again, which reentrancy allows.
            2 == subscriptionState
        }

    /**
     * An empty extension forces false whatever the stored flag is: extension "" with the field
     * true yields false.
     */
    var shouldBeMonitored = true
        get() = field && extension.isNotEmpty()

    var lineState = -1
        get() = synchronized(lock) { field }
        set(v) {
            synchronized(lock) { field = v }
        }

    val calls = CallRegistry()
    /**
     * Diversion and forwarding state receive the device's own lock, so they share one monitor with
     * everything here.
     */
    private var _diversionState: DiversionStateInfo? = DiversionStateInfo(lock)
    val diversionState: DiversionStateInfo
        get() = _diversionState!!

    private var _forwardingState: ForwardingStateInfo? = ForwardingStateInfo(lock)
    val forwardingState: ForwardingStateInfo
        get() = _forwardingState!!

    private val _callstateChangeListeners = mutableListOf<(calls: CallStateChangedEventArgs) -> Unit>()
    private val _forwardingStateChangedListeners = mutableListOf<ForwardingStateChangedListener>()

    /**
     * Only device item 2 is raised here; lineState itself is assigned separately through its
     * setter.
     */
    fun lineStateChanged(event: LineStateEvent) {
        deviceStateChanged(2)
    }

    // An unknown line state (-1) counts as on hook
    val isOnHook: Boolean
        get() = synchronized(lock) {
            if (-1 != lineState) {
                0 == lineState
            } else true
        }

    fun addCallStateChangedListener(listener: (call: CallStateChangedEventArgs) -> Unit) {
        synchronized(lock) {
            // Duplicates are detected by equality, so registering the same lambda instance twice
            // keeps a single entry.
            if (!_callstateChangeListeners.contains(listener))
                _callstateChangeListeners.add(listener)
        }
    }

    fun removeCallStateChangedListener(listener: (calls: CallStateChangedEventArgs) -> Unit) {
        synchronized(lock){
            _callstateChangeListeners.remove(listener)
        }
    }

    fun callStateChanged(event: CallStateChangedEventArgs) {
        val call = event.call
        // A call state of 0 drops the call by id and any other value upserts it. The registry is
        // updated before listeners run, so they see the new call set.
        if (0 == call.callState)
            calls.removeCallWithId(call.callId)
        else
            calls.addOrUpdate(call)

        // the event
        val evt = event
        // Listeners run on a copy taken under the lock, so a listener may add or remove listeners
        // during dispatch, and callbacks run without the lock held.
        val subscribers = synchronized(lock) { _callstateChangeListeners.clone() }
        subscribers.forEach { it(evt) }
        deviceStateChanged(1)
    }

    // Notifies the device state listeners whose filter accepts the change
    private fun deviceStateChanged(stateItem: Int) {
        // The item codes raised in this class are 1 for calls, 2 for line, 3 for forwarding, 4 for
        // subscription and 5 for presence.
        val subscribers = synchronized(lock) { _deviceStateChangedListeners.clone() }
        // When no one is registered, no event args object is created.
        if (subscribers.any()) {
            val eventArgs = DeviceStateChangedEventArgs(stateItem, this)
            val interestedSubscribers =
                subscribers.filter {
                    // Each subscriber's own filter decides per event; the default filter admits
                    // everything.
                    it.filter.shouldNotify(eventArgs)
                }
            interestedSubscribers.forEach { it.listener(eventArgs) }
        }
    }

    private val _deviceStateChangedListeners = mutableListOf<DeviceStateChangeInterest>()

    fun addDeviceStateChangedListener(
        listener: (args: DeviceStateChangedEventArgs) -> Unit,
        filter: DeviceStateFilter = DeviceStateFilterAllowAll()
    ) {
        synchronized(lock) {
            // Duplicates are matched on the listener alone. A second add of the same listener with
            // a different filter returns early and keeps the original filter. The non-local return
            // also leaves the synchronized block.
            if (_deviceStateChangedListeners.any()) {
                _deviceStateChangedListeners.forEach {
                    if (it.listener == listener) return
                }
            }
            _deviceStateChangedListeners.add(DeviceStateChangeInterest(listener, filter))
        }
    }

    fun removeDeviceStateChangedListener(listener: (args: DeviceStateChangedEventArgs) -> Unit) {
        synchronized(lock) {
            // Only the first match is removed; because add rejects duplicate listeners, there is
            // at most one.
            _deviceStateChangedListeners.firstOrNull { it.listener == listener }?.apply {
                _deviceStateChangedListeners.remove(this)
            }
        }
    }

    fun presenceInfoStateChanged(event: GetPresenceInfo) {
        deviceStateChanged(5)
    }

    fun forwardingStateChanged(event: ForwardingStateEvent) {
        // Forwarding listeners are notified before device item 3 is raised.
        synchronized(lock) { _forwardingStateChangedListeners.clone() }.forEach { it.onForwardingStateChanged(event) }
        deviceStateChanged(3)
    }

    fun addForwardingStateChangedListener(listener: ForwardingStateChangedListener) {
        synchronized(lock) {
            if (!_forwardingStateChangedListeners.contains(listener))
                _forwardingStateChangedListeners.add(listener)
        }
    }

    fun resetDeviceStateChangedListeners() {
        synchronized(lock) {
            _deviceStateChangedListeners.clear()
        }
    }

    fun resetForwardingStateChangedListeners() {
        synchronized(lock) {
            _forwardingStateChangedListeners.clear()
        }
    }

    fun resetCallStateChangedListeners() {
        synchronized(lock) {
            _callstateChangeListeners.clear()
        }
    }

    private var _mexCallStateChangedListeners = mutableListOf<MexCallStateChangedEventListener>()
    fun mexCallStateChanged(mexCall: MexCall) {
        synchronized(lock) {
            // A fresh args object wraps the call. Listeners are iterated directly, with no
            // snapshot copy, while the lock is held.
            val args = MexCallEventArgs(mexCall)
            _mexCallStateChangedListeners.forEach { it.onMexCallStateChanged(args) }
        }
    }

    fun addMexCallStateChangedListener(listener: MexCallStateChangedEventListener) {
        synchronized(lock) {
            if (!_mexCallStateChangedListeners.contains(listener))
                _mexCallStateChangedListeners.add(listener)
        }
    }

    fun removeMexCallStateChangedListener(listener: MexCallStateChangedEventListener) {
        synchronized(lock) {
            _mexCallStateChangedListeners.remove(listener)

        }
    }

    /**
     * Device, forwarding and call listeners are cleared before the call registry is emptied.
     */
    fun close() {
        resetDeviceStateChangedListeners()
        resetForwardingStateChangedListeners()
        resetCallStateChangedListeners()
        calls.clear()
    }

    /**
     * Pairs a device-state listener with its filter; add and remove compare only the listener.
     */
    private class DeviceStateChangeInterest(
        val listener: (args: DeviceStateChangedEventArgs) -> Unit,
        val filter: DeviceStateFilter = DeviceStateFilterAllowAll()
    )

    companion object {
        const val LOG_TAG = "TMDevice"
    }
}
