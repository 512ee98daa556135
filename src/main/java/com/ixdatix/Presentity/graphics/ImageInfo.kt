/*
 * Holds one image's owner, server fields and decoded bitmap, and builds a display name from the
 * first and last name, cached until either part is set.
 */
package com.ixdatix.Presentity.graphics

import android.graphics.Bitmap
import com.ixdatix.Presentity.core.http.URLQuery
import org.joda.time.DateTime

class ImageInfo() {
    var userId = 0
    var url: URLQuery? = null
    var bitmap: Bitmap? = null

    var imageType: Byte = 0

    var numberFieldDescription: String = ""

    var hash: String = ""

    var extension = ""
    private var _firstname: String? = null
    private var _lastname: String? = null

    var mimeType: String = ""
    private var _name: String? = null
    var date: DateTime? = null

    var imageServerStatus: Int = 0

    /**
     * Setting either name part drops the cached full name so that name rebuilds it.
     */
    var firstname: String
        get() {
            return _firstname ?: ""
        }
        set(value) {
            _firstname = value
            _name = null
        }

    var lastname: String
        get() {
            return _lastname ?: ""
        }
        set(value) {
            _lastname = value
            _name = null
        }

    val name: String
        get() {
            // An empty cached name is treated as absent and is rebuilt.
            _name?.let { n -> if (n.isNotEmpty()) return n }
            // The last name is added after one space only when it is non-empty: "Ann" and "Lee"
            // give "Ann Lee", while "Ann" and "" give "Ann".
            return "${_firstname ?: ""}${_lastname?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""}".also { _name = it }
        }

    override fun toString(): String {
        return extension
    }
}
