/*
 * One-shot SDK event bus listener registered by CallUtils.preparePictureCapture so that
 * screenshare starts once the requested video stop has happened; it holds the call only weakly.
 */
package com.lanmezo.universal.internal.helpers;

import com.lanmezo.universal.Universal;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;

// Restarts screenshare on the next video event once the local video is no longer sent,
// then unregisters itself.
public class VideoScreenshareRestarter {
    private final WeakReference<Call> callRef;

    public VideoScreenshareRestarter(Call call) {
        this.callRef = new WeakReference<>(call);
    }

    @Event
    public void onCallStatusEvent(StatusEvent e) {
        // An ended call removes the listener even when no video event arrived.
        if (e.status() == Call.Status.ENDED) {
            unregister();
        }
    }

    @Event
    public void onVideoEvent(VideoEvent e) {
        // Unregistering comes first, so only the first video event counts. Screenshare starts only
        // for the same still-active call, and only when neither video nor screenshare is sending.
        unregister();
        Call call = e.call();
        ScreenshareModule screenshare = call.screenshare();
        if (call == callRef.get() && call.status() == Call.Status.ACTIVE && !e.isSending() && !screenshare.isSending()) {
            Universal.logger().d("DelayedStopVideoRestartShare restarting screenshare");
            screenshare.start();
        }
    }

    private void unregister() {
        Rtcc.instance().bus().unregister(this);
    }
}
