package com.ixdatix.Presentity.telephony

/**
 * An object dealing with call forwarding status information.
 */
object ForwardingState {

    /**
     * The forwarding type is not supported.
     */
    const val UNSUPPORTED = -1

    /**
     * A static value for no forwarding set.
     */
    const val NONE = 0

    /**
     * A static value representing an “All Call” forward is set.
     */
    const val ALL = 1

    /**
     * Indicates that “Forward on Busy” is set.
     */
    private const val BUSY = 2

    /**
     * Indicates that “Forward on No Answer” is set.
     */
    private const val NOANSWER = 3

    /**
     * Indicates an unknown state.
     */
    const val UNKNOWN = -2

    /**
     * Returns a ForwardingState token from a string.  Handles "" (none), "all", "busy", "noanswer" and "unknown".
     *
     * @param forwardingType the string type in string form
     *
     * @return the matching state int, or UNSUPPORTED if an unknown string
     */
    fun fromString(forwardingType: String): Int {
        // The match ignores case. Only the empty string maps to NONE. Any text not listed,
        // including "none", falls through to UNSUPPORTED.
        if ("".equals(forwardingType, true)) {
            return NONE
        } else if ("all".equals(forwardingType, true)) {
            return ALL
        } else if ("busy".equals(forwardingType, true)) {
            return BUSY
        } else if ("noanswer".equals(forwardingType, true)) {
            return NOANSWER
        } else if ("unknown".equals(forwardingType, true)) {
            return UNKNOWN
        }

        return UNSUPPORTED
    }

    /**
     * Converts an int type to its String value.
     *
     * @param forwardingType can be UNKNOWN, NONE, ALL, BUSY, or NOANSWER
     *
     * @return the String representation of the int forwardingType
     */
    fun toString(forwardingType: Int): String {
        // UNSUPPORTED and any other value not listed here give "Unsupported" through the else
        // branch.
        return when (forwardingType) {
            UNKNOWN -> {
                "Unknown"
            }
            NONE -> {
                "None"
            }
            ALL -> {
                "All"
            }
            BUSY -> {
                "Busy"
            }
            NOANSWER -> {
                "NoAnswer"
            }
            else -> {
                "Unsupported"
            }
        }
    }
}
