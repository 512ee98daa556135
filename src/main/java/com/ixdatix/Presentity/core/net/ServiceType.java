/*
 * Maps service type ids to display names and to supported ids, and the telephony manager type is
 * the only one it knows.
 */
package com.ixdatix.Presentity.core.net;

public final class ServiceType {
    public final static int UNSUPPORTED = -1;
    public final static int TELEPHONY_MANAGER = 1;

    public static final ServiceType INSTANCE = new ServiceType();

    private ServiceType() {
    }

    /**
     * Any other id, including UNSUPPORTED itself, falls to the default and yields "Unsupported".
     */
    public final String toString(final int serviceTypeId) {
        String result;
        switch (serviceTypeId) {
            case TELEPHONY_MANAGER:
                result = "TELEPHONYMANAGER";
                break;
            default:
                result = "Unsupported";
        }

        return result;
    }

    /**
     * Returns 1 for the telephony manager id and -1 for every other input, so 0 or 7 both map to
     * UNSUPPORTED.
     */
    public static int fromTypeId(final int serviceTypeId) {
        int result;

        switch (serviceTypeId) {
            case TELEPHONY_MANAGER:
                result = 1;
                break;
            default:
                result = ServiceType.UNSUPPORTED;
        }

        return result;
    }
}
