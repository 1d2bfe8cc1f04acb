/*
 * Converts hover and touch events on a view into coordinates normalized to [0, 1] and reports them
 * to that view, which must implement Listener. Positions are relative to the whole view or to an
 * optional bounds rectangle, and (-1, -1) marks the end of a pointer or stroke. onHover and
 * handleTouch report pointer positions. onTouch instead reports drawing strokes that begin past
 * the touch slop, and a drop when the finger holds still for the long-press timeout. Pointer and
 * draw updates share one throttle timestamp.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

public class LocalPointerTouchListener implements View.OnHoverListener, View.OnTouchListener {

	/**
	 * Used only to post and remove the long-press callback; listener is the same object cast to
	 * Listener.
	 */
	private final WeakReference<View> viewRef;
	private final int longPressTimeout;
	private final Listener listener;
	private final int touchSlop;
	private Runnable longPressRunnable;
	private boolean dragStarted;
	private long lastPointerTime;
	private final float[] localPoint = new float[2];
	/**
	 * Optional rectangle in view coordinates that positions are measured against; null means the
	 * whole view.
	 */
	private final RectF bounds;
	/**
	 * Set when a second finger appears; the next single-finger event then resets the gesture
	 * origin.
	 */
	private boolean restartGesture;
	private final float[] downPoint = new float[2];
	private final float[] downLocalPoint = new float[2];

	public LocalPointerTouchListener(View view) {
		this.viewRef = new WeakReference<>(view);
		// The cast throws ClassCastException unless the view implements Listener.
		this.listener = (Listener) view;
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
		touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		this.bounds = null;
	}

	public LocalPointerTouchListener(View view, RectF bounds) {
		this.viewRef = new WeakReference<>(view);
		this.listener = (Listener) view;
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
		touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		this.bounds = bounds;
	}

	@Override
	public boolean onHover(View v, MotionEvent event) {

		float localX, localY;
		if (bounds == null) {
			localX = Math.max(0, Math.min(1, event.getX() / v.getWidth()));
			localY = Math.max(0, Math.min(1, event.getY() / v.getHeight()));
		} else {
			ViewUtils.remapLocalCoordinates(localPoint, event.getX(), event.getY(), bounds);
			localX = localPoint[0];
			localY = localPoint[1];
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_HOVER_ENTER:
				// Enter and exit bypass the throttle so the listener always sees both; exit
				// reports (-1, -1).
				dispatchPointer(localX, localY, true);
				return true;
			case MotionEvent.ACTION_HOVER_EXIT:
				dispatchPointer(-1, -1, true);
				return true;
			case MotionEvent.ACTION_HOVER_MOVE:
				dispatchPointer(localX, localY, false);
				return true;
			default:
				break;
		}

		return false;

	}

	/**
	 * Reports touches as pointer updates under the same rules as hover; it is not the
	 * OnTouchListener entry point.
	 */
	public boolean handleTouch(View v, MotionEvent event) {

		float localX, localY;
		if (bounds == null) {
			localX = Math.max(0, Math.min(1, event.getX() / v.getWidth()));
			localY = Math.max(0, Math.min(1, event.getY() / v.getHeight()));
		} else {
			ViewUtils.remapLocalCoordinates(localPoint, event.getX(), event.getY(), bounds);
			localX = localPoint[0];
			localY = localPoint[1];
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dispatchPointer(localX, localY, true);
				return true;
			case MotionEvent.ACTION_MOVE:
				dispatchPointer(localX, localY, false);
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				dispatchPointer(-1, -1, true);
				return true;
			default:
				break;
		}

		return false;

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Multi-finger input cancels a pending drop, ends any stroke with the end marker and is
		// consumed.
		if (event.getPointerCount() > 1) {
			restartGesture = true;
			cancelLongPress();
			if (dragStarted) {
				dispatchDraw(-1, -1, true);
			}
			return true;
		}

		float curX = event.getX();
		float curY = event.getY();

		float localX, localY;
		if (bounds == null) {
			localX = Math.max(0, Math.min(1, curX / view.getWidth()));
			localY = Math.max(0, Math.min(1, curY / view.getHeight()));
		} else {
			ViewUtils.remapLocalCoordinates(localPoint, curX, curY, bounds);
			localX = localPoint[0];
			localY = localPoint[1];
		}

		// The origin moves to this event, so a stroke resumes only after the finger travels the
		// slop again from here.
		if (restartGesture) {
			dragStarted = false;
			restartGesture = false;
			downPoint[0] = curX;
			downPoint[1] = curY;
			downLocalPoint[0] = localX;
			downLocalPoint[1] = localY;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A down at or beyond the left or top edge clamps to 0 and is refused, so the rest
				// of that gesture is not delivered.
				if (localX <= 0  || localY <= 0) {
					return false;
				}
				dragStarted = false;
				downPoint[0] = curX;
				downPoint[1] = curY;
				downLocalPoint[0] = localX;
				downLocalPoint[1] = localY;
				scheduleLongPress(localX, localY);
				return true;
			case MotionEvent.ACTION_MOVE:
				// On first crossing the slop, forced points are sent at the down position and then
				// the current one, so the stroke starts where the finger landed.
				if (!dragStarted && Math.max(Math.abs(curX - downPoint[0]), Math.abs(curY - downPoint[1])) > touchSlop) {
					cancelLongPress();
					dispatchDraw(downLocalPoint[0], downLocalPoint[1], true);
					dispatchDraw(localX, localY, true);
					dragStarted = true;
				} else if (dragStarted) {
					dispatchDraw(localX, localY, false);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A tap that never became a drag reports nothing; a drag sends its final point and
				// then the end marker.
				cancelLongPress();
				if (dragStarted) {
					dispatchDraw(localX, localY, true);
					dispatchDraw(-1, -1, true);
				}
				return true;
		}

		return false;

	}
	private void scheduleLongPress(final float x, final float y) {
		cancelLongPress();
		longPressRunnable = new Runnable() {
			@Override
			public void run() {
				listener.onLocalDrop(x, y);
			}
		};
		View view = viewRef.get();
		if (view != null) {
			view.postDelayed(longPressRunnable, longPressTimeout);
		}
	}

	private void cancelLongPress() {
		if (longPressRunnable != null) {
			View view = viewRef.get();
			if (view != null) {
				view.removeCallbacks(longPressRunnable);
			}
			longPressRunnable = null;
		}
	}

	private void dispatchPointer(float localX, float localY, boolean force) {
		// Forced calls always pass now as true and leave lastPointerTime alone. Non-forced calls
		// pass true only after more than MINIMUM_TIME_INTERVAL_FOR_POINTER (30 ms). Example: after
		// a dispatch at 100 ms, a move at 120 passes false and one at 131 passes true. The
		// listener is called either way.
		boolean dispatch = (force || SystemClock.elapsedRealtime() - lastPointerTime > ViewUtils.MINIMUM_TIME_INTERVAL_FOR_POINTER);
		listener.onLocalPointer(localX, localY, dispatch);
		if (!force && dispatch) {
			lastPointerTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Shares lastPointerTime with dispatchPointer, so pointer and draw updates throttle each
	 * other.
	 */
	private void dispatchDraw(float localX, float localY, boolean force) {
		boolean dispatch = (force || SystemClock.elapsedRealtime() - lastPointerTime > ViewUtils.MINIMUM_TIME_INTERVAL_FOR_POINTER);
		listener.onLocalDraw(localX, localY, dispatch);
		if (!force && dispatch) {
			lastPointerTime = SystemClock.elapsedRealtime();
		}
	}

	public interface Listener {
		void onLocalPointer(float x, float y, boolean now);
		void onLocalDraw(float x, float y, boolean now);
		void onLocalDrop(float x, float y);
	}

}
