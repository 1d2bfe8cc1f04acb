/*
 * Stand-in for the USB (UVC) camera library com.lanmezo.uvc: receives the frames of a USB camera.
 * No camera is ever attached here, so no frame comes.
 */
package com.lanmezo.uvc;

import java.nio.ByteBuffer;

public interface FrameCallback {

    void onFrame(ByteBuffer frame);
}
