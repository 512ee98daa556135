/*
 * Declares a final class with no members beyond the implicit constructor.
 */
package com.ixdatix.Presentity;

public final class DiversionStatusChangedEventArgs {
}
