package com.ixdatix.Presentity.data

import com.ixdatix.Presentity.telephony.TelephonyManager
import com.ixdatix.Presentity.telephony.TelephonyManagerDataServiceBase
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice

/**
 * Caches each user with the monitor tags subscribed for it, so a tag is subscribed once per user
 * and every tag can be subscribed again in reinitMonitors. _knownUsers is only touched while
 * holding lock.
 */
public class UserRegistry(): TelephonyManagerDataServiceBase() {
    private val lock = Any()
    private val _knownUsers = ArrayList<UserRecord>()

    companion object

    //<editor-fold desc="UserRecord">
    private class UserRecord(
        val user: UserInfo,
        val monitorTags: MutableList<String> = ArrayList()) {

        constructor(user: UserInfo, monitorTag: String) : this(user) {
            monitorTags.add(monitorTag)
        }
    }
    //</editor-fold>

    //<editor-fold desc="public methods">
    /**
     * This should only be called from within a synchronized block
     */
    private fun internalGetUser(userId: Int, extension: String): UserRecord? {
        // Kotlin's synchronized is reentrant, so callers that already hold lock can call this.
        return synchronized(lock) {
            var user = _knownUsers.firstOrNull {
                // A positive userId matches by ID. Otherwise a non-empty extension matches the
                // device extension, ignoring case. The first match in insertion order wins. An ID
                // of zero or less with an empty extension matches nothing.
                if (userId > 0 && userId == it.user.userId) {
                    true
                } else {
                    extension.isNotEmpty() && extension.equals(it.user.device?.extension, true)
                }
            }

            // If the user has no valid ID, add the ID
            if (user != null && user.user.userId <= 0 && userId > 0) {
                // This changes the shared UserInfo, so callers already holding that object see the
                // new ID.
                user.user.userId = userId
            }

            return@synchronized user
        }
    }

    /**
     * Attempts to retrieve user information based on the provided userId or extension
     */
    fun getUser(userId: Int, extension: String): UserInfo? {
        return synchronized(lock) {
            return@synchronized internalGetUser(userId, extension)?.user
        }
    }

    /**
     * Attempts to get or create a user based on the information provided
     */
    fun getOrCreateUser(
        monitorTag: String,
        userId: Int,
        extension: String = "",
        forceMonitor: Boolean = false): UserInfo {

        return synchronized(lock) {
            var user = internalGetUser(userId, extension)

            if (user == null) {
                // This is a new user
                val tm = telephonyManager
                // With no telephonyManager the device is null. The user is then cached without a
                // device, later tags are never subscribed, and reinitMonitors skips the user.
                val device = tm?.subscribe(monitorTag, extension, forceMonitor)
                val userInfo = UserInfo(userId, device)
                val userRecord = UserRecord(userInfo, monitorTag)

                _knownUsers.add(userRecord)

                return@synchronized userInfo
            } else {
                // The user already exists.
                // Check the monitor tag
                val findTag = user.monitorTags.firstOrNull { it == monitorTag }
                // A repeated tag is ignored, so getOrCreateUser can be called again with the same
                // tag without subscribing twice.
                if (findTag == null) {
                    // There is no monitor currently associated with this tag
                    user.monitorTags.add(monitorTag)

                    val device = user.user.device
                    if (device != null) {
                        // We already have the device to monitor
                        // Subscribe with the currently monitored device
                        val tm = telephonyManager
                        tm?.subscribe(monitorTag, device)
                    }
                }

                return@synchronized user.user
            }
        }
    }

    fun remove(monitorTag: String, user: UserInfo) {

    }

    /**
     * Removes all cached users
     */
    fun clear() {
        synchronized(lock) {
            // Only drops the cached records. No unsubscribe call is made here.
            _knownUsers.clear()
        }
    }
    //</editor-fold>

    //<editor-fold desc="TelephonyManagerDataServiceBase overrides">
    override fun reinitMonitors() {
        synchronized(lock) {
            val tm = telephonyManager

            if (tm != null) {
                // Subscribes every tag of every record again. Records without a device are
                // skipped, and nothing happens without a telephonyManager.
                _knownUsers.forEach { record ->
                    record.monitorTags.forEach {
                        val device = record.user.device
                        if (device != null) {
                            tm.subscribe(it, device)
                        }
                    }
                }
            }
        }
    }
    //</editor-fold>
}
