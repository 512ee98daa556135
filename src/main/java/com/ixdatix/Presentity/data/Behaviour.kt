/*
 * Lets a Behaviour travel in a Parcel. writeToParcel writes the name and then the value, and
 * CREATOR rebuilds the object through the private constructor.
 */
package com.ixdatix.Presentity.data

import android.os.Parcel
import android.os.Parcelable

/**
 * A named behaviour sent by the server, its value kept as text (see AppBehaviours).
 */
class Behaviour(val name: String, val value: String) : Parcelable {

  /**
   * Reads the two strings in the order writeToParcel wrote them, name first; a null read becomes
   * an empty string.
   */
  private constructor(source: Parcel) : this(source.readString() ?: "", source.readString() ?: "")

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(name)
    dest.writeString(value)
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Behaviour> = object : Parcelable.Creator<Behaviour> {
      override fun createFromParcel(source: Parcel): Behaviour {
        return Behaviour(source)
      }

      override fun newArray(size: Int): Array<Behaviour?> {
        return arrayOfNulls(size)
      }
    }
  }
}
