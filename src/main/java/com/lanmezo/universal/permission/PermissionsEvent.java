package com.lanmezo.universal.permission;

import android.content.pm.PackageManager;

import java.util.Arrays;

public class PermissionsEvent {
  private final String[] permissions;
  private final int[] grantResults;
  private final boolean[] shouldShowRationales;
  private final boolean neverAskAgain;

  /**
   * The arrays are stored as given; the caller passes the ones from the result callback.
   */
  PermissionsEvent(String[] permissions, int[] grantResults, boolean[] shouldShowRationales, boolean neverAskAgain) {
    this.permissions = permissions;
    this.grantResults = grantResults;
    this.shouldShowRationales = shouldShowRationales;
    this.neverAskAgain = neverAskAgain;
  }

  /**
   * Sum up all results.
   *
   * @return {@code true} if no permission was denied. False otherwise.
   */
  public boolean granted() {
    // An empty result counts as granted.
    for (int grantResult : grantResults) {
      if (grantResult == PackageManager.PERMISSION_DENIED) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return for each permission, whether a rationale should be shown.
   * @see androidx.core.app.ActivityCompat#shouldShowRequestPermissionRationale(android.app.Activity, String)
   */
  public boolean[] shouldShowRationales() {
    return shouldShowRationales;
  }

  /**
   * @return TRUE if at least one demanded permission hasn't been granted by the user
   * <strong>and</strong> none of the denied permissions may be asked again.
   * FALSE otherwise.
   */
  public boolean neverAskAgain() {
    return neverAskAgain;
  }

  @Override
  public String toString() {
    return "PermissionsEvent{" +
        "permissions=" + Arrays.toString(permissions) +
        ", grantResults=" + Arrays.toString(grantResults) +
        ", shouldShowRationales=" + Arrays.toString(shouldShowRationales) +
        ", neverAskAgain=" + neverAskAgain +
        '}';
  }
}
