/*
 * Defines the buttons a call bar can show, each with a drawable, a primary key and optional
 * alternative keys, and builds the themed CallButtonImageView for each one. CallButtonBar calls
 * inflate for every entry it is given, so the two overrides can either hide the camera switch or
 * drop the tint. Button lists arrive in two textual forms: valuesOf reads comma-separated ordinals
 * through REVERSE_LUT, while parse matches string keys, checking primary keys before alternatives.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;

public enum CallButton {

    /** Enable/disable microphone. */
    MICRO(R.drawable.universal_icon_call_micro, "local-sound", "remote-sound"),
    /** Start/stop video transmission. */
    VIDEO(R.drawable.universal_icon_call_video, "local-video", "remote-video"),
    /** Set the video source. Not shown locally when the device has fewer than two cameras. */
    VIDEO_SOURCE(R.drawable.universal_icon_call_video_source, "toggle-camera", "local-layout", "remote-layout") {
        @Override
        CallButtonImageView inflate(Context context, CallButtonBar buttonBar) {
            // A local bar on a device with fewer than two cameras gets no switch button, and
            // returning null makes CallButtonBar skip it. A remote bar skips the camera count
            // check.
            if (this == CallButton.VIDEO_SOURCE && !buttonBar.isRemote() && CallButton.getNumberOfCameras() < 2) {
                return null;
            }
            return super.inflate(context, buttonBar);
        }
    },
    /** Set the local audio source (speaker, headphones...). */
    AUDIO_SOURCE(R.drawable.universal_icon_call_audio_source, "toggle-speaker", "local-speaker"),
    /** Pause/resume video transmission. */
    VIDEO_PAUSE_RESUME(R.drawable.universal_icon_call_pause_resume, "remote-pause", "local-pause"),
    /** Share media (photo, snapshot, screenshare...). */
    SHARE_MEDIA(R.drawable.universal_icon_call_share, "remote-picker", "local-share"),
    /** Turn on/off flash. */
    FLASH(R.drawable.universal_icon_call_flash, "remote-light", "local-light"),
    /** Erase drawings on screen. */
    ERASE(R.drawable.universal_icon_call_erase, "local-erase", "remote-erase"),
    /** Stop the screenshare. */
    SHARE_STOP(R.drawable.universal_icon_call_share, "local-share"),
    /** Pause/resume recording. */
    RECORDING_PAUSE_RESUME(R.drawable.universal_icon_call_recording_pause_resume, "local-record"),
    /** Share a photo. */
    SHARE_PHOTO(R.drawable.universal_icon_call_share_photo, "remote-photo"),
    /** Share a picture from gallery */
    SHARE_PICTURE(R.drawable.universal_icon_call_share_picture, "remote-gallery-picture"),
    /** Request device remote geolocation. */
    GEOLOCATION(R.drawable.universal_icon_call_geolocation, "mobile-geoloc"),
    /** Save medias. */
    SAVE_MEDIA(R.drawable.universal_icon_call_save_media, "remote-save"),
    /** Snapshot received video. */
    SNAPSHOT(R.drawable.universal_icon_call_share_photo, "remote-snapshot"),
    /** Start screencasting. */
    SCREENCAST(R.drawable.universal_icon_call_screencast, "remote-screencast"),
    /** Open messaging panel */
    @SuppressWarnings("ImmutableEnumChecker")
    MESSAGES(R.drawable.universal_icon_call_messaging, "open-chat"),
    /** Hang up call. */
    @SuppressWarnings("ImmutableEnumChecker")
    HANGUP(R.drawable.universal_icon_call_hangup, "local-hangup") {
        @Override
        CallButtonImageView inflate(Context context, CallButtonBar buttonBar) {
            final CallButtonImageView imageView = super.inflate(context, buttonBar);
            if (imageView != null) {
                // Clearing the tint leaves the hang-up icon in its drawable's own colours,
                // whatever its enabled or activated state.
                imageView.setColorFilter((ColorStateList) null);
            }
            return imageView;
        }
    };

    /**
     * Maps each ordinal to its constant for valuesOf. It is filled once over values() in an
     * instance initializer, so ordinals 0 to 17 follow declaration order, with MICRO at 0 and
     * HANGUP at 17.
     */
    private static final SparseArray<CallButton> REVERSE_LUT = new SparseArray<CallButton>() {
        {
            for (CallButton type : values()) {
                put(type.ordinal(), type);
            }
        }
    };
    /**
     * Any exception from the camera service counts as zero cameras, which hides VIDEO_SOURCE on
     * local bars.
     */
    private static int getNumberOfCameras() {
        int count = 0;
        try {
            count = Camera.getNumberOfCameras();
        } catch (Exception e) {
            // ignore
        }
        return count;
    }

    /**
     * Passed to String.split, so it is read as a regular expression.
     */
    public static String SEPARATOR = ",";

    public final String key;
    /**
     * Secondary names that parse also accepts. The array may be empty.
     */
    public final String[] alternativeKeys;
    public final int drawableRes;

    CallButton(int drawableRes, String key, String... alternativeKeys) {
        this.drawableRes = drawableRes;
        this.key = key;
        this.alternativeKeys = alternativeKeys;
    }

    CallButtonImageView inflate(@NonNull Context context, @NonNull CallButtonBar buttonBar) {
        // The wrapper applies the library style over the caller's theme, so the layout and the
        // tint colours resolve with it.
        final Context wrappedContext = new ContextThemeWrapper(context, R.style.universal_Theme);
        // Inflated with the bar as parent but not attached, so the view gets LinearLayout layout
        // params, which CallButtonImageView's weight and offset handling reads. The caller adds
        // the view.
        final CallButtonImageView imageView = (CallButtonImageView)
                LayoutInflater.from(wrappedContext).inflate(R.layout.universal_view_call_button, buttonBar, false);
        final ColorStateList colorStateList = ContextCompat.getColorStateList(wrappedContext, R.color.universal_colorCallButtonTint);

        imageView.setType(this);
        imageView.setColorFilter(colorStateList);
        // Clicks go to CallButtonBar.onClick, which forwards them together with this type.
        imageView.setOnClickListener(buttonBar);
        imageView.setLongClickable(false);
        return imageView;
    }

    /**
     * Turns a comma-separated list of ordinals into buttons, one slot per token. A token that is
     * not an integer, or has no matching ordinal, leaves null in its slot. Example: "0,x,17" gives
     * MICRO, null, HANGUP, and " 1" with a leading space gives null because Integer.valueOf
     * rejects it.
     */
    @NonNull
    public static CallButton[] valuesOf(@Nullable String s) {
        if (TextUtils.isEmpty(s)) {
            return new CallButton[0];
        }
        final String[] keys = s.split(SEPARATOR);
        // Reached for input made only of separators, such as ",,", which split turns into an empty
        // array.
        if (keys.length == 0) {
            return new CallButton[0];
        }
        final CallButton[] types = new CallButton[keys.length];
        for (int i = 0; i < keys.length; i++) {
            try {
                types[i] = REVERSE_LUT.get(Integer.valueOf(keys[i]));
            } catch (NumberFormatException e) {
                //noinspection UnnecessaryContinue
                continue;
            }
        }
        return types;
    }

    /**
     * Looks up a button by name. Every primary key is checked before any alternative, so
     * "local-share" gives SHARE_STOP rather than SHARE_MEDIA, while "remote-sound" gives MICRO.
     * Null or unknown names return null.
     */
    public static @Nullable CallButton parse(@Nullable String s) {
        for (CallButton callButton : values()) {
            if (callButton.key.equals(s)) {
                return callButton;
            }
        }
        for (CallButton callButton : values()) {
            String[] aliases = callButton.alternativeKeys;
            if (aliases == null || aliases.length == 0) {
                continue;
            }
            for (String alias : aliases) {
                if (alias.equals(s)) {
                    return callButton;
                }
            }
        }
        return null;
    }

}
