/*
 * Tracks a location-sharing request driven by data-channel actions. LOCATION activates it and
 * turns the payload into a Location that is kept and posted on the Rtcc bus. Deny actions
 * deactivate it, and accept or enter actions extend it. While active, a one-minute Handler timeout
 * is pending; when it fires, the request stops and is no longer the initial one. Every switch
 * between active and inactive posts an empty Event so listeners can re-read isActive.
 */
package com.lanmezo.universal.internal.model;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Rtcc;

public class GpsRequest {

    static final EnumSet<DataChannelAction> locationActions = EnumSet.of(
            DataChannelAction.LOCATION,
            DataChannelAction.LOCATION_POPUP_ACCEPT,
            DataChannelAction.LOCATION_SERVICES_ENTER,
            DataChannelAction.LOCATION_SERVICES_ACCEPT,
            DataChannelAction.LOCATION_POPUP_DENY,
            DataChannelAction.LOCATION_SERVICES_DENY);

    private boolean active = false;
    private boolean initialRequest = true;
    private Location lastLocation;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so this object must be built
     * on a thread that has one. Message code 1 is the timeout.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the timeout clears this and nothing sets it back, so after one timeout no later
            // request counts as initial.
            initialRequest = false;
            stop();
        }
    };

    void onAction(final DataChannelAction action, final String payload) {
        switch (action) {
            case LOCATION:
                // Starting before applying means that on the first fix, the empty activation Event
                // is posted before the location Event.
                start();
                applyLocation(payload);
                break;
            case LOCATION_POPUP_DENY:
            case LOCATION_SERVICES_DENY:
                stop();
                break;
            case LOCATION_POPUP_ACCEPT:
            case LOCATION_SERVICES_ENTER:
            case LOCATION_SERVICES_ACCEPT:
                restartTimer();
                break;
            default:
                break;
        }
    }

    private void applyLocation(String payload) {
        Payloads.GpsFix fix = Payloads.GpsFix.parse(payload);
        // An unparseable payload keeps the previous location but leaves the request active.
        if (fix == null) return;
        Location l = new Location("Remote");
        l.setLatitude(fix.latitude);
        l.setLongitude(fix.longitude);
        l.setTime(fixTime(fix));
        l.setAccuracy(fix.accuracy);
        lastLocation = l;
        Rtcc.instance().bus().post(new Event(l));
    }

    /**
     * Clamps remote timestamps to now. Example: a fix stamped now+5000 ms is stored as now.
     */
    private static long fixTime(Payloads.GpsFix fix) {
        long now = System.currentTimeMillis();
        long time = fix.timeMillis;
        return time <= now ? time : now; // never in the future
    }

    public synchronized void start() {
        if(!active) {
            active = true;
            // A repeated start changes nothing, so further LOCATION messages don't push the
            // timeout back.
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(1), TimeUnit.MINUTES.toMillis(1));
            Rtcc.instance().bus().post(new Event());
        }
    }

    private synchronized void restartTimer() {
        if(!active) {
            start();
        } else {
            // Removing first keeps a single timeout pending.
            timeoutHandler.removeMessages(1);
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(1), TimeUnit.MINUTES.toMillis(1));
        }
    }

    synchronized void stop() {
        if (active) {
            active = false;
            timeoutHandler.removeMessages(1);
            Rtcc.instance().bus().post(new Event());
        }
    }

    /**
     * These getters aren't synchronized, unlike start and stop.
     */
    public boolean isActive() {
        return active;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isInitialRequest() {
        return initialRequest;
    }

    public static class Event {
        private final Location location;
        Event() {
            this.location = null;
        }
        Event(Location location) {
            this.location = location;
        }
        public Location getLocation() {
            return location;
        }
    }
}
