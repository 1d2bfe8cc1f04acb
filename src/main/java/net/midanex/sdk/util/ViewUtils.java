/*
 * Holds stateless helpers for sizing and placing video or image content inside Android views. The
 * measurement helpers turn the parent's MeasureSpecs and a content size into a Dimension that
 * keeps the content's aspect ratio. applyScalingTo computes the rectangle the content occupies in
 * a view for a given ScaleType. The remap methods convert points between view pixels and 0..1
 * fractions of such a rectangle. The rest format views, touch actions and measure specs as strings
 * for logs, and draw bitmaps while reporting failure as a boolean.
 */
package net.midanex.sdk.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import net.midanex.sdk.VideoModule;

public class ViewUtils {

    /**
     * Returns the size a view should take for content of the given size. Modes are checked in
     * order: both EXACTLY, width EXACTLY, height EXACTLY, then both AT_MOST; anything else falls
     * back to the content size truncated to int.
     */
    public static Dimension getMeasuredDimension(final int widthMeasureSpec, final int heightMeasureSpec, final float contentWidth, final float contentHeight) {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        final Dimension dim;
        int width;
        int height;
        if(widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
            // the parent has told us exactly how big to be
            width = widthSize;
            height = heightSize;
            dim = new Dimension(width, height);
        } else if (widthMode == View.MeasureSpec.EXACTLY) {
            // the parent has told us this view shall be this wide
            // fit height to match the aspect ratio
            width = widthSize;
            // Example: width EXACTLY 1080, height AT_MOST 800 and content 640x480 give height
            // round(1080*480/640) = 810, capped to 800, so the result is 1080x800 and the ratio is
            // no longer exact.
            height = Math.round((float) width * contentHeight / contentWidth);
            if (heightMode == View.MeasureSpec.AT_MOST) {
                // but don't be bigger than the parent
                height = Math.min(height, heightSize);
            }
            dim = new Dimension(width, height);
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            // the parent has told us this view shall be this high
            // fit the width to match the aspect ratio
            height = heightSize;
            width = Math.round((float) height * contentWidth / contentHeight);
            if (widthMode == View.MeasureSpec.AT_MOST) {
                // but don't be bigger than the parent
                width = Math.min(width, widthSize);
            }
            dim = new Dimension(width, height);
        } else if(widthMode == View.MeasureSpec.AT_MOST && heightMode == View.MeasureSpec.AT_MOST) {
            // the parent specifies a maximum size.
            // fit the width and height to match the aspect ratio, but within limits.
            float scale = Math.min((float)widthSize / contentWidth, (float)heightSize / contentHeight);
            width = Math.round(scale * contentWidth);
            height = Math.round(scale * contentHeight);
            dim = new Dimension(width, height);
        } else {
            // Reached when neither side is EXACTLY and not both are AT_MOST, such as UNSPECIFIED
            // on one side; any limit is then ignored.
            dim = new Dimension((int)contentWidth, (int)contentHeight);
        }
        return dim;
    }

    /**
     * Writes into out the rectangle, in view pixels, where content of width x height is drawn, and
     * returns the factor applied to the content.
     */
    public static float applyScalingTo(final ScaleType scaleType, RectF out, final float width, final float height, final float viewWidth, final float viewHeight) {
        final float scale;
        // Any zero size would divide by zero below, so out becomes empty and 0 is returned;
        // callers can treat a 0 result as nothing to draw.
        if (width == 0 || height == 0 || viewWidth == 0 || viewHeight == 0) {
            out.setEmpty();
            scale = 0;
        } else {
            switch(scaleType) {
                case FIT: {
                    final float widthScale = viewWidth / width; // > 1 if image smaller than view; < 1 if image bigger than view
                    final float heightScale = viewHeight / height; // > 1 if image smaller than view; < 1 if image bigger than view
                    // The smaller factor makes the whole content fit, with bars on one axis.
                    // Example: 640x480 in 1080x1080 gives scale min(1.6875, 2.25) = 1.6875,
                    // content 1080x810 and rect (0, 135, 1080, 945).
                    scale = Math.min(widthScale, heightScale); // <>1 or 1
                    final float scaledWidth = width * scale; // <>width or =width
                    final float scaledHeight = height * scale; // <>height or =height
                    out.left = Math.round((viewWidth - scaledWidth) * .5);
                    out.top = Math.round((viewHeight - scaledHeight) * .5);
                    out.right = Math.round((viewWidth + scaledWidth) * .5);
                    out.bottom = Math.round((viewHeight + scaledHeight) * .5);
                    break;
                }
                // Stretches the content to the whole view, so each axis may be scaled differently;
                // the returned 1 does not describe that stretch.
                case FILL:
                    out.left = 0;
                    out.top = 0;
                    out.right = viewWidth;
                    out.bottom = viewHeight;
                    scale = 1;
                    break;
                case CROP: {
                    final float widthScale = viewWidth / width; // > 1 if image smaller than view; < 1 if image bigger than view
                    final float heightScale = viewHeight / height; // > 1 if image smaller than view; < 1 if image bigger than view
                    // The larger factor covers the whole view and spills past one axis. Example:
                    // 640x480 in 1080x1080 gives scale 2.25, content 1440x1080 and rect (-180, 0,
                    // 1260, 1080); a negative left means the sides fall outside the view.
                    scale = Math.max(widthScale, heightScale); // <>1 or 1
                    final float scaledWidth = width * scale; // >width or =width
                    final float scaledHeight = height * scale; // >height or =height
                    out.left = Math.round((viewWidth - scaledWidth) * .5);
                    out.top = Math.round((viewHeight - scaledHeight) * .5);
                    out.right = Math.round((viewWidth + scaledWidth) * .5);
                    out.bottom = Math.round((viewHeight + scaledHeight) * .5);
                    break;
                }
                default: {
                    // Any other ScaleType leaves out untouched and reports 0.
                    scale = 0;
                    break;
                }
            }
        }
        return scale;
    }

