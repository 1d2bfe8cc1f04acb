/*
 * Defines the app's notification channels, each as an id resource, a name resource and an
 * importance. createChannel builds and registers a channel only on Android O and later. RINGTONE
 * also sets a ringtone sound and vibration. Strings are resolved from the caller's context each
 * time, so names follow the current locale.
 */
package com.lanmezo.universal.internal.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;

import com.lanmezo.universal.R;

import net.midanex.sdk.util.Utils;

public enum UniversalChannel {
    /**
     * Maximum importance, plus the default ringtone played with ringtone usage and vibration. Once
     * the system has created a channel, the app can no longer change its sound or importance.
     */
    RINGTONE(
            R.string.universal_incoming_call_notification_channel_id,
            R.string.universal_incoming_call_notification_channel_name,
            NotificationManager.IMPORTANCE_MAX
    ) {
        @Override
        NotificationChannel buildChannel(Context context) {
            NotificationChannel channel = super.buildChannel(context);
            channel.setSound(UniversalNotification.findDefaultRingtone(context), new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            );
            channel.enableVibration(true);
            return channel;
        }
    },
    MEDIA_UPLOADER(
            R.string.universal_media_uploader_notification_channel_id,
            R.string.universal_media_uploader_notification_channel_name,
            NotificationManager.IMPORTANCE_LOW
    ),
    DEFAULT(
            R.string.universal_default_notification_channel_id,
            R.string.universal_default_notification_channel_name,
            NotificationManager.IMPORTANCE_DEFAULT
    ),
    DEFAULT_HIGH(
            R.string.universal_default_high_notification_channel_id,
            R.string.universal_default_high_notification_channel_name,
            NotificationManager.IMPORTANCE_HIGH
    ),
    DEFAULT_LOW(
            R.string.universal_default_low_notification_channel_id,
            R.string.universal_default_low_notification_channel_name,
            NotificationManager.IMPORTANCE_LOW
    );

    /**
     * Resource ids, not strings, so the text is looked up with each call's context.
     */
    private final int channelIdRes;
    private final int channelNameRes;
    private final int importance;

    UniversalChannel(int channelIdRes, int channelNameRes, int importance) {
        this.channelIdRes = channelIdRes;
        this.channelNameRes = channelNameRes;
        this.importance = importance;
    }

    /**
     * Notifications must be posted with this same id to land in the channel.
     */
    public String getChannelId(Context context) {
        return context.getString(channelIdRes);
    }

    private CharSequence getChannelName(Context context) {
        return context.getText(channelNameRes);
    }

    /**
     * NotificationChannel exists only from Android O, so nothing is built on earlier releases.
     */
    public void createChannel(Context context) {
        if (!Utils.hasOreo()) {
            return;
        }
        registerChannel(context, buildChannel(context));
    }

    /**
     * Creating a channel whose id already exists does not reset the settings the user or system
     * has for it.
     */
    private static void registerChannel(Context context, NotificationChannel channel) {
        if (!Utils.hasOreo()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    /**
     * Package-private and overridable, so a constant can add settings on top of the base channel.
     */
    NotificationChannel buildChannel(Context context) {
        return new NotificationChannel(
                getChannelId(context),
                getChannelName(context),
                importance
        );
    }
}
