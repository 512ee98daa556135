package com.ixdatix.Presentity.telephony.event

public class GroupCallHistoryUpdatedEvent (name: String, vararg params: String) : Event (name, *params) {

    /**
     * Returns the address (can be extension or the phantom number)
     */
    val address by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(0)
    }

    /**
     * Returns the Id of Completed Call History Item
     */
    val historyItemId by lazy(LazyThreadSafetyMode.NONE) {
        // An empty or non-numeric id gives -1, so -1 means no usable id.
        getParameterValue(1).toIntOrNull() ?: -1
    }

    override val eventTypeId: Int
        get() = Event.GROUP_CALLHISTORY_UPDATED_EVENT

    override fun toString(): String {
        // Unlike the other events, the event name is left out.
        return "address='${address}', history-id='${historyItemId}'"
    }
}
