/*
 * Lays out the app-private picture folders under the files directory and derives the image and
 * metadata file names used in them. A media item is two files in the same folder, named after the
 * metadata timestamp, one with an image extension and one with .meta; listMedia rebuilds these
 * pairs from the image names alone. The folder for new files depends on the storage kind and on
 * the media export feature flag. The other helpers check folders for images, delete folder trees
 * and encode bitmaps.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanmezo.universal.util.Feature;

import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class MediaStorage {
    static final String FILE_EXTENSION_METADATA = ".meta";
    static final String FILE_EXTENSION_IMAGE_PNG = ".png";
    static final String FILE_EXTENSION_IMAGE_JPG = ".jpg";

    private static final String FAILURE_DIR = "universal/pictures/failures/";
    private static final String LOCAL_DIR = "universal/pictures/locals/";
    private static final String UPLOAD_DIR = "universal/pictures/uploads/";
    private static final String EXPORT_DIR = "universal/pictures/exports/";
    private static final String ROOT_DIR = "universal/pictures/";
    private static final char EXTENSION_SEPARATOR = '.';

    /**
     * Matches on a lower-cased copy of the name, so "A.JPG" counts as an image; .meta files never
     * match.
     */
    private static final FilenameFilter FILTER_FILES_IMAGES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            final String lc = name.toLowerCase(Locale.US);
            return lc.endsWith(FILE_EXTENSION_IMAGE_PNG) ||
                    lc.endsWith(FILE_EXTENSION_IMAGE_JPG);
        }
    };

    private MediaStorage() {
        throw new AssertionError();
    }

    /**
     * Creates the folder on every call, so callers get an existing directory unless mkdirs fails.
     */
    private static File getDirectory(Context context, String relative) {
        final File file = new File(context.getFilesDir(), relative);
        file.mkdirs();
        return file;
    }

    static File getRootDirectory(Context context) {
        return getDirectory(context, ROOT_DIR);
    }

    static File getUploadDirectory(Context context) {
        return getDirectory(context, UPLOAD_DIR);
    }

    static File getLocalDirectory(Context context) {
        return getDirectory(context, LOCAL_DIR);
    }

    static File getExportDirectory(Context context) {
        return getDirectory(context, EXPORT_DIR);
    }

    static File getFailureDirectory(Context context) {
        return getDirectory(context, FAILURE_DIR);
    }

    /**
     * CLOUD goes to uploads. LOCAL and any other kind go to exports when the export feature is
     * enabled, and to locals otherwise.
     */
    private static File getStorageDirectory(Context context, final Metadata metadata) {
        switch (metadata.storage()) {
            case CLOUD:
                return getUploadDirectory(context);
            case LOCAL:
            default:
                if (Feature.MEDIA_EXPORT.isEnabled(context)) {
                    return getExportDirectory(context);
                }
                return getLocalDirectory(context);
        }
    }

    /**
     * For example, timestamp 1500 with JPG gives 1500.jpg, while PNG and any other extension give
     * 1500.png. newMetadataFile picks its folder with a separate call, so the two files land
     * together only while the feature flag gives the same answer.
     */
    static File newImageFile(Context context, Metadata metadata) {
        final String fileName;
        final File dir = getStorageDirectory(context, metadata);
        final String timestamp = String.valueOf(metadata.timestamp);

        switch (metadata.extension()) {
            case JPG:
                fileName = timestamp + FILE_EXTENSION_IMAGE_JPG;
                break;

            case PNG:
            default:
                fileName = timestamp + FILE_EXTENSION_IMAGE_PNG;
                break;
        }

        return new File(dir, fileName);
    }

    static File newMetadataFile(Context context, Metadata metadata) {
        final File dir = getStorageDirectory(context, metadata);
        return new File(dir, metadata.timestamp + FILE_EXTENSION_METADATA);
    }

    /**
     * Works depth first and stops at the first entry that cannot be deleted, leaving the rest of
     * the tree in place.
     */
    static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File file2 : file.listFiles()) {
                if (!deleteRecursively(file2)) {
                    return false;
                }
            }
        }

        return file.delete();
    }

    /**
     * A folder that cannot be listed counts as having no media.
     */
    private static boolean hasMedia(File dir) {
        final File[] files = dir.listFiles(FILTER_FILES_IMAGES);

        return null != files && files.length > 0;
    }

    static boolean hasLocalMedia(Context context) {
        return hasMedia(getLocalDirectory(context));
    }

    static boolean hasExportMedia(Context context) {
        return hasMedia(getExportDirectory(context));
    }

    static boolean hasUploadMedia(Context context) {
        return hasMedia(getUploadDirectory(context));
    }

    static boolean hasFailureMedia(Context context) {
        return hasMedia(getFailureDirectory(context));
    }

    /**
     * Each image is paired with the metadata name derived from it, whether or not that file
     * exists. The list follows File.listFiles order, which is not guaranteed.
     */
    static List<Media> listMedia(File dir) {
        final File[] images = dir.listFiles(FILTER_FILES_IMAGES);

        if (null == images || images.length == 0) {
            return Collections.emptyList();
        }

        final List<Media> mediaList = new ArrayList<>(images.length);

        for (File image : images) {
            final String metaName = getMetaFilenameFromImage(image);
            final File metadata = new File(dir, metaName);
            final Media media = new Media(image, metadata);
            mediaList.add(media);
        }

        return mediaList;
    }

    /**
     * Strips the last extension, so "1500.jpg" gives "1500.meta". A dot only at index 0, as in
     * ".png", is kept, giving ".png.meta".
     */
    private static String getMetaFilenameFromImage(File image) {
        final String name = image.getName();
        final int dotIndex = name.lastIndexOf(EXTENSION_SEPARATOR);

        if (dotIndex > 0) {
            return name.substring(0, dotIndex) + FILE_EXTENSION_METADATA;
        }

        return name + FILE_EXTENSION_METADATA;
    }


    /**
     * Quality 100 is the highest JPEG quality; PNG is lossless, and Android ignores the quality
     * value for it.
     */
    static void compress(Bitmap bitmap, Metadata metadata, OutputStream outputStream) {
        final Bitmap.CompressFormat format;

        switch (metadata.extension()) {
            case JPG:
                format = Bitmap.CompressFormat.JPEG;
                break;

            case PNG:
            default:
                format = Bitmap.CompressFormat.PNG;
                break;
        }

        bitmap.compress(format, 100, outputStream);
    }
}
