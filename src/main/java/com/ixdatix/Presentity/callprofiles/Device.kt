/*
 * Describes a device class and its current call profile, and can be written to a Parcel.
 * writeToParcel and CREATOR must use the same field order: the fields in constructor order, with
 * isFake written as 1 or 0.
 */
package com.ixdatix.Presentity.callprofiles

import android.os.Parcel
import android.os.Parcelable

data class Device(
        val classId: String,
        val title: String,
        val deviceCount: Int,
        val profileId: String,
        val profileTitle: String,
        val displayNumber: String,
        val deviceKind: Int,
        val isFake: Boolean = false
) : Parcelable {
    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Device> = object : Parcelable.Creator<Device> {
            override fun createFromParcel(parcel: Parcel): Device {
                // Reads in the order writeToParcel writes; a null string in the parcel throws at
                // the !!.
                return Device(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readInt(),
                        parcel.readInt() != 0
                )
            }

            override fun newArray(count: Int): Array<Device?> {
                return arrayOfNulls(count)
            }
        }

    }

    /**
     * Returns a copy with only the profile id and title replaced; the adapter uses it to record a
     * profile chosen locally.
     */
    fun withNewProfile(newProfileId: String, newProfileTitle: String): Device {
        return Device(classId, title, deviceCount, newProfileId, newProfileTitle, displayNumber, deviceKind, isFake)
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(classId)
        dest.writeString(title)
        dest.writeInt(deviceCount)
        dest.writeString(profileId)
        dest.writeString(profileTitle)
        dest.writeString(displayNumber)
        dest.writeInt(deviceKind)
        // Booleans are stored as an int, and any nonzero value reads back as true.
        dest.writeInt(if (isFake) 1 else 0)
    }
}
