/*
 * Stand-in for the USB (UVC) camera library com.lanmezo.uvc, which drives a camera plugged into
 * the device through a native USB video stack. No such device or stack exists here, so this
 * manager reports that no USB camera is attached: getDevice() is null and no listener is ever
 * told of an attachment.
 */
package com.lanmezo.uvc;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DeviceManager {

    private static DeviceManager instance;

    private final Set<DeviceListener> listeners = new CopyOnWriteArraySet<>();

    public static synchronized DeviceManager instance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    private DeviceManager() {
    }

    public void addDeviceListener(DeviceListener listener) {
        listeners.add(listener);
    }

    public void removeDeviceListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts watching for USB cameras. There is no USB video stack here, so there is nothing to
     * watch and no camera is ever found.
     */
    public void start() {
    }

    public void stop() {
    }

    /**
     * The attached USB camera, or null: there is none.
     */
    public Device getDevice() {
        return null;
    }
}
