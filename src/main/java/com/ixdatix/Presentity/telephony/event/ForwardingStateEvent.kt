package com.ixdatix.Presentity.telephony.event

import com.ixdatix.Presentity.telephony.ForwardingState

/**
 * A null address becomes the empty string, because the base constructor needs a non-null name.
 */
public class ForwardingStateEvent(address: String?, vararg params: String) : Event(address ?: "", *params) {

    /**
     * Returns the associated extension represented as a string
     */
    val extension by lazy(LazyThreadSafetyMode.NONE) {
        // Reads the extension from the parameters, not from the constructor address, so the two
        // can differ.
        getParameterValue(0)
    }

    /**
     * Returns the forwarding state represented as as an int
     */
    val forwardingState by lazy(LazyThreadSafetyMode.NONE) {
        // Field 1 holds the forwarding state text. ForwardingState.fromString converts it, and
        // toString turns it back into text for display.
        ForwardingState.fromString(getParameterValue(1))
    }

    /**
     * Returns the forwarding address represented as a string
     */
    val forwardingAddress by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(2)
    }


    override val eventTypeId: Int
        get() = Event.FORWARDINGSTATE

    override fun toString(): String {
        return "${name} address='${extension}', state='${ForwardingState.toString(forwardingState)}', forward-address='${forwardingAddress}'"
    }
}
