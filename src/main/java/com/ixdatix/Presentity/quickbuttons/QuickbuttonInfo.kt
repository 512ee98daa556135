/*
 * Holds the settings of one quickbutton as an immutable value, and provides a mutable Builder that
 * assembles or copies one. A Builder can be seeded from an existing instance with setData, then
 * adjusted through its properties, and build turns it into a new immutable object. build replaces
 * missing strings with empty text. hvdCode has no default, so it must be supplied by a setter or
 * by setData before build is called.
 */
package com.ixdatix.Presentity.quickbuttons

import com.ixdatix.Presentity.diversion.HvdCodeInfo
import com.ixdatix.Presentity.diversion.ReturnTime
import com.ixdatix.Presentity.diversion.ReturnTimeUndefined

class QuickbuttonInfo(databaseId: Int, buttonId: Int, name: String, description: String, isOpenPhone: Boolean, returnTime: ReturnTime?, hvdCode: HvdCodeInfo, redirectNumber: String, message: String, flags: Int, callProfileId: String) {
    val databaseId: Int = databaseId

    val buttonId: Int = buttonId

    val name: String = name

    val description: String = description

    val isOpenPhone: Boolean = isOpenPhone

    /**
     * This is the only nullable field, and Builder.build passes the builder's stored value
     * straight through, so null can reach here.
     */
    val returnTime: ReturnTime? = returnTime

    val hvdCode: HvdCodeInfo = hvdCode

    val redirectNumber: String = redirectNumber

    val message: String = message

    val flags: Int = flags

    val callProfileId: String = callProfileId


    // Builds new QuickbuttonInfo object
     class Builder {
        private var _dbId: Int = 0
        private var _buttonId: Int = 0
        private var _name: String? = null
        private var _description: String? = null
        private var _isOpenPhone: Boolean = false
        private var _returnTime: ReturnTime? = null
        private var _hvdCode: HvdCodeInfo? = null
        private var _redirectNumber: String? = null
        private var _message: String? = null
        /**
         * Outside code can read flags but not assign them, so setData is the only way to change
         * them.
         */
        var flags: Int = 0
            private set
        private var _callProfileId: String? = null

        /**
         * Overwrites every builder field with the values from other. Calling this first and the
         * setters afterwards gives an edited copy; calling it last discards earlier setter calls.
         */
        fun setData(other: QuickbuttonInfo) {
            _dbId = other.databaseId
            _buttonId = other.buttonId

            _name = other.name
            _description = other.description
            _isOpenPhone = other.isOpenPhone
            _returnTime = other.returnTime
            _hvdCode = other.hvdCode
            _redirectNumber = other.redirectNumber

            _message = other.message
            flags = other.flags
            _callProfileId = other.callProfileId
        }

        val isOpenPhone: Boolean
            get() = _isOpenPhone

        var hvdCode: HvdCodeInfo?
            get() = _hvdCode
            set(hvdCodeInfo) {
                _hvdCode = hvdCodeInfo
            }

        var buttonId: Int
            get() = _buttonId
            set(buttonId) {
                _buttonId = buttonId
            }

        fun getName(): String? {
            return _name
        }

        /**
         * When nothing is stored, the getter returns a new ReturnTimeUndefined. build reads the
         * stored field instead, so an unset return time reaches the built object as null.
         */
        var returnTime: ReturnTime
            get() = if ((_returnTime == null)) ReturnTimeUndefined() else _returnTime!!
            set(returnTime) {
                _returnTime = returnTime
            }

        /**
         * Yields an empty string when unset, which matches the default that build applies.
         */
        var redirectNumber: String
            get() = _redirectNumber ?: ""
            set(redirectNumber) {
                _redirectNumber = redirectNumber
            }

        val message: String?
            get() = _message

        var callProfileId: String?
            get() = _callProfileId
            set(callProfileId) {
                _callProfileId = callProfileId
            }


        /**
         * Null strings become "", so a builder that only had setData and buttonId applied gives an
         * empty name and message. _hvdCode!! throws NullPointerException when no code was set.
         */
        public fun build(): QuickbuttonInfo {
            return QuickbuttonInfo(_dbId, _buttonId, _name ?: "",
                    _description ?: "", _isOpenPhone, _returnTime,
                    _hvdCode!!, _redirectNumber ?: "",
                    _message ?: "",
                    flags, _callProfileId ?: "")
        }
    }
}
