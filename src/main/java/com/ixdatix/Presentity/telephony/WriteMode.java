/*
 * Byte constants for read-only or read-write mode, with a singleton that gives their names.
 */
package com.ixdatix.Presentity.telephony;

public final class WriteMode {
    public static final byte READONLY = 0;
    public static final byte READ_WRITE = 1;
    public static final WriteMode INSTANCE = new WriteMode();

    private WriteMode() {
    }

    public final String toString(byte writeMode) {
        switch (writeMode) {
            case 0:
                return "ReadOnly";
            case 1:
                return "ReadWrite";
            // Unknown bytes fall back to "ReadOnly", so 2 or -1 give the same text as READONLY.
            default:
                return "ReadOnly";
        }
    }
}
