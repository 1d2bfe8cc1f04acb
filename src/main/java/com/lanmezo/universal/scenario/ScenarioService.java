package com.lanmezo.universal.scenario;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.UniversalChannel;
import com.lanmezo.universal.internal.ui.UniversalNotification;

import net.midanex.sdk.AcdModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

/**
 * Bound by the running Scenario while its steps need it: being in the foreground keeps the process
 * alive while the app is in the background during connection, queueing and the call. The ongoing
 * notification tells which of these is under way; steps refresh it on Rtcc status, call and ACD
 * queue changes.
 */
public class ScenarioService extends Service {

    /**
     * One fixed id, so each startForeground replaces the same notification rather than adding one.
     */
    private static final int NOTIFICATION_ID = 0x5CE4A410;

    public final class Binder extends android.os.Binder {
        ScenarioService service() {
            return ScenarioService.this;
        }
    }

    private final Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 8, the channel must exist before startForeground posts a notification on
        // it.
        UniversalChannel.DEFAULT_LOW.createChannel(this);
        // BIND_AUTO_CREATE runs onCreate on the first bind, so the process is in the foreground as
        // soon as a step binds.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    public void updateNotification() {
        // Posting again under the same id refreshes the text in place. setOnlyAlertOnce keeps the
        // refresh silent.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        // An app without a launcher activity gets a notification that opens nothing when tapped.
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        final PendingIntent contentIntent = launch == null ? null
                : PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, UniversalChannel.DEFAULT_LOW.getChannelId(this))
                .setSmallIcon(getApplicationInfo().icon)
                .setLargeIcon(UniversalNotification.getLargeIcon(this))
                .setColor(ContextCompat.getColor(this, R.color.universal_colorNotification))
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setLocalOnly(true)
                .build();
    }

    /**
     * The call comes first, then a pending ACD request with its place in the queue, then the
     * connection.
     */
    private CharSequence text() {
        final Rtcc rtcc = Rtcc.instance();
        final Call call = rtcc.call().get();
        if (call != null && call.status() == Call.Status.ACTIVE) {
            return getText(R.string.universal_scenario_notification_call);
        }
        final AcdModule.Request request = rtcc.acd().get();
        // The queue text shows only without any call and while the request still waits. A ready or
        // cancelled request falls through to connecting.
        if (call == null && request != null && !request.isCancelled() && !request.isReady()) {
            return getString(R.string.universal_scenario_notification_queue, request.index(), request.length());
        }
        return getText(R.string.universal_scenario_notification_connecting);
    }
}
