/*
 * Wraps a monitor-unloaded event. Its first parameter is read on first use as the extension, and
 * toString prints it after the event name.
 */
package com.ixdatix.Presentity.telephony.event

// Monitor 'MonitorTag' has been unloaded
class MonitorUnloadedEvent(name: String, vararg params: String)
    : Event(name, *params) {
    val extension by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(0) }

    override val eventTypeId = 6

    override fun toString(): String {
        return "'$name' '$extension'"
    }
}
