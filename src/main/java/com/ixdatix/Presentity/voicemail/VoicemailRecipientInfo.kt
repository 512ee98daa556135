package com.ixdatix.Presentity.voicemail

/**
 * All fields are mutable and default to 0 or an empty string.
 */
class VoicemailRecipientInfo(
    var id:Int =0,
    var extension:String="",              // user extension
    var name: String=""){                 // user name
}
