package com.ixdatix.Presentity.groups

import android.graphics.Bitmap

import com.ixdatix.Presentity.voicemail.VoicemailInfo

/**
 * Wraps a VoicemailInfo left for a group. The thumbnail, name and number type are filled in
 * later from the caller's contact or photo.
 */
class GroupVoicemailCallHistoryItemView(internal val info: VoicemailInfo) : GroupHistoryItemView {
    var thumbnail: Bitmap? = null

    /**
     * Empty until a contact name is found; the row then falls back to the voicemail's aniName.
     */
    var otherPartyName: String = ""

    var numberTypeName: String = ""

    val hasThumbnail: Boolean
        get() = (thumbnail != null)

    val otherPartyNumber: String
        get() { return info.ani }

    override fun toString(): String {
        return "id: ${info.id}"
    }

    override fun getId(): Long = info.id.toLong()

    /**
     * 1 marks an item row; the adapter creates a header holder only for 0.
     */
    override fun getViewType(): Int = 1
}
