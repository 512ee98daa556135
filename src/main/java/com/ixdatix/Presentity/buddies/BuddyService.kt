/*
 * Holds the user's buddy list by user id. It creates users through UserRegistry, marks them as
 * buddies, and requests monitoring for at most maxSearchHitsMonitored extensions. Every read and
 * write holds one lock, and buddies returns a copy, so callers can iterate it without the lock.
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.data.UserRegistry
import com.ixdatix.Presentity.extensions.clone

class BuddyService(private val userRegistry: UserRegistry) {
    companion object

    var isBuddiesLoaded: Boolean = false
        private set
    private val lock: Object = Object()
    /**
     * Extensions with a monitor request, counted against the cap. Entries leave only through
     * remove, because clear empties only _buddies.
     */
    private val _requestedMonitors: MutableMap<String, UserInfo?> = mutableMapOf()
    private val _buddies: MutableMap<Int, UserInfo> = mutableMapOf()

    val buddies: List<UserInfo>
        get() {
            synchronized(lock) {
                return _buddies.values.clone()
            }
        }

    fun getOrCreateBuddy(userId: Int, extension: String, monitorTag: String): UserInfo? {
        synchronized(lock) {
            val existing: UserInfo? = _buddies[userId]
            if (existing != null)
                return existing

            val buddyCount = _requestedMonitors.size
            val maxMonitored = PresentityApplication.instance().settings.maxSearchHitsMonitored
            // For example, with a cap of 5 and 5 extensions already held, a new buddy is still
            // created and stored, but without monitoring, and it is not added here.
            val monitor = !extension.isNullOrEmpty() && buddyCount < maxMonitored
            val buddy = userRegistry.getOrCreateUser(monitorTag, userId, extension, monitor)
            buddy.isBuddy = true
            _buddies[userId] = buddy
            if (monitor)
                _requestedMonitors.put(extension, buddy)

            return buddy
        }
    }

    fun getBuddy(extension: String): UserInfo? {
        synchronized(lock) {
            for (buddy in _buddies.values)
                // A linear scan that compares extensions ignoring case; buddies without a device
                // never match.
                if (extension.equals(buddy.device?.extension, ignoreCase = true)) return buddy

            return null
        }
    }

    fun remove(userId: Int) {
        synchronized(lock) {
            val user = _buddies.remove(userId)
            if (user == null) {
                // No buddy registered for this userId, nothing to remove
            } else {
                val extension = user.device?.extension
                if (!extension.isNullOrEmpty())
                    _requestedMonitors.remove(extension)
                user.isBuddy = false
                // Unregisters under the fixed tag "Buddy", whatever tag was passed to
                // getOrCreateBuddy.
                userRegistry.remove("Buddy", user)
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            _buddies.clear()
        }
    }
}
