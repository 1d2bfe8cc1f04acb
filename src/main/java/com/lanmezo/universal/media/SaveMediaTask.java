/*
 * Writes a captured bitmap and its Metadata to two files off the main thread, then posts a
 * MediaSavedEvent on the SDK bus. The image is written first, and the metadata file is only
 * attempted if that succeeds. Any failure makes doInBackground return null, and onPostExecute then
 * posts nothing. File locations and compression come from MediaStorage, chosen from the metadata.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lanmezo.universal.Universal;

import java.io.File;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

import okio.BufferedSink;
import okio.Okio;

public class SaveMediaTask extends AsyncTask<Void, Void, Media> {

    private static final Logger logger = Logger.get("SaveMediaTask");

    private final Context context;
    protected final Bitmap bitmap;
    protected final Metadata metadata;

    public SaveMediaTask(Context context, Bitmap bitmap, Metadata metadata) {
        this.context = context;
        this.bitmap = bitmap;
        this.metadata = metadata;
    }

    @Override
    protected Media doInBackground(Void... params) {
        // Image before metadata, so a metadata file is never written for an image that failed.
        File image = writeBitmap();
        if (image == null) {
            return null;
        }
        File metadata = writeMetadata();
        if (metadata == null) {
            return null;
        }
        return new Media(image, metadata);
    }

    @Override
    protected void onPostExecute(Media media) {
        super.onPostExecute(media);
        if (media != null) {
            Rtcc.instance().bus().post(new MediaSavedEvent(media, metadata));
        }
    }

    /**
     * Returns null after logging if the file can't be opened or compression or closing throws.
     */
    private File writeBitmap() {
        File image = MediaStorage.newImageFile(context, metadata);
        logger.d("writeBitmap(%s)", image.getAbsolutePath());
        final BufferedSink sink;
        try {
            sink = Okio.buffer(Okio.sink(image));
        } catch (Exception e) {
            Universal.logger().e(e);
            return null;
        }
        try {
            MediaStorage.compress(bitmap, metadata, sink.outputStream());
            // Closing here flushes the buffer inside the try, so a failed flush returns null
            // instead of a half-written file; closeSilently covers the failure paths.
            sink.close();
        } catch (Exception e) {
            Universal.logger().e(e);
            return null;
        } finally {
            Utils.closeSilently(sink);
        }
        return image;
    }

    /**
     * The UTF-8 JSON written here is what ParseMediaTask later reads with Metadata.fromJson.
     */
    private File writeMetadata() {
        File metadata = MediaStorage.newMetadataFile(context, this.metadata);
        logger.d("writeMetadata(%s)", metadata.getAbsolutePath());
        BufferedSink sink;
        try {
            sink = Okio.buffer(Okio.sink(metadata));
        } catch (Exception e) {
            Universal.logger().e(e);
            return null;
        }
        try {
            sink.writeUtf8(this.metadata.toJson());
            sink.close();
        } catch (Exception e) {
            Universal.logger().e(e);
            return null;
        } finally {
            Utils.closeSilently(sink);
        }
        return metadata;
    }

}
