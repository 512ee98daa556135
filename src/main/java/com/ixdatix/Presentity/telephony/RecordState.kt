package com.ixdatix.Presentity.telephony

import androidx.annotation.IntDef

/**
 * Enumeration of the Recording States.
 */
object RecordState {

    /**
     * The static Unknown state.
     */
    const val UNKNOWN = -1

    /**
     * Indicates that recording is stopped.
     */
    const val STOPPED = 0

    /**
     * Indicates that recording is started.
     */
    const val STARTED = 1

    /**
     * Indicates that recording is resumed.
     */
    const val RESUMED = 2

    /**
     * Indicates that recording is suspended.
     */
    const val SUSPENDED = 3

    @IntDef(UNKNOWN, STOPPED, STARTED, RESUMED, SUSPENDED)
    @Retention(AnnotationRetention.SOURCE)
    annotation class RecordStates

    /**
     * Converts an int type to its String value.
     *
     * @param state the int value of the current state
     *
     * @return the String representation of the current state
     */
    fun toString(@RecordStates state: Int): String {
        // UNKNOWN and any value not listed map to "Unknown".
        return when (state) {
            STARTED -> "Started"
            STOPPED -> "Stopped"
            RESUMED -> "Resumed"
            SUSPENDED -> "Suspended"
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
    @RecordStates
    fun fromString(state: String): Int {
        // Matching ignores case. This explicit check gives the same result as the fallback at the
        // end.
        if ("Unknown".equals(state, true)) {
            return UNKNOWN
        }

        if ("Stopped".equals(state, true)) {
            return STOPPED
        }

        if ("Started".equals(state, true)) {
            return STARTED
        }

        if ("Resumed".equals(state, true)) {
            return RESUMED
        }

        if ("Suspended".equals(state, true)) {
            return SUSPENDED
        }

        return UNKNOWN
    }
}
