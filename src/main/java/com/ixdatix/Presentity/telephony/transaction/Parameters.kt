/*
 * Holds a transaction's ordered string fields and joins them into one line. A read past the end
 * returns "" instead of throwing.
 */
package com.ixdatix.Presentity.telephony.transaction

class Parameters()
{
    private val _params = mutableListOf<String>()

    internal fun add(param: String) {
            _params.add(param)
    }

    internal fun addAll(parameters: Collection<String>) {
        _params.addAll(parameters)
    }

    operator fun get(i: Int): String {
        if (_params.size <= i) return ""

        return _params[i]
    }

    fun count() = _params.size

    internal fun build(c: Char): String {
        val sb = StringBuilder()
        // Every field, including the last, is followed by the separator: ["a","b"] with ',' gives
        // "a,b,", and no fields give "".
        _params.forEach { p -> sb.append(p).append(c) }
        return sb.toString()
    }
}
