/*
 * Empty final class that declares no fields or methods.
 */
package com.ixdatix.Presentity.telephony;

public final class CallRegistryKt {
}
