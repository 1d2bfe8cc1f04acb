/*
 * Static helpers for a call screen built on the midanex SDK. They decide whether the local or the
 * remote video view should be visible from the call's video and screenshare state. They also build
 * camera and picker intents, with the camera writing into a private temp file, classify the
 * network and the device, read files, and join paths. Both visibility checks share
 * isScreenshareBusy. preparePictureCapture registers a VideoScreenshareRestarter on the SDK event
 * bus, so that screenshare starts after the video stop it requests.
 */
package com.lanmezo.universal.internal.helpers;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.ui.ShareType;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.model.CallParameters;
import com.lanmezo.universal.model.Session;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.util.Utils;

import okio.BufferedSource;
import okio.Okio;

public class CallUtils {
    /**
     * Pattern for naming captured images; it has second resolution, so two captures in the same
     * second get the same name.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Places the capture target under filesDir/universal/tmp, creating any missing folders first.
     */
    private static File createImageFile(Context context) {
        File directory = new File(context.getFilesDir(), "universal/tmp/");
        directory.mkdirs();
        File file = new File(directory, timestampFormat.format(new Date()) + ".jpg");
        makeWritable(file);
        return file;
    }

    private static void makeWritable(File file) {
        // Before Nougat, the file is made world-writable so other apps can write into it
        if (!Utils.hasNougat()) {
            file.setWritable(true, false);
        }
    }

    /**
     * Counts only a real screen capture as our own screenshare; a sending screenshare in any other
     * producer mode is treated as busy by isScreenshareBusy.
     */
    private static boolean isScreenshareSending(Session session, Call call) {
        return call.screenshare().isSending() && session.parameters.screenshareProducerMode == ShareType.SCREEN;
    }

    /**
     * True when the screenshare channel is taken by something other than a local screen share: a
     * remote share is being received, or we are sending with a producer mode other than SCREEN.
     * Both visibility checks hide their view in that case.
     */
    private static boolean isScreenshareBusy(Session session, Call call, ScreenshareModule screenshareModule) {
        return screenshareModule.isReceiving()
                || (screenshareModule.isSending() && !isScreenshareSending(session, call));
    }

    /**
     * Decision order: no call or a busy screenshare hides the view, and receive-only shows it.
     * Otherwise the view stays shown when there is no camera source. With a camera source it is
     * hidden only when we send from the back camera or from a MyVideoProducerPlayerView producer.
     * So a two-way call on the front camera shows remote video, and the same call on the back
     * camera hides it.
     */
    public static boolean isRemoteVideoShown(Session session, Call call) {
        if (call == null || isScreenshareBusy(session, call, call.screenshare())) {
            return false;
        } else if (call.video().isReceiving() && !call.video().isSending()) {
            return true;
        }
        VideoModule.CameraSource cameraSource = call.parameters().cameraSource();
        if (cameraSource == null) {
            return true;
        } else {
            return !(call.video().isSending() && cameraSource.isBack())
                    && !(call.video().producer() instanceof MyVideoProducerPlayerView);
        }
    }

    /**
     * Sending-side counterpart of isRemoteVideoShown: send-only shows the local view. When sending
     * and receiving, the local view wins only with a back camera or a MyVideoProducerPlayerView
     * producer. It is hidden when there is no camera source or when we are not sending.
     */
    public static boolean isLocalVideoShown(Session session, Call call) {
        if (call == null || isScreenshareBusy(session, call, call.screenshare())) {
            return false;
        } else if (call.video().isSending() && !call.video().isReceiving()) {
            return true;
        } else if (call.video().isSending()) {
            VideoModule.CameraSource cameraSource = call.parameters().cameraSource();
            if (cameraSource == null) {
                return false;
            } else {
                return cameraSource.isBack() || call.video().producer() instanceof MyVideoProducerPlayerView;
            }
        }
        return false;
    }

    /**
     * True only for a conference call whose remote video would not be shown, for example while a
     * remote screenshare is received.
     */
    public static boolean isConferenceVideoHidden(Session session, Call call) {
        return call != null && call.isConference() && !isRemoteVideoShown(session, call);
    }

