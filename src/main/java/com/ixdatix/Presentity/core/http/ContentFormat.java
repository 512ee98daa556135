/*
 * Defines two byte format codes, 1 for text and 2 for binary, plus a singleton.
 */
package com.ixdatix.Presentity.core.http;

public final class ContentFormat {
    public final static byte TEXT = 1;
    public final static byte BINARY = 2;

    public static final ContentFormat INSTANCE = new ContentFormat();

    private ContentFormat() {

    }
}
