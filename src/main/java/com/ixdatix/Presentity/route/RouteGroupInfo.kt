/*
 * A route entry that carries two extra ids: the pick-routes dialog activates trueId when the group
 * is checked and falseId when it is unchecked. Its Builder copies every field and lets only
 * isActive change.
 */
package com.ixdatix.Presentity.route

class RouteGroupInfo(id: Int, isActive: Boolean, name: String, val trueId: Int, val falseId: Int) :
    RouteInfo(id, isActive, name) {

    class Builder(basedOn: RouteGroupInfo) {
        private var id = basedOn.id
        private var isActive = basedOn.isActive
        private var name = basedOn.name
        private var falseId = basedOn.falseId
        private var trueId = basedOn.trueId

        fun setActive(current: Boolean) {
            this.isActive = current
        }

        fun build() = RouteGroupInfo(id, isActive, name, trueId, falseId)
    }
}
