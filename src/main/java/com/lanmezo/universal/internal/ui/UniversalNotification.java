/*
 * Each constant holds a channel and a fixed id, and overrides only the show or cancel methods that
 * apply to it. The base methods throw with the constant's name. Overrides build through builder(),
 * which sets up the channel first, and post through notify(). The tag and the id together identify
 * a posted notification, so GUEST_READY keeps one per pin code, while the other constants post
 * with a null tag and replace their own previous notification.
 */
package com.lanmezo.universal.internal.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.internal.receiver.UniversalNotificationBroadcastReceiver;

/**
 * The notifications of the SDK, each posted on its channel under its own id. Only the calls that
 * fit a notification are supported by it; the others throw UnsupportedOperationException.
 */
public enum UniversalNotification {

    /**
     * A push message shown as is: a ping, or the answer to an agent's notification test.
     */
    PING(UniversalChannel.DEFAULT_HIGH, 0x0A61) {
        @Override
        public void show(Context context, Ping ping) {
            // A ping and a test share PING's id and a null tag, so each replaces whichever of the
            // two is showing.
            notify(context, null, builder(context).setContentTitle(ping.title()).setContentText(ping.text()));
        }

        @Override
        public void show(Context context, Test test) {
            notify(context, null, builder(context).setContentTitle(test.title()).setContentText(test.text()));
        }
    },

    /**
     * Rings the agent for a guest waiting on its pin code, with accept and deny actions; one
     * notification per pin code.
     */
    GUEST_READY(UniversalChannel.RINGTONE, 0x0A62) {
        @Override
        public void show(Context context, GuestReady message) {
            // The call category and maximum priority mark it as an incoming call; from Android 8
            // on, priority and sound are governed by the channel. Deny is added before accept, and
            // each action gets a PendingIntent built for this message.
            final NotificationCompat.Builder builder = builder(context)
                    .setContentTitle(context.getText(R.string.universal_notification_guest_ready_title))
                    .setContentText(context.getString(R.string.universal_notification_guest_ready_text, message.pincode()))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(findDefaultRingtone(context))
                    .addAction(0, context.getText(R.string.universal_notification_guest_ready_deny),
                            UniversalNotificationBroadcastReceiver.Action.GUEST_READY_DENY.createPendingIntent(context, message))
                    .addAction(0, context.getText(R.string.universal_notification_guest_ready_accept),
                            UniversalNotificationBroadcastReceiver.Action.GUEST_READY_ACCEPT.createPendingIntent(context, message));
            // Using the pin code as the tag keeps guests apart and lets cancel(GuestReady) find
            // this exact notification.
            notify(context, message.pincode(), builder);
        }

        @Override
        public void cancel(Context context, GuestReady message) {
            // Same tag and id as in show, so only this guest's notification is removed.
            manager(context).cancel(message.pincode(), id);
        }
    },

    /**
     * Tells that the floating call window needs the overlay permission, and opens its setting.
     */
    OVERLAY_PERMISSION_REQUIRED(UniversalChannel.DEFAULT, 0x0A63) {
        @Override
        public void show(Context context) {
            // Opens the overlay permission screen for this app. The new-task flag lets the
            // activity start from outside an activity.
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notify(context, null, builder(context)
                    .setContentTitle(context.getText(R.string.universal_notification_overlay_permission_title))
                    .setContentText(context.getText(R.string.universal_notification_overlay_permission_text))
                    .setContentIntent(PendingIntent.getActivity(context, id, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        }

        @Override
        public void cancel(Context context) {
            // No tag, matching the null tag that show posts with.
            manager(context).cancel(id);
        }
    };

    private final UniversalChannel channel;
    /**
     * Read by the constant bodies for notify, cancel and the request code.
     */
    final int id;

    UniversalNotification(UniversalChannel channel, int id) {
        this.channel = channel;
        this.id = id;
    }

    public void show(Context context, Ping ping) {
        throw new UnsupportedOperationException(name());
    }

    public void show(Context context, Test test) {
        throw new UnsupportedOperationException(name());
    }

    public void show(Context context, GuestReady message) {
        throw new UnsupportedOperationException(name());
    }

    public void cancel(Context context, GuestReady message) {
        throw new UnsupportedOperationException(name());
    }

    public void show(Context context) {
        throw new UnsupportedOperationException(name());
    }

    public void cancel(Context context) {
        throw new UnsupportedOperationException(name());
    }

    NotificationCompat.Builder builder(Context context) {
        // The channel is created before each build, so the builder never refers to a channel that
        // does not exist yet.
        channel.createChannel(context);
        return new NotificationCompat.Builder(context, channel.getChannelId(context))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setLargeIcon(getLargeIcon(context))
                .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                .setAutoCancel(true);
    }

    void notify(Context context, String tag, NotificationCompat.Builder builder) {
        // A null tag is allowed; the notification is then keyed by the id alone.
        manager(context).notify(tag, id, builder.build());
    }

    static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The app icon as a bitmap.
     */
    public static Bitmap getLargeIcon(Context context) {
        // Adaptive and vector icons are not BitmapDrawables, so they are drawn onto a new bitmap
        // instead.
        final Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Drawables with no intrinsic size report -1; clamping to 1 keeps createBitmap from
        // throwing on a non-positive size.
        final int width = Math.max(1, icon.getIntrinsicWidth());
        final int height = Math.max(1, icon.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * The user's ringtone, else the default notification sound.
     */
    public static Uri findDefaultRingtone(Context context) {
        // Null when no ringtone is set, for example when the user picked silent; the default
        // notification sound is used then.
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        return ringtone != null ? ringtone : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
