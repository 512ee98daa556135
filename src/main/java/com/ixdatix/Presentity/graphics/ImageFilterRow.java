/*
 * Immutable row that holds a user id, an extension and a hash, with the id also kept as text.
 */
package com.ixdatix.Presentity.graphics;

public final class ImageFilterRow {
    private final String extension;
    private final String hash;
    private final String userIdString;
    private final int userid;

    public ImageFilterRow(int userid, String extension, String hash) {
        this.userid = userid;
        this.extension = extension;
        this.hash = hash;
        // Ids of zero or below become an empty string, so 42 gives "42", while 0 or -1 give "".
        this.userIdString = userid <= 0 ? "" : String.valueOf(userid);
    }

    public final String getExtension() {
        return this.extension;
    }

    public final String getHash() {
        return this.hash;
    }

    public final int getUserid() {
        return this.userid;
    }

    public final String getUserIdString() {
        return this.userIdString;
    }

    /**
     * A null extension falls back to an empty string, so this method never returns null.
     */
    public String toString() {
        String extension = this.extension;
        if (extension != null) {
            return extension;
        }
        return "";
    }
}
