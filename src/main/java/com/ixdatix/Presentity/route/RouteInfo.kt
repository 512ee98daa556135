/*
 * Holds a route's id, active flag and name as read-only values. Changes go through Builder, which
 * starts empty or copied from a route and builds a new RouteInfo, using an empty name if none was
 * set.
 */
package com.ixdatix.Presentity.route

open class RouteInfo(val id: Int, val isActive: Boolean, val name: String) {

    class Builder() {
        var id = 0
        var isActive = false
        var name: String? = null

        constructor(basedOn: RouteInfo) : this() {
            setData(basedOn)
        }

        internal fun setData(basedOn: RouteInfo) {
            id = basedOn.id
            isActive = basedOn.isActive
            name = basedOn.name
        }

        fun build(): RouteInfo {
            return RouteInfo(id, isActive, name ?: "")
        }
    }
}
