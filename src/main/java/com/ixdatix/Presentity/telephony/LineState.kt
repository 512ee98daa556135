package com.ixdatix.Presentity.telephony

import androidx.annotation.IntDef

/**
 * A class that encapsulates the Line States.
 */
object LineState {

    /**
     * The static Unknown state.
     */
    const val UNKNOWN = -1

    /**
     * Indicates that the line is idle.
     */
    const val IDLE = 0

    /**
     * Indicates that the line is alerting.
     */
    const val ALERTING = 1

    /**
     * Indicates that the line is busy.
     */
    const val BUSY = 2

    /**
     * Source retention means these constants are checked only by lint. Any Int can still be passed
     * at run time.
     */
    @IntDef(UNKNOWN, IDLE, ALERTING, BUSY)
    @Retention(
        AnnotationRetention.SOURCE
    )
    annotation class LineStates

    /**
     * Converts an int type to its String value.
     *
     * @param state the int value of the current state
     *
     * @return the String representation of the current state
     */
    fun toString(@LineStates state: Int): String {
        // UNKNOWN and any value not listed map to "Unknown".
        return when (state) {
            ALERTING -> "Alerting"
            BUSY -> "Busy"
            IDLE -> "Idle"
            else -> "Unknown"
        }
    }

    /**
     * Converts an String type to its int value.
     *
     * @param state the String value of the current state
     *
     * @return the integer representation of the current state
     */
    @LineStates
    fun fromString(state: String): Int {
        // Matching ignores case, so "IDLE" and "idle" both give IDLE. "Unknown" and any other text
        // give UNKNOWN.
        if ("Idle".equals(state, true)) {
            return IDLE
        }

        if ("Alerting".equals(state, true)) {
            return ALERTING
        }

        if ("Busy".equals(state, true)) {
            return BUSY
        }

        return UNKNOWN
    }
}
