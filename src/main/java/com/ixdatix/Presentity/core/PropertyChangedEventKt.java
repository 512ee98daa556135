/*
 * Declares an empty final class with only the implicit public constructor.
 */
package com.ixdatix.Presentity.core;

public final class PropertyChangedEventKt {
}
