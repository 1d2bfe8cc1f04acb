/*
 * Static helpers that read device and runtime facts for the SDK: the local IPv4 address, a
 * persisted random instance id, a display size bucket, the carrier name, the connection type and
 * the device name. Two helpers inspect native library packaging. One scans the installed APK and
 * logs a table when the ABI folders hold different library sets. The other builds an exception
 * that lists the native library directories after a failed native load. The methods keep no state
 * of their own, and the instance id is the only value persisted, in the default shared
 * preferences.
 */
package net.midanex.sdk.internal.platform;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.util.FlipTable;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

public final class DeviceUtils {

    /** Exclusive upper bound of the persisted instance id. */
    private static final int MAX_INSTANCE_ID = 46656;

    /**
     * Returns the distinct entries that pass Input.UID validation and logs each rejected one. The
     * HashSet drops duplicates and loses input order, so ["a","a","b"] with all valid yields two
     * entries in no fixed order. A null array gives null, and an empty one gives an empty array.
     */
    @Nullable
    public static String[] filterValidUids(@Nullable String[] uids, @NonNull Logger log) {
        if (uids == null)
            return null;
        Set<String> validUids = new HashSet<>();
        for (String uid : uids) {
            if (Input.UID.isValid(uid))
                validUids.add(uid);
            else
                log.e("[uid] must be [%s] but is [%s]", Input.UID, uid);
        }
        return validUids.toArray(new String[validUids.size()]);
    }

