/*
 * Keeps the API version in one process-wide VersionInfo holder and derives feature checks from it.
 * Reads and writes of the version go through a shared static lock, and each feature getter
 * compares the current number to a fixed threshold. A later setVersionNumber call therefore
 * changes what every getter returns. Until a nonzero value is set, the version stays at 6.0.
 */
package com.ixdatix.Presentity.core.configuration;

import kotlin.Unit;

public final class API {
    public final static API INSTANCE = new API();
    /**
     * Single lock shared by every VersionInfo, guarding both apiVersion and the static
     * versionInfoChecked flag.
     */
    private final static Object LOCK = new Object();

    private final static VersionInfo version = new VersionInfo();
    public final static VersionInfo versionInfo = version;
    private static boolean versionInfoChecked = false;

    private API() {
    }

    public static VersionInfo getVersionInfo() {
        return version;
    }

    public static final class VersionInfo {
        private double apiVersion = 6.0d;

        public final double getVersionNumber() {
            synchronized (LOCK) {
                return this.apiVersion;
            }
        }

        public final void setVersionNumber(final double value) {

            // Zero is ignored before locking, leaving both the version and the checked flag as
            // they were.
            if (value == 0.0d) {
                return;
            }

            synchronized (LOCK) {

                // Both branches end with versionInfoChecked true; only a differing value, such as
                // 8.0 over 6.0, replaces apiVersion.
                if (value == this.apiVersion) {
                    if (!versionInfoChecked)
                        versionInfoChecked = true;
                } else {
                    this.apiVersion = value;
                    versionInfoChecked = true;
                }

                Unit unit = Unit.INSTANCE;
            }
        }

        public final boolean getSupportDialing() {
            // Strict comparison: the default 6.0 gives false, while 6.5 gives true.
            return this.getVersionNumber() > 6.0d;
        }

        public final boolean getUseCallHistory() {
            return this.getVersionNumber() >= 4.0d;
        }

        public final boolean getShowVoicemailMenu() {
            // Exact inverse of getUseCallHistory, so at 3.9 this is true and at 4.0 call history
            // is used instead.
            return this.getVersionNumber() < 4.0d;
        }

        public final boolean getSupportPhotoDownload() {
            return this.getVersionNumber() > 6.0d;
        }

        public final boolean getSupportBuddyDetails() {
            return this.getVersionNumber() > 6.0d;
        }

        public final boolean  getSupportDivertOthers() {
            return this.getVersionNumber() >= 8.0d;
        }

        public final boolean getSupportSearchBuddies() {
            return this.getVersionNumber() >= 4.0d;
        }

        public final boolean getSupportsTickets() {
            return this.getVersionNumber() >= 3.0d;
        }

        public final boolean getSupportsDiversionMessage() {
            return this.getVersionNumber() > 13.0d;
        }

        public final boolean getSupportsMessageSetStatus() {
            return this.getVersionNumber() > 34.0d;
        }

        public final boolean getSupportsSmartCallRecording() {
            return this.getVersionNumber() > 34.0d;
        }
    }
}
