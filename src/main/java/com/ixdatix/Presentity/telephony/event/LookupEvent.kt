/*
 * Wraps a lookup event by reading five positional parameters, indexes 0 to 4, on first access and
 * reporting them with the event name in toString.
 */
package com.ixdatix.Presentity.telephony.event

public class LookupEvent : Event {

    constructor(name: String, vararg params: String) : super(name, *params) {

    }

    /**
     * LazyThreadSafetyMode.NONE computes each value once per instance without locking, so
     * concurrent first reads are not guarded.
     */
    val address by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(0)
    }

    val callId by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(1)
    }

    val displayName by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(2)
    }

    val companyName by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(3)
    }

    val providerId by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(4)
    }

    /**
     * Returns the EventTYpe LOOKUP
     */
    override val eventTypeId: Int
        get() = Event.LOOKUP

    /**
     * Building this string forces all five lazy values to be read.
     */
    override fun toString(): String {
        return "${name} address='${address}', callId='${callId}', displayName='${displayName}', companyName='${companyName}', providerId='${providerId}'"
    }
}
