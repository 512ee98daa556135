package com.ixdatix.Presentity.groups

import com.ixdatix.Presentity.callhistory.ListViewItemBase

/**
 * A row of a group's history list: a call (GroupCallHistoryItemView) or a voicemail
 * (GroupVoicemailCallHistoryItemView).
 */
interface GroupHistoryItemView : ListViewItemBase
