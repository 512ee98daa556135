package com.ixdatix.Presentity.telephony

import android.net.Uri

/*
 * Helper class to mimic a device contact phone details.
 */
class PhoneModel(
    /**
     * The phone number.
     */
    var phoneNumber: String? = null,

    /**
     * The phone type.
     */
    var type: String? = null,

    /**
     * The localized type label of the phone: mobile, home, work, etc.
     */
    var typeLabel: String? = null,

    /**
     * The telephone number lookup uri.
     */
    var phoneLookupUri: Uri? = null,

    /**
     * the contact id, if known.
     */
    var contactId: Long = 0) {

    /**
     * The fields are printed as they are, so unset values show as "null". contactId 0 is the
     * default when the contact is unknown.
     */
    override fun toString(): String {
        return "contact [$contactId] $phoneNumber:$type($typeLabel) [$phoneLookupUri]"
    }
}
