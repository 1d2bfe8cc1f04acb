/*
 * Stand-in for the USB (UVC) camera library com.lanmezo.uvc: the camera of an attached USB device.
 * No device is ever attached here, so nothing implements it.
 */
package com.lanmezo.uvc;

import android.view.Surface;

public interface Camera {

    void setPreviewDisplay(Surface surface);

    void setPreviewSize(int width, int height);

    /**
     * The size the camera settled on, or null.
     */
    Size getPreviewSize();

    void startPreview();

    void stopPreview();

    void updateCameraParams();

    /**
     * Frames come to the callback in the given pixel format; a null callback stops them.
     */
    void setFrameCallback(FrameCallback callback, int pixelFormat);

    /**
     * @param zoom in hundredths, 100 being no zoom
     */
    void setZoom(int zoom);

    int getZoom();

    void setAutoFocus(boolean autoFocus);
}
