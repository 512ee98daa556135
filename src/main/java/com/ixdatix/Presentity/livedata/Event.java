package com.ixdatix.Presentity.livedata;

public class Event {
    private final Object content;
    private boolean hasBeenHandled;

    public Event(Object content) {
        this.content = content;
    }

    /**
     * Gives out the content only once; every later call returns null.
     */
    public final Object getContentIfNotHandled() {
        if (this.hasBeenHandled) {
            return null;
        }
        this.hasBeenHandled = true;
        return this.content;
    }
}
