package com.ixdatix.Presentity.core.http

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.util.Locale

class URLQuery {
    private var _host : String? = null
    private var _path : String? = null
    private var _port = -1
    private var _scheme = DEFAULT_SCHEME
    private var _secure = false
    var useParamsAsHeaders : Boolean

    val parameters = URLQueryParams()

    constructor() {
        this.useParamsAsHeaders = false
    }

    constructor(url: String) {
        this.useParamsAsHeaders = false

        // necessary to decode %-escapes
        val uri = decodeUtf8(url)

        // the scheme is looked for in lower case; host, path and values keep their case
        val lurl = uri.lowercase(Locale.ROOT)

        // input source must have scheme for URL parser to work
        val strict: String = if (! lurl.contains("http")) {
            if (! lurl.contains("https")) {
                DEFAULT_SCHEME + "://"
            } else {
                ""
            }
        } else {
            ""
        }

        // an unparseable source leaves the query unset
        try {
            // parse input source
            val qurl = URL(strict + uri)

            // set scheme
            scheme = qurl.protocol
            // set host
            host = qurl.host
            // set port
            port = qurl.port
            // set path
            path = qurl.path

            // set parameters
            parameters.parse(qurl.query)
        } catch (e: MalformedURLException) {
        }
    }

    constructor(srcUrl: URL) {
        this.useParamsAsHeaders = false

        // set scheme
        scheme = srcUrl.protocol
        // set host
        host = srcUrl.host
        // set port
        port = srcUrl.port
        // set path
        path = srcUrl.path

        // set parameters
        parameters.parse(srcUrl.query)
    }

    fun setSecure(on: Boolean) {
        _scheme = if (on) "https" else "http"
    }

    fun useSecure() : Boolean {
        if (!_secure) {
            val scheme = _scheme.lowercase()

            return scheme.equals("https", ignoreCase = true)
        }
        return true
    }

    var scheme: String
        get() = _scheme.lowercase()
        set(value) {
            val scheme = value.lowercase()

            if (scheme.equals("http", ignoreCase = true)) {
                _secure = false
                _scheme = scheme
            } else if (scheme.equals("https", ignoreCase = true)) {
                _secure = true
                _scheme = scheme
            } else {
                _secure = false
            }
        }

    private var port: Int
    get()  : Int {
        return _port
    }

    set(value) {
        _port = value
    }

    var host: String?
    get() : String? {
        return _host
    }

    set(value) {
        _host = value
    }

    private var path: String
    get() : String {
        return (_path ?: "")
    }

    set(value) {
        _path = value
    }

    @Throws(MalformedURLException::class)
    fun formatString(): String {
        val parts = StringBuilder()

        // A source the URL parser rejected leaves no host, and so no URL.
        val host = _host ?: throw MalformedURLException("No host")
        // we trust the scheme in host if scheme exists in _host
        if (host.lowercase().startsWith("http://") || host.lowercase().startsWith("https://")) {
            parts.append(_host)
        } else {
            parts.append(_scheme)
            parts.append("://")
            parts.append(_host)
        }

        if (_port != -1 && _port != DEFAULT_HTTP_PORT) {
            parts.append(":")
            parts.append(_port)
        }

        if (_path != null && _path!!.isNotEmpty()) parts.append(_path)
        parts.append(parameters.toString(this.useParamsAsHeaders))

        val url = parts.toString()

        // validate URL format
        URL(url)

        return url
    }

    override fun toString(): String {
        return try {
            formatString()
        } catch (e: MalformedURLException) {
            super.toString()
        }
    }

    fun toString(removeNonExplicitQueryStrings: Boolean): String {
        return if (removeNonExplicitQueryStrings) {
            val oldUseParamsAsHeaders = this.useParamsAsHeaders
            try {
                // formatString leaves the non-explicit parameters out of the query string when
                // they go as headers.
                this.useParamsAsHeaders = true
                toString()
            } finally {
                this.useParamsAsHeaders = oldUseParamsAsHeaders
            }
        }
        else
        {
            toString()
        }
    }

    companion object {
        private const val DEFAULT_HTTP_PORT = 80
        private const val DEFAULT_SCHEME = "http"

        fun decodeUtf8(input: String?): String {
            if (input.isNullOrEmpty()) return ""
            return try {
                URLDecoder.decode(input, "utf-8")
            } catch (ex: UnsupportedEncodingException) {
                ""
            } catch (ex: IllegalArgumentException) {
                // A "%" that starts no escape, as in "50%", is kept as it is.
                input
            }
        }
    }
}
