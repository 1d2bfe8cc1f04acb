/*
 * Loads one stored media pair off the main thread for upload. It reads the image bytes and the
 * metadata JSON, deletes both files if either can't be read, and Base64-encodes the image. The
 * outcome returns to UploaderService on the main thread through onParseSuccess, onParseFail or
 * onParseCancel. The service is held weakly, so a destroyed service is skipped.
 */
package com.lanmezo.universal.media;

import android.os.AsyncTask;
import android.util.Base64;

import com.lanmezo.universal.internal.helpers.CallUtils;

import java.lang.ref.WeakReference;

class ParseMediaTask extends AsyncTask<Void, Void, ParseMediaTask.Result> {

    private final WeakReference<UploaderService> service;
    private final Media media;

    ParseMediaTask(UploaderService service, Media media) {
        this.service = new WeakReference<>(service);
        this.media = media;
    }

    @Override
    protected Result doInBackground(Void... params) {
        byte[] image = CallUtils.readBytes(media.image());
        Metadata metadata = Metadata.fromJson(CallUtils.readText(media.metadata()));
        // A null result therefore always means the files were already deleted when onParseFail
        // runs.
        if (image == null || metadata == null) {
            media.delete();
            return null;
        }
        // Base64.DEFAULT inserts line breaks into the text, and that text goes out as the upload's
        // content field.
        String base64 = Base64.encodeToString(image, 0, image.length, Base64.DEFAULT);
        return new Result(metadata, base64);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        UploaderService service = this.service.get();
        if (service == null) {
            return;
        }
        if (result == null) {
            service.onParseFail(media);
        } else {
            service.onParseSuccess(media, result);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);
        UploaderService service = this.service.get();
        if (service == null) {
            return;
        }
        service.onParseCancel(media, result);
    }

    static class Result {
        final Metadata metadata;
        final String base64;
        Result(Metadata metadata, String base64) {
            this.metadata = metadata;
            this.base64 = base64;
        }
    }
}
