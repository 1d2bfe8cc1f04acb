/*
 * Stand-in for the USB (UVC) camera library com.lanmezo.uvc: an attached USB camera. No device is
 * ever attached here (DeviceManager.getDevice() is null), so nothing implements it.
 */
package com.lanmezo.uvc;

public interface Device {

    boolean isConnected();

    boolean hasPermission();

    /**
     * Asks the user for access to the device; the answer comes to the DeviceListeners.
     */
    void requestPermission();

    Camera getCamera();
}
