/*
 * Holds one outgoing dial: the source extension, profile and target call are fixed at
 * construction, while the dialed number is set later and reads as an empty string until then.
 */
package com.ixdatix.Presentity.dialer.calllog

import com.ixdatix.Presentity.dialer.calllog.contacts.CallInformation
import com.ixdatix.Presentity.telephony.Call
import com.ixdatix.Presentity.telephony.dialing.CallProfile

class DialContext(
    private val sourceExtension: String,
    val callProfile: CallProfile,
    val target: Call
) : CallInformation {

    override fun getSourceExtension(): String = sourceExtension

    override fun getDialedNumber(): String = _dialedNumber ?: ""

    fun setDialedNumber(number: String) {
        _dialedNumber = number
    }

    private var _dialedNumber: String? = null
}
