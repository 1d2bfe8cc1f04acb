/*
 * Collects the device location for a limited time during a call and sends each fix over the call's
 * data channel. Static helpers let an activity check Play Services, fine-location permission and
 * location settings before it calls start. On creation the service registers with the call event
 * bus. If services and permission are present and the settings check passes, it sends the last
 * known fix, requests high-accuracy updates and arms a one-minute timeout. It stops on timeout, on
 * a failed settings check, when the call ends or errors, or when the task is removed; on
 * destruction it reports the most accurate update it received.
 */
package com.lanmezo.universal.internal.location;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.Payloads;
import com.lanmezo.universal.internal.report.CaseReportSender;
import com.lanmezo.universal.model.Session;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;

public class LocationService extends Service {

    /**
     * 60,000 ms. It serves both as the request's expiration and as the delay before
     * timeoutRunnable stops the service.
     */
    private final static long LOCATION_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    /**
     * Built from the same parameters used for the updates, so the settings check tests exactly
     * what the service will request.
     */
    private static final LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
            .addLocationRequest(createLocationRequest())
            .setAlwaysShow(true)
            .build();

    private static final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

    /**
     * Bound to the main looper, so the timeout runs on the main thread and onDestroy can cancel it
     * with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Universal.logger().i("LocationServices timeout reached");
            stopSelf();
        }
    };
    private FusedLocationProviderClient locationClient;
    /**
     * Holds the best update chosen by updateBestLocation; this is the fix reported when the
     * service is destroyed.
     */
    private Location lastLocation;
    /**
     * Read in onCreate and read again in reportSession if it was null; every fix that is sent is
     * also stored on it.
     */
    private Session session;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LocationService.class);
        activity.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, LocationService.class);
        context.stopService(intent);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Does nothing when Play Services are available. A problem the user can resolve shows the
     * platform error dialog, whose result returns to the activity with requestCode. Any other
     * problem is shown as a long toast and logged.
     */
    public static void showPlayServicesError(Activity activity, int requestCode) {
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.showErrorDialogFragment(activity, status, requestCode);
            } else {
                String message = GoogleApiAvailability.getInstance().getErrorString(status);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                Universal.logger().e("LocationService: " + message);
            }
        }
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    /**
     * The check runs asynchronously, and one of the two listeners is called when the settings task
     * completes.
     */
    public static void checkLocationSettings(Context context, OnSuccessListener<LocationSettingsResponse> onSuccessListener, OnFailureListener onFailureListener) {
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        settingsClient.checkLocationSettings(locationSettingsRequest).addOnSuccessListener(onSuccessListener).addOnFailureListener(onFailureListener);
    }

    private static LocationRequest createLocationRequest() {
        // A 10-second interval and fastest interval within a one-minute expiration give roughly
        // six updates per run.
        return LocationRequest.create()
                .setExpirationDuration(LOCATION_TIMEOUT)
                .setInterval(10 * 1000)
                .setFastestInterval(10 * 1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the process is killed, the system does not recreate the service, so no
        // location request restarts on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, so call-end and error events can stop the service even while the
        // settings check is still pending.
        Rtcc.instance().bus().register(this);
        session = Session.get();
        // If either check fails, nothing is requested and no timeout is armed. The service then
        // runs until stop, a call event or task removal ends it.
        if (isPlayServicesAvailable(this) && hasLocationPermission(this)) {
            checkLocationSettings(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    // The client is created only after the settings check passes. Otherwise
                    // locationClient stays null and onDestroy skips removing updates.
                    locationClient = LocationServices.getFusedLocationProviderClient(LocationService.this);
                    locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            Universal.logger().d("Last location");
                            // The last known fix is sent at once but is not passed to
                            // updateBestLocation, so it never becomes the reported location.
                            sendLocation(location);
                        }
                    });
                    // locationCallback is a field set at construction, so it already exists here
                    // even though it is declared lower down. Task listeners run on the main
                    // thread, so myLooper is the main looper.
                    locationClient.requestLocationUpdates(createLocationRequest(), locationCallback, Looper.myLooper());
                    // The timeout starts only once updates have been requested, so it fires one
                    // minute after the settings check succeeds.
                    handler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT);
                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Settings that cannot satisfy the request end the service straight away;
                    // resolving them is left to callers of checkLocationSettings.
                    stopSelf();
                }
            });
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Rtcc.instance().bus().unregister(this);
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        handler.removeCallbacks(timeoutRunnable);
        // Both stopSelf and stopService lead here, so the best fix is reported on every stop path.
        reportSession();
    }

    @Event
    public void onRtccError(Rtcc.Error error) {
        stopSelf();
    }

    @Event
    public void onCallStatusEvent(StatusEvent event) {
        // Only ENDED stops the service; other status changes leave location collection running.
        if (event.status() == Call.Status.ENDED) {
            stopSelf();
        }
    }

    private void sendLocation(Location location) {
        if (location == null) {
            return;
        }
        // The payload carries the fix's own time, not the time of sending.
        String date = Payloads.GpsFix.dateFormat.format(new Date(location.getTime()));
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Accuracy in metres is truncated to an int, so 7.9 is sent as 7; a fix without accuracy
        // is sent as 0.
        int acc = (int) location.getAccuracy();
        DataChannelAction.LOCATION.send(lat, lng, date, acc);
        if (session != null) {
            // Stored whether or not the fix has accuracy, so the session holds the latest fix
            // sent, which may be less accurate than lastLocation.
            session.parameters.lastLocation = location;
        }
    }

    // Keeps the most accurate location received so far
    private void updateBestLocation(Location location) {
        if (location == null) {
            return;
        }
        // A stored fix without accuracy is always replaced. Otherwise a new fix replaces it only
        // if it has accuracy that is no worse. With a stored 12 m fix, a new 8 m or 12 m fix
        // replaces it, but a 15 m fix or one without accuracy does not.
        if (lastLocation == null || !lastLocation.hasAccuracy()) {
            lastLocation = location;
        } else if (location.hasAccuracy() && location.getAccuracy() <= lastLocation.getAccuracy()) {
            lastLocation = location;
        }
    }

    private void reportSession() {
        if (session == null) {
            // Session.get() is tried again in case no session existed when the service was
            // created.
            session = Session.get();
        }
        if (session != null && lastLocation != null) {
            // Nothing is reported if no update arrived, for example when permission was missing or
            // the settings check failed.
            CaseReportSender.reportLocation(session, lastLocation);
        }
    }

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the newest fix in each batch is used, and the same fix feeds both sending and
            // best-fix tracking.
            sendLocation(locationResult.getLastLocation());
            updateBestLocation(locationResult.getLastLocation());
        }
    };
}
