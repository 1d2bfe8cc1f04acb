/*
 * Carries the moved media pair and the metadata it was exported with; MediaExporter posts one on
 * the bus after each successful export.
 */
package com.lanmezo.universal.media;

@SuppressWarnings("unused")
public class MediaExportEvent {
    private final Media media;
    private final Metadata metadata;

    MediaExportEvent(Media media, Metadata metadata) {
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
