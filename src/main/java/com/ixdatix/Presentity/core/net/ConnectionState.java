/*
 * Lists connection state codes 0 to 6 and turns a code into a display name through the singleton
 * INSTANCE, since toString takes a code and is not static.
 */
package com.ixdatix.Presentity.core.net;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ConnectionState {

    /**
     * Source-retained marker for int parameters that hold these codes; nothing checks the value at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionStates {
    }

    public static final int UNKNOWN = 0;
    public static final int DISCONNECTING = 1;
    public static final int DISCONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;
    public static final int CONNECTION_FAILED = 5;
    public static final int RECONNECTING = 6;

    public static final ConnectionState INSTANCE = new ConnectionState();

    private ConnectionState() {

    }

    public final String toString(final @ConnectionStates int connectionState) {
        // A value outside 0 to 6 matches no case and keeps this default, so 9 also yields
        // "Unknown".
        String result = "Unknown";

        switch (connectionState) {
            case 0: {
                result = "Unknown";
                break;
            }

            case 1: {
                result = "Disconnecting";
                break;
            }

            case 2: {
                result = "Disconnected";
                break;
            }

            case 3: {
                result = "Connecting";
                break;
            }

            case 4: {
                result = "Connected";
                break;
            }

            case 5: {
                // The returned name joins the words with no separator, unlike the constant name
                // CONNECTION_FAILED.
                result = "ConnectionFailed";
                break;
            }

            case 6: {
                result = "Reconnecting";
                break;
            }
        }

        return result;
    }
}
