/*
 * Exposes a FileProvider subclass whose authority is built from the app's package name, plus
 * helpers that give every app able to handle an intent read and write access to a content URI, and
 * take that access back again. Revoking is done for all packages at once, and a null URI is
 * ignored.
 */
package com.lanmezo.universal.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.util.List;

public class UniversalFileProvider extends FileProvider {
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".universalfileprovider";
    }

    public static void grantReadWritePermission(Context context, Intent intent, Uri uri) {
        // MATCH_DEFAULT_ONLY limits the grant to activities that would answer an implicit launch
        // of this intent.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : activities) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public static void revokeReadWritePermission(Context context, Uri uri) {
        if (uri != null) {
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
