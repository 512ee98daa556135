/*
 * Converts diversion states between byte codes and the names "Open" and "Diverted", with UNKNOWN
 * as the fallback.
 */
package com.ixdatix.Presentity.telephony

object DiversionState {            // constants for Diversion state property
        ///
        /// State is unknown
        const val UNKNOWN  = 0.toByte();
        ///
        /// State is open(no diversion active)
        const val OPEN     = 1.toByte();
        ///
        /// State is diverted
        const val DIVERTED = 2.toByte();

        fun  toString(divState : Byte) : String =
            when (divState) {
            DiversionState.OPEN      -> "Open";
            DiversionState.DIVERTED  -> "Diverted";
            else                     -> "Unknown";        
        }

        /**
         * Matching ignores case: "DIVERTED" gives 2, "open" gives 1, and any other text gives
         * UNKNOWN (0). The input must not be null because of the !! on the first comparison.
         */
        fun  fromString(str: String?) : Byte =  
            when {
                "Diverted".equals(str!!, true)  -> DiversionState.DIVERTED;
                "Open".equals(str, true)      -> DiversionState.OPEN;
                else                          -> DiversionState.UNKNOWN;
        }        
}
