/*
 * Holds the signed-in user's extension, user id and company context guid behind one private lock,
 * so each getter, setter and reset reads or writes them consistently from any thread.
 */
package com.ixdatix.Presentity.core;

/**
 * The logged-on user of this app: extension, user id and company context. reset() clears it on
 * logout.
 */
public final class CurrentUserInfo {
    /**
     * A private lock object rather than this, so outside code that synchronizes on the instance
     * cannot block these accessors.
     */
    private final Object lock = new Object();
    private String extension = "";
    private int userId = 0;
    private String companyContextGuid = null;

    public String getExtension() {
        synchronized (lock) {
            return extension;
        }
    }

    public void setExtension(final String extension) {
        synchronized (lock) {
            // Null is stored as "", so getExtension never returns null; companyContextGuid, by
            // contrast, may be null.
            this.extension = extension == null ? "" : extension;
        }
    }

    public int getUserId() {
        synchronized (lock) {
            return userId;
        }
    }

    public void setUserId(final int userId) {
        synchronized (lock) {
            this.userId = userId;
        }
    }

    public String getCompanyContextGuid() {
        synchronized (lock) {
            return companyContextGuid;
        }
    }

    public void setCompanyContextGuid(final String companyContextGuid) {
        synchronized (lock) {
            this.companyContextGuid = companyContextGuid;
        }
    }

    /**
     * Zero or negative ids are unknown users, so they never match.
     */
    public boolean isCurrentUserId(final int id) {
        synchronized (lock) {
            return userId > 0 && userId == id;
        }
    }

    public void reset() {
        // Puts back the values the fields start with, so after logout isCurrentUserId is false for
        // every id.
        synchronized (lock) {
            extension = "";
            userId = 0;
            companyContextGuid = null;
        }
    }
}
