package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.data.UserInfo

/**
 * The loaded details of one buddy, as posted by BuddyDetailsLiveData.
 */
class BuddyDetailsViewData(val user: UserInfo)
