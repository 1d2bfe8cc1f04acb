/*
 * Stand-in for the USB (UVC) camera library com.lanmezo.uvc: what DeviceManager tells of USB
 * cameras. No camera is ever attached here, so the listeners are never called.
 */
package com.lanmezo.uvc;

public interface DeviceListener {

    void onDeviceAttached(Device device);

    void onDeviceDetached(Device device);

    void onDevicePermissionGranted(Device device);

    void onDevicePermissionDenied(Device device);
}
