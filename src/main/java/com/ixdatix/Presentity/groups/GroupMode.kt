package com.ixdatix.Presentity.groups

/**
 * One mode of a group (for example open, closed, night). A state of "unavailable" means the
 * group takes no calls in this mode, and it is shown red.
 */
class GroupMode(val id: String, val title: String, val state: String) {

    override fun toString(): String {
        return "mode-id:$id, title:$title, state:$state"
    }

    companion object {
        /** Shown while a group reports no active mode. */
        val defaultOpenMode = GroupMode("", "Open", "available")

        /** Sent as the mode id to let the schedule choose the group's mode again. */
        val resetToSchedule = GroupMode("-1", "Schedule", "")

        fun fromString(id: String, description: String, state: String): GroupMode {
            return GroupMode(id, description, state)
        }
    }
}
