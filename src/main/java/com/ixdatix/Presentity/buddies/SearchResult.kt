/*
 * Groups the buddies found by a search, keyed by Int, and the unmonitored groups, keyed by String.
 * Both default to insertion-ordered maps.
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.groups.UnmonitoredGroup
import java.util.LinkedHashMap

class SearchResult(private val index: Int, val buddies: MutableMap<Int, UserInfo> = LinkedHashMap(), val groups: MutableMap<String, UnmonitoredGroup> = LinkedHashMap())
