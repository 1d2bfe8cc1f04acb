/*
 * Carries a media pair, its metadata and an upload status. The constructor is package-private, so
 * only code in this package can create one; listeners read the three values through the accessors.
 */
package com.lanmezo.universal.media;

@SuppressWarnings("unused")
public class MediaUploadEvent {
    private final Media media;
    private final Metadata metadata;
    private final Status status;

    MediaUploadEvent(Media media, Metadata metadata, Status status) {
        this.media = media;
        this.metadata = metadata;
        this.status = status;
    }

    public Media media() {
        return media;
    }

    public Metadata metadata() {
        return metadata;
    }

    public Status status() {
        return status;
    }

    public enum Status {
        UPLOADING, CANCELLED, SUCCESS, FAILURE, RESCHEDULED
    }
}
