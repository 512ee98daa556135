package com.ixdatix.Presentity.groups

/**
 * Sent to GroupMemberLogonStateChangedListener when a member's logon state changes.
 */
class GroupStateChangedEventArgs(val groupId: String, val member: GroupMemberInfo)
