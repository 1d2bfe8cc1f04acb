/*
 * Lets notification buttons send a guest-ready accept or deny back to the Universal agent through
 * one-shot broadcast PendingIntents. Action.createPendingIntent stores the enum name and a
 * Parcelable payload as extras. onReceive reads the name, maps it back to an Action and passes the
 * payload on only when it is a GuestReady. A missing or unknown name ends handling without a call.
 */
package com.lanmezo.universal.internal.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.fcm.messages.GuestReady;

/**
 * Listen for user actions triggered from an Android notification and forward them to the {@link Universal} agent.
 */
public class UniversalNotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_ACTION = "extra_action";
    private static final String EXTRA_DATA = "extra_data";

    public enum Action {
        GUEST_READY_ACCEPT,
        GUEST_READY_DENY;

        public PendingIntent createPendingIntent(final Context context, final Parcelable data) {
            final Intent intent = new Intent(context, UniversalNotificationBroadcastReceiver.class);
            intent.putExtra(EXTRA_ACTION, name());
            intent.putExtra(EXTRA_DATA, data);
            // The request code is the action name's hash, so each action has its own PendingIntent
            // slot. FLAG_UPDATE_CURRENT swaps in the newest payload for that action.
            // FLAG_IMMUTABLE is only added from API 23, where the flag exists.
            return PendingIntent.getBroadcast(context, name().hashCode(), intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String extraAction = intent.getStringExtra(EXTRA_ACTION);

        if (extraAction == null) {
            return;
        }

        final Action action;
        try {
            // valueOf throws IllegalArgumentException for any string that does not exactly match a
            // constant name, which is logged here instead of crashing the receiver.
            action = Action.valueOf(extraAction);
        } catch (IllegalArgumentException e) {
            Universal.logger().e("Unknown action: " + extraAction);
            return;
        }

        final Parcelable extraData = intent.getParcelableExtra(EXTRA_DATA);

        switch (action) {
            case GUEST_READY_ACCEPT:
                // instanceof is false for a null or differently typed payload, so such a broadcast
                // is dropped silently.
                if (extraData instanceof GuestReady) {
                    Universal.agent().onGuestReadyAccepted((GuestReady) extraData);
                }
                break;

            case GUEST_READY_DENY:
                if (extraData instanceof GuestReady) {
                    Universal.agent().onGuestReadyDenied((GuestReady) extraData);
                }
                break;
        }
    }
}
