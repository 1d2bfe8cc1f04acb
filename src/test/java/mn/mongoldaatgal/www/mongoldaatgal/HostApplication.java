package mn.mongoldaatgal.www.mongoldaatgal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Camera;

import androidx.core.content.FileProvider;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.media.MediaExporter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import com.android.okhttp.HttpsHandler;
import com.facebook.AccessTokenManager;
import com.facebook.FacebookSdk;
import com.facebook.ProfileManager;
import com.facebook.stub.FacebookServer;
import com.google.android.gms.stub.InstanceIdReceiver;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanmezo.stub.UniversalApiServer;

import mn.mongoldaatgal.stub.InsurerServer;

import net.midanex.sdk.Rtcc;
import net.midanex.stub.HapServer;

import stub.HttpsRoute;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part before the app starts: the insurer's server stand-in and the video-assistance
 * SDK's API stand-in run on this machine, the setting "mongoldaatgal.server" points ConfigUrls at
 * the first and the SDK's apiBaseUrl setting at the second; a device grants the manifest's
 * install-time (normal) permissions when the app is installed, which Robolectric does not; then
 * MDApplication starts. Runtime permissions stay for each test to grant as a user would.
 */
public class HostApplication extends MDApplication {
    public static InsurerServer insurer;
    public static UniversalApiServer api;
    public static HttpsRoute route;
    public static FacebookServer facebook;

    @Override
    public void onCreate() {
        // Static fields outlive each test's app, so the servers, the proxy settings and the URL
        // handler are set up once per JVM. URL.setURLStreamHandlerFactory throws an Error if it is
        // called a second time.
        if (insurer == null) {
            try {
                insurer = new InsurerServer().start();
                api = new UniversalApiServer().start();
                route = new HttpsRoute().start();
                route.serve("hap1.service.example", new HapServer());
                facebook = new FacebookServer();
                route.serve("graph.facebook.com", facebook);
            } catch (IOException e) {
                // onCreate cannot throw IOException, so a failed server start fails the test run
                // as unchecked.
                throw new UncheckedIOException(e);
            }
            System.setProperty("mongoldaatgal.server", insurer.baseUrl());
            // This machine reaches no outside server: what the libraries send over HTTPS goes to the
            // HTTPS route, which hands it to the stand-ins of the hosts they serve and refuses the rest.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(route.port()));
            // On a device https URLs open with Android's own HTTP stack (robolectric.properties has it
            // instrumented); the JVM's refuses the Facebook SDK's GET requests, which ask for chunked
            // streaming (Android's streams only a request body).
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
        }
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE);
        // A phone has a back and a front camera, which Robolectric's device has not (the call SDK
        // looks for them once).
        ShadowCamera.clearCameraInfo();
        // clearCameraInfo runs first so that repeated starts never add the same ids twice. Ids 0
        // and 1 are the back and front cameras.
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        final Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // A phone has Google Play services, whose instance-ID part answers Firebase's token requests
        // (stand-in under stubs/); Robolectric's device has not.
        final PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // The two arrays are matched by index: the flag at i belongs to the permission at i.
        gms.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        gms.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(getPackageManager()).installPackage(gms);
        final ComponentName instanceId = new ComponentName(gms.packageName, InstanceIdReceiver.class.getName());
        final IntentFilter tokenRequest = new IntentFilter(InstanceIdReceiver.ACTION_TOKEN_REQUEST);
        // The receiver has to be known to the package manager before a filter can be attached to
        // it.
        shadowOf(getPackageManager()).addReceiverIfNotPresent(instanceId);
        shadowOf(getPackageManager()).addIntentFilterForReceiver(instanceId, tokenRequest);
        registerReceiver(new InstanceIdReceiver(), tokenRequest, RECEIVER_EXPORTED);
        // Each app start is a new process on a device: the SDKs' singletons start empty (Robolectric
        // keeps static fields from one test's app to the next), and so do FileProvider's cache of roots,
        // Firebase's apps and Facebook's SDK with its current token and profile.
        ReflectionHelpers.setStaticField(Rtcc.class, "instance", null);
        ReflectionHelpers.setStaticField(Universal.class, "instance", null);
        ReflectionHelpers.setStaticField(CallOverlay.class, "singleton", null);
        ReflectionHelpers.setStaticField(MediaExporter.class, "instance", null);
        // The map is emptied, not replaced, because FileProvider keeps holding the same instance.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
        ReflectionHelpers.setStaticField(AccessTokenManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        // On a device Retrofit sees Android's VM and answers its calls on the main thread; here it
        // would answer them on its HTTP threads. Its platform is read once, on first use.
        final String vm = System.getProperty("java.vm.name");
        // Class.forName with initialize=true runs Platform's static setup while the VM name reads
        // "Dalvik". The finally block restores the real name for every other reader, even if
        // loading fails.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
        // Universal's instance was cleared above, so this is set again on every start, after
        // super.onCreate. The API server behind it is still the one started once.
        Universal.settings().apiBaseUrl().set(api.baseUrl());
    }
}
