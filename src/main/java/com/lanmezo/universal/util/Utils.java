package com.lanmezo.universal.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;

import java.util.Locale;

/**
 * Helpers of the universal part (the call SDK has its own net.midanex.sdk.util.Utils).
 */
public final class Utils {

    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null with no network, and isConnected also rejects a network
        // that is still connecting.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Shows the toast on the main thread, so it may be called from any thread.
     */
    public static void safeToast(final Context context, final int duration, final int resId, final Object... formatArgs) {
        // The application context is taken before posting, so the queued runnable holds no
        // activity.
        final Context appContext = context.getApplicationContext();
        Universal.uiHandler().post(new Runnable() {
            @Override
            public void run() {
                // Without arguments the plain getString is used, so the text is not run through
                // formatting.
                final String text = formatArgs.length == 0 ? appContext.getString(resId) : appContext.getString(resId, formatArgs);
                Toast.makeText(appContext, text, duration).show();
            }
        });
    }

    public static Locale getUserLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The first locale is the user's top preference.
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    /**
     * The name the user gave the device when there is one (API 25+), else its maker and model,
     * e.g. "Google Pixel 3".
     */
    public static String deviceName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            final String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it. For example, "google"
        // with "Pixel 3" gives "Google Pixel 3", and "google" with "google pixel" gives "Google
        // pixel".
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        // Only the first character changes. Null and empty strings come back as they are.
        return TextUtils.isEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Human readable size with 1024 steps, e.g. 512 B, 1.5 KB, 2.3 MB.
     */
    public static String bytes2size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // exp is the largest power of 1024 not above bytes. For example, 1536 gives exp 1 and "1.5
        // KB", and 3 * 1024 * 1024 gives exp 2 and "3.0 MB". The letters reach E, which covers any
        // long. Locale.US keeps the decimal point a dot.
        final int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * Returns the intent when an activity can take it, else null.
     */
    public static Intent validateIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /**
     * Keeps the activity out of screenshots and recent-apps thumbnails while the secure screen
     * setting is on.
     */
    public static void applySecureFlag(Activity activity) {
        // Boolean.TRUE.equals treats a null setting as off.
        if (Boolean.TRUE.equals(Universal.settings().secureScreen().get())) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * Asks for confirmation before hanging up; confirming ends the scenario, which hangs up the
     * call.
     */
    public static void promptHangup(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.universal_call_hangup_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Universal.scenario().interrupt();
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .show();
    }

    private Utils() {
        // prevent instantiation
    }
}
