/*
 * Maps each switch to a boolean resource plus a string id used only in log and error text.
 * isEnabled reads the resource through the Context it is given, and message, require and
 * ensureCompatibility all build on that. ensureCompatibility checks how FCM, AGENT and
 * AGENT_NOTIFICATIONS combine: one bad pair is only logged, while the others throw
 * RuntimeException.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum Feature {

    DEEPLINK(R.bool.universal_feature_deeplink, "universal_feature_deeplink"),
    DEEPLINK_SCHEME(R.bool.universal_feature_deeplink_scheme, "universal_feature_deeplink_scheme"),
    DEEPLINK_URI(R.bool.universal_feature_deeplink_uri, "universal_feature_deeplink_uri"),

    LOADING_ACTIVITY(R.bool.universal_feature_loading_activity, "universal_feature_loading_activity"),

    AGENT(R.bool.universal_feature_agent, "universal_feature_agent"),
    AGENT_NOTIFICATIONS(R.bool.universal_feature_agent_notifications, "universal_feature_agent_notifications"),
    AUTO_VERIFY_APP_LINKS(R.bool.universal_feature_auto_verify_app_links, "universal_feature_auto_verify_app_links"),

    FCM(R.bool.universal_feature_fcm, "universal_feature_fcm"),

    MEDIA_EXPORT(R.bool.universal_feature_media_export, "universal_feature_media_export"),
    CALL_OVERLAY(R.bool.universal_feature_call_overlay, "universal_feature_call_overlay");


    /**
     * id is used only in message text; resId alone decides whether the feature is on.
     */
    private final String id;
    private final int resId;

    Feature(final int resId,
            final String id) {
        this.resId = resId;
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * The value comes from resources, so it follows the resource configuration of the Context
     * passed and is read again on every call.
     */
    public boolean isEnabled(Context context) {
        return context.getResources().getBoolean(resId);
    }

    public String message(Context context) {
        // For example, FCM switched on gives "Feature [universal_feature_fcm] is enabled".
        return String.format("Feature [%s] is %s", id, isEnabled(context) ? "enabled" : "disabled");
    }

    public static void ensureCompatibility(Context context) {

        getRequestedPermissions(context);

        final boolean fcm_enabled = Feature.FCM.isEnabled(context);
        final boolean agent_enabled = Feature.AGENT.isEnabled(context);
        final boolean agent_notifications_enabled = Feature.AGENT_NOTIFICATIONS.isEnabled(context);

        // AGENT without FCM is allowed and only produces a warning.
        if (agent_enabled && !fcm_enabled) {
            Universal.logger().w(Feature.AGENT.message(context) + " BUT " + Feature.FCM.message(context));
        }

        // AGENT_NOTIFICATIONS without AGENT is treated as a broken setup and stops with an
        // exception.
        if (!agent_enabled && agent_notifications_enabled) {
            throw new RuntimeException(Feature.AGENT.message(context) + " BUT " + Feature.AGENT_NOTIFICATIONS.message(context));
        }

        if (fcm_enabled) {
            // With FCM on, the sender id string resource must be non-empty, otherwise this throws.
            if (TextUtils.isEmpty(context.getString(R.string.universal_feature_fcm_sender_id))) {
                throw new RuntimeException(Feature.FCM.message(context) + " BUT universal_feature_fcm_sender_id and gcm_defaultSenderId are empty.\nDid you applied the google services plugin?");
            }
        }
    }

    /**
     * Returns the permissions the package requests as a new HashSet. If the package lookup fails
     * or no permissions are declared, it returns the shared immutable empty set.
     */
    private static Set<String> getRequestedPermissions(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            final String permissions[] = packageInfo.requestedPermissions;
            if (permissions != null) {
                final Set<String> ret = new HashSet<>(permissions.length);
                Collections.addAll(ret, permissions);
                return ret;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return Collections.emptySet();
    }

    /**
     * Use this to guard code paths that need a feature; a disabled flag throws instead of
     * returning false.
     */
    public void require(Context context) {
        if (!isEnabled(context)) {
            throw new MissingFeatureFlagException(this, context);
        }
    }

    /**
     * Keeps the Feature that failed so catch blocks can tell which flag was missing without
     * parsing the message.
     */
    public static class MissingFeatureFlagException extends RuntimeException {

        private final Feature feature;

        MissingFeatureFlagException(Feature feature, Context context) {
            super(feature.message(context));
            this.feature = feature;
        }

        public Feature feature() {
            return feature;
        }
    }
}
