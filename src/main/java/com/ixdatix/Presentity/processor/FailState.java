/*
 * Failure states, either none or a locked account.
 */
package com.ixdatix.Presentity.processor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FailState {
    NONE,
    ACCOUNT_IS_LOCKED;

    /**
     * Kotlin enum entries list built from values().
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
