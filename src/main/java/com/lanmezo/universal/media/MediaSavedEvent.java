/*
 * Carries a newly saved media pair and its metadata. MediaExporter listens for it and exports the
 * pair when its storage is local.
 */
package com.lanmezo.universal.media;

@SuppressWarnings("unused")
public class MediaSavedEvent {
    private final Media media;
    private final Metadata metadata;

    MediaSavedEvent(Media media, Metadata metadata) {
        this.media = media;
        this.metadata = metadata;
    }

    public Media media() {
        return media;
    }

    public Metadata metadata() {
        return metadata;
    }
}
