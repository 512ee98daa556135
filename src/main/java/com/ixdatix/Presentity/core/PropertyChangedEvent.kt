package com.ixdatix.Presentity.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A property-changed event: handlers get the sender, the property name and the new value.
 * Handlers may be added, removed and invoked from any thread (timers and worker threads fire it).
 */
class PropertyChangedEvent<T> {
    private val handlers = CopyOnWriteArrayList<(Any, String, T?) -> Unit>()

    fun add(handler: (Any, String, T?) -> Unit) {
        handlers.add(handler)
    }

    fun remove(handler: (Any, String, T?) -> Unit) {
        handlers.remove(handler)
    }

    operator fun plusAssign(handler: (Any, String, T?) -> Unit) {
        add(handler)
    }

    operator fun invoke(sender: Any, propertyName: String, value: T?) {
        for (handler in handlers) {
            handler(sender, propertyName, value)
        }
    }
}
