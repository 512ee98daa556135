package com.ixdatix.Presentity.telephony.event

/**
 * A subscription event that allows an application to monitor the statuses of selected Agents or Groups
 * in real-time.
 */
class GroupInfoEvent(name: String, vararg params: String) : Event(name, *params) {

    /**
     * The address (can be extension or phantom number)
     */
    val address by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(0)
    }
    /**
     * The action
     */
    val action by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(1)
    }
    /**
     * The Group address name
     */
    val groupAddress by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(2)
    }
    /**
     * The group Name
     */
    val groupName by lazy(LazyThreadSafetyMode.NONE) {
        getParameterValue(3)
    }
    /**
     * The login state (LoggedOn, LoggedOff)
     */
    val loginState by lazy(LazyThreadSafetyMode.NONE) {
        // isLoggedIn is true only for "LoggedOn" in any case. "LoggedOff", an empty string and any
        // other value all give false.
        getParameterValue(4)
    }
    /**
     * If the device category equals Group, indicates the Group Id, if not, indicates the Agent Id
     */
    val groupIdOrAgentId by lazy(LazyThreadSafetyMode.NONE) {
        // Whether this is a group id or an agent id depends on deviceCategory at position 7.
        // Position 6 is skipped.
        getParameterValue(5)
    }
    /**
     * The device category
     */
    val deviceCategory by lazy(LazyThreadSafetyMode.NONE) {
        // isEventForGroup is true if this category is "Group" in any case, or if address equals
        // groupAddress ignoring case. Either test alone is enough.
        getParameterValue(7)
    }
    /**
     * Checks to see if the agent is logged on
     * @return true for logged on, otherwise false
     */
    val isLoggedIn:Boolean
        get() { return loginState.equals("LoggedOn", ignoreCase = true) }
    /**
     * Checks to see if this event is for the group if so
     * @return true if this is a group address event
     */
    val isEventForGroup:Boolean
        get() { return  address.equals(groupAddress, ignoreCase = true) || "Group".equals(deviceCategory, ignoreCase=true) }
    /**
     * Returns GROUP_INFORMATION_EVENT
     */
    override val eventTypeId: Int
        get() = Event.GROUP_INFORMATION_EVENT

    /**
     * Leaves out the id and the category, so two events that differ only there log the same.
     */
    override fun toString(): String {
        return "${name} [${address}] [${action}] [${groupAddress}] [${groupName}] [${loginState}]"
    }
}
