/*
 * Keeps per-instance buddy search results, mapping each search instance id to the users and groups
 * it produced, and caps how many users across all searches are registered for monitoring.
 * getOrCreateUser and getOrCreateGroup lazily create the SearchResult for an instance and return
 * the same object on repeated calls with the same ids. clear tears down one instance, or
 * everything when the id is zero or below. All access goes through one lock.
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.data.UserRegistry
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.groups.GroupService
import com.ixdatix.Presentity.groups.UnmonitoredGroup

class BuddySearchService(private val userRegistry: UserRegistry,
                         private val groupService: GroupService) {
    companion object

    private val lock = Object()
    /**
     * Extensions that had monitoring requested, shared across every search instance. Its size is
     * what the monitoring cap counts.
     */
    private val _requestedMonitors = mutableMapOf<String, UserInfo>()
    private val _searchResults = mutableMapOf<Int, SearchResult>()

    fun getSearchResult(instanceId: Int): SearchResult? {
        synchronized(lock) { return _searchResults[instanceId] }
    }

    fun getOrCreateUser(monitorTag: String, instanceId: Int, userId: Int, extension: String): UserInfo {
        synchronized(lock) {
            val searchResult = _searchResults.getOrPut(instanceId, { SearchResult(instanceId) })
            val existing = searchResult.buddies[userId]
            if (existing != null)
                return existing

            val buddyCount = _requestedMonitors.size
            val maxMonitored = PresentityApplication.instance().settings.maxSearchHitsMonitored
            // Monitoring is requested only for a non-empty extension while fewer than maxMonitored
            // are held. For example, with a cap of 10 and 10 held, the eleventh user is created
            // unmonitored and not recorded here.
            val monitor = !(extension.isNullOrEmpty() || buddyCount >= maxMonitored)
            val user = userRegistry.getOrCreateUser(monitorTag, userId, extension, monitor)
            searchResult.buddies[userId] = user
            if (monitor)
                _requestedMonitors[extension] = user

            return user
        }
    }

    fun getOrCreateGroup(monitorTag: String, instanceId: Int, groupId: String): UnmonitoredGroup {
        synchronized(lock) {
            val searchResult = _searchResults.getOrPut(instanceId, { SearchResult(instanceId) })
            val existing = searchResult.groups[groupId]
            if (existing != null)
                return existing

            val group = UnmonitoredGroup(groupId)
            searchResult.groups[groupId] = group
            return group
        }
    }

    fun clear(monitorTag: String, instanceId: Int) {
        synchronized(lock) {
            if (instanceId > 0) {
                val searchResult = _searchResults.remove(instanceId) ?: return
                // The buddies are copied before the maps are cleared, so the loop below can still
                // unregister each one.
                val buddies = searchResult.buddies.values.clone()
                searchResult.buddies.clear()
                searchResult.groups.clear()
                for (buddy in buddies) {
                    userRegistry.remove(monitorTag, buddy)
                    val ext = buddy.device?.extension
                    if (!ext.isNullOrEmpty())
                        _requestedMonitors.remove(ext)
                }
            } else {
                // For ids of zero or less, every instance's results and all monitor requests are
                // dropped, but no user is removed from the registry.
                _searchResults.clear()
                _requestedMonitors.clear()
            }
        }
    }
}
