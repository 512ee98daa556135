package com.ixdatix.Presentity.telephony

import com.ixdatix.Presentity.telephony.transaction.MexCall

/**
 * Passes along the call that has triggered this event.
 */
class MexCallEventArgs(call: MexCall) {
    /**
     * The MEX call associated with the event.
     */
    val call: MexCall

    init {
        // The call is fixed once the object is built. Listeners all see the same instance.
        this.call = call
    }

    /**
     * Returns the textual representation of the MEX call.
     */
    override fun toString(): String {
        // Uses the call's own text form, so the event reads like the call it carries.
        return call.toString()
    }
}
