/*
 * Records one change to a group's member list as an Int code, with the group and member it
 * concerns; only the code is readable from outside.
 */
package com.ixdatix.Presentity.groups

class GroupMemberListChange(
    val change: Int,
    private val group: GroupInfo,
    private val member: GroupMemberInfo
)
