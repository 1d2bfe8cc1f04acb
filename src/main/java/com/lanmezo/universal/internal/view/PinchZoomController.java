package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Tracks a pinch zoom level between 1 and 5 through a ScaleGestureDetector and reports it as a
 * fraction in [0, 1], rate-limited during the gesture. Callers feed touch events into handleTouch,
 * and the detector calls ScaleListener, which updates zoom and notifies the listener.
 */
class PinchZoomController {

	private final float minZoom = 1;
	private final float maxZoom = 5;

	/**
	 * Current zoom level in the range [1, 5].
	 */
	private float zoom = 1f;

	private final ScaleGestureDetector scaleDetector;
	private final ZoomListener listener;

	private long lastNotifyTime;

	PinchZoomController(Context context, ZoomListener listener) {
		this.listener = listener;
		ScaleListener scaleListener = new ScaleListener();
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
	}

	void resetZoom() {
		zoom = 1f;
	}

	void setZoom(float scale) {
		// Inverse of notifyZoom's mapping: scale 0.5 gives zoom 3, which reports (3 - 1) / 4 =
		// 0.5.
		zoom = 1 + (scale * 4);
	}

	boolean handleTouch(MotionEvent event) {
		return scaleDetector.onTouchEvent(event);
	}

	boolean isScaling() {
		return scaleDetector.isInProgress();
	}

	private void notifyZoom() {
		listener.onScale((zoom - 1f) / 4f);
		lastNotifyTime = SystemClock.elapsedRealtime();
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private final long notifyIntervalMs = 60;

		private final float scaleThreshold = 0.025f;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float scaleFactor = detector.getScaleFactor();

			// An unhandled event makes the detector keep accumulating the factor until it differs
			// from 1 by at least 2.5 percent.
			if (Math.abs(scaleFactor - 1) < scaleThreshold) {
				return false;
			}

			float newZoom = Math.max(minZoom, Math.min(zoom * scaleFactor, maxZoom));

			if (zoom == newZoom) {
				return true;
			}

			long currentTime = SystemClock.elapsedRealtime();
			zoom = newZoom;
			// Changes within 60 ms of the last notice are stored but not sent; onScaleEnd always
			// notifies, so the final level is reported.
			if ((currentTime - lastNotifyTime) > notifyIntervalMs) {
				notifyZoom();
			}

			return true;

		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			notifyZoom();
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			notifyZoom();
			super.onScaleEnd(detector);
		}

	}

	interface ZoomListener {
		/**
		 * Notifies of a scaling change.
		 * @param scale the current scale, in the range [0, 1].
		 */
		void onScale(float scale);
	}

}
