package mn.mongoldaatgal.www.mongoldaatgal.notif;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.R;

/**
 * Shows push messages in the status bar and plays the notification sound.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "md_notices";
    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        showNotificationMessage(title, message, timeStamp, intent, null);
    }

    /**
     * Tapping the notification starts intent. With an image URL that can be downloaded, the
     * picture is shown expanded under the text. This downloads on the calling thread, so it must
     * not be called from the main thread. timeStamp is "yyyy-MM-dd HH:mm:ss"; when empty or
     * unreadable the current time is shown.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        // A push with no message text shows nothing, even when it has a title.
        if (message == null || message.isEmpty())
            return;

        // The millisecond clock cast to int keeps only its low 32 bits. The value still differs
        // between messages and also serves as the PendingIntent request code, so each notification
        // keeps its own intent.
        int notificationId = (int) System.currentTimeMillis();
        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code. Apps
        // targeting Android 12 or later must give a mutability flag.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, notificationId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.logomenu)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setWhen(getTimeMilliSec(timeStamp));

        // The download blocks the calling thread. A failed download yields null and falls back to
        // the text style below.
        Bitmap bitmap = imageUrl != null ? getBitmapFromURL(imageUrl) : null;
        if (bitmap != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().setSummaryText(message).bigPicture(bitmap));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8. Creating a channel that already exists changes
        // nothing but its name, so repeating it for every message is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Мэдэгдэл", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Each message gets its own id, so a new one does not replace the previous.
        notificationManager.notify(notificationId, builder.build());
    }

    private Bitmap getBitmapFromURL(String strURL) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(strURL).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // Returns null when the stream is not an image, which the caller treats as no picture.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static long getTimeMilliSec(String timeStamp) {
        try {
            // Parsed in the device's default time zone. A null or malformed string throws, and the
            // current time is used instead.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp);
            return date.getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    public void playNotificationSound() {
        try {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, alarmSound);
            if (r != null)
                r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True unless one of the app's processes is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // No process list counts as being in the background.
        if (processes == null)
            return true;
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            // Only processes at foreground importance count. A process that is merely visible
            // leaves the result true.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
