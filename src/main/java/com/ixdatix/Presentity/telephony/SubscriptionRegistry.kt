package com.ixdatix.Presentity.telephony

import com.ixdatix.Presentity.telephony.monitor.MonitorClient

/**
 * A helper class that manages the subscriptions to the phone status gateways.  Maintains a count of the number of
 * subscribers for each entity.
 */
class SubscriptionRegistry {
    /**
     * Maps each monitored extension to the list of monitor clients subscribed to it.
     *
     * Map    <ExtensionToMonitor, List<MonitorClients>
     */
    private val _subscriptions: MutableMap<String, MutableList<MonitorClient>>
    /**
     * Every read and write of _subscriptions and its lists happens while holding this lock.
     */
    private val _lock = Object()

    /**
     * Add the specified monitor class to the collection of tracked extension monitor clients.
     *
     * @param monitorToRegister
     * the monitor client that needs to be added to the list of monitors to notify regarding the monitor
     * @param extension
     * the subscribed extension
     * @return the number of registered monitors for the extension. If a client with the same monitor tag is already
     * registered, nothing is added and the current count is returned.
     */
    fun register(monitorToRegister: MonitorClient, extension: String): Int {
        synchronized(_lock) {
            var clientsForExtension = _subscriptions[extension]

            // If the clients list is null, then create a new list and add the client to it
            // otherwise, find out if the client is registered and if not add it to the existing client list
            if (clientsForExtension == null) {
                // The new list is stored in the map only after the client is added, so a first
                // register never leaves an empty entry.
                clientsForExtension = ArrayList()
            } else {
                // Check to see if a client with this monitor tag has not been registered yet.
                // This will keep multiple clients from being added that have the same monitor tag. Clients with
                // the same monitor tag are assumed to be just renewal calls.
                val monitorsCount = clientsForExtension.size
                for (index in 0 until monitorsCount) {
                    val clientMonitor = clientsForExtension[index]
                    // Tags are compared ignoring case, so "Mon1" and "mon1" count as the same
                    // client. A match returns the count unchanged.
                    if (monitorToRegister.monitorTag
                            .equals(clientMonitor.monitorTag, ignoreCase = true)
                    ) {
                        // Let's just assume that they are renewing the client.
                        return monitorsCount
                    }
                }
            }

            clientsForExtension.add(monitorToRegister)

            // Replaces any existing entry for the extension with the updated list.
            _subscriptions[extension] = clientsForExtension
            return clientsForExtension.size
        }
    }

    /**
     * Removes the subscription from the tracker.
     *
     * @param extension
     *            the subscribed extension
     * @param clientToUnregister
     *            the monitor client to remove, matched by its monitor tag
     * @return the count of extension subscriptions.
     */
    fun unregister(extension: String, clientToUnregister: MonitorClient): Int {
        synchronized(_lock) {
            // If we do not recognize the monitor then just return.
            val clientsForExtension = _subscriptions[extension] ?: return 0
            // Only the first client with a matching tag is removed.
            val monitorsCount = clientsForExtension.size
            for (index in 0 until monitorsCount) {
                val clientMonitor = clientsForExtension[index]
                if (clientToUnregister.monitorTag
                        .equals(clientMonitor.monitorTag, ignoreCase = true)
                ) {
                    clientsForExtension.removeAt(index)
                    // Stop here because removeAt shifts the later entries down. The loop bound was
                    // taken before the removal.
                    break
                }
            }
            // The extension stays in the map even when its list becomes empty, so later counts
            // return 0 through size.
            return clientsForExtension.size
        }
    }

    /**
     * Removes all trackers from the trackers collection.
     */
    fun clear() {
        synchronized(_lock) {
            // Each list is emptied before the map is cleared.
            for ((_, list) in _subscriptions) {
                list.clear()
            }
            _subscriptions.clear()
        }
    }

    /**
     * Given an extension, determine if any clients are registered and return the count (0 for all non successful return values).
     *
     * @param extension
     *            the extension for which to retrieve the subscription count
     * @return the number of clients registered to the specified extension
     */
    fun countSubscriptionsForExtension(extension: String?): Int {
        // A null or empty extension returns 0 without taking the lock.
        if (extension == null || extension.length == 0) {
            return 0
        }
        synchronized(_lock) {
            return _subscriptions[extension]?.size ?: 0
        }
    }

    init {
        // LinkedHashMap keeps extensions in the order they were first registered.
        _subscriptions = LinkedHashMap()
    }
}