    /**
     * ACTION_OPEN_DOCUMENT exists from KitKat on; older releases fall back to ACTION_GET_CONTENT,
     * and both picker intents use this choice.
     */
    private static String getOpenDocumentAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Intent.ACTION_OPEN_DOCUMENT;
        } else {
            return Intent.ACTION_GET_CONTENT;
        }
    }

    /**
     * The camera app writes the photo into a new temp file, handed over as a content URI under
     * UniversalFileProvider's authority rather than as a file path.
     */
    public static Intent createImageCaptureIntent(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = createImageFile(context.getApplicationContext());
        Uri uri = FileProvider.getUriForFile(context, UniversalFileProvider.getAuthority(context), file);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grant flags on an intent apply to the URIs in its ClipData, so on these API levels the
        // output URI is also placed there to carry the write grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            ClipData clipData = ClipData.newRawUri("", uri);
            intent.setClipData(clipData);
        }

        return com.lanmezo.universal.util.Utils.validateIntent(context, intent);
    }

    public static Intent createImagePickerIntent(Context context) {
        Intent intent = new Intent(getOpenDocumentAction());
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return com.lanmezo.universal.util.Utils.validateIntent(context, intent);
    }

    public static Intent createVideoPickerIntent(Context context) {
        Intent intent = new Intent(getOpenDocumentAction());
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");

        return com.lanmezo.universal.util.Utils.validateIntent(context, intent);
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * Returns UNKNOWN when ACCESS_NETWORK_STATE is not granted or when no network is connected.
     * WiMAX and Ethernet are reported as WIFI, and a mobile link is graded by its telephony radio
     * type.
     */
    public static NetworkType getNetworkType(Context context) {
        boolean hasStatePerms = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        if (!hasStatePerms) {
            return NetworkType.UNKNOWN;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NetworkType.UNKNOWN;
        }
        int connectivityType = networkInfo.getType();

        switch (connectivityType) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.WIFI;

            case ConnectivityManager.TYPE_MOBILE:
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int mobileDataType = manager.getNetworkType();

                // Any radio type not listed below, including an unknown one, drops to the default
                // branch and yields UNKNOWN.
                switch (mobileDataType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return NetworkType.MOBILE_2G;

                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return NetworkType.MOBILE_3G;

                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19: // LTE carrier aggregation, not a public constant
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetworkType.MOBILE_4G;

                    case TelephonyManager.NETWORK_TYPE_NR:
                        return NetworkType.MOBILE_5G;
                }
                // fall through

            default:
                return NetworkType.UNKNOWN;
        }
    }

    /**
     * Return the device type : "phone" or "tablet" depending on the smallest screen width in dp.
     */
    public static String getDeviceType(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics;
        // getRealMetrics is only available from JELLY_BEAN_MR1, so older releases use the
        // resources' display metrics instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayMetrics = context.getResources().getDisplayMetrics();
        } else {
            displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
        }
        int heightPixels, widthPixels;
        heightPixels = displayMetrics.heightPixels;
        widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        // Converts both sides to dp and keeps the shorter one, so orientation does not matter. A
        // 1080x1920 screen at density 3 is 360x640 dp, and 360 gives "phone"; 600 dp or more gives
        // "tablet".
        float dpHeight = heightPixels / density;
        float dpWidth = widthPixels / density;
        float dp = Math.min(dpWidth, dpHeight);
        if (dp >= 720f) {
            return "tablet";
        } else if (dp >= 600f) {
            return "tablet";
        } else {
            return "phone";
        }
    }

    /**
     * Asks for USB permission only when all of these hold: a call exists, local video is being
     * sent, and the call parameters do not disable USB cameras (null parameters count as allowed).
     * DeviceManager must also report a device that still lacks permission.
     */
    public static void requestUsbCameraIfNeeded(Context context, Call call, CallParameters callParameters) {
        Log.d("USBCamera", "requestUsbCameraIfNeeded() called with: context = [" + context + "]");
        if (call == null) {
            return;
        }
        VideoModule videoModule = call.video();
        if (!videoModule.isSending()) {
            // the permission is only requested while the local video is sent
            return;
        }
        if (callParameters != null && !callParameters.allowUsbCamera) {
            return;
        }
        DeviceManager deviceManager = DeviceManager.instance(context);
        Device device = deviceManager.getDevice();
        if (device != null && !device.hasPermission()) {
            Log.d("USBCamera", "requestUsbCameraIfNeeded: requestPermission");
            device.requestPermission();
        }
    }

    /**
     * A missing end reason or a zero active duration shows the error message, whatever the reason.
     * Otherwise only UNEXPECTED, REMOTE and LOCAL map to a message, and any other reason shows
     * nothing.
     */
    public static void showCallEndedToast(StatusEvent e, Context context) {
        Call call = e.call();
        Call.EndReason cause = call.endReason();
        if (cause == null || call.activeDuration() == 0) {
            com.lanmezo.universal.util.Utils.safeToast(context, Toast.LENGTH_LONG, R.string.universal_call_report_error);
        } else {
            switch (cause) {
                case UNEXPECTED:
                    com.lanmezo.universal.util.Utils.safeToast(context, Toast.LENGTH_LONG, R.string.universal_call_report_ended_unexpected);
                    break;
                case REMOTE:
                    com.lanmezo.universal.util.Utils.safeToast(context, Toast.LENGTH_LONG, R.string.universal_call_report_remotely_ended);
                    break;
                case LOCAL:
                    com.lanmezo.universal.util.Utils.safeToast(context, Toast.LENGTH_LONG, R.string.universal_call_report_locally_ended);
                    break;
            }
        }
    }

    /**
     * Coarse connection classes returned by getNetworkType, each carrying a short text label.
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

    /**
     * Reads the whole file as UTF-8. Any exception, such as a missing file, returns null, and the
     * source is closed on every path.
     */
    public static String readText(File path) {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(path));
            return source.readUtf8();
        } catch (Exception e) {
            return null;
        } finally {
            Utils.closeSilently(source);
        }
    }

    /**
     * Same as readText, but returns the raw bytes, again null on any exception.
     */
    public static byte[] readBytes(File path) {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(path));
            return source.readByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            Utils.closeSilently(source);
        }
    }

    /**
     * Empty or null parts are skipped, and null is returned when both are empty. Leading slashes
     * are collapsed to one. So root "/a" with "b" gives "//a/b" and then "/a/b", and root "a"
     * alone gives "/a". Slashes elsewhere in the path are kept.
     */
    public static String joinPath(String root, String xmsid) {
        boolean isNullRoot = TextUtils.isEmpty(root);
        boolean isNullXmsid = TextUtils.isEmpty(xmsid);
        if (isNullRoot && isNullXmsid) {
            return null;
        }
        String path = isNullRoot ? ("/" + xmsid) :
                isNullXmsid ? ("/" + root) :
                        ("/" + root + "/" + xmsid);
        path = path.replaceAll("^/+", "/");
        return path;
    }

    /**
     * Returns true only when screenshare is already sending and the video need not stop, so
     * capture can go ahead at once. It returns false when a remote screenshare is received. Every
     * other path also returns false, and screenshare is started either now or by the restarter
     * once video has stopped.
     */
    public static boolean preparePictureCapture(final Session session, final Call call) {
        ScreenshareModule screenshare = call.screenshare();
        if (screenshare.isReceiving()) {
            return false;
        }
        // The current screenshare producer is released before anything else, on every path except
        // a received share.
        screenshare.releaseProducer();

        VideoModule video = call.video();
        // The use case decides from the config whether video may keep sending while a picture is
        // taken.
        boolean stopVideo = !session.usecase.videoOutWhilePicture(session.config);
        boolean videoSending = video.isSending();
        boolean screenshareSending = screenshare.isSending();
        // Video must stop first. The two flags record that video should restart after the picture
        // and that a stop is pending. The restarter is registered only when screenshare is not
        // already sending, and it starts screenshare once the SDK reports that the video stopped.
        if (stopVideo && videoSending) {
            if (!screenshareSending) {
                // Screenshare is started once the video has stopped.
                Rtcc.instance().bus().register(new VideoScreenshareRestarter(call));
            }
            session.parameters.restartVideoAfterPicture = true;
            video.releaseProducer();
            session.parameters.videoStopPending = true;
            video.stop();
            return false;
        } else {
            if (screenshareSending) {
                return true;
            } else {
                screenshare.start();
                return false;
            }
        }
    }
}
