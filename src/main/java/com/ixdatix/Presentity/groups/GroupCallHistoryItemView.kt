/*
 * Wraps a CallHistoryInfo as a list row, exposing its fields and raising propertyChanged when the
 * thumbnail or the name actually changes, so that an adapter subscribed to it can redraw the row.
 */
package com.ixdatix.Presentity.groups

import android.graphics.Bitmap

import com.ixdatix.Presentity.callhistory.CallHistoryInfo
import com.ixdatix.Presentity.callhistory.ListViewItemBase
import com.ixdatix.Presentity.core.PropertyChangedEvent

class GroupCallHistoryItemView(internal val info: CallHistoryInfo) : GroupHistoryItemView {
    var thumbnail: Bitmap? = null
        set(value) {
            if (field != value){
                field = value
                propertyChanged(this, "thumbnail",  value)
            }
        }

    val propertyChanged = PropertyChangedEvent<Any>()

    /**
     * Starts from info, but later changes are kept only in this field.
     */
    var otherPartyName: String = info.otherPartyName
        set (value) {
            // The comparison ignores case, so changing "anna" to "Anna" keeps the old text and
            // raises no event.
            if (!field.equals(value, true)) {
                field = value
                propertyChanged(this, "otherPartyName", value)
            }
        }

    var numberTypeName: String = ""

    val hasThumbnail: Boolean
        get() = (thumbnail != null)

    val generatedToday: Boolean
        get() { return info.generatedToday }

    val otherPartyNumber: String
        get() {return info.otherPartyNumber}



    override fun toString(): String {
        return "id: ${info.id}"
    }

    override fun getId(): Long {
        return info.id.toLong()
    }

    /**
     * Any non-zero type selects the item holder in the adapter.
     */
    override fun getViewType() = 1
}
