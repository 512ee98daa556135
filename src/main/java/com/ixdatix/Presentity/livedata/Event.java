/*
 * Wraps a value so that only the first read returns it.
 */
package com.ixdatix.Presentity.livedata;

public class Event<T> {
    private final T content;
    private boolean hasBeenHandled;

    public Event(T content) {
        this.content = content;
    }

    public final T getContentIfNotHandled() {
        if (this.hasBeenHandled) {
            return null;
        }
        // The event is marked handled before returning, so every later call gets null even when
        // the content itself was null.
        this.hasBeenHandled = true;
        return this.content;
    }
}
