package com.ixdatix.Presentity.core.helpers

/**
 * Dialable form of a phone number.
 */
object PhoneNumberUtils {
    /**
     * Keeps only the characters a phone can dial: digits, '+', '*' and '#'. Spaces, dashes,
     * brackets and any other character are dropped; null gives "".
     */
    fun sanitize(number: CharSequence?): String {
        if (number.isNullOrEmpty()) {
            return ""
        }

        val sb = StringBuilder(number.length)
        for (c in number) {
            if (c in '0'..'9' || c == '+' || c == '*' || c == '#') {
                sb.append(c)
            }
        }
        return sb.toString()
    }
}
