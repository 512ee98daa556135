/*
 * Singleton that maps a type byte to an image type; every input byte yields 1.
 */
package com.ixdatix.Presentity.graphics;

public final class ImageType {
    public static final ImageType INSTANCE = new ImageType();

    private ImageType() {
    }

    public final byte fromTypeId(byte type) {
        return 1;
    }
}
