/*
 * Exposes only a singleton instance behind a private constructor and has no other members.
 */
package com.ixdatix.Presentity.buddies;

public final class BuddyDetailsViewType {
    public static final BuddyDetailsViewType INSTANCE = new BuddyDetailsViewType();

    private BuddyDetailsViewType() {
    }
}
