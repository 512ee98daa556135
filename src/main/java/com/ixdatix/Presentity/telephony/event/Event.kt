package com.ixdatix.Presentity.telephony.event

import com.ixdatix.Presentity.telephony.transaction.Transaction

/**
 * An abstract base class representing an Event
 */
abstract class Event(name:String, vararg params:String) : Transaction(name, *params) {

    /**
     * Type ids run 1-13, then 15-16. No constant uses 14, so toTypeString(14) returns "Unknown".
     */
    companion object {
        /**
         * Private, so no subclass can report it as its eventTypeId. toTypeString still names it
         * "Unspecified".
         */
        private const val UNSPECIFIED = 0
        /**
         * Event Type for Call State events
         */
        const val CALLSTATE = 1
        /**
         * Event Type for Line State events
         */
        const val LINESTATE = 2
        /**
         * Event Type for Forwarding State events
         */
        const val FORWARDINGSTATE = 3
        /**
         * Event Type for Subscription State events
         */
        const val SUBSCRIPTIONSTATE = 4
        /**
         * Event Type for Presence Information events
         */
        const val PRESENCEINFO = 5
        /**
         * Event Type for Monitor events
         */
        const val MONITOR_EVENT = 6
        /**
         * Event Type for Service events
         */
        const val SERVICE_EVENT = 7
        /**
         * Event Type for Group Information events
         */
        const val GROUP_INFORMATION_EVENT = 8
        /**
         * Event Type for Group Changed events
         */
        const val GROUP_CHANGED_EVENT = 9
        /**
         * Event Type for Group Presence Info events
         */
        const val GROUP_PRESENCE_INFO_EVENT = 10
        /**
         * Event Type for Group Mode Info events
         */
        const val GROUP_MODE_INFORMATION_EVENT = 11
        /**
         * Event Type for Record State events
         */
        const val RECORDSTATE = 12
        /**
         * Event Type for Presence Information change events
         */
        const val PRESENCE_INFOPMATION_EVENT = 13
        /**
         * Event Type for Group Call History Updated events
         */
        const val GROUP_CALLHISTORY_UPDATED_EVENT = 15
        /**
         * Event Type for Lookup Events.
         */
        const val LOOKUP = 16

        /**
         * Maps a type id to a label for logging. Any id without a constant, including negatives,
         * gives "Unknown".
         */
        public fun toTypeString(type:Int):String {
            return when (type) {
                UNSPECIFIED -> "Unspecified"
                CALLSTATE -> "CALLSTATE"
                LINESTATE -> "LINESTATE"
                FORWARDINGSTATE -> "FORWARDINGSTATE"
                SUBSCRIPTIONSTATE -> "SUBSCRIPTIONSTATE"
                PRESENCEINFO -> "PRESENCEINFO"
                MONITOR_EVENT -> "MONITOR_EVENT"
                SERVICE_EVENT -> "SERVICE_EVENT"
                GROUP_INFORMATION_EVENT -> "GROUP_INFORMATION_EVENT"
                GROUP_CHANGED_EVENT -> "GROUP_CHANGED_EVENT"
                GROUP_PRESENCE_INFO_EVENT -> "GROUP_PRESENCE_INFO_EVENT"
                // These labels differ from their constant names (GROUP_MODE_INFO_EVENT,
                // PRESENCEINFORMATION). Check any code that compares these strings before renaming
                // either side.
                GROUP_MODE_INFORMATION_EVENT -> "GROUP_MODE_INFO_EVENT"
                RECORDSTATE -> "RECORDSTATE"
                PRESENCE_INFOPMATION_EVENT -> "PRESENCEINFORMATION"
                GROUP_CALLHISTORY_UPDATED_EVENT -> "GROUP_CALLHISTORY_UPDATED_EVENT"
                LOOKUP -> "LOOKUP"
                else -> "Unknown"
            }
        }
    }

    /**
     * The type of event represented by this instance
     */
    abstract val eventTypeId:Int

    /**
     * Subclasses that do not override this print only the type label, without name or parameters.
     */
    override fun toString(): String {
        return toTypeString(eventTypeId)
    }

}
