/*
 * An immutable width and height pair handed to image loading to set the target size.
 */
package com.ralnevan.global.android.image;

/**
 * The size to scale a loaded image to. A height of 0 keeps the image's aspect ratio.
 */
public class ImageOptions {
    private final int width;
    private final int height;

    public ImageOptions(int width) {
        // Width only, so new ImageOptions(100) asks for an image 100 wide with height 0.
        this(width, 0);
    }

    public ImageOptions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
