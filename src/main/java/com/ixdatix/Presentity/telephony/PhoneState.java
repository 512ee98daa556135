/*
 * Byte constants for phone state, with a singleton that turns each one into a display name.
 */
package com.ixdatix.Presentity.telephony;

public final class PhoneState {
    public static final byte CLOSED = 2;
    public static final PhoneState INSTANCE = new PhoneState();
    public static final byte OPEN = 1;
    public static final byte UNKNOWN = 0;

    private PhoneState() {
    }

    public final String toString(byte phoneState) {
        switch (phoneState) {
            case 0:
                return "Unknown";
            case 1:
                return "Open";
            case 2:
                return "Closed";
            // Any byte outside 0 to 2 is shown as "Unknown", the same text that UNKNOWN itself
            // gives.
            default:
                return "Unknown";
        }
    }
}
