package com.ixdatix.Presentity.groups

/// <summary>
/// Basic group info structure.
/// </summary>
class GroupListViewData internal constructor(

        val group: GroupInfo,
        val members: List<GroupMemberInfo>
)
