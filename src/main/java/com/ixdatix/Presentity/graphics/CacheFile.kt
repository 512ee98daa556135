/*
 * Names and parses cache files as "WxH-quality-userId-extension-hash.jpg", using "*" for a zero
 * user id or an empty extension or hash.
 */
package com.ixdatix.Presentity.graphics

import java.io.File

class CacheFile(val filename: String, val userExtension: String, val userId: Int, val hash: String?, val resolution: String, val quality: Int, val file: File) {
    companion object {
        /**
         * For example, 100x80 at quality 90, user 0, extension "png" and no hash gives
         * "100x80-90-*-png-*.jpg".
         */
        fun createFilename(userId: Int, userExtension: String, hash: String, options: ImageMetaData): String {
            return "${options.width}x${options.height}-${options.quality}-${(if (userId > 0) userId.toString() else "*")}-${(if (userExtension.isNotEmpty()) userExtension else "*")}-${(if (hash.isNotEmpty()) hash else "*")}.jpg"
        }

        fun fromFile(file: File): CacheFile {
            val parts = file.nameWithoutExtension.split("-")
            
            // Parts are read by position; "*" becomes user id 0 but is kept as the extension or
            // hash. Too few parts or a non-numeric quality throws.
            return CacheFile(file.name, parts[3], if (parts[2] == "*" || parts[2] == "") 0 else parts[2].toIntOrNull() ?: 0, parts[4], parts[0], Integer.parseInt(parts[1]), file)
        }
    }
}
