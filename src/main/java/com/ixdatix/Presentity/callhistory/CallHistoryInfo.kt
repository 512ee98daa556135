/*
 * Holds one call history row as mutable fields with defaults, such as -1 for hvdReason and
 * reservedByUserId. Derived flags are computed on each read from type, recordingId and messageId.
 */
package com.ixdatix.Presentity.callhistory

import android.graphics.Bitmap

class CallHistoryInfo(
    var id: Int = 0,
    var type: Int = 0,
    var isMissed: Boolean = true,
    var dateGenerated: String = "",
    var dateGeneratedShort: String = "",
    var duration: Int = 0,
    var flags: Int = 0,
    var hvdReason: Int = -1,
    var messageId: Int = 0,
    var recordingId: Int = 0,
    var dialableNumber: String = "",
    var otherPartyNumber: String = "",
    var otherPartyName: String = "",
    var generatedToday: Boolean = true,
    var voicemailStatus: Int = 0,
    var senderName: String = "",
    var senderDeviceTypeName: String = "",
    var senderThumbnailUri: String = "",
    var senderThumbnail: Bitmap? = null,
    var dialableNumberExistInPhonebook: Boolean = false,
    var completaryNumber: String = "",
    var completaryName: String = "",
    var formattedDuration: String = "",
    var note: String = "",
    var isContact: Boolean = false,
    var answeredByAddress: String = "",
    var answeredByName: String = "",
    var waitTime: Int = 0,
    var reservedByName: String = "",
    var reservedByUserId: Int = -1) {

    // Call type 5 denotes a recording
    val isRecording get() = 5 == type
    /**
     * A recordingId of 0 means no recording is linked.
     */
    val hasRecording get() = 0 != recordingId
    /**
     * A messageId of 0 means no message is linked.
     */
    val hasMessage get() = 0 != messageId
    override fun toString(): String {
        // Only the id and the call type text are shown, for example "12 : " followed by what
        // CallHistoryCallType gives for the type.
        return "$id : ${CallHistoryCallType.toString(type)}"
    }
}
