/*
 * One-shot listener on the SDK event bus that brings local video back after a screenshare stops,
 * holding the call only weakly so the call can still be released.
 */
package com.lanmezo.universal.internal.helpers;

import com.lanmezo.universal.Universal;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;

// Restarts the local video on the next screenshare event once screenshare is no longer sent,
// then unregisters itself.
public class ScreenshareVideoRestarter {
    private final WeakReference<Call> callRef;

    public ScreenshareVideoRestarter(Call call) {
        this.callRef = new WeakReference<>(call);
    }

    @Event
    public void onCallStatusEvent(StatusEvent e) {
        // An ended call removes the listener even when no screenshare event came.
        if (e.status() == Call.Status.ENDED) {
            unregister();
        }
    }

    @Event
    public void onScreenshareEvent(ScreenshareEvent e) {
        // Unregisters before checking, so only the first screenshare event is handled. Video
        // restarts only for the same still-active call, and only when neither screenshare nor
        // video is sending.
        unregister();
        Call call = e.call();
        VideoModule video = call.video();
        if (call == callRef.get() && call.status() == Call.Status.ACTIVE && !e.isSending() && !video.isSending()) {
            Universal.logger().d("DelayedStopShareRestartVideo restarting video");
            video.start();
        }
    }

    private void unregister() {
        Rtcc.instance().bus().unregister(this);
    }
}
