/*
 * Holds only a shared singleton instance; the private constructor blocks any other instances.
 */
package com.ixdatix.Presentity;

public final class MediaPlayerState {
    public static final MediaPlayerState INSTANCE = new MediaPlayerState();

    private MediaPlayerState() {
    }
}
