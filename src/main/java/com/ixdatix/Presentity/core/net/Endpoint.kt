package com.ixdatix.Presentity.core.net

import android.os.Parcel
import android.os.Parcelable

/**
 * A service host. type is a [ServiceType] id, 1 for the telephony manager.
 */
data class Endpoint(
    val hostAddress: String,
    val port: Int,
    val type: Int
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(hostAddress)
        dest.writeInt(port)
        dest.writeInt(type)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Endpoint> = object : Parcelable.Creator<Endpoint> {
            override fun createFromParcel(parcel: Parcel): Endpoint =
                Endpoint(parcel.readString() ?: "", parcel.readInt(), parcel.readInt())

            override fun newArray(size: Int): Array<Endpoint?> = arrayOfNulls(size)
        }
    }
}
