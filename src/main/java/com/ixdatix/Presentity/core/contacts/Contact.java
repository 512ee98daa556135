package com.ixdatix.Presentity.core.contacts;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

/**
 * A contact of the device's contact book as found by a phone number lookup. phones holds the
 * contact's numbers that matched the lookup.
 */
public final class Contact {
    private final String displayName;
    private final Uri thumbnailUri;
    private final Bitmap profileImage;
    private final List<Phone> phones;

    public Contact(String displayName, Uri thumbnailUri, Bitmap profileImage, List<Phone> phones) {
        this.displayName = displayName;
        this.thumbnailUri = thumbnailUri;
        this.profileImage = profileImage;
        this.phones = phones;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final boolean getHasDisplayName() {
        return this.displayName != null && !this.displayName.isEmpty();
    }

    public final Uri getThumbnailUri() {
        return this.thumbnailUri;
    }

    /**
     * Null when the contact has no photo or the lookup was made without loading images.
     */
    public final Bitmap getProfileImage() {
        return this.profileImage;
    }

    public final List<Phone> getPhones() {
        return this.phones;
    }

    public static final class Phone {
        private final String number;
        private final String typeLabel;

        public Phone(String number, String typeLabel) {
            this.number = number;
            this.typeLabel = typeLabel;
        }

        public final String getNumber() {
            return this.number;
        }

        /**
         * The localized label of the number's type, e.g. "Mobile", or the custom label.
         */
        public final String getTypeLabel() {
            return this.typeLabel;
        }
    }
}
