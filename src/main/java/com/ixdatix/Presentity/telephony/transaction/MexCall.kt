/*
 * Builds MexCall requests from a call profile and the current mex-mode settings, and reads a
 * received MexCall's fields by position. The request order is address, destination, alternate
 * destination, the literal "1", profile id, then dial flags. Status codes pass through
 * MexCallStatus, so any code outside its known set comes back as -1.
 */
package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.telephony.dialing.CallProfile

class MexCall(name: String, vararg params: String) : RequestResponseTransaction(name, *params) {
    companion object {
        const val REQ_NAME = "MexCall"

        fun createRequest(address: String, destination: String, altDestination: String, profile: CallProfile): MexCall {
            val dialFlags = getDialFlags()
            // A profile without an id still sends this slot as an empty string, so the dial flags
            // stay in the last position.
            val profileId = profile.profileId ?: ""
            return MexCall(REQ_NAME, address, destination, altDestination, "1", profileId, dialFlags)
        }

        /**
         * A mexModeEnabled of 0 gives "2" and 1 gives "1". Any other value defers to the server
         * flag; for example, 2 with the server flag false yields an empty flag.
         */
        fun getDialFlags(): String {
            return when (PresentitySettings.mexModeEnabled) {
                0 -> "2"
                1 -> "1"
                else -> if(PresentitySettings.mexModeEnabledAccordingToServer) "1" else ""
            }
        }
    }

    val address get() = params[0]
    val destination get() = params[1]
    val flag get() = params[2]
    val mexNumber get() = params[3]
    /**
     * An empty slot returns -1 directly. Otherwise "10" gives MISSING_CONFIG, while "7" or "abc"
     * give UNKNOWN, which is also -1.
     */
    val status: Int get() {
        val intState = params[4]
        return if (intState.isNotEmpty()) {
            MexCallStatus.fromStateId(intState)
        } else {
            -1
        }
    }
    val callStatus get() = MexCallStatus.fromStateId(status)
    val error get() = params[5]
    val errorMessage get() = params[6]

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        // The name test is made on the request and ignores case, so a "mexcall" request still
        // qualifies.
        return REQ_NAME.equals(request.name, true) && this.equalsParam1(request)
    }

    override fun toString(): String {
        return this.originalTransactionString
    }
}
