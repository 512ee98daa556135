/*
 * Carries one HTTP reply's status, headers, content type and body, as text or as a stream.
 * toString shows data only for status 200 and errorMessage otherwise.
 */
package com.ixdatix.Presentity.core.http

import java.io.InputStream

class HttpHelperResponse(
        val statusCode: Int,
        val headers: HttpHeaders,
        val contentType: ContentType,
        val contentLength : Int = 0,
        val data : String? = "",
        val stream: InputStream? = null,
        val errorMessage: String = ""
) {
    override fun toString() : String {
        return if(statusCode == 200) {
            "status: $statusCode : '$data'"
        } else {
            "status: $statusCode : '$errorMessage'"
        }
    }
}
