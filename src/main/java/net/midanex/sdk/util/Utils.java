package net.midanex.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;

import net.midanex.sdk.internal.ExceptionFactory;

/**
 * Static helpers about the platform, the host application and arguments, shared by the SDK and
 * its host.
 */
public final class Utils {

    private static final String SUFFIX_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int SUFFIX_LENGTH = 8;
    /**
     * SecureRandom is thread-safe, so one shared instance serves concurrent safeSuffix calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    //---< Platform >--------------------------------------------------------------------------------

    public static int api() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean hasIcsMr1() {
        return api() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean hasJellyBean() {
        return api() >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKat() {
        return api() >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasNougat() {
        return api() >= Build.VERSION_CODES.N;
    }

    public static boolean hasOreo() {
        return api() >= Build.VERSION_CODES.O;
    }

    /**
     * The manufacturer followed by the model, e.g. "samsung SM-G950F"; the manufacturer is left out
     * when the model already starts with it.
     */
    public static String deviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // An empty manufacturer gives the model alone, which may itself be null.
        if (TextUtils.isEmpty(manufacturer)) {
            return model;
        }
        // Case-insensitive, e.g. manufacturer "samsung" and model "Samsung SM-G950F" give the
        // model alone.
        if (model == null || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            // A null model leaves just the manufacturer.
            return model == null ? manufacturer : model;
        }
        return manufacturer + " " + model;
    }

    //---< Host application >------------------------------------------------------------------------

    public static String packageName(Context context) {
        return context.getPackageName();
    }

    public static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * @return the version name of the host application, or null if its package cannot be read
     */
    public static String appVersionName(Context context) {
        final PackageInfo info = packageInfo(context);
        return info != null ? info.versionName : null;
    }

    /**
     * @return the version code of the host application, or 0 if its package cannot be read
     */
    @SuppressWarnings("deprecation")
    public static int appVersionCode(Context context) {
        final PackageInfo info = packageInfo(context);
        // versionCode is deprecated but is an int on every API level.
        return info != null ? info.versionCode : 0;
    }

    /**
     * The host application version as sent with the startup details, e.g. "1.2.0 (120)".
     */
    public static String version(Context context) {
        // A null version name prints as "null", giving "null (0)" when the package cannot be read.
        return appVersionName(context) + " (" + appVersionCode(context) + ")";
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    //---< Arguments >-------------------------------------------------------------------------------

    public static boolean isVarargsNullOrEmpty(Object... args) {
        // True both for no arguments and for an explicit null array.
        return args == null || args.length == 0;
    }

    public static <T> T checkNotNull(T reference, String name) {
        if (reference == null) {
            // The message names the argument, e.g. "[context] must not be null".
            throw ExceptionFactory.nullPointer("[" + name + "] must not be null");
        }
        return reference;
    }

    /**
     * Returns the given suffix when it is made of letters and digits only, otherwise a new random
     * suffix of 8 lower-case letters and digits.
     */
    public static String safeSuffix(String suffix) {
        // Null, empty or any other character, e.g. "a-b", gets a random suffix.
        if (!TextUtils.isEmpty(suffix) && suffix.matches("[A-Za-z0-9]+")) {
            return suffix;
        }
        final StringBuilder builder = new StringBuilder(SUFFIX_LENGTH);
        for (int i = 0; i < SUFFIX_LENGTH; i++) {
            // 36 characters over 8 positions: 36^8, about 2.8 trillion suffixes.
            builder.append(SUFFIX_CHARS.charAt(RANDOM.nextInt(SUFFIX_CHARS.length())));
        }
        return builder.toString();
    }

    //---< Misc >------------------------------------------------------------------------------------

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing more can be done with a stream that fails to close.
        }
    }

    /**
     * @return the stack trace of the throwable as printed by {@link Throwable#printStackTrace()}
     */
    public static String printStackTrace(Throwable throwable) {
        final StringWriter writer = new StringWriter();
        final PrintWriter printer = new PrintWriter(writer);
        throwable.printStackTrace(printer);
        // Flushed before reading so nothing stays buffered in the PrintWriter.
        printer.flush();
        return writer.toString();
    }
}