    @NonNull
    public static String getLocalIp(@NonNull Logger log) {
        Inet4Address wlan = null;
        Inet4Address mobile = null;
        try {
            // Walks every interface and keeps the last IPv4 address seen on names starting with
            // "wlan" and the last on names starting with "rmnet". IPv6 addresses and other
            // interfaces are ignored.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String iface = networkInterface.getName();
                if (TextUtils.isEmpty(iface))
                    continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        if (iface.startsWith("wlan"))
                            wlan = (Inet4Address) address;
                        else if (iface.startsWith("rmnet"))
                            mobile = (Inet4Address) address;
                    }
                }
            }
        } catch (SocketException e) {
            // A failure while listing keeps whatever addresses were found before it and falls
            // through to the same choice below.
            log.e("getLocalIp()", e);
        }
        // Wi-Fi wins over mobile when both exist; with neither, the loopback address is returned,
        // so the result is never null.
        if (wlan != null)
            return wlan.getHostAddress();
        if (mobile != null)
            return mobile.getHostAddress();
        return "127.0.0.1";
    }

    /**
     * Returns an id in [0, MAX_INSTANCE_ID) that stays the same across launches once it is stored
     * under key "ID" in the default shared preferences.
     */
    public static int getOrCreateInstanceId(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int id = prefs.getInt("ID", -1);
        // The -1 default marks a missing value. It, and any stored value outside the range, is
        // replaced by a fresh random id, so a bad entry is overwritten on the next call.
        if (id < 0 || id >= MAX_INSTANCE_ID) {
            id = new SecureRandom().nextInt(MAX_INSTANCE_ID);
            // apply() writes asynchronously, but the returned id is usable at once, before the
            // write lands.
            prefs.edit().putInt("ID", id).apply();
        }
        return id;
    }

    /**
     * Converts the display's pixel size to density-independent units and buckets by the smaller
     * side: 600 or more returns 5, anything less returns 6.
     */
    public static int getDisplayBucket(@NonNull Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics;
        // Before API 17 only the resource metrics are available; from API 17 on, getRealMetrics
        // reports the full display size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            metrics = context.getResources().getDisplayMetrics();
        } else {
            metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
        }
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float density = metrics.density;
        // Example: 1080x1920 pixels at density 3.0 gives 360x640, so min is 360 and the result is
        // 6. 1600x2560 at density 2.0 gives 800x1280, so min is 800 and the result is 5.
        float min = Math.min(widthPixels / density, heightPixels / density);
        if (min >= 720.0F) {
            return 5;
        }
        if (min >= 600.0F) {
            return 5;
        }
        return 6;
    }

    public static String getCarrierName(@NonNull Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * Maps the active connection to a NetworkType. Without ACCESS_NETWORK_STATE, with no active
     * network, or when not connected, it returns UNKNOWN.
     */
    public static NetworkType getNetworkType(@NonNull Context context) {
        boolean permission = context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (!permission)
            return NetworkType.UNKNOWN;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Mobile subtypes not listed below leave the inner switch through the break
                    // and end as UNKNOWN.
                    switch (telephonyManager.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            return NetworkType.MOBILE_3G;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            return NetworkType.MOBILE_2G;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19: // hidden LTE_CA network type
                            return NetworkType.MOBILE_4G;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            return NetworkType.MOBILE_5G;
                    }
                    break;
                // WiMAX and Ethernet are also reported as WIFI, so that label covers all three of
                // these connection types.
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    return NetworkType.WIFI;
            }
        }
        return NetworkType.UNKNOWN;
    }

    public static String getDeviceName() {
        return Utils.deviceName();
    }

    /**
     * Groups the APK's lib/ entries by parent folder name (the ABI) and warns only when the
     * folders hold differing library sets. It returns quietly if the APK can't be opened.
     */
    public static void warnMissingAbiLibs(@NonNull Context context) {
        final ZipFile packageFile;
        try {
            packageFile = new ZipFile(context.getApplicationInfo().sourceDir);
        } catch (IOException e) {
            return;
        }
        Set<String> libs = new HashSet<>();
        Map<String, Set<String>> _abis = new HashMap<>();

        Enumeration<? extends ZipEntry> entries = packageFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String entryName = entry.getName();
            if (entryName.startsWith("lib/")) {
                File file = new File(entryName);
                // For an entry such as "lib/x86/libfoo.so", the parent folder name is "x86" and
                // the file name is "libfoo.so".
                String abi = file.getParentFile().getName();
                if (!_abis.containsKey(abi)) {
                    _abis.put(abi, new HashSet<>());
                }
                String name = file.getName();
                _abis.get(abi).add(name);
                libs.add(name);
            }
        }

        // Identical sets collapse in a HashSet, so a single ABI, or several ABIs with exactly the
        // same libraries, produce no warning.
        Set<Set<String>> _unique = new HashSet<>(_abis.values());
        if (_unique.size() <= 1)
            return;

        List<String> abis = new ArrayList<>(_abis.keySet());
        Collections.sort(abis);
        String[][] rows = new String[abis.size()][];
        for (int i = 0; i < abis.size(); i++) {
            String abi = abis.get(i);
            List<String> present = new ArrayList<>(_abis.get(abi));
            Collections.sort(present);
            // Each row lists an ABI's own libraries and the names found under another ABI but
            // absent here. For example, arm64-v8a with [a.so, b.so] and x86 with [a.so] gives x86
            // a missing list of [b.so].
            List<String> missing = new ArrayList<>(libs);
            missing.removeAll(present);
            Collections.sort(missing);
            rows[i] = new String[] { abi, present.toString(), missing.toString() };
        }
        String table = FlipTable.of(new String[] { "ABI", "Libs packaged in apk", "Libs missing" }, rows);
        Logger.get(Logger.Internal.ENGINE).w("Some libraries are missing from supported ABIs!\n" + table);
    }

    /**
     * Creates a new {@link RuntimeException} describing the content of the native library directories.
     *
     * @param context to fetch libs directory information from.
     * @param cause The original link error.
     */
    @NonNull
    public static RuntimeException createNativeLoadError(@NonNull Context context, @NonNull UnsatisfiedLinkError cause) {
        // Builds a message listing the files in the app's native library directory. When that
        // directory's parent holds more than one entry, it also lists each sibling directory's
        // contents. The message is then wrapped with the link error as cause.
        String dir = context.getApplicationInfo().nativeLibraryDir;
        File libDir = new File(dir);
        StringBuilder sb = new StringBuilder("Unable to load Rtcc native library [libRtcc.so] from [" + dir + "]")
                .append('\n');
        // list() returns null when the path is not a readable directory, and that case is reported
        // as empty.
        String[] rtccFiles = libDir.list();
        sb.append("Bucket [").append(libDir.getName()).append("] is ");
        if (rtccFiles == null)
            sb.append("empty");
        else
            sb.append("forced by ").append(Arrays.toString(rtccFiles));
        File home = libDir.getParentFile();
        File[] buckets = home.listFiles();
        // The sibling listing is skipped when the parent holds zero or one entry.
        if (buckets != null && buckets.length > 1) {
            sb.append("\nAvailable ABI buckets: [");
            for (int i = 0; i < buckets.length; i++) {
                File file = buckets[i];
                sb.append(file.getName()).append(" -> ").append(Arrays.toString(file.list()));
                if (i < buckets.length - 1)
                    sb.append(", ");
            }
            sb.append("]");
        }
        sb.append("\nPlease consider ABI filtering solutions: [packagingOptions], [APK splits] or [abiFilters]");
        RuntimeException exception = ExceptionFactory.runtime(sb.toString());
        exception.initCause(cause);
        return exception;
    }

    /**
     * label is each type's short text form; UNKNOWN uses an empty label.
     */
    public enum NetworkType {
        UNKNOWN(""),
        MOBILE_2G("2G"),
        MOBILE_3G("3G"),
        MOBILE_4G("4G"),
        MOBILE_5G("5G"),
        WIFI("wifi");
        public final String label;
        NetworkType(String label) {
            this.label = label;
        }
    }

}
