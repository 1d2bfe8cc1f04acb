/*
 * Puts text into the notification's sub-text on Nougat and later, and into the content-info slot
 * on older releases.
 */
package com.lanmezo.universal.internal.helpers;

import android.os.Build;

import androidx.core.app.NotificationCompat;

public final class NotificationTextHelper {
    public static void setSubtext(NotificationCompat.Builder builder, CharSequence text){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSubText(text);
        } else {
            builder.setContentInfo(text);
        }
    }
}
