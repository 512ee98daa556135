/*
 * Holds one voicemail record and lets it travel between Android components as a Parcelable. The
 * shared message fields go to BaseMessage, and this class adds the caller name, the device type
 * and a history list. writeToParcel writes thirteen values in a fixed order, and the private
 * Parcel constructor reads them back in that same order through CREATOR, so both lists must change
 * together.
 */
package com.ixdatix.Presentity.voicemail

import android.os.Parcel
import android.os.Parcelable
import com.ixdatix.Presentity.data.BaseMessage

/**
 * Voicemail data model class
 */

class VoicemailInfo(
    id: Int = 0,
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
    var aniName: String = "",
    val aniDeviceTypeName: String = "",
    val history: MutableList<VoicemailHistoryInfo> = mutableListOf()
) : BaseMessage(
    id, status, ani, dialableNumber, length, dateCreated, dateCreatedShort, note, transscript,
    transscriptLcid, historyId
), Parcelable {


    companion object {
         /**
          * JvmField exposes CREATOR as a static field, which is where the Android framework looks
          * for it when unparceling.
          */
         @JvmField
         val CREATOR: Parcelable.Creator<VoicemailInfo> = object : Parcelable.Creator<VoicemailInfo> {
            override fun createFromParcel(source: Parcel): VoicemailInfo = VoicemailInfo(source)
            override fun newArray(size: Int): Array<VoicemailInfo?> = arrayOfNulls(size)
        }
    }

    // history is not written to the parcel
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // The write order must match the reads in the Parcel constructor exactly, because a Parcel
        // carries no field names and a swap shifts every later value.
        writeInt(id)
        writeInt(status)
        writeString(ani)
        writeString(dialableNumber)
        writeInt(length)
        writeString(dateCreated)
        writeString(dateCreatedShort)
        writeString(note)
        writeString(transscript)
        writeInt(transscriptLcid)
        writeInt(historyId)
        writeString(aniName)
        writeString(aniDeviceTypeName)
    }

    /**
     * A null string read back becomes an empty string, and history always starts empty.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        mutableListOf()
    )

    override fun describeContents()=0
}
