/*
 * Firebase messaging service that hands each new registration token and each incoming message to
 * the UniversalFcm instance from Universal.fcm(), after the base class has seen it.
 */
package com.lanmezo.universal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.Universal;

public class FcmListenerService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        super.onNewToken(token);
        Universal.fcm().onNewToken(token);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Universal.fcm().onMessageReceived(message);
    }
}
