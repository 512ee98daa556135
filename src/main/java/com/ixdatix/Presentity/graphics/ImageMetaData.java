/*
 * Immutable image width, height and quality, with a width-by-height label built once in the
 * constructor.
 */
package com.ixdatix.Presentity.graphics;

public final class ImageMetaData {
    private final String dimensions;
    private final int height;
    private final int quality;
    private final int width;

    public ImageMetaData(int width, int height, int quality) {
        this.width = width;
        this.height = height;
        this.quality = quality;
        // Built from the constructor arguments, so a width of 640 and a height of 480 give
        // "640x480".
        this.dimensions = width + "x" + height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getQuality() {
        return this.quality;
    }

    public final int getWidth() {
        return this.width;
    }

    public final String getDimensions() {
        return this.dimensions;
    }
}
