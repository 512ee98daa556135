/*
 * Empty singleton with one shared instance and a private constructor.
 */
package com.ixdatix.Presentity.processor;

public final class Actions {
    public static final Actions INSTANCE = new Actions();

    private Actions() {
    }
}
