package net.midanex.sdk.util;

/**
 * How a video or a screenshare is placed in its view, see
 * {@link ViewUtils#applyScalingTo(ScaleType, android.graphics.RectF, float, float, float, float)}.
 */
public enum ScaleType {
    /** Keeps the aspect ratio and shows the whole content, centered. */
    FIT,
    /** Stretches the content to the whole view. */
    FILL,
    /** Keeps the aspect ratio and covers the whole view, cropping the overflow. */
    CROP
}
