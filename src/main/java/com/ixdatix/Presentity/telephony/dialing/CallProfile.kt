/*
 * Describes one dialing option by id, name, enabled flag, profile id string, kind and display
 * number. Two derived values are cached on first read: whether calls use the dialer service, and
 * an integer key that prefers the profile id's hash over the numeric id. Equality and hashing use
 * only the six constructor fields, so the cached values never affect comparisons.
 */
package com.ixdatix.Presentity.telephony.dialing

import kotlin.LazyThreadSafetyMode

data class CallProfile(
        var id: Int = 0,
        var name: String? = null,
        var enabled: Boolean = false,
        var profileId: String? = null,
        var kind: Int = 0,
        var displayNumber: String? = null)
{

    private var _uniqueId: Int = 0

    /**
     * Evaluated once without locking, so later changes to id or profileId are not reflected; true
     * for id 1 or any non-empty profileId other than "0".
     */
    val useDialerService: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        id == CallProfile.DIALAPP2 || (hasProfileId && profileId != "0")
    }

    val uniqueId: Int
        get() {
            // Zero means "not yet computed", so a key that works out to 0 is recomputed on each
            // read; e.g. null profileId with id 5 gives 5.
            if (_uniqueId == 0) {
                val profileId = this.profileId
                if (profileId != null && profileId.isNotEmpty()) {
                    this._uniqueId = profileId.hashCode()
                } else {
                    this._uniqueId = id
                }
            }

            return _uniqueId
        }

    val hasProfileId: Boolean
        get() = (!this.profileId.isNullOrEmpty())

    override fun toString(): String {
        val dnum = this.displayNumber
        return when {
            // The anonymous check ignores case; otherwise name "Office" with number "123" gives
            // "Office (123)".
            dnum.isNullOrEmpty() || dnum.equals("anonymous", true) -> {
                this.name ?: ""
            }
            else -> {
                "${ this.name ?: "" } (${ this.displayNumber})"
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallProfile) return false

        if (this.id != other.id) { return false }
        if (this.name != other.name) { return false }
        if (this.enabled != other.enabled) { return false }
        if (this.profileId != other.profileId) { return false }
        if (this.kind != other.kind) { return false }
        if (this.displayNumber != other.displayNumber) { return false }
        return true
    }
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + enabled.hashCode()
        result = 31 * result + (profileId?.hashCode() ?: 0)
        result = 31 * result + (kind.hashCode())
        result = 31 * result + (displayNumber?.hashCode() ?: 0)
        return result
    }


    /**
     * Companion object.
     */
    companion object
    {
        const val MOBILE = 0
        const val DIALAPP2 = 1
        const val SELECT_WHEN_DIALING = -1
    }

}
