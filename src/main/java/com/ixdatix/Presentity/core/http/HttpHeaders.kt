/*
 * Holds HTTP headers as an insertion-ordered name-to-value map with chainable setters that return
 * the same instance. Each set replaces any value under exactly the same name. Int and Boolean
 * values are stored as text, such as "42" or "true".
 */
package com.ixdatix.Presentity.core.http

import com.ixdatix.Presentity.extensions.clone

class HttpHeaders {
    private val _headers = linkedMapOf<String,String>()

    fun isEmpty() : Boolean {
        return _headers.isEmpty()
    }

    val headers : List<String>
    get() = _headers.keys.clone()

    val hasHeaders : Boolean
        get() = _headers.isNotEmpty()

    fun setContentType(contentType : ContentType) : HttpHeaders {
        _headers["Content-Type"] = contentType.value
        return this
    }

    fun set(name : String, value : String) : HttpHeaders {
        _headers[name] = value
        return this
    }

    fun set(name : String, value : Int) : HttpHeaders {
        _headers[name] = value.toString()
        return this
    }

    fun set(name : String, value : Boolean) : HttpHeaders {
        _headers[name] = value.toString()
        return this
    }

    operator fun get(name: String) : String? = _headers[name]

    fun get(name: String, defaultValue: String) : String {
        val value = this[name]
        return value ?: defaultValue
    }

    companion object {
        private var emptyObject : HttpHeaders? = null

        /**
         * Creates one instance on the first call and returns that same mutable object afterwards,
         * so headers set on it reach every caller.
         */
        fun empty(): HttpHeaders {
            if (emptyObject == null) {
                emptyObject = HttpHeaders()
            }

            return emptyObject!!
        }
    }
}
