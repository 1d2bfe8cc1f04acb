package net.midanex.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Process;

/**
 * The Android permissions the SDK checks before using a feature.
 */
public enum Permission {
    INTERNET(Manifest.permission.INTERNET),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
    MODIFY_AUDIO_SETTINGS(Manifest.permission.MODIFY_AUDIO_SETTINGS),
    CAMERA(Manifest.permission.CAMERA),
    BLUETOOTH(Manifest.permission.BLUETOOTH),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE);

    private final String value;

    Permission(String value) {
        this.value = value;
    }

    /**
     * @return the permission name as declared in [AndroidManifest.xml]
     */
    public String value() {
        return value;
    }

    /**
     * Checked for this process, so it holds for both declared normal permissions and granted
     * runtime permissions.
     */
    public boolean isGranted(Context context) {
        // Asks about this pid and uid, so the result is this app's own grant, not a caller's.
        return context.checkPermission(value, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The description the platform gives for this permission, or its name when the platform has
     * none.
     */
    public String description(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0: only the basic permission info is needed.
            final PermissionInfo info = packageManager.getPermissionInfo(value, 0);
            final CharSequence description = info.loadDescription(packageManager);
            if (description != null) {
                return description.toString();
            }
            // Without a description, falls back to the label.
            return info.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A permission unknown to this platform is shown by its raw name.
            return value;
        }
    }
}
