/*
 * One query parameter: its name, its text value and its explicit-request flag.
 */
package com.ixdatix.Presentity.core.http

class URLQueryStringValue(val name: String, val value: String, val isExplicitRequestParameter: Boolean = false) {
    override fun toString(): String = value

    fun isEmpty() : Boolean = value.isEmpty()
}
