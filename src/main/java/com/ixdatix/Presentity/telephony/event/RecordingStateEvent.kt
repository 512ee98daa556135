/*
 * Wraps a recording-state event whose four parameters are read lazily as address, call id, action
 * and resource. The third parameter is turned into an integer action by RecordState.fromString.
 */
package com.ixdatix.Presentity.telephony.event

import com.ixdatix.Presentity.telephony.RecordState

class RecordingStateEvent(name: String, vararg params: String)
    : Event(name, *params) {
    val address by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(0) }
    val callId by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(1) }
    val action: Int by lazy(LazyThreadSafetyMode.NONE) { RecordState.fromString(getParameterValue(2)) }
    val resource by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(3) }

    override val eventTypeId = 12

    override fun toString(): String {
        val builder = StringBuilder()

        with(builder) {
            append(name)

            append(" address='$address', call-id='$callId'")

            val stateVerb = RecordState.toString(action)
            // The action appears twice, as RecordState's text and then as the raw number in
            // parentheses, so the readable name and the numeric code show side by side.
            append(", action='$stateVerb($action)'")

            append(", resource='$resource'")
        }

        return builder.toString()
    }

    companion object {
        const val UNKNOWN = "Unknown"
    }
}
