/*
 * Checks that the context holds the internet, camera and audio recording permissions, and that a
 * permission request's results contain no denial.
 */
package com.lanmezo.universal.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class Permissions {
  public static final String[] REQUIRED_PERMISSIONS = new String[]{
      Manifest.permission.INTERNET,
      Manifest.permission.CAMERA,
      Manifest.permission.RECORD_AUDIO
  };

  public static boolean hasRequiredPermissions(Context ctx) {
    for (String permission : REQUIRED_PERMISSIONS) {
      if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * An empty array returns true, and any code other than PERMISSION_DENIED counts as granted.
   */
  static boolean hasGrantedPermissions(int[] grantResults) {
    for (int grantResult : grantResults) {
      if (grantResult == PackageManager.PERMISSION_DENIED) {
        return false;
      }
    }
    return true;
  }
}
