package com.ixdatix.Presentity.telephony.event

/**
 * A blank class to represent the InitializedEvent that is the EVENT_NAME event_name
 * with a version string
 */
class InitializedEvent(name:String, vararg params:String) : Event(name, *params) {
    companion object {
        /**
         * This name marks the event as this type. The first parameter carries the server version.
         */
        const val EVENT_NAME = "TelephonyInitialized"
    }
    /**
     * returns SERVICE_EVENT
     */
    override val eventTypeId: Int
        get() = Event.SERVICE_EVENT
    /**
     * returns the version of the Quip CTI Server that send this event
     * @return the version string
     */
    val version:String
        get() = params[0]

    /**
     * version indexes params[0] directly rather than using getParameterValue, so this needs at
     * least one parameter.
     */
    override fun toString(): String {
        return "[${name}] version: $version"
    }

}
