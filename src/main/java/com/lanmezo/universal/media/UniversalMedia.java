/*
 * Gives the app access to stored media. It lists captured, exported, upload-pending and failed
 * files, starts uploads and exports, builds view and share Intents through a FileProvider, and
 * deletes everything. It keeps only the application context, so it can be held longer than any
 * screen. Directory layout and listing belong to MediaStorage; each list method only picks a
 * directory.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.util.Feature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Rtcc;

public class UniversalMedia {

    private final Context context;

    public UniversalMedia(Context context) {
        // Holding the application context means this object keeps no Activity alive.
        this.context = context.getApplicationContext();
        // The exporter is put on the bus only if the feature is on when this object is
        // constructed.
        if (Feature.MEDIA_EXPORT.isEnabled(context)) {
            Rtcc.instance().bus().register(MediaExporter.instance(context));
        }
    }

    /**
     * The disk check runs on an AsyncTask executor rather than the caller's thread, and the
     * service starts only when the upload directory has media.
     */
    public void triggerUpload() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (MediaStorage.hasUploadMedia(context)) {
                    UploaderService.start(context);
                }
            }
        });
    }

    public MediaExporter exporter() {
        return MediaExporter.instance(context);
    }

    public void triggerExport() {
        exporter().check();
    }

    /**
     * @return captured media files
     */
    public List<Media> locals() {
        return MediaStorage.listMedia(MediaStorage.getLocalDirectory(context));
    }

    public List<Media> exports() {
        return MediaStorage.listMedia(MediaStorage.getExportDirectory(context));
    }

    /**
     * @return upload pending media files
     */
    public List<Media> uploads() {
        return MediaStorage.listMedia(MediaStorage.getUploadDirectory(context));
    }

    /**
     * @return failed upload media files
     */
    public List<Media> failures() {
        return MediaStorage.listMedia(MediaStorage.getFailureDirectory(context));
    }

    /**
     * @param media Media
     * @return ACTION_VIEW Intent, or null if the media file no longer exists or no activity can handle it.
     */
    public Intent view(Media media) {
        // Returning null here avoids handing out a content URI for a file that is gone.
        File image = media.image();
        if (!image.exists()) {
            return null;
        }
        String authority = UniversalFileProvider.getAuthority(context);
        Uri uri = FileProvider.getUriForFile(context, authority, image);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The flags cover only the activity that finally receives the Intent. The loop below also
        // grants every matching package, so whichever viewer is picked can open the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        UniversalFileProvider.grantReadWritePermission(context, intent, uri);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos.isEmpty()) {
            return null;
        }
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            context.grantUriPermission(packageName,  uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return intent;
    }

    /**
     * @param medias Media files
     * @return SEND_MULTIPLE Intent, or null if no activity can handle it
     *
     */
    public Intent share(Media... medias) {
        // All media go into one SEND_MULTIPLE Intent. An empty argument list still builds an
        // Intent with an empty stream list.
        String authority = UniversalFileProvider.getAuthority(context);
        ArrayList<Uri> uris = new ArrayList<>(medias.length);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        // FLAG_ACTIVITY_NEW_TASK is needed because the Intent may be started from the application
        // context rather than an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Media media : medias) {
            Uri uri = FileProvider.getUriForFile(context, authority, media.image());
            UniversalFileProvider.grantReadWritePermission(context, intent, uri);
            uris.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos.isEmpty()) {
            return null;
        }
        // Every candidate package is granted every URI, because the user's chooser pick is not
        // known here.
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            for (Uri uri : uris) {
                context.grantUriPermission(packageName,  uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        return intent;
    }

    /**
     * Delete all stored media.
     */
    public void invalidate() {
        // Deletion runs on a new thread and returns at once, so a list call made straight after
        // may still see files.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaStorage.deleteRecursively(MediaStorage.getRootDirectory(context));
            }
        }).start();
    }

}
