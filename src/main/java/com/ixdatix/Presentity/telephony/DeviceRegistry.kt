/*
 * Keeps a lock-guarded list of telephony devices keyed by extension, compared without case. add
 * replaces an entry with the same extension or appends a new one. Lookups and removal use the same
 * extension search, so a device with an empty extension is never found, replaced or removed.
 */
package com.ixdatix.Presentity.telephony

import com.ixdatix.Presentity.extensions.clone

class DeviceRegistry {

    private val _devices    = ArrayList<TelephonyManagerDevice>();

    /**
     * The lock is internal, so code in the module can synchronize on the same monitor around
     * several calls. JVM monitors are reentrant, so the nested locking in indexOf does not
     * deadlock.
     */
    internal val lock  : Any = Object();

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    public val devices : Array<TelephonyManagerDevice> get() = synchronized(lock) { _devices.toTypedArray(); }

    fun  add(device : TelephonyManagerDevice) : Unit {
        synchronized(lock) {
            val  index = indexOf(device.extension);
            if (index > -1) {
                // update existing entry
                _devices[index] = device;
            }
            else {
                _devices.add(device);
            }
        }
    }
    fun  remove(device : TelephonyManagerDevice) : Unit {
        synchronized(lock) {
            val  index = indexOf(device.extension);
            if (index > -1) {
                _devices.removeAt(index);
            }
        }
    }
    fun  get() : Collection<TelephonyManagerDevice> { synchronized(lock) { return _devices.clone() as Collection<TelephonyManagerDevice>; } }

    fun  find(device : TelephonyManagerDevice) : TelephonyManagerDevice? { synchronized(lock) {
        val index = indexOf(device.extension)
        return if (index > -1) { _devices[index] } else { null }; }
    }
    fun  findByExtension(extension : String) : TelephonyManagerDevice? {
        // An empty extension returns null at once, which agrees with indexOf never matching empty
        // extensions.
        if (extension.length == 0) return null;
        synchronized(lock) {
            val index = indexOf(extension);
            return if (index > -1) { _devices[index] }
            else                { null }
        }
    }
    fun  clear() { synchronized(lock) { _devices.clear(); } }
    fun  count() : Int { synchronized(lock) { return _devices.size; } }
    private fun  indexOf( extensionTag : String) : Int {
        synchronized(lock) {
            val len = _devices.size;
            for (i in 0 until len) {
                val testValue = _devices[i].extension;
                // skip devices with unset (empty) extension values
                if (testValue.length > 0 && testValue.equals(extensionTag, true))
                    return i;
            }
        }
        return -1;
    }
}
