/*
 * A titled value with an action string and an int type, fixed after construction. It can be made
 * directly, through Builder, from JSON or from a Parcel, and written back to JSON or a Parcel.
 * WhiteLabelConfig uses it for its privacy, support and description entries.
 */
package com.ixdatix.Presentity.whitelabel

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

class WhiteLabelDescriptionField : Parcelable {

    private val _title: String
    private val _value: String
    private val _action: String
    private val _type: Int

    constructor(title: String, value: String, action: String, type: Int) {
        _title = title
        _value = value
        _action = action
        _type = type
    }

    /**
     * Reads in the order writeToParcel writes: title, value, action, type. A null string read back
     * becomes "", so the fields are never null.
     */
    constructor(source: Parcel) {
        _title = source.readString() ?: ""
        _value = source.readString() ?: ""
        _action = source.readString() ?: ""
        _type = source.readInt()
    }

    /**
     * All four keys are required. The first missing or mistyped key is logged and its exception
     * rethrown, so the caller decides whether to skip the entry or stop reading.
     */
    @Throws(JSONException::class)
    constructor(source: JSONObject) {
        try {
            _title = source.getString("title")
            _value = source.getString("value")
            _action = source.getString("action")
            _type = source.getInt("type")
        } catch (e: JSONException) {
            Log.e("WhiteLabelDescriptionField", Log.getStackTraceString(e))
            throw e
        }
    }

    public val title: String
        get() {
            return _title
        }
    public val value: String
        get() {
            return _value
        }
    public val action: String
        get() {
            return _action
        }
    public val type: Int
        get() {
            return _type
        }

    /**
     * Writes the same four keys the JSON constructor requires. Each put has its own catch, so a
     * failure logs and drops only that key rather than the whole object.
     */
    fun asJsonObject(): JSONObject {
        val obj = JSONObject()
        try {
            obj.put("title", _title)
        } catch (e: JSONException) {
            Log.e("WhiteLabelDescriptionField", Log.getStackTraceString(e))
        }
        try {
            obj.put("value", _value)
        } catch (e: JSONException) {
            Log.e("WhiteLabelDescriptionField", Log.getStackTraceString(e))
        }
        try {
            obj.put("action", _action)
        } catch (e: JSONException) {
            Log.e("WhiteLabelDescriptionField", Log.getStackTraceString(e))
        }
        try {
            obj.put("type", _type)
        } catch (e: JSONException) {
            Log.e("WhiteLabelDescriptionField", Log.getStackTraceString(e))
        }
        return obj
    }

    override fun toString(): String {
        // The type is left out of this text.
        return "Title: ${_title} Action: ${_action} Value: ${_value}"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(_title)
        dest.writeString(_value)
        dest.writeString(_action)
        dest.writeInt(_type)
    }

    /**
     * Collects fields one at a time. Unset strings build as "" and an unset type as 0, so build
     * never fails for missing input.
     */
    class Builder() {
        private var _title: String? = null;
        var title: String
            get() {
                return _title ?: ""
            }
            set(value) {
                this._title = value
            }
        private var _value: String? = null;
        var value: String
            get() {
                return _value ?: ""
            }
            set(value) {
                this._value = value
            }
        private var _action: String? = null;
        var action: String
            get() {
                return _action ?: ""
            }
            set(value) {
                this._action = value
            }
        private var _type: Int = 0
        /**
         * The type is set through this method rather than a property, and defaults to 0.
         */
        public fun setType(type: Int) {
            this._type = type
        }

        public fun build(): WhiteLabelDescriptionField {
            return WhiteLabelDescriptionField(this.title, this.value, this.action, this._type)
        }
    }

    companion object {

        /**
         * Static CREATOR found by Android's Parcelable mechanism; it rebuilds the field through
         * the Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<WhiteLabelDescriptionField?> =
            object : Parcelable.Creator<WhiteLabelDescriptionField?> {
                override fun newArray(size: Int): Array<WhiteLabelDescriptionField?> {
                    return arrayOfNulls(size)
                }

                override fun createFromParcel(source: Parcel): WhiteLabelDescriptionField? {
                    return WhiteLabelDescriptionField(source)
                }
            }
    }

}
