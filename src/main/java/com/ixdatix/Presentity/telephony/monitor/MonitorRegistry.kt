package com.ixdatix.Presentity.telephony.monitor

import com.ixdatix.Presentity.telephony.TelephonyManager

/**
 * Synchronized dictionary of monitor registrations
 *
 */
class MonitorRegistry {
    private var _telephonyManager: TelephonyManager? = null

    /**
     * Known monitors
     */
    private val _knownMonitors = LinkedHashMap<String, MonitorClient>()

    private var _destroyed: Boolean = false

    /**
     * Sets the TelephonyManager this registry belongs to
     * @param tm instance
     */
    internal fun setTelephonyManager(tm: TelephonyManager) {
        _telephonyManager = tm
    }

    /**
     * Create a new MonitorClient
     * @param tag
     */
    private fun newMonitor(tag: String): MonitorClient {
        // Reentrant: getMonitor already holds this lock when it calls here. An existing tag
        // returns the same instance, never a second client.
        synchronized(_knownMonitors) {
            var monitor: MonitorClient?
            if (_knownMonitors.containsKey(tag)) {
                monitor = _knownMonitors[tag]
            } else {
                monitor = MonitorClient(tag)
                _knownMonitors.put(tag, monitor)
            }
            return monitor!!
        }
    }

    /**
     * Returns an existing or a new MonitorClient instance
     * @param tag
     */
    fun getMonitor(tag: String): MonitorClient {
        synchronized(_knownMonitors) {
            var monitor: MonitorClient? = _knownMonitors[tag]
            monitor ?: run {
                monitor = newMonitor(tag)
            }

            // Reusing a monitor that is waiting to stop brings it back by cancelling the pending
            // stop.
            if (monitor!!.isClosing) {
                monitor!!.cancelDelayedStop()
            }
            return monitor!!
        }
    }

    /**
     * Removes a monitor from the registry
     * @param monitor
     */
    fun removeMonitor(monitor: MonitorClient) {
        // Empty tags are ignored and never looked up.
        if (monitor.monitorTag.length == 0) {
            return
        }
        removeMonitor(monitor.monitorTag)
    }

    /**
     * Removes a monitor from the registry
     * @param monitorTag
     */
    private fun removeMonitor(monitorTag: String) {
        synchronized(_knownMonitors) {
            _knownMonitors.remove(monitorTag)
        }
    }

    /**
     * Destroy the internal list of monitors
     */
    fun clear() {
        synchronized(_knownMonitors) {
            // Copy before clearing; the values view would be emptied by clear()
            val entries = _knownMonitors.values.toList()

            _knownMonitors.clear()

            // The map is already empty here, so any removal that dispose makes on this registry is
            // a no-op.
            for (mc in entries) {
                mc.immediateStop()
            }
        }
    }

    fun destroy() {
        clear()

        _telephonyManager = null
        _destroyed = true
    }

    companion object {

        private val LOG_TAG = "MonitorRegistry"
    }
}
