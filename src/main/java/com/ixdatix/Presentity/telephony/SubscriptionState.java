/*
 * Int constants for a subscription's lifecycle, from starting through started and stopping to
 * stopped or failed, with a singleton that names each value.
 */
package com.ixdatix.Presentity.telephony;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class SubscriptionState {
    public static final int FAILED = 5;
    public static final SubscriptionState INSTANCE = new SubscriptionState();
    public static final int STARTED = 2;
    public static final int STARTING = 1;
    public static final int STOPPED = 4;
    public static final int STOPPING = 3;
    /**
     * These aliases share their values with STOPPED and FAILED, so toString reports them as
     * "Stopped" and "Failed".
     */
    public static final int SUBSCRIPTION_CLOSED = STOPPED;
    public static final int SUBSCRIPTION_FAILED = FAILED;
    public static final int UNKNOWN = 0;

    private SubscriptionState() {
    }

    public final String toString(int subscriptionState) {
        switch (subscriptionState) {
            case 0:
                return "Unknown";
            case 1:
                return "Starting";
            case 2:
                return "Started";
            case 3:
                return "Stopping";
            case 4:
                return "Stopped";
            case 5:
                return "Failed";
            // Values outside 0 to 5, such as 6 or -1, give "Unsupported", unlike 0, which gives
            // "Unknown".
            default:
                return "Unsupported";
        }
    }

    /**
     * Marker annotation with source retention, so it is dropped at compile time and adds no
     * runtime checks.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubscriptionStates {
    }
}
