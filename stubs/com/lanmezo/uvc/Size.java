/*
 * Stand-in for the USB (UVC) camera library com.lanmezo.uvc: a preview size in pixels.
 */
package com.lanmezo.uvc;

public final class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
