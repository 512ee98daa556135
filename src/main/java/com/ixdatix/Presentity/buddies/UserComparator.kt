/*
 * Orders users by displayname with a Collator, so sorting follows the rules of the default locale
 * that was current when the comparator was created.
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.data.UserInfo
import java.text.Collator
import java.util.Comparator

class UserComparator : Comparator<UserInfo> {
    private val collator = Collator.getInstance()

    override fun compare(user1: UserInfo, user2: UserInfo): Int {
        return collator.compare(user1.displayname, user2.displayname)
    }
}
