/*
 * Horizontal bar of call buttons for either the local or the remote side of a session. build
 * stores the session and its remote state and inflates that side's button list. update must then
 * be called with the active call to recompute each button's enabled and activated flags from the
 * audio, video, screenshare and recording modules and, for remote bars, from the remote state.
 * Clicks come back through onClick to the registered Listener with the button type and the side.
 * show and hide fade the whole bar, and dispatchDraw adds a text label just past the bar's edge.
 */
package com.lanmezo.universal.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.GpsRequest;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.UiUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;

public class CallButtonBar extends LinearLayout implements View.OnClickListener {

    /**
     * Shared by hide and show. The factor 1.5 makes the fade start or finish more sharply than the
     * default curve.
     */
    public static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator(1.5f);
    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    /**
     * The next three fields are set by build. Before build, update sees no remote state and treats
     * the bar as local, and the host check for ERASE stays false.
     */
    private Session session;
    @Nullable private RemoteState remoteState;
    private boolean isRemote;
    private Listener listener;
    private String localLabel;
    private String remoteLabel;
    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);


    public CallButtonBar(Context context) {
        super(context);
        init();
    }

    public CallButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor there is no session, so a fixed sample set is shown.
        if (isInEditMode()) {
            inflate(CallButton.MICRO,
                    CallButton.AUDIO_SOURCE,
                    CallButton.VIDEO,
                    CallButton.VIDEO_PAUSE_RESUME,
                    CallButton.VIDEO_SOURCE,
                    CallButton.FLASH,
                    CallButton.SHARE_MEDIA,
                    CallButton.HANGUP);
        }
        // The side label drawn in dispatchDraw uses white, centred text at 14 dp.
        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(UiUtils.dp2px(14, getResources()));
        localLabel = getContext().getString(R.string.universal_call_local_bar_label);
        remoteLabel = getContext().getString(R.string.universal_call_remote_bar_label);
    }

    /**
     * The remote state is taken from the session once here, so later update calls read whatever
     * object was present at build time.
     */
    public void build(@NonNull Session session, boolean isRemote) {
        this.session = session;
        this.remoteState = session.remoteState;
        this.isRemote = isRemote;
        // willNotDraw stays off only for remote bars.
        setWillNotDraw(!isRemote);

        final CallButton[] buttons = isRemote ? session.buttonsRemote() : session.buttonsLocal();
        inflate(buttons);
    }

    protected void inflate(CallButton... buttons) {
        // Each rebuild replaces all children, so calling build twice never duplicates buttons.
        removeAllViews();
        if (buttons == null || buttons.length == 0) {
            return;
        }
        final Context context = getContext();
        // These buttons start a share. The first one in the list gets a SHARE_STOP button inserted
        // just before it.
        final EnumSet<CallButton> ENHANCED_BUTTONS = EnumSet.of(
                CallButton.SHARE_MEDIA,
                CallButton.SHARE_PHOTO,
                CallButton.SHARE_PICTURE,
                CallButton.SCREENCAST,
                CallButton.SNAPSHOT);

        boolean hasEnhancedActivited = false;
        // Drops duplicates while keeping first-seen order, so [MICRO, VIDEO, MICRO] yields two
        // buttons.
        LinkedHashSet<CallButton> buttonsSet = new LinkedHashSet<>(Arrays.asList(buttons));
        for (CallButton type : buttonsSet) {
            // Null entries come from valuesOf slots that failed to parse.
            if (type == null) {
                continue;
            }
            // Example: [MICRO, SHARE_PHOTO, SNAPSHOT] gives MICRO, SHARE_STOP, SHARE_PHOTO,
            // SNAPSHOT. If SHARE_STOP is already listed, none is added and the listed one keeps
            // its place.
            if (!hasEnhancedActivited && ENHANCED_BUTTONS.contains(type) && !buttonsSet.contains(CallButton.SHARE_STOP)) {
                hasEnhancedActivited = true;
                addView(CallButton.SHARE_STOP.inflate(context, this));
            }
            final CallButtonImageView imageView = type.inflate(context, this);
            // Null only for VIDEO_SOURCE on a local bar without at least two cameras.
            if (imageView != null) {
                addView(imageView);
            }
        }
    }

    public boolean isRemote() {
        return isRemote;
    }


    /**
     * Children show their pressed state at once, instead of after the tap delay used by scrolling
     * containers.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    public void update(final Call call) {
        // A missing or inactive call leaves every button as it was.
        if (call == null || call.status() != Call.Status.ACTIVE) {
            return;
        }
        final AudioModule am = call.audio();
        final VideoModule vm = call.video();
        final VideoProducer videoProducer = vm.producer();
        final boolean isUvc = videoProducer instanceof UvcCameraProducer;
        final boolean isPhoneCamera = videoProducer instanceof MyVideoProducerCameraView;
        final MyVideoProducerCameraView phoneCamera = isPhoneCamera ? (MyVideoProducerCameraView) videoProducer : null;
        final ScreenshareModule sm = call.screenshare();
        final RecordingModule rm = call.conference().recording();
        final boolean isConference = call.isConference();
        final boolean isSending = vm.isSending();
        final boolean isRecording = rm.isRecording();
        final boolean isSharing = sm.isSending();
        final boolean isReceivingShare = sm.isReceiving();
        final boolean isReceivingVideo = vm.isReceiving();
        final boolean isPlayer = videoProducer instanceof MyVideoProducerPlayerView;
        // Without remote state, every flag below that is read from it is false.
        final boolean hasRemoteState = remoteState != null;
        // The remote mic button is activated when the remote side is not muted.
        final boolean isRemoteMuted = hasRemoteState && remoteState.isMuted();
        final boolean canToggleCamera = hasRemoteState && remoteState.isCameraEnabled();
        final boolean isCameraPaused = hasRemoteState && remoteState.isCameraPaused();
        final boolean hasFlashSupport = hasRemoteState && remoteState.isFlashAvailable();
        final boolean hasPlayerEnabled = hasRemoteState && remoteState.isPlayerEnabled();
        final boolean hasPlayerPaused = hasRemoteState && remoteState.isPlayerPaused();
        final boolean hasFlashOn = hasRemoteState && remoteState.isFlashEnabled();
        // A share this side started is either a screenshare or video sent from a player producer.
        // The receiving form pairs the incoming screenshare with the remote player being on while
        // video is received.
        final boolean hasStartedShare = isSharing || (isPlayer && isSending);
        final boolean hasStartedReceivingShare = isReceivingShare || (hasPlayerEnabled && isReceivingVideo);
        // True while any share runs in either direction. The share, photo, picture and screencast
        // buttons are disabled while it holds.
        final boolean isSharingState = hasStartedShare || hasStartedReceivingShare;
        final boolean isSendingOrReceivingVideo = isSending || isReceivingVideo || isSharing || isReceivingShare;

        // Only CallButtonImageView children are updated, and each one's state follows from its
        // type.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View view = getChildAt(i);
            if (!(view instanceof CallButtonImageView)) {
                continue;
            }
            final CallButtonImageView imageView = (CallButtonImageView) view;
            final CallButton type = imageView.getType();

            switch (type) {
                case MICRO: {
                    if (isRemote) {
                        imageView.setActivated(!isRemoteMuted);
                    } else if (am.isStarted()) {
                        imageView.setActivated(!am.isRecorderMuted());
                    }
                    imageView.setEnabled(true);
                    break;
                }
                case VIDEO: {
                    imageView.setActivated(isRemote ? canToggleCamera : isSending);
                    // A local bar cannot toggle video while the producer is a player.
                    imageView.setEnabled(isRemote || !isPlayer);
                    break;
                }
                case VIDEO_SOURCE: {
                    imageView.setEnabled(isRemote ? canToggleCamera : (isSending && isPhoneCamera));
                    break;
                }
                case AUDIO_SOURCE: {
                    // Picks the drawable level: 0 for the headset route, 1 for any other route.
                    // Only the local bar can use it.
                    imageView.setImageLevel(am.route() == AudioModule.AudioRoute.HEADSET ? 0 : 1);
                    imageView.setEnabled(!isRemote);
                    break;
                }
                case VIDEO_PAUSE_RESUME: {
                    if (isRemote) {
                        imageView.setActivated(isCameraPaused);
                        imageView.setEnabled(canToggleCamera);
                    } else {
                        // Only phone or UVC camera producers can be paused or resumed locally, and
                        // only while sending.
                        final boolean isAnyCamera = isPhoneCamera || isUvc;
                        // Only preview sources can report paused.
                        imageView.setActivated(isAnyCamera && (videoProducer instanceof VideoPreviewSource) && ((VideoPreviewSource) videoProducer).isPaused());
                        imageView.setEnabled(isAnyCamera && isSending);
                    }
                    break;
                }
                case SHARE_MEDIA: {
                    imageView.setEnabled(!isSharingState);
                    // Activated shows a share already running in this bar's direction: incoming
                    // for the remote bar, outgoing for the local bar.
                    if (isRemote) {
                        imageView.setActivated(isReceivingShare);
                    } else {
                        imageView.setActivated(isSharing);
                    }
                    break;
                }
                case FLASH: {
                    if (isRemote) {
                        imageView.setActivated(hasFlashOn);
                        // Remote flash needs flash support and an unpaused remote camera.
                        imageView.setEnabled(hasFlashSupport && !isCameraPaused);
                    } else {
                        // phoneCamera is non-null exactly when isPhoneCamera is true, so the &&
                        // chain keeps these calls off a null.
                        imageView.setEnabled(isPhoneCamera && phoneCamera.isFlashAvailable() && !phoneCamera.isPaused());
                        imageView.setActivated(isPhoneCamera && phoneCamera.isFlashEnabled());
                    }
                    break;
                }
                case ERASE: {
                    // Enabled while sharing in either direction, or while the local preview source
                    // is paused. Otherwise only a host may erase, and only when the remote camera
                    // is enabled and paused or the remote player is on and paused.
                    boolean canErase = isSharing || isReceivingShare || (videoProducer instanceof VideoPreviewSource) && ((VideoPreviewSource) videoProducer).isPaused();
                    if (!canErase) {
                        canErase = session != null && session.config.role() == Session.Role.HOST && ((canToggleCamera && isCameraPaused) || (hasPlayerEnabled && hasPlayerPaused));
                    }
                    imageView.setEnabled(canErase);
                    break;
                }
                case SHARE_STOP: {
                    // Always drawn activated. It is enabled only while a share this bar can stop
                    // is running: one being received for the remote bar, one started for the local
                    // bar.
                    imageView.setActivated(true);
                    if (isRemote) {
                        imageView.setEnabled(hasStartedReceivingShare);
                    } else {
                        imageView.setEnabled(hasStartedShare);
                    }
                    break;
                }
                case RECORDING_PAUSE_RESUME: {
                    imageView.setActivated(isConference && isRecording);
                    // Enabled only in a conference whose recording has started and has not
                    // stopped.
                    imageView.setEnabled(isConference && !rm.isStopped() && rm.isStarted());
                    break;
                }
                case SHARE_PHOTO: {
                    imageView.setEnabled(!isSharingState);
                    break;
                }
                case SHARE_PICTURE: {
                    imageView.setEnabled(!isSharingState);
                    break;
                }
                case GEOLOCATION: {
                    imageView.setEnabled(isRemote);
                    // Activated while the remote state holds an active GPS request. On a local bar
                    // the button stays disabled and not activated.
                    GpsRequest gpsRequest = hasRemoteState ? remoteState.getGpsRequest() : null;
                    imageView.setActivated(isRemote && (gpsRequest != null && gpsRequest.isActive()));
                    break;
                }
                case SAVE_MEDIA: {
                    imageView.setEnabled(isSendingOrReceivingVideo);
                    break;
                }
                case SNAPSHOT:
                    // Snapshot is off while a share runs in the direction opposite to the bar.
                    // Otherwise the remote bar needs incoming video with neither the camera nor
                    // the player paused, and the local bar needs sending from an unpaused preview
                    // source.
                    if (isRemote && isSharing) {
                        imageView.setEnabled(false);
                    } else if (!isRemote && isReceivingShare) {
                        imageView.setEnabled(false);
                    } else if (isRemote) {
                        imageView.setEnabled(isReceivingVideo && !isCameraPaused && !hasPlayerPaused);
                    } else { // local
                        imageView.setEnabled(isSending && videoProducer instanceof VideoPreviewSource && !((VideoPreviewSource) videoProducer).isPaused());
                    }
                    break;
                case SCREENCAST: {
                    imageView.setEnabled(!isSharingState);
                    break;
                }
                case MESSAGES: {
                    imageView.setEnabled(true);
                    break;
                }
                case HANGUP: {
                    imageView.setEnabled(true);
                    break;
                }
                default: {
                    imageView.setEnabled(true);
                }
            }
        }
    }

    public void setOnCallButtonClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set.
        if (v instanceof CallButtonImageView && listener != null) {
            final CallButtonImageView imageView = (CallButtonImageView) v;
            listener.onCallButtonClick(imageView, imageView.getType(), isRemote);
        }
    }

    public void show() {
        // Setting the listener to null keeps hide's listener off this animation, so its end does
        // not set the bar GONE. The bar becomes visible at once and fades in from its current
        // alpha.
        animate()
            .setListener(null)
            .alpha(1)
            .setInterpolator(DECELERATE_INTERPOLATOR)
            .start();
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // Fades out and sets GONE only when the fade ends, so the bar keeps its space in the
        // layout during the fade.
        animate()
            .alpha(0)
            .setInterpolator(ACCELERATE_INTERPOLATOR)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            })
            .start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The remote label's baseline sits one text height below the bar's bottom edge. The local
        // label's baseline is at the top edge, so its glyphs lie above the bar.
        final int center = canvas.getWidth() / 2;
        final float textHeight = labelPaint.descent() - labelPaint.ascent();
        if (isRemote) {
            if (!TextUtils.isEmpty(remoteLabel)) {
                canvas.drawText(remoteLabel, center, canvas.getHeight() + textHeight, labelPaint);
            }
        } else {
            if (!TextUtils.isEmpty(localLabel)) {
                canvas.drawText(localLabel, center, 0, labelPaint);
            }
        }
    }

    /**
     * Returns the first child of the given type, or null when none matches. Resetting after each
     * miss keeps a non-matching child from being returned when the loop ends.
     */
    public CallButtonImageView find(CallButton callButton) {
        CallButtonImageView imageView = null;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View v = getChildAt(i);
            if (!(v instanceof CallButtonImageView)) {
                continue;
            }
            imageView = (CallButtonImageView) v;
            if (imageView.getType() == callButton) {
                return imageView;
            }
            imageView = null;
        }
        return imageView;
    }

    /**
     * Receives each click with the button's type and whether it came from the remote bar.
     */
    public interface Listener {
        void onCallButtonClick(@NonNull CallButtonImageView view, @NonNull CallButton type, boolean isRemote);
    }

}
