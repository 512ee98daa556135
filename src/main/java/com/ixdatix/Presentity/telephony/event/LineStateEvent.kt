package com.ixdatix.Presentity.telephony.event

import com.ixdatix.Presentity.telephony.DiversionState
import com.ixdatix.Presentity.telephony.LineState

/**
 * a class that represents line state events coming from a quip / presence events server
 */
class LineStateEvent(name:String, vararg params:String):Event(name, *params) {

    /**
     * Returns the extension
     */
    val extension by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(0)
    }

    val lineState by lazy(LazyThreadSafetyMode.NONE) {
        // Position 1 is the line state and position 2 the diversion state, each converted by its
        // fromString.
        LineState.fromString(getParameterValue(1))
    }

    val diversionState by lazy(LazyThreadSafetyMode.NONE) {
        DiversionState.fromString(getParameterValue(2))
    }
    /**
     * Returns Event.LINESTATE
     */
    override val eventTypeId: Int
        get() = Event.LINESTATE

    /**
     * Converts both states back to text with their toString, so the log shows names rather than
     * raw values.
     */
    override fun toString(): String {
        return "$name address='${extension}', state='${LineState.toString(lineState)}', div-state='${DiversionState.toString(diversionState)}'"
    }

}
