/*
 * Wraps a group-changed event and exposes parameters 0, 1 and 3 as lazily read values, typed
 * GROUP_CHANGED_EVENT.
 */
package com.ixdatix.Presentity.telephony.event

public class GroupChangedEvent(name:String, vararg params:String): Event(name, *params) {

    val address by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(0)
    }

    val groupId by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(1)
    }

    /**
     * Position 2 is skipped; the name comes from position 3.
     */
    val groupName by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(3)
    }

    override val eventTypeId: Int
        get() = Event.GROUP_CHANGED_EVENT
}
