package com.ixdatix.Presentity.telephony;

/**
 * Empty final class that declares no fields or methods.
 */
public final class TelephonyManagerKt {
}
