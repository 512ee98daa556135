/*
 * Represents one monitor, keyed by its tag, that can be stopped at once or after a delay that a
 * later call may cancel. delayedStop sets isClosing and schedules a Timer. The timer's task holds
 * the client only weakly and disposes it when it fires, unless cancelDelayedStop cleared isClosing
 * first. delayedStop, cancelDelayedStop and immediateStop do their work under _closeTimerLock.
 * Disposal clears the listener and removes the client from the telephony manager's monitor
 * registry, and the _disposed flag makes that happen only once. While isClosing is set, connection
 * state changes are not passed to the listener.
 */
package com.ixdatix.Presentity.telephony.monitor

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs
import com.ixdatix.Presentity.telephony.TelephonyManagerBase
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

/**
 * A monitor registry entry
 *
 */
class MonitorClient {
    val monitorTag: String

    /**
     * Whether the client has been disposed
     */
    private var _disposed: Boolean = false

    /**
     * Whether we are in a "closing" state
     */
    var isClosing: Boolean = false
        private set

    private var onConnectionStateListener: ((ConnectionStateEventArgs) -> Unit)? = null

    constructor(monitorTag: String) {
        this.monitorTag = monitorTag
    }

    /**
     * Stop the monitor after a default time (5 seconds)
     */
    fun delayedStop() {
        // The guard stops a second call from scheduling another timer while a stop is already
        // pending.
        synchronized(_closeTimerLock) {
            if (!isClosing) {
                isClosing = true

                delayedStop(DEFAULT_CLEANUP_TIMEOUT)
            }
        }
    }

    /**
     * Stop the monitor after msDelay
     * @param msDelay
     */
    private fun delayedStop(msDelay: Long) {
        synchronized(_closeTimerLock) {
            isClosing = true
            val task = StopTimerTask(this)
            val newTimer = Timer()
            newTimer.schedule(task, msDelay)
            _closeTimer = newTimer
        }
    }

    /**
    Cancel an open delayed stop
     */
    fun cancelDelayedStop() {
        synchronized(_closeTimerLock) {
            if (isClosing) {
                isClosing = false
                // Any exception from cancelling is swallowed, and the finally block drops the
                // timer reference either way.
                try {
                    _closeTimer!!.cancel()
                    _closeTimer!!.purge()
                } catch (ex: Exception) {
                } finally {
                    _closeTimer = null
                }
            }
        }
    }

    /**
     * Immediately stop this monitor
     */
    fun immediateStop() {
        synchronized(_closeTimerLock) {
            isClosing = true
            dispose()
            isClosing = false
        }
    }

    /**
     * Dispose of this monitor
     */
    private fun dispose() {
        _closeTimer?.cancel()
        _closeTimer = null
        // Only the first call clears the listener and leaves the registry. A repeat call only
        // cancels and clears the timer again.
        if (!_disposed) {
            _disposed = true
            onConnectionStateListener = null
            val pTelephonyManager: TelephonyManagerBase? = PresentityApplication.instance().telephonyManager
            if (pTelephonyManager != null) {
                pTelephonyManager.knownMonitors?.removeMonitor(this)
            }
        }
    }

    fun setConnectionStateChangedListener(onConnectionStateListener: ((ConnectionStateEventArgs) -> Unit)?) {
        this.onConnectionStateListener = onConnectionStateListener
        // Forward the current connection state
        val pTelephonyManager: TelephonyManagerBase? = PresentityApplication.instance().telephonyManager
        if (pTelephonyManager != null) {
            // Pushes the current state at once, so a new listener does not wait for the next
            // change. Nothing is sent if the client is closing, the listener is null or there is
            // no telephony manager.
            connectionStateChanged(ConnectionStateEventArgs(pTelephonyManager.connectionState()))
        }
    }

    private var _closeTimer: Timer? = null
    private val _closeTimerLock = Any()

    private fun connectionStateChanged(e: ConnectionStateEventArgs) {
        if (!isClosing) {
            if (onConnectionStateListener != null) {
                onConnectionStateListener!!(e)
            }
        }
    }

    override fun toString(): String {
        return monitorTag
    }

    private class StopTimerTask : TimerTask {
        /**
         * Holds a reference to the client (to avoid a circular reference)
         */
        private val weakClient: WeakReference<MonitorClient>

        constructor(client: MonitorClient) : super() {
            this.weakClient = WeakReference(client)
        }

        override fun run() {
            val client = this.weakClient.get()
            // If the client has already been garbage-collected, there is nothing left to stop.
            client ?: return

            // isClosing is read under the lock, so a cancelDelayedStop that finished just before
            // this check wins and dispose is skipped.
            val stop = synchronized(client._closeTimerLock) {
                client.isClosing
            }
            // Stop only if we have not been cancelled
            if (stop) {
                client.dispose()
            }
        }
    }

    companion object {

        private const val DEFAULT_CLEANUP_TIMEOUT: Long = 5000

        private val LOG_TAG = "MonitorClient"
    }
}
