package com.ixdatix.Presentity.telephony

import java.util.Locale

object CallDirection {
    ///
    /// Undefined call direction
    const val UNKNOWN  : Byte = 0;
    ///
    /// Call direction inbound
    const val INBOUND  : Byte =1;
    ///
    /// Call direction outbound
    const val OUTBOUND : Byte = 2;

    ///
    /// Convert string representation to call direction value
    fun fromString(value : String) : Byte {
        // Locale.ROOT keeps lowercasing independent of the device locale. Any unrecognised text
        // gives UNKNOWN.
        return when (value.lowercase(Locale.ROOT)) {
            "inbound"  -> INBOUND;
            "outbound" -> OUTBOUND;
            else       -> UNKNOWN;
        }
    }
    ///
    /// Convert call direction value to string
    fun toString(v : Byte) : String {
        // Any value outside 0..2 also prints as "unknown".
        return when (v) {
            INBOUND      -> "inbound";
            OUTBOUND     -> "outbound";
            UNKNOWN      -> "unknown";
            else         -> "unknown";
        }
    }
}
