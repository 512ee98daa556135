/*
 * Wraps one CallHistoryInfo as a list row and exposes its name and thumbnail as properties that
 * raise propertyChanged only when the stored value really changes, so a bound view can refresh
 * that single field.
 */
package com.ixdatix.Presentity.callhistory

import android.graphics.Bitmap

import com.ixdatix.Presentity.core.PropertyChangedEvent

class CallHistorySectionViewItem(internal val info: CallHistoryInfo) : ListViewItemBase {

    override fun getId(): Long = info.id.toLong()

        val propertyChanged = PropertyChangedEvent<Any>()

    // voicemail and recording rows carry the server's or the contact's name in senderName
    var otherPartyName: String = info.otherPartyName.ifEmpty { info.senderName }
    set(value) {
        // Compares without regard to case, so a new name that differs only in letter case keeps
        // the old spelling and raises no event.
        if(!field.equals(value, ignoreCase = true)) {
            field = value
            propertyChanged(this, "otherPartyName", value)
        }
    }
    var numberTypeName = ""

    val generatedToday: Boolean
        get() = info.generatedToday

    var thumbnail: Bitmap? = null
        set(value) {
            if(field != value) {
                field = value
                propertyChanged(this, "thumbnail", value)
            }
        }
    val hasThumbnail: Boolean
        get() = (thumbnail != null)

    /**
     * View type 1 marks a call row, set apart from HeaderViewItem's 0.
     */
    override fun getViewType(): Int = 1

    override fun toString(): String {
        return "id: ${info.id}"
    }

    val otherPartyNumber: String
        get() = info.otherPartyNumber

}
