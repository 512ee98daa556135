/*
 * Carries one call recording as a BaseMessage with an added forwarder name, and can be written to
 * and rebuilt from a Parcel. writeToParcel and the private Parcel constructor must handle the
 * twelve fields in the same order and with the same types, or reading a parcel will shift values
 * into the wrong fields. The CREATOR in the companion object is how Android builds instances from
 * a parcel.
 */
package com.ixdatix.Presentity.callhistory

import android.os.Parcel
import android.os.Parcelable

import com.ixdatix.Presentity.data.BaseMessage

class CallRecordingInfo(id: Int = 0,
                        status: Int = 0,
                        ani: String = "",
                        dialableNumber: String = "",
                        length: Int = 0,
                        dateCreated: String = "",
                        dateCreatedShort: String = "",
                        note: String = "",
                        transscript: String = "",
                        transscriptLcid: Int = 0,
                        historyId: Int = 0,
                        var forwarderName: String = "") :
    BaseMessage(id, status, ani, dialableNumber, length, dateCreated, dateCreatedShort, note, transscript, transscriptLcid, historyId),
    Parcelable {

    /**
     * A historyId of 0, the default, means no linked history entry.
     */
    fun hasHistoryId(): Boolean = historyId != 0

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must match the read order in the private constructor below: id, status, six
     * strings with ints between them, then historyId and forwarderName last.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(status)
        dest.writeString(ani)
        dest.writeString(dialableNumber)
        dest.writeInt(length)
        dest.writeString(dateCreated)
        dest.writeString(dateCreatedShort)
        dest.writeString(note)
        dest.writeString(transscript)
        dest.writeInt(transscriptLcid)
        dest.writeInt(historyId)
        dest.writeString(forwarderName)
    }

    /**
     * Strings that come back null from the parcel are replaced with "" so the non-null parameters
     * are met.
     */
    private constructor(p: Parcel) : this(p.readInt(), p.readInt(), p.readString() ?: "", p.readString() ?: "", p.readInt(),
                                          p.readString() ?: "", p.readString() ?: "", p.readString() ?: "", p.readString() ?: "",
                                          p.readInt(), p.readInt(), p.readString() ?: "")

    companion object {

        // @JvmField makes CREATOR a plain static field, which is where Android looks for a
        // Parcelable's creator.
        @JvmField
        val CREATOR: Parcelable.Creator<CallRecordingInfo> = object : Parcelable.Creator<CallRecordingInfo> {
            override fun createFromParcel(source: Parcel): CallRecordingInfo {
                return CallRecordingInfo(source)
            }

            // Returns an array of nulls of the requested size for the framework to fill.
            override fun newArray(size: Int): Array<CallRecordingInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
