/*
 * Predicate deciding whether a given DynamicField matches.
 */
package com.ixdatix.Presentity.data;

public interface DynamicFieldFilter {

    boolean matches(DynamicField field);
}
