package com.ixdatix.Presentity.telephony.event

/**
 * All five fields are read in order from positions 0-4 and kept as raw text. Modification type and
 * group state are not checked against their expected values.
 */
class GroupModeInfoEvent(name: String, vararg params: String) : Event(name, *params) {

    /**
     * The address (can be extension or phantom number)
     */
    val address by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(0)
    }
    /**
     * The Modification type (ADD, DELETE, CHANGE)
     */
    val modificationType by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(1)
    }
    /**
     * The id of the mode record
     */
    val modeId by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(2)
    }
    /**
     * The mode name
     */
    val modeName by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(3)
    }
    /**
     * State of Group (Enabled or Disabled)
     */
    val groupState by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(4)
    }

    /**
     * Returns GROUP_MODE_INFORMATION_EVENT
     */
    override val eventTypeId: Int
        get() = Event.GROUP_MODE_INFORMATION_EVENT
}
