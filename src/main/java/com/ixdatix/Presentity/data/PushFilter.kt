/*
 * Parcelable filter made of an action, a filterKey and a list of values kept as one
 * comma-separated string. addValue appends to that list and returns the same instance so calls can
 * be chained, while containsValue matches whole entries. writeToParcel and the private Parcel
 * constructor keep the order action, key, value, with null strings read back as empty.
 */
package com.ixdatix.Presentity.data

import android.os.Parcel
import android.os.Parcelable

class PushFilter(action: String, filterKey: String, filterValue: String = "") :
    Parcelable {

    val action:String
    val filterKey:String
    private var filterValue: String

    private constructor(parcel: Parcel) : this(parcel.readString()?:"",parcel.readString()?:"",parcel.readString()?:"")

    init {
        this.action=action
        this.filterKey=filterKey
        this.filterValue=filterValue
    }

    fun addValue(value: String): PushFilter {
        // Starting from empty, addValue("a") then addValue("b") gives "a,b"; no separator is put
        // before the first entry.
        this.filterValue = if (filterValue.isNotEmpty()) "${filterValue},$value" else value
        return this
    }

    fun containsValue(value: String): Boolean {
        // Compares whole comma-separated entries, so "1" does not match "a,12".
        return this.filterValue.split(",").contains(value)
    }

    fun values(): String {
        return this.filterValue
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(action)
        dest.writeString(filterKey)
        dest.writeString(filterValue)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushFilter> {
            override fun createFromParcel(parcel: Parcel): PushFilter {
                return PushFilter(parcel)
            }

            override fun newArray(size: Int): Array<PushFilter?> {
                return arrayOfNulls(size)
            }
        }
    }

}
