/*
 * Describes one field with a title, a value and a dialable number, plus private type, priority,
 * visibility and flag data, and carries it between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle the nine values in the same order,
 * or the values come back in the wrong properties. CREATOR is the entry point Android uses to
 * rebuild instances. The functionFlags bits decide what the field can be used for, and
 * isActionable combines them.
 */
package com.ixdatix.Presentity.data

import android.os.Parcel
import android.os.Parcelable

class DynamicField(id:Int = 0, title:String, value:String, fieldType:Int = 0, priority:Int = 0, flags:Int = 0, isVisible:Boolean = false, dialableNumber:String = "", functionFlags: Int = 0): Parcelable {
    private val id: Int
    private val fieldType: Int
    private val flags: Int
    private val isVisible: Boolean
    private val priority: Int
    private val functionFlags: Int

    val title: String
    val value: String
    val dialableNumber: String

    // named arguments keep the read order of writeToParcel
    private constructor(parcel: Parcel) : this(
        id = parcel.readInt(), title = parcel.readString()?:"", value = parcel.readString()?:"", fieldType = DynamicFieldType.fromInt(parcel.readInt()),
        flags = parcel.readInt(), isVisible = parcel.readInt()==1, priority = parcel.readInt(), dialableNumber = parcel.readString()?:"", functionFlags = parcel.readInt())

    /**
     * True when either the value or the dialable number has at least one character, so a field
     * with only a number still counts.
     */
    fun getHasValue(): Boolean = value.count()>0 || dialableNumber.count()>0

    fun isActionable(): Boolean {
        return this.isMailable || this.isDialable || this.isSearchable
    }

    /**
     * Each capability tests one bit of functionFlags: 1 searchable, 2 mailable, 4 dialable; for
     * example, 6 gives mailable and dialable but not searchable.
     */
    val isMailable: Boolean
        get() = this.functionFlags and 2 == 2

    val isDialable: Boolean
        get() = this.functionFlags and 4 == 4

    val isSearchable: Boolean
        get() = this.functionFlags and 1 == 1


    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(title)
        dest.writeString(value)
        dest.writeInt(fieldType)
        // this.flags is needed because the parameter named flags, the Parcelable write flags,
        // shadows the property.
        dest.writeInt(this.flags);
        dest.writeInt(if(isVisible)1 else 0);
        dest.writeInt(priority)
        dest.writeString(dialableNumber)
        dest.writeInt(functionFlags)
    }

    override fun describeContents(): Int {
        return 0
    }

    init {
        this.id=id
        this.title=title
        this.value=value
        this.fieldType=fieldType
        this.priority=priority
        this.flags=flags
        this.isVisible=isVisible
        this.dialableNumber=dialableNumber
        this.functionFlags=functionFlags
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DynamicField> {
            override fun createFromParcel(parcel: Parcel): DynamicField {
                return DynamicField(parcel)
            }

            override fun newArray(size: Int): Array<DynamicField?> {
                return arrayOfNulls(size)
            }
        }
    }
}
