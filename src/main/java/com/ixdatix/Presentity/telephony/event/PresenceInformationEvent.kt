/*
 * Wraps a presence event whose first two parameters become the address and the message text. Each
 * is read once, on first access, and toString prints both after the event name.
 */
package com.ixdatix.Presentity.telephony.event

class PresenceInformationEvent(name: String, vararg params: String)
    : Event(name, *params) {
    val eventAddress by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(0) }

    /**
     * The user-defined descriptive text for the current presence mode.
     */
    val messageText by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(1) }

    override val eventTypeId = 13

    override fun toString(): String {
        val builder = StringBuilder()

        with(builder) {
            append(name)

            append(" address='$eventAddress', messageText='$messageText'")
        }

        return builder.toString()
    }
}
