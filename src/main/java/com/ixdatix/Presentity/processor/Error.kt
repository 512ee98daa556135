/*
 * Holds a numeric code and message pair, with factory helpers for an empty error and a generic
 * unknown one.
 */
package com.ixdatix.Presentity.processor

import java.util.Locale

class Error(
    val code: Int = 0,
    val message: String = ""
) {
    /**
     * Case is ignored on both sides, so "Timeout" matches "timeout".
     */
    fun hasErrorMessageContaining(errorMessageToCheck: String): Boolean {
        return message.lowercase(Locale.ROOT).contains(errorMessageToCheck, true)
    }

    override fun toString(): String {
        return "'$code' : '$message'"
    }

    companion object {
        fun noError(): Error = Error()

        fun unkownError(): Error = Error(0, "Unknown error")
    }
}
