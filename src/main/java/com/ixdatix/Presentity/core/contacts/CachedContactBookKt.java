package com.ixdatix.Presentity.core.contacts;

/**
 * Empty final class with no members; nothing can extend it.
 */
public final class CachedContactBookKt {
}
