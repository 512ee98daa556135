/*
 * Carries a named color across Android Parcel boundaries as one string followed by one int.
 */
package com.ixdatix.Presentity.graphics

import android.os.Parcel
import android.os.Parcelable

class ColorParcel(val name: String, val color: Int) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ColorParcel> {
            override fun createFromParcel(parcel: Parcel): ColorParcel {
                return ColorParcel(parcel)
            }

            override fun newArray(size: Int): Array<ColorParcel?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them; a null string becomes empty.
     */
    private constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readInt()) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(name)
            writeInt(color)
        }
    }


}
