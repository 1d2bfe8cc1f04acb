package com.lanmezo.universal.internal.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

public final class CustomTabsHelper {

    /**
     * The browser to open Custom Tabs in: the default browser when it supports them, else the
     * first installed browser that does; null when none does.
     */
    public static String getPreferredPackage(Context context) {
        final PackageManager pm = context.getPackageManager();
        // Any http URL would do; this one only finds the apps that open web links.
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        final List<String> browsers = new ArrayList<>();
        // Flags 0 lists every matching activity, not only those in the default category.
        for (ResolveInfo info : pm.queryIntentActivities(viewIntent, 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        // Chooses among the browsers found here. It gives null when none supports Custom Tabs.
        return CustomTabsClient.getPackageName(context, browsers);
    }

    private CustomTabsHelper() {
        // prevent instantiation
    }
}
