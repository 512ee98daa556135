package com.ixdatix.Presentity.telephony.event

import com.ixdatix.Presentity.telephony.CallDirection
import com.ixdatix.Presentity.telephony.CallState
import com.ixdatix.Presentity.telephony.DiversionState

/**
 * A CallStateEvent object holds information about a call state change for a device
 * and provides convenient information about the call by assembling information
 * from the subscription string
 */
class CallStateEvent (name:String, vararg params:String) : Event(name, *params) {

    /**
     * get the address (extension or trunk) this device is associated with
     */
    val eventAddress by lazy(LazyThreadSafetyMode.NONE) {
        // Field positions are fixed by the subscription string: 0 address, 2 state, 3 diversion, 4
        // call id, 6-8 parties, 15 direction, 18 class. Positions 1, 5, 9-14, 16 and 17 are not
        // exposed.
        getParameterValue(0)
    }
    /**
     * get the call state
     */
    val callState by lazy(LazyThreadSafetyMode.NONE) {
        // A missing or non-numeric state field becomes -2 before lookup, so "abc" and "" both
        // reach CallState.fromStateId as -2 rather than throwing.
        CallState.fromStateId(getParameterValue(2).toIntOrNull() ?: -2)
    }
    /**
     * get the deiversion state
     */
    val diversionState by lazy(LazyThreadSafetyMode.NONE) {
        DiversionState.fromString(getParameterValue(3))
    }
    /**
     * get the call id
     */
    val callId by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(4)
    }
    /**
     * get the calling party name/code
     */
    val ani by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(6)
    }
    /**
     * get the called party name/code
     */
    val dnis by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(7)
    }
    /**
     * get the calling device name
     */
    val cmpnum by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(8)
    }
    /**
     * get the call direction
     */
    val direction by lazy(LazyThreadSafetyMode.NONE) {
        CallDirection.fromString(getParameterValue(15))
    }
    /**
     * get the device class
     */
    val deviceClass by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(18)
    }
    /**
     * returns CALLSTATE
     */
    override val eventTypeId: Int
        get() = Event.CALLSTATE

    override fun toString(): String {
        // Builds the string from every lazy field, so logging an event parses all of them.
        return "${name} address='${eventAddress}', call-id='${callId}', state='${CallState.toString(callState)}', ani='${ani}' dnis='${dnis}' cmp-num='${cmpnum}', device-class='${deviceClass}'"
    }

}
