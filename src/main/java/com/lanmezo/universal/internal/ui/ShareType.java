package com.lanmezo.universal.internal.ui;

/**
 * Kinds of shareable content; the checks group the three image sources, web and screen, and
 * INVALID matches none of them.
 */
public enum ShareType {
    INVALID,
    IMAGE_GALLERY,
    IMAGE_CAMERA,
    IMAGE_SNAPSHOT,
    WEB,
    SCREEN;

    static boolean isImageType(ShareType type) {
        return type == IMAGE_GALLERY || type == IMAGE_CAMERA || type == IMAGE_SNAPSHOT;
    }

    static boolean isWebType(ShareType type) {
        return type == WEB;
    }

    static boolean isScreenType(ShareType type) {
        return type == SCREEN;
    }
}
