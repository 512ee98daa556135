package com.ixdatix.Presentity.core.net

import android.os.Parcel
import android.os.Parcelable

/**
 * Thread-safe list of the external service endpoints. Readers get copies, never the live list.
 */
class EndpointRegistry() : Parcelable {
    private val lock = Any()
    private val _services: MutableList<Endpoint> = mutableListOf()

    constructor(parcel: Parcel) : this() {
        parcel.readTypedList(_services, Endpoint.CREATOR)
    }

    val services: List<Endpoint>
        get() = synchronized(lock) { _services.toList() }

    fun add(endpoint: Endpoint) {
        synchronized(lock) { _services.add(endpoint) }
    }

    fun add(endpoints: Collection<Endpoint>) {
        synchronized(lock) { _services.addAll(endpoints) }
    }

    fun set(endpoints: Collection<Endpoint>) {
        // Copied first, so a registry can be set from its own services.
        val copy = endpoints.toList()
        synchronized(lock) {
            _services.clear()
            _services.addAll(copy)
        }
    }

    fun count(): Int = synchronized(lock) { _services.size }

    fun getServicesOfType(type: Int): List<Endpoint> =
        synchronized(lock) { _services.filter { it.type == type } }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(services)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EndpointRegistry> = object : Parcelable.Creator<EndpointRegistry> {
            override fun createFromParcel(parcel: Parcel): EndpointRegistry = EndpointRegistry(parcel)

            override fun newArray(size: Int): Array<EndpointRegistry?> = arrayOfNulls(size)
        }
    }
}
