// Stand-in for the instance-ID part of Google Play services on a device, which Robolectric's device
// has not: it answers the token requests Firebase's instance ID library broadcasts to the Play
// services package ("com.google.iid.TOKEN_REQUEST", a reply Messenger and the request's "|ID|n|"
// key) with a registration token of its own, one for each app instance id and sender, given back
// through the Messenger as the REGISTRATION reply; a delete request is answered as unregistered.
// The FCM servers behind it are not rebuilt: the token is registered nowhere and no push reaches
// it. The host registers it with the package.
package com.google.android.gms.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class InstanceIdReceiver extends BroadcastReceiver {

    public static final String ACTION_TOKEN_REQUEST = "com.google.iid.TOKEN_REQUEST";

    /** What keeps tokens apart from one device to another. */
    private final byte[] deviceSecret = new byte[16];

    public InstanceIdReceiver() {
        // The secret is drawn anew for each receiver object, so a token repeats only while that
        // object answers. Play services instead keeps an app's token across restarts until its
        // instance id is deleted.
        new SecureRandom().nextBytes(deviceSecret);
    }

    @Override
    public void onReceive(Context context, Intent request) {
        final Messenger replyTo = request.getParcelableExtra("google.messenger");
        final String key = request.getStringExtra("kid");
        if (replyTo == null || key == null) {
            return;
        }
        final Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        final String appInstance = request.getStringExtra("appid");
        if ("1".equals(request.getStringExtra("delete"))) {
            // tokens come from the instance id, so a new instance id gets new ones
            reply.putExtra("unregistered", key + appInstance);
        } else {
            reply.putExtra("registration_id", key + appInstance + ":" + token(appInstance + "|" + request.getStringExtra("sender")));
        }
        final Message message = Message.obtain();
        message.obj = reply;
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            // the app is gone: nobody waits for the token
        }
    }

    private String token(String instanceAndSender) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(deviceSecret);
            final byte[] hash = digest.digest(instanceAndSender.getBytes(StandardCharsets.UTF_8));
            return "APA91" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
