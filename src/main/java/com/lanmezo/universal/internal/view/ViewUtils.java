package com.lanmezo.universal.internal.view;

import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.lanmezo.universal.R;

public class ViewUtils {

	/**
	 * Full-scale value for a percent sent as an int; "FFFF" parses to 65535, so 1.0f maps to
	 * 65535.
	 */
	public static final float MAX_INT = Integer.parseInt("FFFF", 16);
	/**
	 * Upper bound for in-bounds percents; 65534 leaves 65535 free to mean "out of bounds" in the
	 * bounded conversions.
	 */
	public static final float MAX_IN_BOUNDS = Integer.parseInt("FFFE", 16);
	/* Minimum delay (ms) between two non-forced pointer updates. */
	public static final int MINIMUM_TIME_INTERVAL_FOR_POINTER = 30;

	/**
	 * Scales a 0..1 fraction to 0..65535, truncating; 0.5f gives 32767.
	 */
	public static int floatPercentToIntPercent(float percent) {
		return (int) (percent * ViewUtils.MAX_INT);
	}

	/**
	 * Inverse of floatPercentToIntPercent; 65535 gives 1.0f.
	 */
	public static float intPercentToFloatPercent(int intPercent) {
		return intPercent / ViewUtils.MAX_INT;
	}

	/**
	 * A percent of exactly -1 becomes 65535, the out-of-bounds marker; otherwise 0..1 scales to
	 * 0..65534, mirrored first when inverse, so 0.25f with inverse gives (int)(0.75 * 65534) =
	 * 49150.
	 */
	public static int floatPercentToIntPercentBounded(float percent, boolean inverse) {
		return (int) ((percent == -1) ? MAX_INT : (((inverse) ? 1.0f - percent : percent) * MAX_IN_BOUNDS));
	}

	/**
	 * Any value above 65534, including the 65535 marker, returns -1 instead of a pixel. The
	 * in-bounds value 32767 with resolution 1000 gives about 500.
	 */
	public static float intPercentBoundedToFloatPixel(int percent, int resolution, boolean inverse) {
		float xClamp = (percent / MAX_IN_BOUNDS);
		if (xClamp > 1f) {
			return -1f;
		}
		xClamp = (inverse) ? 1.0f - xClamp : xClamp;
		return xClamp * resolution;
	}

	/**
	 * Writes the clamped 0..1 position of an absolute point inside parentBounds into
	 * relative[0..1]. When the bounds have zero width or height, both become -1 so there is no
	 * division by zero.
	 */
	public static void remapLocalCoordinates(float[] relative, float absX, float absY, RectF parentBounds) {
		if (relative == null || relative.length < 2) {
			throw new IllegalArgumentException("coordinates must be an array of two floats");
		}
		float width = parentBounds.width();
		float height = parentBounds.height();
		if (width == 0 || height == 0) {
			relative[0] = relative[1] = -1;
		} else {
			float x = Math.max(0, Math.min(1, (absX - parentBounds.left) / width));
			float y = Math.max(0, Math.min(1, (absY - parentBounds.top) / height));
			relative[0] = x;
			relative[1] = y;
		}
	}

	/**
	 * Inverse of remapLocalCoordinates: maps a 0..1 point into parentBounds. Input is not clamped,
	 * so values outside 0..1 land outside the bounds.
	 */
	public static void remapRemoteCoordinates(float[] absolute, float x, float y, RectF parentBounds) {
		if (absolute == null || absolute.length < 2) {
			throw new IllegalArgumentException("coordinates must be an array of two floats");
		}
		float absX = parentBounds.left + (x * parentBounds.width());
		float absY = parentBounds.top + (y * parentBounds.height());
		absolute[0] = absX;
		absolute[1] = absY;
	}

