/*
 * Holds a storage location and an image format for an export, each parsed from text by its enum's
 * parse method. Both parsers match lowercase text exactly and fall back to the enum's DEFAULT for
 * null, empty or unknown input, so they never throw.
 */
package com.lanmezo.universal.internal.model;

@Deprecated
public class ExportOptions {
    public final StorageLocation storage;
    public final ImageFormat format;

    public ExportOptions(final StorageLocation storage, final ImageFormat format)
    {
        this.storage = storage;
        this.format = format;
    }

    @Deprecated
    public enum  StorageLocation {
        LOCAL, CLOUD;

        static StorageLocation DEFAULT = LOCAL;

        public static StorageLocation parse(String value) {
            // Null becomes the empty string because a switch on a null String throws
            // NullPointerException; the empty string then takes the default branch.
            if( null == value ) value = "";
            switch (value) {
                case "local": return LOCAL;
                case "cloud": return CLOUD;
                default:      return DEFAULT;
            }
        }
    }
    
    @Deprecated
    public enum ImageFormat {
        PNG, JPG;

        static ImageFormat DEFAULT = PNG;

        public static ImageFormat parse(String value) {
            if (null == value) value = "";
            switch (value) {
                case "png":     return PNG;
                // "jpg" falls through to the "jpeg" case, so both spellings give JPG; "JPG" in
                // capitals gives DEFAULT.
                case "jpg":
                case "jpeg":    return JPG;
                default:        return DEFAULT;
            }
        }
    }
}
