package com.ixdatix.Presentity.telephony

/**
 * An object that represents a HVD Code.
 */
class HvdCode(
    /**
     * The unique ID of this HVD code.
     */
    var id: Int = 0,

    /**
     * The friendly name of this HVD code.
     */
    var name: String? = null
)
