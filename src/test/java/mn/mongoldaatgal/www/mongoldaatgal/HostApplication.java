package mn.mongoldaatgal.www.mongoldaatgal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The host's part before the app starts: a device grants the manifest's install-time (normal)
 * permissions when the app is installed, which Robolectric does not, then MDApplication starts.
 * Runtime permissions stay for each test to grant as a user would.
 */
public class HostApplication extends MDApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE);
        super.onCreate();
    }
}
