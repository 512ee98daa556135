/*
 * Declares an empty interface with no methods for implementers to provide.
 */
package com.ixdatix.Presentity;

public interface DestinationTypeView {
}
