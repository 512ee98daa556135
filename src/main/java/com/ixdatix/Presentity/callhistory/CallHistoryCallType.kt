package com.ixdatix.Presentity.callhistory

/**
 * Names of the call type codes held in CallHistoryInfo.type: 1 inbound, 2 outbound, 3 voicemail,
 * 5 recording.
 */
object CallHistoryCallType {
    fun toString(type: Int): String {
        return when (type) {
            1 -> "inbound"
            2 -> "outbound"
            3 -> "voicemail"
            5 -> "recording"
            else -> "unknown"
        }
    }
}
