/*
 * Handles incoming Firebase Cloud Messaging pushes and turns them into an in-app broadcast or a
 * system notification. A notification payload is rebroadcast locally only while the app is in the
 * foreground, with a sound. A data payload must carry contract and transaction fields, from which
 * a Mongolian confirmation text is built using contract_no and product. That text goes out as a
 * local "pushNotification" broadcast when the app is in the foreground. Otherwise it goes out as a
 * system notification that opens MainActivity, with a large image when an "image" key is present.
 * NotificationUtils decides whether the app is in the background and also displays the
 * notifications.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import mn.mongoldaatgal.www.mongoldaatgal.notif.NotificationUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public MyFirebaseMessagingService() {
    }

    String TAG = "custom notification";
    /**
     * Replaced with a new instance by each show method; the foreground paths use a local instance
     * instead.
     */
    private NotificationUtils notificationUtils;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage == null)
            return;

        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            handleNotification(remoteMessage.getNotification().getBody());
        }

        // A message can carry both a notification and a data payload, and then both handlers run
        // one after the other.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());

            try {
                handleDataMessage(remoteMessage.getData());
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    private void handleNotification(String message) {
        // When the app is in the background this method does nothing, and the notification body is
        // dropped here.
        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
            // app is in foreground, broadcast the push message
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

            // play notification sound
            NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
            notificationUtils.playNotificationSound();
        }
    }

    /**
     * The keys contract_no, qpay_invoice_id, tran_date, tran_status and product are required. If
     * one is missing, get returns null and toString throws, and the catch below only logs the
     * error, so nothing is shown.
     */
    private void handleDataMessage(Map<String, String> json) {
        Log.e(TAG, "push json: " + json.toString());

        try {
            String data_contract_no = json.get("contract_no").toString();
            String data_qpay_invoice_id = json.get("qpay_invoice_id").toString();
            String data_tran_date = json.get("tran_date").toString();
            String data_tran_status = json.get("tran_status").toString();
            String data_product = json.get("product").toString();
            // The "image" key is optional and is read without toString, so a missing image yields
            // null and selects the plain notification.
            String data_message = json.get("image");

            Log.e(TAG, "contract_no: " + data_contract_no);
            Log.e(TAG, "qpay_invoice_id: " + data_qpay_invoice_id);
            Log.e(TAG, "tran_date: " + data_tran_date);
            Log.e(TAG, "status: " + data_tran_status);
            Log.e(TAG, "product: " + data_product);

            if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                // app is in foreground, broadcast the push message
                Intent pushNotification = new Intent("pushNotification");
                pushNotification.putExtra("message", "Таны " + data_contract_no + "-дугаартай " + data_product + " амжилттай бүртгэгдлээ таньд баярлалаа.");
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
                // play notification sound
                NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
                notificationUtils.playNotificationSound();
            } else {
                // The extra carries the same confirmation text, so MainActivity receives it when
                // the user taps the notification.
                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                resultIntent.putExtra("message", "Таны " + data_contract_no + "-дугаартай " + data_product + " амжилттай бүртгэгдлээ таньд баярлалаа.");

                if (data_message == null) {
                    showNotificationMessage(getApplicationContext(), "Example Notices", "Таны " + data_contract_no + "-дугаартай " + data_product + " амжилттай бүртгэгдлээ таньд баярлалаа.", "", resultIntent);
                } else {
                    showNotificationMessageWithBigImage(getApplicationContext(), "Example Notices", "Таны " + data_contract_no + "-дугаартай " + data_product + " амжилттай бүртгэгдлээ таньд баярлалаа.", "", resultIntent, data_message);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        notificationUtils = new NotificationUtils(context);
        // NEW_TASK together with CLEAR_TASK makes a tap start MainActivity in a fresh task and
        // clear any activities already in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    /**
     * Same as showNotificationMessage, except that the image URL is passed on to the
     * NotificationUtils overload that shows a large image.
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, imageUrl);
    }
}