    /**
     * Converts a view-pixel point into 0..1 fractions of bounds, the inverse of
     * remapRemoteCoordinates. Example: bounds (0, 135, 1080, 945) and point (540, 540) give (0.5,
     * 0.5).
     */
    public static void remapLocalCoordinates(float[] out, final float x, final float y, final RectF bounds) {
        if (out == null || out.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }
        final float width = bounds.width();
        final float height = bounds.height();
        if(width == 0 || height == 0) {
            // -1 on both axes marks that no mapping exists for empty bounds, since valid results
            // lie in 0..1.
            out[0] = out[1] = -1;
        } else {
            // Clamping pins points outside bounds, such as a touch on a letterbox bar, to the
            // nearest edge.
            out[0] = Math.max(0, Math.min(1, (x - bounds.left) / width));
            out[1] = Math.max(0, Math.min(1, (y - bounds.top) / height));
        }
    }

    public static void remapRemoteCoordinates(float[] out, final float x, final float y, final RectF bounds) {
        if (out == null || out.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }
        // No clamping here, so fractions outside 0..1 map outside bounds. Example: (0.5, 0.5) with
        // bounds (0, 135, 1080, 945) gives (540, 540).
        out[0] = bounds.left + (x * bounds.width());
        out[1] = bounds.top + (y * bounds.height());
    }

    public static void remapRemoteCoordinates(float[] out, final float x, final float y, final int viewWidth, final int viewHeight) {
        if (out == null || out.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }
        // Treats the whole view as the bounds, with the origin at 0,0.
        out[0] = x * viewWidth;
        out[1] = y * viewHeight;
    }

    /**
     * Builds a readable label for a view: package:type/entry when the id resolves to a resource,
     * otherwise the class name and hash code in hex.
     */
    public static String whoami(final View view) {
        final int id = view.getId();
        final StringBuilder sb = new StringBuilder();
        if(id != View.NO_ID) {
            final Resources rsc = view.getResources();
            try {
                String pkgName;
                // The top byte of a resource id is its package id. 0x7F is the app's own package
                // and 0x01 the framework's, so only other ids need a package-name lookup.
                switch(id & 0xff000000) {
                    case 0x7F000000:
                        pkgName="app";
                        break;
                    case 0x01000000:
                        pkgName="android";
                        break;
                    default:
                        pkgName = rsc.getResourcePackageName(id);
                        break;
                }
                String typeName = rsc.getResourceTypeName(id);
                String entryName = rsc.getResourceEntryName(id);
                return sb.append(pkgName).append(":").append(typeName).append("/").append(entryName).toString();
            } catch (Resources.NotFoundException ignored) {
                // noop
            }
        }
        // Reached for views without an id or whose id lookup threw. sb is still empty then,
        // because appends happen only in the successful return.
        return sb.append(view.getClass().getName()).append("@").append(Integer.toHexString(view.hashCode())).toString();
    }

