/*
 * Draws a dimmed frame around a centered rectangle of a given aspect ratio, with a thin outline
 * and thicker corner brackets. loadStyle reads sizes and colors from resources and then calls
 * updateBounds. updateBounds fits the rectangle into the view, shrinks it by the inset ratio,
 * rounds it to whole pixels and rebuilds the corner path, and draw only reads that cached state.
 * The aspect and inset setters store values without recomputing, so updateBounds must run again
 * after them. Nothing is drawn until the overlay is enabled and canDraw accepts the current ratios
 * and bounds.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;

class CollimatorOverlay {

    /** The aspect ratio (width / height). */
    private float aspectRatio = 0;
    /** The inset ratio (0 to 1). */
    private float insetRatio = 0;

    /** The length of the corner lines (in pixels). */
    private float cornerLength;

    /** The bounds of the collimator. */
    private final Rect bounds = new Rect();

    /** Whether is enabled (visible). */
    private boolean enabled = false;

    /**
     * The {@link Paint} for the edges.
     */
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        // Style is fixed here in an instance initializer; width, color and path effect are filled
        // in later by loadStyle.
        setStyle(Style.STROKE);
        setStrokeCap(Cap.ROUND);
        setStrokeJoin(Join.ROUND);
    }};

    /**
     * The {@link Paint} for the corners.
     */
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Style.STROKE);
        // Square caps extend each open bracket end by half the stroke width.
        setStrokeCap(Cap.SQUARE);
        setStrokeJoin(Join.ROUND);
    }};

    /**
     * The {@link Paint} for the background (outside the collimator).
     */
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Style.FILL);
    }};

    /**
     * The {@link Path} for the corners.
     */
    private final Path cornerPath = new Path();

    /**
     * Ends by recomputing bounds from the view's current size, so it needs a laid-out view and
     * ratios that are already set. The edge paint reuses the corner stroke width as its
     * corner-rounding radius.
     */
    public void loadStyle(View view) {

        Context context = view.getContext();
        Resources resources = context.getResources();

        edgePaint.setStrokeWidth(resources.getDimension(R.dimen.universal_collimator_edge_stroke_width));
        edgePaint.setPathEffect(new CornerPathEffect(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width)));
        edgePaint.setColor(ContextCompat.getColor(context, R.color.universal_collimator_edge));

        cornerPaint.setStrokeWidth(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width));
        cornerPaint.setPathEffect(new CornerPathEffect(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width)));
        cornerPaint.setColor(ContextCompat.getColor(context, R.color.universal_collimator_corner));

        cornerLength = resources.getDimension(R.dimen.universal_collimator_corner_length);

        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.universal_collimator_background));

        // Update bounds.
        updateBounds(view.getWidth(), view.getHeight());

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = Math.abs(aspectRatio);
    }

    public void setInsetRatio(float insetRatio) {
        this.insetRatio = Math.abs(insetRatio);
    }

    /**
     * Fits the largest rectangle of the aspect ratio into width by height, insets it and centers
     * it. Example: for 1000x800 at ratio 1, 1000/1 exceeds 800, so the fit is 800x800. An inset of
     * 0.1 removes 80 from each side, leaving 640x640. That is offset to (180, 80) and rounds out
     * to Rect(180, 80, 820, 720).
     */
    void updateBounds(int width, int height) {

        // Offset and apply inset.
        RectF bounds = (width / aspectRatio <= height) ?
                new RectF(0, 0, width, width / aspectRatio) :
                new RectF(0, 0, height * aspectRatio, height);

        // RectF.inset shrinks both opposite sides, so each dimension drops by twice the amount: a
        // ratio of 0.25 halves it.
        bounds.inset(bounds.width() * insetRatio, bounds.height() * insetRatio);
        // Centering comes after insetting, so the offset uses the shrunk size.
        bounds.offsetTo((width - bounds.width()) / 2f, (height - bounds.height()) / 2f);

        // Convert to precise ints.
        bounds.roundOut(this.bounds);

        // Update corner path.
        int cornerHeight = Math.min(this.bounds.height() / 2, (int) cornerLength);
        // Each bracket arm is capped at half the side, so brackets on opposite corners cannot
        // overlap on a small frame.
        int cornerWidth = Math.min(this.bounds.width() / 2, (int) cornerLength);
        // Each corner is its own moveTo subpath of two segments meeting at the corner point, where
        // the round join applies.
        cornerPath.reset();
        // Top-left corner.
        cornerPath.moveTo(this.bounds.left, this.bounds.top + cornerHeight);
        cornerPath.lineTo(this.bounds.left, this.bounds.top);
        cornerPath.lineTo(this.bounds.left + cornerWidth, this.bounds.top);
        // Top-right corner.
        cornerPath.moveTo(this.bounds.right - cornerWidth, this.bounds.top);
        cornerPath.lineTo(this.bounds.right, this.bounds.top);
        cornerPath.lineTo(this.bounds.right, this.bounds.top + cornerHeight);
        // Bottom-right corner.
        cornerPath.moveTo(this.bounds.right, this.bounds.bottom - cornerHeight);
        cornerPath.lineTo(this.bounds.right, this.bounds.bottom);
        cornerPath.lineTo(this.bounds.right - cornerWidth, this.bounds.bottom);
        // Bottom-left corner.
        cornerPath.moveTo(this.bounds.left + cornerWidth, this.bounds.bottom);
        cornerPath.lineTo(this.bounds.left, this.bounds.bottom);
        cornerPath.lineTo(this.bounds.left, this.bounds.bottom - cornerHeight);

    }

    /**
     * Rejects an unset ratio, an inset that would consume the whole rectangle, and empty bounds,
     * such as bounds computed before the view had a size.
     */
    public boolean canDraw() {
        return aspectRatio > 0 && insetRatio >= 0 && insetRatio < 1
                && bounds.width() > 0 && bounds.height() > 0;
    }

    public void draw(Canvas canvas) {
        if (enabled && canDraw()) {
            // The four background bars cover the area outside bounds: the top bar spans the full
            // width, the side bars span the frame's rows, and the bottom bar starts just past
            // bounds.bottom. The outline and brackets are stroked over them.
            int width = canvas.getWidth(), height = canvas.getHeight();
            // Top bar.
            canvas.drawRect(0, 0, width, bounds.top, backgroundPaint);
            // Left bar.
            canvas.drawRect(0, bounds.top, bounds.left, bounds.bottom + 1, backgroundPaint);
            // Right bar.
            canvas.drawRect(bounds.right + 1, bounds.top, width, bounds.bottom + 1, backgroundPaint);
            // Bottom bar.
            canvas.drawRect(0, bounds.bottom + 1, width, height, backgroundPaint);
            // Edges.
            canvas.drawRect(bounds, edgePaint);
            // Corner.
            canvas.drawPath(cornerPath, cornerPaint);
        }
    }

}
