package com.ixdatix.Presentity.groups

/**
 * One row of the group list: the group, its members and the current user's membership, which is
 * null when the user is not a member.
 */
class GroupViewInfo(
    val group: GroupInfo,
    val members: List<GroupMemberInfo>,
    val currentUserMember: GroupMemberInfo?
)
