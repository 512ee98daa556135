package com.ixdatix.Presentity.groups

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.PropertyChangedEvent
import com.ixdatix.Presentity.data.UserRegistry
import com.ixdatix.Presentity.telephony.TelephonyManager
import com.ixdatix.Presentity.telephony.TelephonyManagerDataServiceBase

/**
 * Holds the groups the user monitors, with their members, and subscribes each group's device
 * with the monitor tags it was requested for. Member users come from the UserRegistry, so a
 * colleague in several groups is one UserInfo. Group ids and extensions are compared ignoring
 * case. All state is guarded by lock; memberListChanged is raised outside of it.
 */
class GroupService(appContext: PresentityApplication, private val userRegistry: UserRegistry) : TelephonyManagerDataServiceBase() {
    companion object {
        /** GroupMemberListChange codes */
        const val MEMBER_ADDED = 1
        const val MEMBER_REMOVED = 2
    }

    private val lock = Any()
    private val _groups = ArrayList<GroupRecord>()

    /**
     * Raised with a GroupMemberListChange when a member is added to or removed from a group.
     */
    val memberListChanged = PropertyChangedEvent<GroupMemberListChange>()

    private class GroupRecord(
        val group: GroupInfo,
        val members: MutableList<GroupMemberInfo> = ArrayList(),
        val monitorTags: MutableList<String> = ArrayList())

    /**
     * A snapshot of all groups.
     */
    val allGroups: List<GroupInfo>
        get() = synchronized(lock) { _groups.map { it.group } }

    fun setTelephonyManager(telephonyManager: TelephonyManager?) {
        this.telephonyManager = telephonyManager
    }

    private fun findRecord(group: GroupInfo): GroupRecord? {
        return _groups.firstOrNull { it.group === group }
    }

    private fun findRecord(groupId: String, address: String): GroupRecord? {
        return _groups.firstOrNull {
            (groupId.isNotEmpty() && groupId.equals(it.group.id, true)) ||
                    (address.isNotEmpty() && address.equals(it.group.extension, true))
        }
    }

    /**
     * The group with this id, or null.
     */
    fun getGroup(groupId: String): GroupInfo? {
        synchronized(lock) {
            if (groupId.isEmpty()) return null
            return _groups.firstOrNull { groupId.equals(it.group.id, true) }?.group
        }
    }

    /**
     * The first group whose id equals groupId or whose extension equals address. An empty value
     * matches nothing, so getGroup("", address) looks up by address only.
     */
    fun getGroup(groupId: String, address: String): GroupInfo? {
        synchronized(lock) {
            return findRecord(groupId, address)?.group
        }
    }

    /**
     * Returns the known group, found by id (by address only when no id is given), or creates it
     * and subscribes its device. The tag is remembered so reinitMonitors can subscribe again.
     */
    fun getOrCreateGroup(groupId: String, address: String, monitorTag: String): GroupInfo {
        synchronized(lock) {
            val existing = if (groupId.isNotEmpty()) {
                _groups.firstOrNull { groupId.equals(it.group.id, true) }
            } else {
                findRecord("", address)
            }

            if (existing != null) {
                if (!existing.monitorTags.contains(monitorTag)) {
                    existing.monitorTags.add(monitorTag)
                    val device = existing.group.device
                    if (device != null) telephonyManager?.subscribe(monitorTag, device)
                }
                return existing.group
            }

            val group = GroupInfo(groupId, address)
            group.setDevice(telephonyManager?.subscribe(monitorTag, address, true, true))
            _groups.add(GroupRecord(group, monitorTags = arrayListOf(monitorTag)))
            return group
        }
    }

    /**
     * Returns the group's member for this user, adding the user to the group when it is not a
     * member yet. The user is found or created in the UserRegistry by id, or by extension when
     * the id is 0, and monitored when it has an extension.
     */
    fun getOrCreateMember(group: GroupInfo, userId: Int, extension: String, monitorTag: String): GroupMemberInfo {
        val member: GroupMemberInfo
        synchronized(lock) {
            val record = findRecord(group) ?: GroupRecord(group).also { _groups.add(it) }
            val user = userRegistry.getOrCreateUser(monitorTag, userId, extension, extension.isNotEmpty())
            val existing = record.members.firstOrNull { it.user === user }
            if (existing != null) return existing

            member = GroupMemberInfo(user, group)
            record.members.add(member)
        }
        memberListChanged(this, "members", GroupMemberListChange(MEMBER_ADDED, group, member))
        return member
    }

    fun removeMemberFromGroup(group: GroupInfo, member: GroupMemberInfo) {
        val removed = synchronized(lock) {
            findRecord(group)?.members?.remove(member) ?: false
        }
        if (removed) {
            memberListChanged(this, "members", GroupMemberListChange(MEMBER_REMOVED, group, member))
        }
    }

    /**
     * A snapshot of the group's members; empty for an unknown group.
     */
    fun getGroupMembers(groupId: String): List<GroupMemberInfo> {
        synchronized(lock) {
            if (groupId.isEmpty()) return listOf()
            return _groups.firstOrNull { groupId.equals(it.group.id, true) }?.members?.toList() ?: listOf()
        }
    }

    /**
     * The memberships of one user in all groups.
     */
    fun getGroupMembersForUserId(userId: Int): List<GroupMemberInfo> {
        synchronized(lock) {
            return _groups.flatMap { r -> r.members.filter { it.user.userId == userId } }
        }
    }

    /**
     * The memberships, in all groups, of the user with this extension.
     */
    fun getGroupMembersWithUserExtension(extension: String): List<GroupMemberInfo> {
        synchronized(lock) {
            if (extension.isEmpty()) return listOf()
            return _groups.flatMap { r -> r.members.filter { hasExtension(it, extension) } }
        }
    }

    /**
     * The groups that have the user with this extension as a member.
     */
    fun getGroupsForMemberWithExtension(extension: String): List<GroupInfo> {
        synchronized(lock) {
            if (extension.isEmpty()) return listOf()
            return _groups.filter { r -> r.members.any { hasExtension(it, extension) } }.map { it.group }
        }
    }

    fun getMemberWithExtension(groupId: String, extension: String): GroupMemberInfo? {
        synchronized(lock) {
            if (groupId.isEmpty() || extension.isEmpty()) return null
            return _groups.firstOrNull { groupId.equals(it.group.id, true) }?.members?.firstOrNull { hasExtension(it, extension) }
        }
    }

    private fun hasExtension(member: GroupMemberInfo, extension: String): Boolean {
        return extension.equals(member.user.device?.extension, true)
    }

    /**
     * Drops all groups and members. No unsubscribe is sent; the telephony manager is cleared
     * along with it.
     */
    fun clear() {
        synchronized(lock) {
            _groups.clear()
        }
    }

    //<editor-fold desc="TelephonyManagerDataServiceBase overrides">
    override fun reinitMonitors() {
        synchronized(lock) {
            val tm = telephonyManager ?: return
            for (record in _groups) {
                for (tag in record.monitorTags) {
                    val device = record.group.device
                    if (device != null) {
                        tm.subscribe(tag, device)
                    } else {
                        // The group was created before telephony was running
                        record.group.setDevice(tm.subscribe(tag, record.group.extension, true, true))
                    }
                }
            }
        }
    }
    //</editor-fold>
}