	/**
	 * Maps a 0..1 point onto a target size with origin at 0,0; 0.5 on a 640-wide target gives 320.
	 */
	public static void remapRemoteCoordinates(float[] absolute, float x, float y, int targetWidth, int targetHeight) {
		if (absolute == null || absolute.length < 2) {
			throw new IllegalArgumentException("coordinates must be an array of two floats");
		}
		absolute[0] = x * targetWidth;
		absolute[1] = y * targetHeight;
	}

	/**
	 * Any exception from the window manager is swallowed, so the caller gets no signal when
	 * removal fails.
	 */
	public static void removeViewSilently(WindowManager manager, View view, boolean now) {
		try {
			if (now) {
				manager.removeViewImmediate(view);
			} else {
				manager.removeView(view);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Any exception from addView is swallowed; the view may silently not be attached.
	 */
	public static void addViewSilently(WindowManager manager, View view, WindowManager.LayoutParams params) {
		try {
			manager.addView(view, params);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs once, on the next global layout of source, so the padding is read after
	 * fitSystemWindows has applied it. The listener is removed first so the padding is added only
	 * once.
	 */
	public static void addPaddingTakenByFitSystemWindows(final View source, final View target) {
		source.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					source.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					source.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				int paddingLeft = target.getPaddingLeft() + source.getPaddingLeft();
				int paddingTop = target.getPaddingTop() + source.getPaddingTop();
				int paddingRight = target.getPaddingRight() + source.getPaddingRight();
				int paddingBottom = target.getPaddingBottom() + source.getPaddingBottom();
				target.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			}
		});
	}

	/**
	 * Applies only on API 21 and up, and each effect only when its resource flag is true. The
	 * outline provider is replaced only when it is not already a ThumbnailOutlineProvider.
	 */
	static void applyThumbnailEffects(View thumbnail, boolean active) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (thumbnail.getResources().getBoolean(R.bool.universal_thumbnail_outline)) {
				if (active && !(thumbnail.getOutlineProvider() instanceof ThumbnailOutlineProvider)) {
					thumbnail.setOutlineProvider(new ThumbnailOutlineProvider());
				}
				thumbnail.setClipToOutline(active);
			}
			if (thumbnail.getResources().getBoolean(R.bool.universal_thumbnail_elevation)) {
				thumbnail.setElevation(active ?
								thumbnail.getResources().getDimensionPixelSize(R.dimen.universal_thumbnail_elevation) :
								0
				);
			}
		}
	}

	/**
	 * Converts a value from a range to another.
	 * @param value      the value to convert.
	 * @param fromMinimum the minimum value of source range.
	 * @param fromMaximum the maximum value of source range.
	 * @param allowedMinimum the minimum value of target range.
	 * @param allowedMaximum the maximum value of target range.
	 * @return the converted value.
	 */
	public static float remap(float value, float fromMinimum, float fromMaximum,
									 float allowedMinimum, float allowedMaximum) {
		// Linear map; fromMinimum equal to fromMaximum divides by zero. Mapping 5 from 0..10 to
		// 100..200 gives 150.
		return allowedMinimum + (allowedMaximum - allowedMinimum)
						* (value - fromMinimum) / (fromMaximum - fromMinimum);
	}

	/**
	 * Converts a value from a range to another.
	 * @param value      the value to convert.
	 * @param fromMinimum the minimum value of source range.
	 * @param fromMaximum the maximum value of source range.
	 * @param allowedMinimum the minimum value of target range.
	 * @param allowedMaximum the maximum value of target range.
	 * @return the converted value.
	 */
	public static int remap(int value, int fromMinimum, int fromMaximum,
									 int allowedMinimum, int allowedMaximum) {
		// The product is computed in int before the float division, so large ranges can overflow.
		// The result is truncated, so mapping 5 from 0..10 to 0..3 gives 1.
		return (int) (allowedMinimum + ((allowedMaximum - allowedMinimum)
						* (value - fromMinimum)) / (float) (fromMaximum - fromMinimum));
	}
}
