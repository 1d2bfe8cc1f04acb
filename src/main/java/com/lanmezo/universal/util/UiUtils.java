package com.lanmezo.universal.util;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public final class UiUtils {

    /**
     * The overlay permission exists from Marshmallow on; before that it is granted at install.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static float dp2px(float dp, Resources resources) {
        // For example, 16 dp is 32 px at a density of 2.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Rotates the window without the cross-fade animation, so the video does not blur while the
     * screen turns.
     */
    public static void enableJumpcutRotationAnimation(Window window) {
        final WindowManager.LayoutParams params = window.getAttributes();
        params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        window.setAttributes(params);
    }

    /**
     * Decodes the picture subsampled to about the thumbnail size, then crops it to the exact size;
     * null when the file cannot be decoded.
     */
    public static Bitmap extractThumbnail(File file, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles the sample size while the halved image still covers the target in both
        // dimensions, so the decoded bitmap is never subsampled below the requested size. For
        // example, 4000x3000 for 500x500 gives 4, which decodes to 1000x750.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        // OPTIONS_RECYCLE_INPUT frees the subsampled bitmap once the cropped one is made.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static Point getScreenSize(WindowManager windowManager) {
        final Point size = new Point();
        // getRealSize includes the area of the system bars.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * True when the view is attached to the activity's window.
     */
    public static boolean isViewChildOf(View view, Activity activity) {
        final Window window = activity.getWindow();
        // peekDecorView does not create the decor view, so the result is false before it exists. A
        // view in a dialog or popup has another root and gives false too.
        return window != null && view.getRootView() == window.peekDecorView();
    }

    /**
     * Keeps the current orientation until another one is requested.
     */
    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void requestOrientation(Activity activity, int orientation) {
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    public static void showSoftKeyboard(View view) {
        // The keyboard is requested only when the view took focus. SHOW_IMPLICIT lets the system
        // decline it.
        if (view.requestFocus()) {
            final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * A one second attention animation: the view shrinks, grows and wobbles, the wobble angle being
     * 3 degrees times shakeFactor.
     */
    public static Animator tada(View view, float shakeFactor) {
        final float[] scale = {1f, .9f, .9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1f};
        final float[] rotation = {0f, -3f, -3f, 3f, -3f, 3f, -3f, 3f, -3f, 3f, 0f};
        final Keyframe[] scaleXFrames = new Keyframe[scale.length];
        final Keyframe[] scaleYFrames = new Keyframe[scale.length];
        final Keyframe[] rotationFrames = new Keyframe[rotation.length];
        // Eleven keyframes at fractions 0, 0.1 … 1.0. Both arrays must keep the same length, since
        // the loop indexes rotation with the bound of scale.
        for (int i = 0; i < scale.length; i++) {
            scaleXFrames[i] = Keyframe.ofFloat(i / 10f, scale[i]);
            scaleYFrames[i] = Keyframe.ofFloat(i / 10f, scale[i]);
            // For example, a shakeFactor of 2 swings between -6 and 6 degrees.
            rotationFrames[i] = Keyframe.ofFloat(i / 10f, rotation[i] * shakeFactor);
        }
        // The animator is returned unstarted, and the caller starts it.
        return ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofKeyframe(View.SCALE_X, scaleXFrames),
                PropertyValuesHolder.ofKeyframe(View.SCALE_Y, scaleYFrames),
                PropertyValuesHolder.ofKeyframe(View.ROTATION, rotationFrames)
        ).setDuration(1000);
    }

    private UiUtils() {
        // prevent instantiation
    }
}
