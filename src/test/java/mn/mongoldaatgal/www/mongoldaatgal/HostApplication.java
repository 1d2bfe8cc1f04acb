package mn.mongoldaatgal.www.mongoldaatgal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.CallOverlay;

import java.io.IOException;
import java.io.UncheckedIOException;

import mn.mongoldaatgal.stub.InsurerServer;

import net.midanex.sdk.Rtcc;

import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part before the app starts: the insurer's server stand-in runs on this machine and
 * the setting "mongoldaatgal.server" points ConfigUrls at it; a device grants the manifest's
 * install-time (normal) permissions when the app is installed, which Robolectric does not; then
 * MDApplication starts. Runtime permissions stay for each test to grant as a user would.
 */
public class HostApplication extends MDApplication {
    public static InsurerServer insurer;

    @Override
    public void onCreate() {
        if (insurer == null) {
            try {
                insurer = new InsurerServer().start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("mongoldaatgal.server", insurer.baseUrl());
        }
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE);
        // Each app start is a new process on a device: the SDKs' singletons start empty (Robolectric
        // keeps static fields from one test's app to the next).
        ReflectionHelpers.setStaticField(Rtcc.class, "instance", null);
        ReflectionHelpers.setStaticField(Universal.class, "instance", null);
        ReflectionHelpers.setStaticField(CallOverlay.class, "singleton", null);
        super.onCreate();
    }
}