    public static String motionEventActionToString(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case MotionEvent.ACTION_UP:
                return "ACTION_UP";
            case MotionEvent.ACTION_MOVE:
                return "ACTION_MOVE";
            case MotionEvent.ACTION_CANCEL:
                return "ACTION_CANCEL";
            case MotionEvent.ACTION_OUTSIDE:
                return "ACTION_OUTSIDE";
            case MotionEvent.ACTION_HOVER_MOVE:
                return "ACTION_HOVER_MOVE";
            case MotionEvent.ACTION_SCROLL:
                return "ACTION_SCROLL";
            case MotionEvent.ACTION_HOVER_ENTER:
                return "ACTION_HOVER_ENTER";
            case MotionEvent.ACTION_HOVER_EXIT:
                return "ACTION_HOVER_EXIT";
            default: {
                // pointer actions carry the pointer index in the upper byte
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        return "ACTION_POINTER_DOWN(" + pointerIndex + ")";
                    case MotionEvent.ACTION_POINTER_UP:
                        return "ACTION_POINTER_UP(" + pointerIndex + ")";
                }
            }
        }
        // Unknown actions, including masked actions other than pointer down or up, come back as
        // their decimal value.
        return Integer.toString(action);
    }

    public static String measureSpecModeToString(final int specMode) {
        switch(specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                return "UNSPECIFIED";
            case View.MeasureSpec.EXACTLY:
                return "EXACTLY";
            case View.MeasureSpec.AT_MOST:
                return "AT_MOST";
            default:
                return Integer.toString(specMode);
        }
    }

    public static String measureSpecToString(final int measureSpec) {
        final int size = View.MeasureSpec.getSize(measureSpec);
        final int mode = View.MeasureSpec.getMode(measureSpec);
        switch(mode) {
            case View.MeasureSpec.UNSPECIFIED:
                return "UNSPECIFIED "+size+"px";
            case View.MeasureSpec.EXACTLY:
                return "EXACTLY "+size+"px";
            case View.MeasureSpec.AT_MOST:
                return "AT_MOST "+size+"px";
            default:
                return Integer.toString(mode);
        }
    }

    /**
     * Ignores the spec modes and fits the preview's aspect ratio inside the spec sizes. Example:
     * preview 1280x720 in 1080x1920 gives scale min(0.84375, 2.667) = 0.84375 and out 1080x608.
     */
    public static void measureWithPreviewSize(Dimension out, final Point previewSize, int widthMeasureSpec, int heightMeasureSpec) {
        final int surfaceWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int surfaceHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        final float previewWidth = previewSize.x;
        final float previewHeight = previewSize.y;
        final float previewScale = Math.min((float)surfaceWidth / previewWidth, (float)surfaceHeight / previewHeight);
        out.set(Math.round(previewWidth * previewScale), Math.round(previewHeight * previewScale));
    }

    public static void measureWithVideoProfile(Dimension out, final VideoModule.Profile profile, int widthMeasureSpec, int heightMeasureSpec) {
        // Equal sizes count as landscape, since only a strictly taller surface is treated as
        // portrait.
        final boolean portrait = View.MeasureSpec.getSize(widthMeasureSpec) < View.MeasureSpec.getSize(heightMeasureSpec);
        measureWithVideoProfile(out, profile, portrait, widthMeasureSpec, heightMeasureSpec);
    }

    public static void measureWithVideoProfile(Dimension out, final VideoModule.Profile profile, boolean portrait, int widthMeasureSpec, int heightMeasureSpec) {
        final int surfaceHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        final int surfaceWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Swapping low and high with orientation makes the profile's frame follow the surface's
        // orientation. It is then fitted with the same min-scale rule as measureWithPreviewSize.
        final int width = portrait ? profile.low : profile.high;
        final int height = portrait ? profile.high : profile.low;
        final float scale = Math.min((float)surfaceWidth / (float)width, (float)surfaceHeight / (float)height);
        out.set(Math.round(width * scale), Math.round(height * scale));
    }

    public static void measureWithSpecs(Dimension out, int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are copied and the modes are dropped, so an UNSPECIFIED spec yields
        // whatever size it carries.
        out.set(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Returns whether the bitmap was drawn. A null canvas, a null bitmap or a recycled bitmap is
     * refused up front, because drawing a recycled bitmap throws.
     */
    public static boolean safeDrawBitmap(Canvas canvas, Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        if(canvas == null || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        try {
            canvas.drawBitmap(bitmap, src, dst, paint);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same as the Rect overload but with a float destination, so fractional rectangles such as
     * those from applyScalingTo can be passed directly.
     */
    public static boolean safeDrawBitmap(Canvas canvas, Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        if(canvas == null || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        try {
            canvas.drawBitmap(bitmap, src, dst, paint);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
