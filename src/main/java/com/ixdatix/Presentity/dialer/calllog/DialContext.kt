package com.ixdatix.Presentity.dialer.calllog

import com.ixdatix.Presentity.dialer.calllog.contacts.CallInformation
import com.ixdatix.Presentity.telephony.Call
import com.ixdatix.Presentity.telephony.dialing.CallProfile

class DialContext(
    override val sourceExtension: String,
    val callProfile: CallProfile,
    val target: Call
) : CallInformation {

    /**
     * Reads never return null: an unset number reads as an empty string.
     */
    override var dialedNumber: String
        get() = _dialedNumber ?: ""
        set(number) {
            _dialedNumber = number
        }

    private var _dialedNumber: String? = null
}
