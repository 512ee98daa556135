/*
 * Groups push filters by their filterKey under a bit index and a mutable on/off value. Adding a
 * filter whose key is already present replaces the earlier one, and lookups by key and id go
 * through PushFilter.containsValue.
 */
package com.ixdatix.Presentity.data

class PushConfig
{
    var value = false
    val bitIndex: Int
    private val filters: MutableMap<String, PushFilter>
    constructor(bitIndex: Int)
    {
        filters = mutableMapOf<String, PushFilter>()
        this.bitIndex=bitIndex
    }

    fun addFilter(filter: PushFilter)
    {
        this.filters[filter.filterKey] = filter
    }

    fun hasFilterOfType(filterKey: String): Boolean {
        return this.filters.containsKey(filterKey)
    }

    fun hasFilterKeyWithId(filterKey: String, filterId: String): Boolean {
        val f = this.filters[filterKey]
        return f?.containsValue(filterId) ?: false
    }

    companion object

}
