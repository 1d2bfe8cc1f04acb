package com.lanmezo.universal.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.util.Feature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

public final class MediaExporter {
    /**
     * Published through a volatile field so that the double-checked locking in instance() never
     * hands out a partly built object.
     */
    @SuppressWarnings("StaticFieldOfViewerType") private static volatile MediaExporter instance;

    private static final Logger logger = Logger.get("MediaExporter");

    /**
     * READ_EXTERNAL_STORAGE is requested only from Jelly Bean on, where Android introduced it.
     */
    private static final String[] REQUIRED_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE } :
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private final Context context;

    /**
     * When set, this replaces the resolved directory in the default branch of export(). Paths that
     * come from metadata ignore it.
     */
    private File overrideRoot;

    /**
     * Stores the application context, so holding this singleton does not keep an activity alive.
     * The context passed on later calls is ignored.
     */
    @NonNull
    public static MediaExporter instance(@NonNull Context context) {
        if (null == instance) {
            synchronized (MediaExporter.class) {
                if (null == instance) {
                    instance = new MediaExporter(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private MediaExporter(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @VisibleForTesting
    public void overrideDirectory(File dir) {
        overrideRoot = dir;
    }

    /**
     * Resolution order is the override, then the configured folder name under Pictures, then the
     * app name. In the app name, each run of characters other than letters, digits, underscore,
     * dot and space becomes one underscore, so "My:/App" becomes "My_App".
     */
    @NonNull
    private File getExportDirectory() {
        if (null != overrideRoot) {
            return overrideRoot;
        }

        final String relative = context.getString(R.string.universal_feature_media_export_directory);

        if (!TextUtils.isEmpty(relative)) {
            return relativeToPictures(relative);
        }

        return relativeToPictures(Utils.appName(context).replaceAll("[^\\w. ]+", "_"));
    }

    @NonNull
    private static File relativeToPictures(@NonNull String relative) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), relative);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The appended separator stops a sibling such as Pictures2 from passing, and it also
     * makes the Pictures directory itself fail.
     */
    private static boolean isInsidePictures(@NonNull File file) throws IOException {
        final String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Reads the list returned by Universal.media().exports() off the calling thread. An empty list
     * returns before any permission check, so no prompt appears when there is nothing to export.
     */
    @VisibleForTesting
    void check() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final List<Media> mediaList = Universal.media().exports();

                if (mediaList.isEmpty()) {
                    return;
                }

                executeInBackgroundAfterPermission(new BackgroundJob() {
                    @Override
                    void doInBackground() {
                        final boolean exportMeta = MediaExporter.this.context.getResources().getBoolean(R.bool.universal_feature_media_export_meta);
                        final boolean scan = MediaExporter.this.context.getResources().getBoolean(R.bool.universal_feature_media_export_scan);
                        final List<String> scanPaths = new ArrayList<>(mediaList.size());

                        // Only an IOException from export is caught, so a failed file is logged
                        // and the loop moves on; the files that succeeded are still scanned.
                        for (Media media : mediaList) {
                            final Metadata metadata = Metadata.fromJson(CallUtils.readText(media.metadata()));

                            try {
                                final Media export = export(media, metadata, exportMeta);
                                Rtcc.instance().bus().post(new MediaExportEvent(export, metadata));
                                scanPaths.add(export.image().getAbsolutePath());
                            } catch (IOException e) {
                                logger.e(e);
                            }
                        }

                        // One scan request covers the whole batch rather than one request per
                        // file.
                        if (scan && !scanPaths.isEmpty()) {
                            scanFiles(scanPaths.toArray(new String[0]));
                        }
                    }
                });
            }
        });
    }

    /**
     * Bus subscriber for newly saved pictures. Cloud storage is skipped, and the feature flag is
     * checked before anything reaches the permission flow.
     */
    @SuppressWarnings("unused")
    @Event
    public final void onMediaSavedEvent(final MediaSavedEvent event) {
        final Metadata metadata = event.metadata();

        if (metadata.storage() != Metadata.Storage.LOCAL) {
            return;
        }

        if (!Feature.MEDIA_EXPORT.isEnabled(context)) {
            return;
        }

        executeInBackgroundAfterPermission(new BackgroundJob() {
            @Override
            void doInBackground() {
                final boolean exportMeta = MediaExporter.this.context.getResources().getBoolean(R.bool.universal_feature_media_export_meta);
                final boolean scan = MediaExporter.this.context.getResources().getBoolean(R.bool.universal_feature_media_export_scan);
                final Media media = event.media();

                try {
                    final Media export = export(media, metadata, exportMeta);
                    Rtcc.instance().bus().post(new MediaExportEvent(export, metadata));

                    if (scan) {
                        scanFiles(export.image().getAbsolutePath());
                    }
                } catch (IOException e) {
                    logger.e(e);
                }
            }
        });
    }

    /* Moves the media to the metadata's own path when it has one, else into the export directory */
    @NonNull
    private Media export(@NonNull Media media, @Nullable Metadata metadata, boolean exportMeta) throws IOException {
        // For example, pathName "Trips/beach" with a JPG extension moves the image to
        // Pictures/Trips/beach.jpg and, with exportMeta, the metadata to
        // Pictures/Trips/beach.meta. The path check throws before any file is touched, so a
        // rejected media stays where it was.
        if (null != metadata && !TextUtils.isEmpty(metadata.pathName)) {
            final File path = relativeToPictures(metadata.pathName);

            if (!isInsidePictures(path)) {
                throw new IOException("Export path is outside of the pictures directory: " + metadata.pathName);
            }

            final File parentDir = path.getParentFile();

            // A pathName with no folder part, such as "beach", gives the Pictures directory itself
            // as the parent.
            parentDir.mkdirs();

            final String suffix;

            switch (metadata.extension()) {
                case PNG:
                    suffix = MediaStorage.FILE_EXTENSION_IMAGE_PNG;
                    break;
                case JPG:
                    suffix = MediaStorage.FILE_EXTENSION_IMAGE_JPG;
                    break;
                // Extensions other than PNG and JPG get no suffix, so the exported image has none.
                default:
                    suffix = "";
            }

            final String exportImageName = path.getName() + suffix;
            logger.d("Exporting image [%s] -> [%s][%s]", media.image().getAbsolutePath(), parentDir.getAbsolutePath(), exportImageName);
            final File exportImage = media.moveImageTo(parentDir, exportImageName);

            final File exportMetadata;

            if (exportMeta) {
                final String exportMetaName = path.getName() + MediaStorage.FILE_EXTENSION_METADATA;
                logger.d("Exporting metadata [%s] -> [%s][%s]", media.metadata().getAbsolutePath(), parentDir.getAbsolutePath(), exportMetaName);
                exportMetadata = media.moveMetadataTo(parentDir, exportMetaName);
            } else {
                // Without exportMeta the private metadata file is deleted, and the returned Media
                // still points at that now missing file.
                exportMetadata = media.metadata();
                exportMetadata.delete();
            }

            return new Media(exportImage, exportMetadata);
        } else {
            // This branch keeps the original file names, so a file of the same name already in the
            // export directory is overwritten.
            final File exportDir = getExportDirectory();
            exportDir.mkdirs();
            logger.d("Exporting image [%s] -> [dir] [%s]", media.image().getAbsolutePath(), exportDir.getAbsolutePath());
            final File exportImage = media.moveImageTo(exportDir);

            final File exportMetadata;

            if (exportMeta) {
                logger.d("Exporting metadata [%s] -> [dir] [%s]", media.metadata().getAbsolutePath(), exportDir.getAbsolutePath());
                exportMetadata = media.moveMetadataTo(exportDir);
            } else {
                exportMetadata = media.metadata();
                exportMetadata.delete();
            }

            return new Media(exportImage, exportMetadata);
        }
    }

    /**
     * Reads the permissions the package declares. A permission that is not declared, or a failed
     * package lookup, is logged and counted as absent.
     */
    private boolean isPermissionInManifest(@NonNull String permission) {
        final PackageManager packageManager = context.getPackageManager();

        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            final String[] requestedPermissions = packageInfo.requestedPermissions;

            if (null != requestedPermissions) {
                for (final String permName : requestedPermissions) {
                    if (permission.equals(permName)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.e(e);
        }

        logger.e("Missing requested permission in AndroidManifest.xml: " + permission);

        return false;
    }

    /**
     * A permission that is not declared in the manifest cancels the job silently, since Android
     * can never grant it. With all permissions granted the job runs at once; otherwise a denial
     * only shows a toast and drops the job.
     */
    private void executeInBackgroundAfterPermission(final BackgroundJob job) {
        for (final String permission : REQUIRED_PERMISSIONS) {
            if (!isPermissionInManifest(permission)) {
                return;
            }
        }

        if (hasPermissions(context, REQUIRED_PERMISSIONS)) {
            job.execute();
        } else {
            // The answer comes on the main looper, as check() calls this from a background thread.
            PermissionsActivity.PermissionsResultReceiver receiver = new PermissionsActivity.PermissionsResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onPermissionsDenied(boolean never) {
                    Toast.makeText(MediaExporter.this.context, R.string.universal_media_export_permission_required, Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onPermissionsGranted() {
                    job.execute();
                }
            };

            PermissionsActivity.start(context, receiver, REQUIRED_PERMISSIONS);
        }
    }

    /**
     * Null MIME types let the scanner infer each type from the file extension. The callback only
     * logs.
     */
    private void scanFiles(String... files) {
        MediaScannerConnection.scanFile(context, files, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                logger.d("onScanCompleted() called with: path = [" + path + "], uri = [" + uri + "]");
            }
        });
    }

    /* Checks if external storage is available for read and write */
    static boolean isExternalStorageWritable() {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    static boolean isExternalStorageReadable() {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Every listed permission must be granted; an empty list yields true.
     */
    private static boolean hasPermissions(@NonNull Context ctx, @NonNull String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Both callers run their work through AsyncTask.execute, which uses the shared serial
     * executor, so export jobs run one at a time.
     */
    private abstract static class BackgroundJob {
        private void execute() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    doInBackground();
                }
            });
        }

        abstract void doInBackground();
    }
}
