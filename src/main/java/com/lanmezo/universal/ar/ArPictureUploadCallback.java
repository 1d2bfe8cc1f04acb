/*
 * Reports the outcome of a picture upload: Success carries the request/response holder plus the
 * upload the server returned, while Error carries nothing, so callers cannot tell one failure from
 * another.
 */
package com.lanmezo.universal.ar;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

public interface ArPictureUploadCallback {

    void onUploadPictureSuccess(Success success);

    void onUploadPictureError(Error error);

    class Success extends ApiCallback<JsonApi.Wrapper<ArPictureUpload>> {

        final ArPictureUpload upload;

        protected Success(Holder<JsonApi.Wrapper<ArPictureUpload>> holder, ArPictureUpload upload) {
            super(holder);
            this.upload = upload;
        }

        public ArPictureUpload upload() {
            return upload;
        }
    }

    class Error extends ApiCallback<JsonApi.Wrapper<ArPictureUpload>> {
        protected Error() {
        }
    }
}
