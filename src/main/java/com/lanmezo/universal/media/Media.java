/*
 * Pairs an image file with its metadata file and moves, copies, renames or deletes them together
 * or one at a time. Moves are built on copies: each file is streamed through Okio to the target
 * and then the source is deleted, which, unlike the File.renameTo used by renameTo(), also works
 * across file systems. The size is read once, when the object is built, and equality depends on
 * the two paths only.
 */
package com.lanmezo.universal.media;

import java.io.File;
import java.io.IOException;

import net.midanex.sdk.util.Utils;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class Media {
    private final File image;
    private final File metadata;
    /**
     * Taken from image.length() when the object is built and never refreshed afterwards;
     * java.io.File reports 0 for a missing file.
     */
    private final long lengthInBytes;

    public Media(File image, File metadata) {
        this.image = image;
        this.metadata = metadata;
        this.lengthInBytes = image.length();
    }

    /**
     * Short-circuits: if the image cannot be deleted, the metadata file is left untouched and
     * false is returned.
     */
    public boolean delete() {
        return deleteImage() && deleteMetadata();
    }

    public boolean deleteImage() {
        return image.delete();
    }

    public boolean deleteMetadata() {
        return metadata.delete();
    }

    /**
     * Both renames are attempted even when the first fails, so a false result may leave one file
     * moved and the other not. This object keeps its old paths either way.
     */
    public boolean renameTo(File dir) {
        final boolean success1 = image.renameTo(new File(dir, image.getName()));
        final boolean success2 = metadata.renameTo(new File(dir, metadata.getName()));

        return success1 && success2;
    }

    public Media moveTo(File dir) throws IOException {
        return new Media(moveImageTo(dir), moveMetadataTo(dir));
    }

    public File moveImageTo(File dir) throws IOException {
        return moveImageTo(dir, image().getName());
    }

    /**
     * Copies first and deletes the source only after the copy succeeded. The delete result is
     * ignored, so the source file may survive.
     */
    public File moveImageTo(File dir, String newName) throws IOException {
        final File file = copyImageTo(dir, newName);
        image().delete();
        return file;
    }

    public File moveMetadataTo(File dir) throws IOException {
        return moveMetadataTo(dir, metadata().getName());
    }

    /**
     * Same order as moveImageTo: copy, then delete the source, ignoring whether the delete worked.
     */
    public File moveMetadataTo(File dir, String newName) throws IOException {
        final File file = copyMetadataTo(dir, newName);
        metadata().delete();
        return file;
    }

    public Media copyTo(File dir) throws IOException {
        return new Media(copyImageTo(dir), copyMetadataTo(dir));
    }

    public File copyImageTo(File dir) throws IOException {
        return copyImageTo(dir, image().getName());
    }

    /**
     * Creates dir if needed, and truncates any existing file of the same name there.
     */
    public File copyImageTo(File dir, String newFileName) throws IOException {
        dir.mkdirs();

        final File src = image();
        final File dst = new File(dir, newFileName);
        copy(src, dst);

        return dst;
    }

    public File copyMetadataTo(File dir) throws IOException {
        return copyMetadataTo(dir, metadata().getName());
    }

    public File copyMetadataTo(File dir, String fileName) throws IOException {
        dir.mkdirs();

        final File src = metadata();
        final File dst = new File(dir, fileName);
        copy(src, dst);

        return dst;
    }

    public File image() {
        return image;
    }

    public File metadata() {
        return metadata;
    }

    public long lengthInBytes() {
        return lengthInBytes;
    }

    /**
     * The sink is closed inside the try so that a failure while flushing the last buffered bytes
     * reaches the caller as an IOException. The finally block then releases both handles on every
     * path, including when opening the sink fails.
     */
    private static void copy(File src, File dest) throws IOException {
        BufferedSource source = null;
        BufferedSink sink = null;

        try {
            source = Okio.buffer(Okio.source(src));
            sink = Okio.buffer(Okio.sink(dest));
            sink.writeAll(source);
            sink.close();
        } finally {
            Utils.closeSilently(sink);
            Utils.closeSilently(source);
        }
    }

    /**
     * lengthInBytes is left out, so two objects for the same paths compare equal even if they were
     * built at different sizes. hashCode combines the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Media media = (Media) o;

        if (!image.equals(media.image)) return false;
        return metadata.equals(media.metadata);
    }

    @Override
    public int hashCode() {
        int result = image.hashCode();
        result = 31 * result + metadata.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Media{" +
                "image=" + image +
                ", metadata=" + metadata +
                ", lengthInBytes=" + com.lanmezo.universal.util.Utils.bytes2size(lengthInBytes) +
                '}';
    }
}
