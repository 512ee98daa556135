/*
 * Wraps a millisecond count in an immutable value; fromMillis builds one, empty is zero, and add
 * returns a new sum, leaving both operands unchanged.
 */
package com.ixdatix.Presentity.core.time

class Interval private constructor(private val millis: Long) {

    val totalMilliSeconds: Long
        get() { return millis }

    companion object {
        fun fromMillis(millis: Long): Interval {
            return Interval(millis)
        }

        val empty: Interval
            get() = fromMillis(0)
    }

    fun add(interval: Interval): Interval {
        return fromMillis(millis + interval.totalMilliSeconds)
    }
}
