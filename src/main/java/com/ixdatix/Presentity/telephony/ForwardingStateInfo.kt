/*
 * Stores a forwarding address whose reads and writes all synchronize on a lock object passed in by
 * the caller, so several objects can share one monitor. isForwarded is true only for a non-null,
 * non-empty address, and toString shows "None" in the other cases.
 */
package com.ixdatix.Presentity.telephony

/**
 * An object representing an extension's forwarding state.
 */
class ForwardingStateInfo(lockObject: Any) {
    val lock: Any

    var forwardingAddress: String? = ""
    get() {
        synchronized (lock) {
            return field
        }
    }
    set(value) {
        synchronized (lock) {
            field = value
        }
    }

    /**
     * Returns true if the forwardingAddress is neither null nor empty.
     */
    val isForwarded: Boolean
        get() {
            synchronized(lock) {
                var isForwarded = false
                // The address is copied to a local so the null check smart-casts, and taking the
                // same monitor again inside the getter is allowed because JVM locks are reentrant.
                val thePhoneNumber = forwardingAddress
                if (thePhoneNumber != null && thePhoneNumber.length > 0) {
                    isForwarded = true
                }
                return isForwarded
            }
        }

    init {
        this.lock = lockObject
    }

    override fun toString(): String {
        val thePhoneNumber = forwardingAddress
        return if (thePhoneNumber == null || thePhoneNumber.length == 0) {
            "None"
        } else {
            thePhoneNumber
        }
    }
}
