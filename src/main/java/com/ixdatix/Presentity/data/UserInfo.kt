/*
 * Holds what the app knows about one user: id and device, voicemail extension, names, dynamic
 * fields, diversions and photo. The display name is built from first name and surname on first
 * read and cached until either name setter clears it. Nullable backing lists are exposed as empty
 * lists when unset. photo prefers the bitmap of a set ImageInfo and reports each assignment
 * through propertyChanged. Equality and hashing use only userId and device.
 */
package com.ixdatix.Presentity.data

import android.graphics.Bitmap
import com.ixdatix.Presentity.core.PropertyChangedEvent
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.graphics.ImageInfo
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice
import com.ixdatix.Presentity.telephony.dialing.CallProfileProvider
import java.util.Locale

class UserInfo {

    constructor(userId: Int, device: TelephonyManagerDevice?) {
        this.userId = userId
        this.device = device
    }

    var userId: Int
    var device: TelephonyManagerDevice?
        private set
    /**
     * Created on first access and then reused for the life of this UserInfo.
     */
    val callProfileProvider: CallProfileProvider by lazy { CallProfileProvider() }

    // voicemail
    var voicemailExtension = ""
    /**
     * Recomputed on every read from the current extension and device, so changes to either take
     * effect at once.
     */
    val isForwardedToVoicemail: Boolean
        get() = DiversionInfo.isForwardedToVoicemail(parseVoicemailExtension(), device)

    // lower-cased extension with the "[ext]" placeholder replaced by the device extension
    private fun parseVoicemailExtension(): String {
        var ext = voicemailExtension.lowercase(Locale.ROOT)
        if (ext.contains("[ext]", true) && device != null) {
            // Only the first placeholder is replaced, case-insensitively, and the device extension
            // is inserted after lowercasing, so it keeps its case; for example, "8[EXT]" with
            // extension "201" becomes "8201". Without a device the placeholder stays.
            ext = ext.replaceFirst("[ext]", device?.extension ?: "", true)
        }
        return ext
    }

    var mobileDialableNumber= ""
    val haveMobileDialabelNumber: Boolean
        get() = mobileDialableNumber.length>0


    var isVoicemailUser = false

    //region Basic
    var email = ""
    private var _firstname: String? = null
    fun setFirstname(name: String) {
        this._firstname = name
        this._displayname = null // invalidate cached displayname
    }

    private var _surname: String? = null
    fun setSurname(name: String) {
        this._surname = name
        this._displayname = null // invalidate cached displayname
    }

    var status = ""
    var isBuddy = false

    // cached full name used for display
    private var _displayname: String? = null
    var displayname: String
        get() {
            // An empty cached value counts as not cached and is rebuilt. For example, "Ann" and
            // "Lee" give "Ann Lee", only surname "Lee" gives "Lee", and neither gives "", which is
            // rebuilt on the next read.
            return if (_displayname?.any() == true) _displayname!!
                   else {
                       val hasFirstName: Boolean =
                           if (_firstname != null && _firstname!!.isNotEmpty()) true else false
                       val hasSurname: Boolean =
                           if (_surname != null && _surname!!.isNotEmpty()) true else false
                       var dispname: String = ""
                       if (hasFirstName) dispname = if (_firstname == null) "" else _firstname!!
                       if (hasSurname)
                           dispname = if (hasFirstName) "$dispname ${_surname}" else
                               if (_surname == null) "" else _surname!!

                       _displayname = dispname
                       dispname
            }
        }
        set(dispname :String )
        {
            // A value set here wins until the next setFirstname or setSurname call clears it.
            this._displayname = dispname
        }

    var imageHash = ""
    //endregion

    //region Dynamic Fields
    private var _dynamicFields: List<DynamicField>? = null

    /**
     * Returns only the fields for which filter.matches is true, and an empty list when no fields
     * are set.
     */
    fun getDynamicFields(filter: DynamicFieldFilter): List<DynamicField> {
            return this.dynamicFields.filter { f-> filter.matches(f) }
        }

    var dynamicFields: List<DynamicField>
        get() = this._dynamicFields ?: listOf()
        set(fields) { this._dynamicFields = fields
        }


    /**
     * False both when the fields were never set and when an empty list was set.
     */
    val hasDynamicFields: Boolean
        get() = this._dynamicFields?.any() ?: false

    //endregion

    //region Diversions
    private var _activeDiversions: List<DiversionInfo>? = null
    var activeDiversions: List<DiversionInfo>
        get() = this._activeDiversions?: listOf()
        set(diversions) { this._activeDiversions = diversions }

    private var _futureDiversions: List<DiversionInfo>? = null
    var futureDiversions: List<DiversionInfo>
        get() = this._futureDiversions?: listOf()
        set(diversions) {this._futureDiversions = diversions }

    private var _totalNumDiversions: Int = 0
    /**
     * Stored on its own and not derived from the two lists, so it can differ from
     * numberOfDiversions.
     */
    var totalNumDiversions: Int
        get() {
            return this._totalNumDiversions
        }
        set(i) {
            this._totalNumDiversions = i
        }

    private val numberOfActiveDiversions: Int
        get() = this._activeDiversions?.size ?: 0

    private val numberOfFutureDiversions: Int
        get() = this._futureDiversions?.size ?: 0

    /**
     * Sums both lists, counting an unset list as zero.
     */
    val numberOfDiversions: Int
        get() = numberOfFutureDiversions + numberOfActiveDiversions

    //endregion

    private var _imageInfo: ImageInfo? = null
    var photo: Bitmap? = null
        get() {
            // An ImageInfo with a bitmap takes precedence, so assigning photo changes the stored
            // field but not what the getter returns until that ImageInfo is removed.
            if ((_imageInfo != null) && _imageInfo!!.bitmap != null) {
                return _imageInfo!!.bitmap
            }
            return field
        }
        set (value) {
            field = value
            // Passes this, the name "photo" and the new value on every assignment, including null
            // or an unchanged value.
            propertyChanged?.invoke(this,"photo", value)
        }
    /**
     * Unlike the photo setter, this raises no propertyChanged event even though the photo returned
     * may change.
     */
    fun setImageInfo(info:ImageInfo?){
        _imageInfo = info
    }
    var hasMonitorFailure = false

    override fun toString(): String {
        return "[${device?.extension}] $displayname"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is UserInfo)
            return false
        val u = other

        if (this.userId != u.userId) return false
        // Devices are compared with their own equals, so the same userId on a different device is
        // a different user.
        if (this.device != u.device) return false

        return true
    }

    override fun hashCode(): Int {
        var result = userId.hashCode()
        // Uses the same two properties as equals, so equal users get equal hash codes.
        result = 31 * result + (device?.hashCode() ?: 0)
        return result
    }

    val propertyChanged = PropertyChangedEvent<Any>()
}
