/*
 * Turns touch events into a single Path. A down starts a subpath with a tiny line, each move adds
 * a quadratic curve, and an up ends the stroke with a straight line and marks the pad as signed.
 * onDraw and getBitmap draw with the same Path and Paint, so the exported image matches the screen
 * in color and width. The listener hears of each finished stroke and of clear(), and hasSignature
 * stays true until clear() is called.
 */
package com.lanmezo.universal.internal.proposition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad the user signs on with a finger. The strokes are kept as one path and drawn in the set
 * color; getBitmap renders them on a transparent bitmap the size of the view.
 */
public class SignatureView extends View {

    /**
     * Converted to pixels in the constructor; for example, 3dp on a screen of density 2.0 gives
     * 6px.
     */
    private static final float STROKE_WIDTH_DP = 3f;

    public interface Listener {
        void onSignatureChanged();

        void onSignatureCleared();
    }

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    private boolean hasSignature;
    /**
     * The previous touch point, which the next ACTION_MOVE uses as the control point of its curve.
     */
    private float lastX;
    private float lastY;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP, getResources().getDisplayMetrics()));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        paint.setColor(color);
        // Every stroke already drawn takes the new color too, since the whole path is drawn with
        // this one paint.
        invalidate();
    }

    public boolean hasSignature() {
        return hasSignature;
    }

    public void clear() {
        path.reset();
        hasSignature = false;
        invalidate();
        if (listener != null) {
            listener.onSignatureCleared();
        }
    }

    /**
     * Null while the view has no size.
     */
    public Bitmap getBitmap() {
        // Bitmap.createBitmap throws on a zero or negative size, which is the case before the view
        // is laid out.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Only the path is drawn; the view's background is not, so pixels outside the strokes stay
        // transparent.
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once the finger moves, so
                // a stroke is not cut off.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                // A tap alone leaves a dot.
                path.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Smoothed through the midpoints of the touch points.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                // Closes the stroke from the last midpoint to the point where the finger lifted.
                path.lineTo(x, y);
                hasSignature = true;
                if (listener != null) {
                    listener.onSignatureChanged();
                }
                break;
            // Cancel and other actions are not consumed, and they leave the path and the last
            // point unchanged.
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
