/*
 * Describes a media type by a short name, its MIME string and a format code, and turns header text
 * into one. fromString strips brackets and any ';' parameters, then matches a fixed list ignoring
 * case. It gives format 1 for the text and XML types and 2 for the image and audio types.
 */
package com.ixdatix.Presentity.core.http

import java.util.Locale

class ContentType(val name : String, val value : String, val format : Byte) {
    companion object {
        /**
         * fromString returns a new instance on each match, and with no equals override, == against
         * these shared instances compares identity.
         */
        val applicationXml: ContentType =
                ContentType("xml", "application/xml", 1)

        val plainText: ContentType =
                ContentType("txt", "text/plain", 1)

        /**
         * Example: "[text/xml; charset=UTF-8]" loses its brackets, is clipped to "text/xml" and
         * gives ContentType("xml", "text/xml", 1); null, empty or unlisted input gives null.
         */
        fun fromString(input: String?) : ContentType? {
            if (input.isNullOrEmpty()) return null

            // remove optional '[' and ']'
            var value = input.removePrefix("[").removeSuffix("]")

            // a value may be more text than the type - clip after ';'
            // e.g. text/xml; charset="UTF-8"
            val positionOfSemi = value.indexOf(';', 0, true)
            if (positionOfSemi > -1) {
                // Lowercasing does not affect matching, since each comparison below ignores case.
                value = value.lowercase(Locale.ROOT).take(positionOfSemi)
            }

            if ("text/xml".equals(value, true)) {
                return ContentType("xml", "text/xml", 1)
            }

            if ("application/xml".equals(value, true)) {
                return ContentType("xml", "application/xml", 1)
            }

            if ("image/png".equals(value, true)) {
                return ContentType("png", "image/png", 2)
            }

            if ("image/jpeg".equals(value, true)) {
                return ContentType("jpeg", "image/jpeg", 2)
            }

            if ("image/jpg".equals(value, true)) {
                return ContentType("jpg", "image/jpg", 2)
            }

            if ("image/gif".equals(value, true)) {
                return ContentType("gif", "image/gif", 2)
            }

            if ("audio/wav".equals(value, true)) {
                return ContentType("wav", "audio/wav", 2)
            }

            if ("audio/mpeg".equals(value, true)) {
                return ContentType("", "audio/mpeg", 2)
            }

            if ("text/html".equals(value, true)) {
                return ContentType("html", "text/html", 1)
            }

            if ("text/plain".equals(value, true)) {
                return ContentType("txt", "text/plain", 1)
            }

            return null
        }
    }

    override fun toString(): String {
        return "$name [$value]"
    }
}
