package com.ixdatix.Presentity.telephony

/**
 * Calls are keyed by call id, and LinkedHashMap keeps iteration in insertion order.
 */
class CallRegistry {
    // Locking object to guarantee thread safety
    private val _lockObject    : Any = Object();

    // Known calls by call-id
    private val _activeCalls    = LinkedHashMap<String,Call>();

    ///
    /// Add or update call informations
    fun addOrUpdate(call: Call) : Call? {
        synchronized(_lockObject) {
            // Replaces any call with the same id and returns the previous one, or null if none
            // existed.
            return _activeCalls.put(call.callId, call);
        }
    }
    ///
    /// Find call with the specific call-id attribute value
    fun findCallWithId(callId: String): Call? {
        synchronized (_lockObject) {
            return _activeCalls[callId];
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    fun activeCalls() : List<Call> {
        val calls = ArrayList<Call>();
        synchronized(_lockObject) {
            _activeCalls.values.forEach {c -> if (c.isActive) {calls.add(c);}}
        }
        return calls;
    }

    /// Returns all non disconnected call
    fun all() : List<Call> {
        val  calls = ArrayList<Call>();
        synchronized(_lockObject) {
            // Disconnected calls are left out here but stay in the map until removeCallWithId.
            _activeCalls.values.forEach { c -> if(c.callState != CallState.DISCONNECTED) calls.add(c) }
        }
        return calls;
    }

    fun removeCallWithId(callId: String) {
        synchronized(_lockObject) {
            _activeCalls.remove(callId);
        }
    }

    fun getCount():  Int { synchronized(_lockObject) { return _activeCalls.size;  } }

    fun clear() { synchronized(_lockObject) { _activeCalls.clear();  } }
}
