package com.ixdatix.Presentity.telephony.event

class GroupPresenceInfoEvent(name:String, vararg params:String):Event(name, *params) {
    /**
     * The address (can be extension or phantom number)
     */
    val address by lazy(LazyThreadSafetyMode.NONE) {
        // Fields 0-3 are read in order. Positions 4 and 5 are skipped, and the mode source comes
        // from position 6.
        getParameterValue(0)
    }
    /**
     * The dialable id
     */
    val groupId by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(1)
    }
    /**
     * The name of the group or agent
     */
    val groupName by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(2)
    }
    /**
     * the active mode ID
     */
    val activeModeId by lazy(LazyThreadSafetyMode.NONE) {
        // Kept as a string. No numeric check is made.
        getParameterValue(3)
    }
    /**
     * the mode source
     */
    val activeModeSource by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(6)
    }
    /**
     * Returns GROUP_PRESENCE_INFO_EVENT
     */
    override val eventTypeId: Int
        get() = Event.GROUP_PRESENCE_INFO_EVENT
}
