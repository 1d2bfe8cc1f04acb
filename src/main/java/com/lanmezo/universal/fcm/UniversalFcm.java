/*
 * Keeps the app's FCM token in private shared preferences and turns incoming data messages into
 * typed objects on the SDK event bus. FcmListenerService calls onNewToken and onMessageReceived;
 * the token preference posts an FcmTokenUpdateEvent whenever the stored value actually changes.
 * Each received message is first posted raw, then every data entry whose key is in the lookup
 * table is parsed from JSON with Moshi into its class and posted as well. invalidate() clears the
 * stored token and deletes the Firebase instance id on a background thread.
 */
package com.lanmezo.universal.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.R;
import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.Code;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.model.Moshi;
import com.lanmezo.universal.preferences.StringPreference;
import com.lanmezo.universal.util.Lazy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.EventBus;
import net.midanex.sdk.util.Logger;

public class UniversalFcm {
    private static final Logger logger = Logger.get("FCM");

    // Maps FCM data keys to the message classes they are parsed into
    private Lazy<Map<String, Class<?>>> LUT = new Lazy<Map<String, Class<?>>>() {
        @Override
        protected Map<String, Class<?>> init() {
            HashMap<String, Class<?>> LUT = new HashMap<>();
            LUT.put(Ping.KEY, Ping.class);
            LUT.put(Test.KEY, Test.class);
            LUT.put(GuestReady.KEY, GuestReady.class);
            LUT.put(AgentUnregistered.KEY, AgentUnregistered.class);

            LUT.put("pincode-created", Code.Created.class);
            LUT.put("pincode-resent", Code.Resent.class);
            LUT.put("pincode-destroyed", Code.Destroyed.class);

            return LUT;
        }
    };

    /**
     * Wraps the stored token; init() reads context, so it relies on the constructor having set
     * that field before the first get().
     */
    private final Lazy<StringPreference> token = new Lazy<StringPreference>() {
        private static final String SHARED_PREFERENCES_NAME = "universal_fcm";
        private static final String KEY_TOKEN = "token";

        @Override
        protected StringPreference init() {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            return new StringPreference(sharedPreferences, KEY_TOKEN) {

                // The previous value is read before writing so the update event fires only on a
                // real change; TextUtils.equals treats two nulls as equal, so clearing an already
                // empty token posts nothing.
                @Override
                public void set(String value) {
                    String oldValue = get();
                    super.set(value);
                    if (!TextUtils.equals(oldValue, value)) {
                        Rtcc.instance().bus().post(new FcmTokenUpdateEvent(value));
                    }
                }
            };
        }
    };
    private final Context context;


    public UniversalFcm(Context context) {
        this.context = context;
    }

    public String senderId() {
        return context.getString(R.string.universal_feature_fcm_sender_id);
    }

    public String token() {
        return token.get().get();
    }

    void onNewToken(String token) {
        String currentToken = token();
        // An empty or missing stored token marks the first token: with null stored the log says
        // "fetched", with a stored value it says "refreshed".
        String action = (TextUtils.isEmpty(currentToken)) ? "fetched" : "refreshed";
        logger.d("Token has been automatically %s:\n[%s] -> [%s]", action, currentToken, token);
        this.token.get().set(token);
    }

    void onMessageReceived(RemoteMessage message) {
        logger.i("onMessageReceived(%s) @ %d", message, message.getSentTime());
        EventBus bus = Rtcc.instance().bus();
        // The raw RemoteMessage is posted before any parsing, so listeners receive it even when no
        // data key is recognised.
        bus.post(message);

        Map<String, String> data = message.getData();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            logger.d("[%s] -> %s", entry.getKey(), entry.getValue());
            // Keys that are not in the table are only logged and then skipped.
            Class<?> clazz = LUT.get().get(entry.getKey());
            if (clazz == null) {
                continue;
            }
            // A parse failure in one entry is logged and does not stop the remaining entries; a
            // null parse result is dropped without posting.
            try {
                Object parsed = Moshi.adapter(clazz).fromJson(entry.getValue());
                if (parsed != null) {
                    bus.post(parsed);
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    public void invalidate() {
        logger.d("invalidate()");
        // Setting null posts an FcmTokenUpdateEvent with a null token if a token was stored.
        token.get().set(null);
        // Deleting the instance id runs on the AsyncTask executor, so invalidate() returns without
        // waiting for it; an IOException there is only logged.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    logger.e(e);
                }
            }
        });
    }
}
