/*
 * Maps numeric result codes to a fixed set of constants and log labels. Both fromStateId overloads
 * keep only 0, 1, 9 and 10 and turn every other value into UNKNOWN (-1).
 */
package com.ixdatix.Presentity.telephony.transaction

class MexCallStatus {

    companion object {
        const val UNKNOWN = -1

        const val SUCCESS = 0
        const val DIALTYPE_UNAVAILABLE = 1
        const val ERROR = 9

        const val MISSING_CONFIG = 10

        fun toString(status: Int): String {
            return when(status) {
                SUCCESS -> "SUCCESS"
                // The label printed for this code differs from its constant name.
                DIALTYPE_UNAVAILABLE -> "DIALTYPE_ERROR"
                ERROR -> "ERROR"
                MISSING_CONFIG -> "MISSING_CONFIG"
                else -> "Unknown"
            }
        }

        fun fromStateId(stateId: String): Int {
            // Text that is not a plain integer, such as " 9", becomes -1 and so UNKNOWN. "09"
            // parses to 9 and gives ERROR.
            return when (stateId.toIntOrNull() ?: -1) {
                SUCCESS -> SUCCESS
                DIALTYPE_UNAVAILABLE -> DIALTYPE_UNAVAILABLE
                ERROR -> ERROR
                MISSING_CONFIG -> MISSING_CONFIG
                else -> UNKNOWN
            }
        }

        fun fromStateId(stateId: Int): Int {
            return when (stateId) {
                SUCCESS -> SUCCESS
                DIALTYPE_UNAVAILABLE -> DIALTYPE_UNAVAILABLE
                ERROR -> ERROR
                MISSING_CONFIG -> MISSING_CONFIG
                else -> UNKNOWN
            }
        }
    }
}
