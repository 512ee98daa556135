/*
 * Keeps a query string's parameters in insertion order, each flagged as explicit or not, and
 * renders them as "?name=value&...". Every new instance first gets an explicit no-cache-flag set
 * to the current time in milliseconds, so it leads the output and survives the explicit-only
 * filter. parse hands one piece of its input to parseParameterString, which stores what it reads
 * as explicit parameters.
 */
package com.ixdatix.Presentity.core.http

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.joda.time.DateTime

class URLQueryParams {
    private val _params = mutableMapOf<String, URLQueryStringValue>()

    init {
        val rand = DateTime()
        // always add 'no-cache-flag' parameter
        setParam("no-cache-flag", rand.millis, true)
    }

    fun isEmpty() : Boolean {
        return _params.isEmpty()
    }

    /**
     * Setting an existing name replaces both its value and its explicit flag but keeps its place
     * in the order.
     */
    fun setParam(name: String, value: String, isExplicitRequestParameter: Boolean = false) {
        _params[name] = URLQueryStringValue(name, value, isExplicitRequestParameter)
    }

    fun setParam(name: String, value: Int, isExplicitRequestParameter: Boolean = false) {
        setParam(name, value.toString(), isExplicitRequestParameter)
    }

    fun setParam(name: String, value: Long, isExplicitRequestParameter: Boolean = false) {
        setParam(name, value.toString(), isExplicitRequestParameter)
    }

    private fun parseParameterString(paramString: String) {
        val nameValuePairs = paramString.split(*charArrayOf())
        val lines = nameValuePairs
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

        for (paramSet in lines) {
            val paramEntries = paramSet.split(*charArrayOf())
            val params = paramEntries
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

            // Reading stops at the first entry that is empty or does not yield exactly two pieces,
            // so well-formed entries after it are not stored.
            if (params.isEmpty()) break

            if (params.size == 1) {
                // just a name - stop parsing
                break
            } else if (params.size != 2) {
                break
            }

            // Parsed parameters count as explicit, so toString(true) keeps them.
            setParam(params[0], params[1], true)
        }
    }

    /**
     * Names come back in insertion order, with no-cache-flag first.
     */
    fun getParamNames() : Array<String> {
        val keys = _params.keys

        if (keys.isEmpty()) return arrayOf<String>()

        return keys.toTypedArray()
    }

    fun parse(urlPathAndQuery: String?) {
        if (urlPathAndQuery.isNullOrEmpty()) return

        val urlParts = urlPathAndQuery.split(*charArrayOf())

        val parts = urlParts
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

        if (parts.isEmpty()) return

        // With one piece it is parsed as it stands, and with two pieces the second is parsed; any
        // other count stores nothing.
        when (parts.size) {
            1 -> {
                parseParameterString(parts[0])
            }
            2 -> {
                parseParameterString(parts[1])
            }
        }
    }

    fun setParam(name: String, value: Boolean, isExplicitRequestParameter: Boolean = false) {
        // false is stored as an empty value, which toString still renders as "name=".
        val actualValue = if (value) "yes" else ""
        setParam(name, actualValue, isExplicitRequestParameter)
    }

    fun getParam(name: String): URLQueryStringValue? {
        val result = if (_params.containsKey(name)) {
            _params[name]
        } else {
            null
        }

        return result
    }

    override fun toString(): String {
        return toString(false)
    }

    /**
     * Example: no-cache-flag=123 plus a non-explicit a="x y" gives "?no-cache-flag=123&a=x+y", and
     * with true only "?no-cache-flag=123". Values are URL-encoded as UTF-8; names are not.
     * URLQuery.formatString appends this text right after the path.
     */
    fun toString(removeNonExplicitQueryStrings: Boolean): String {
        if (_params.isEmpty()) {
            return ""
        }

        val result = StringBuilder()
        var first = true

        val parms = when {
            removeNonExplicitQueryStrings -> {
                // keep only explicit query strings
                val explicitParams = linkedMapOf<String, URLQueryStringValue>()
                for ((key, value) in _params) {
                    if (value.isExplicitRequestParameter) {
                        explicitParams[key] = value
                    }
                }
                explicitParams.entries
            }
            else -> {
                _params.entries
            }
        }

        val paramsCount = parms.size

        var i = 0
        for ((key, v) in parms) {
            val value = v.value

            // Runs at most once, acting as an if: "?" goes only before the first pair, and a
            // filter that leaves no pairs yields "" without it.
            while (first) {
                result.append("?")
                break
            }

            ++i

            try {
                if (value.isNullOrEmpty()) {
                    result.append(key)
                    result.append("=")
                } else {
                    result.append(key)
                    result.append("=")
                    result.append(URLEncoder.encode(value, "UTF-8"))
                }
            } catch (e: UnsupportedEncodingException) {
            }

            first = false
            // Counting against paramsCount puts "&" between pairs but not after the last one.
            if (i < paramsCount) result.append("&")
        }

        return result.toString()
    }

    companion object {
        private const val LOG_TAG = "Http"
    }
}
