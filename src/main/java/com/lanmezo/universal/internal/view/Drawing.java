/*
 * Keeps the shared annotation layer for a view: freehand strokes, oval drops and live pointer
 * circles, each with a local or a remote color pair. Touch or remote input reaches the perform
 * methods, which add strokes and drops to one ordered list or move the single local and single
 * remote pointer. A negative coordinate ends a pointer or stroke and adds nothing. The draw
 * overloads replay the list in insertion order and then the two pointers, either at the recorded
 * view coordinates or rescaled into a target rectangle. onSizeChanged must run before input
 * arrives, since every new shape copies the view size it sees at creation.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.model.Session;

import java.util.ArrayList;

public class Drawing {

    /**
     * Share of the view width used as a drop's width; for example a 1000 px wide view gives 140 px
     * wide drops.
     */
    private static final float DROP_SIZE_PERCENTAGE = 0.14f;

    /**
     * Each pair holds the colored stroke paint first and the wider white outline paint second.
     */
    private final Pair<Paint, Paint> guestPaint;
    private final Pair<Paint, Paint> agentPaint;
    private final float pointerRadius;
    /**
     * Strokes and drops in the order they were added, which is also their paint order, so later
     * shapes cover earlier ones.
     */
    private final ArrayList<Drawable> drawableObjects = new ArrayList<>(100);
    /**
     * Null means no pointer or stroke is in progress; a non-null stroke is also already in
     * drawableObjects.
     */
    private Pointer currentLocalPointer;
    private Pointer currentRemotePointer;
    private Stroke currentLocalPath;
    private Stroke currentRemotePath;
    /**
     * Which pair local and remote input use; configure swaps them so each side keeps its own
     * color.
     */
    private Pair<Paint, Paint> localPaint;
    private Pair<Paint, Paint> remotePaint;
    /**
     * Set by onSizeChanged; until it runs these stay zero, and the shapes then draw at their raw
     * coordinates.
     */
    private float dropWidth;
    private int viewWidth;
    private int viewHeight;

    /**
     * Starts in guest mode: local input uses the local-drawing color and remote input the remote
     * one.
     */
    public Drawing(final Context context) {
        this.guestPaint = createPaint(context, R.color.universal_colorLocalDrawing);
        this.agentPaint = createPaint(context, R.color.universal_colorRemoteDrawing);
        this.localPaint = guestPaint;
        this.remotePaint = agentPaint;
        this.pointerRadius = context.getResources().getDimension(R.dimen.universal_drawing_pointer_radius);
    }

    /**
     * Only HOST takes the agent colors for local input; any other role, null included, gets guest
     * mode.
     */
    public void configure(final Session.Role role) {
        if (role == Session.Role.HOST) {
            setAgentMode();
            return;
        }
        setGuestMode();
    }

    private void setAgentMode() {
        this.localPaint = agentPaint;
        this.remotePaint = guestPaint;
    }

    private void setGuestMode() {
        this.localPaint = guestPaint;
        this.remotePaint = agentPaint;
    }

    // Returns (colored stroke paint, wider white outline paint)
    private static Pair<Paint, Paint> createPaint(final Context context, @ColorRes final int colorRes) {
        // Both paints share the stroke width, join, cap and corner rounding, so the white paint
        // shows only as a rim of the outline width around the colored line.
        final Resources resources = context.getResources();
        final int color = ContextCompat.getColor(context, colorRes);
        final float strokeWidth = resources.getDimension(R.dimen.universal_drawing_path_stroke_width);
        final float strokeOutline = resources.getDimension(R.dimen.universal_drawing_path_outline_width);
        final float radiusEffect = resources.getDimension(R.dimen.universal_drawing_path_radius_effect);

        final Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint1.setColor(color);
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(strokeWidth);
        paint1.setStrokeJoin(Paint.Join.ROUND);
        paint1.setStrokeCap(Paint.Cap.ROUND);
        paint1.setPathEffect(new CornerPathEffect(radiusEffect));

        final Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.WHITE);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(strokeWidth + strokeOutline);
        paint2.setStrokeJoin(Paint.Join.ROUND);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        paint2.setPathEffect(new CornerPathEffect(radiusEffect));

        return Pair.create(paint1, paint2);
    }

    /**
     * Only the stroke and drop list is cleared; pointers and in-progress strokes stay referenced,
     * and a later point on such a stroke extends an object that is no longer drawn.
     */
    public void erase() {
        drawableObjects.clear();
    }

    public void removePointers() {
        currentRemotePointer = null;
        currentLocalPointer = null;
    }

    /**
     * Draws at the stored view coordinates; pointers come last so they sit above every stroke and
     * drop.
     */
    public void draw(final Canvas canvas) {
        for (int i = 0; i < drawableObjects.size(); i++) {
            drawableObjects.get(i).draw(canvas);
        }
        if (currentLocalPointer != null) {
            currentLocalPointer.draw(canvas);
        }
        if (currentRemotePointer != null) {
            currentRemotePointer.draw(canvas);
        }
    }

    /**
     * Same order as the plain draw, with each shape rescaled to the given bounds.
     */
    public void draw(final @NonNull Canvas canvas, final @NonNull RectF boundsF) {
        for (int i = 0; i < drawableObjects.size(); i++) {
            drawableObjects.get(i).draw(canvas, boundsF);
        }
        if (currentLocalPointer != null) {
            currentLocalPointer.draw(canvas, boundsF);
        }
        if (currentRemotePointer != null) {
            currentRemotePointer.draw(canvas, boundsF);
        }
    }

    public void draw(final @NonNull Canvas canvas, final @NonNull Rect rect) {
        for (int i = 0; i < drawableObjects.size(); i++) {
            drawableObjects.get(i).draw(canvas, rect);
        }
        if (currentLocalPointer != null) {
            currentLocalPointer.draw(canvas, rect);
        }
        if (currentRemotePointer != null) {
            currentRemotePointer.draw(canvas, rect);
        }
    }

    /**
     * True while a local pointer is shown or a local stroke is still open.
     */
    public boolean isLocalActive() {
        return this.currentLocalPointer != null || this.currentLocalPath != null;
    }

    /**
     * The -1 coordinates send both helpers down their negative branch, which hides the pointer and
     * closes the stroke.
     */
    public void performLocalCancel() {
        this.currentLocalPointer = performPointer(-1, -1, this.currentLocalPointer, this.localPaint);
        this.currentLocalPath = performDraw(-1, -1, this.currentLocalPath, this.localPaint);
    }

    public void performLocalPointer(final float x, final float y) {
        this.currentLocalPointer = performPointer(x, y, this.currentLocalPointer, this.localPaint);
    }

    public void performRemotePointer(final float x, final float y) {
        this.currentRemotePointer = performPointer(x, y, this.currentRemotePointer, this.remotePaint);
    }

    /**
     * Returns the pointer the caller must store: null when hidden, otherwise the same object moved
     * or a new one.
     */
    private Pointer performPointer(final float x, final float y, @Nullable Pointer pointer, final Pair<Paint, Paint> paints) {
        // Negative coordinates are the signal to hide the pointer.
        if (x < 0 || y < 0) {
            return null;
        }
        if (pointer == null) {
            // The view size is copied now, so a pointer made before a resize keeps the old size
            // until removePointers drops it.
            pointer = new Pointer(x, y, pointerRadius, this.viewWidth, this.viewHeight, paints);
        } else {
            pointer.setPosition(x, y);
        }
        return pointer;
    }

    /**
     * Drawing hides the pointer, so the circle does not cover the line being drawn.
     */
    public void performLocalDraw(final float x, final float y) {
        this.currentLocalPointer = null;
        this.currentLocalPath = performDraw(x, y, this.currentLocalPath, this.localPaint);
    }

    public void performRemoteDraw(final float x, final float y) {
        this.currentRemotePointer = null;
        this.currentRemotePath = performDraw(x, y, this.currentRemotePath, this.remotePaint);
    }

    /**
     * Returns the stroke still open, or null once it has ended, so the next call starts a new
     * stroke.
     */
    public Stroke performDraw(final float x, final float y, @Nullable Stroke path, final Pair<Paint, Paint> paints) {
        // A negative point ends the stroke; it stays in drawableObjects, and its last point is set
        // again to the last coordinates recorded.
        if (x < 0 || y < 0) {
            if (path != null) {
                path.resetLastPoint();
            }
            return null;
        }
        if (path == null) {
            // A new stroke is added to the list at once, so its segments show while it is still
            // being drawn.
            path = new Stroke(paints, this.viewWidth);
            path.startAt(x, y);
            this.drawableObjects.add(path);
        } else {
            path.lineTo(x, y);
        }
        return path;
    }

    /**
     * A drop is added only once and kept; there is no current drop to move or end.
     */
    public void performLocalDrop(final float x, final float y) {
        if (x < 0 || y < 0) {
            return;
        }
        this.drawableObjects.add(new Drop(x, y, this.viewWidth, this.dropWidth, this.localPaint));
    }

    public void performRemoteDrop(final float x, final float y) {
        if (x < 0 || y < 0) {
            return;
        }
        this.drawableObjects.add(new Drop(x, y, this.viewWidth, this.dropWidth, this.remotePaint));
    }

    /**
     * Clears everything because each shape holds the old width; the drop width is derived before
     * any new drop can use it.
     */
    public void onSizeChanged(final int width, final int height) {
        erase();
        this.dropWidth = width * DROP_SIZE_PERCENTAGE;
        this.viewWidth = width;
        this.viewHeight = height;
        removePointers();
    }

    /**
     * Each shape can draw itself at view coordinates or rescaled into a target Rect or RectF.
     */
    interface Drawable {

        void draw(final @NonNull Canvas canvas);

        void draw(final @NonNull Canvas canvas, final @NonNull RectF rect);

        void draw(final @NonNull Canvas canvas, final @NonNull Rect rect);
    }

    /**
     * A circle at the current finger position, made from a white ring, a translucent fill and a
     * colored ring.
     */
    private static class Pointer implements Drawable {

        private final int viewWidth;
        private final int viewHeight;
        private final Pair<Paint, Paint> paints;
        private final Paint fillPaint;
        private float x;
        private float y;
        private float radius;

        private Pointer(final float x, final float y, final float radius, final int viewWidth, final int viewHeight, final Pair<Paint, Paint> paints) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.paints = paints;
            // Copies the colored paint and turns it into a translucent fill of the same hue.
            this.fillPaint = new Paint(paints.first) {{
                setStyle(Paint.Style.FILL);
                setAlpha(51);
            }};
        }

        /**
         * Not synchronized, unlike the draw methods.
         */
        public void setPosition(final float x, final float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public synchronized void draw(final @NonNull Canvas canvas) {
            drawCircleAt(canvas, this.x, this.y);
        }

        @Override
        public synchronized void draw(@NonNull final Canvas canvas, @NonNull final RectF rect) {
            // Both width and height are passed so the position scales on each axis on its own.
            final float w = rect.width();
            final float h = rect.height();
            drawMapped(canvas, w, h, rect.left, rect.top);
        }

        @Override
        public synchronized void draw(@NonNull final Canvas canvas, @NonNull final Rect rect) {
            final float w = rect.width();
            final float h = rect.height();
            drawMapped(canvas, w, h, rect.left, rect.top);
        }

        // Maps the view-space position into the given bounds
        private void drawMapped(final Canvas canvas, final float w, final float h, final float left, final float top) {
            // Scales per axis and adds the bounds offset: x 300 in a 600 px view drawn into bounds
            // 300 wide at left 10 lands at 300/600*300+10 = 160. With no size known, x/w*w leaves
            // the coordinate as is, shifted by the offset.
            float pX = this.x / (this.viewWidth == 0 ? w : this.viewWidth) * w + left;
            float pY = this.y / (this.viewHeight == 0 ? h : this.viewHeight) * h + top;
            drawCircleAt(canvas, pX, pY);
        }

        /**
         * The three circles are drawn outline first, then fill, then color, so each one covers the
         * one before it.
         */
        private synchronized void drawCircleAt(final @NonNull Canvas canvas, final float x, final float y) {
            canvas.save();
            canvas.translate(x, y);
            canvas.drawCircle(0, 0, this.radius, this.paints.second);
            canvas.drawCircle(0, 0, this.radius, this.fillPaint);
            // One pixel smaller so the colored ring sits inside the white one.
            canvas.drawCircle(0, 0, this.radius - 1, this.paints.first);
            canvas.restore();
        }
    }

    /**
     * A flat oval marker whose width is the drop width and whose height is half of that.
     */
    private static class Drop implements Drawable {

        private final Pair<Paint, Paint> paints;
        private final RectF oval;
        private final RectF bounds = new RectF();
        private final int viewWidth;
        private float centerX;
        private float centerY;

        /**
         * For a 140 px width at (500, 300) the halves are 70 and 35, giving the oval from (430,
         * 265) to (570, 335).
         */
        private Drop(final float x, final float y, final int viewWidth, final float width, final Pair<Paint, Paint> paints) {
            this.paints = paints;
            this.centerX = x;
            this.centerY = y;
            this.viewWidth = viewWidth;
            final float halfWidth = width / 2f;
            final float halfHeight = halfWidth / 2f;
            this.oval = new RectF(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        }

        /**
         * Uses the oval fixed at creation; the white outline goes under the colored line.
         */
        @Override
        public synchronized void draw(final @NonNull Canvas canvas) {
            canvas.drawOval(this.oval, this.paints.second);
            canvas.drawOval(this.oval, this.paints.first);
        }

        @Override
        public synchronized void draw(@NonNull final Canvas canvas, @NonNull final RectF boundsF) {
            final float w = boundsF.width();
            drawScaled(canvas, w);
        }

        @Override
        public synchronized void draw(@NonNull final Canvas canvas, @NonNull final Rect bounds) {
            final int w = bounds.width();
            drawScaled(canvas, w);
        }

        /**
         * Size comes from the target width, and the center is scaled by width alone, with no
         * bounds offset. For w 500 from a 1000 px view, halves 35 and 17.5, and center (200, 100)
         * moves to (100, 50).
         */
        private synchronized void drawScaled(final Canvas canvas, final float w) {
            final float halfWidth = (DROP_SIZE_PERCENTAGE * w) / 2f;
            final float halfHeight = halfWidth / 2f;
            // A zero view width gives a scale of 1, so the center stays where it was recorded.
            final float scale = w / (this.viewWidth == 0 ? w : this.viewWidth);
            float curX = this.centerX * scale;
            float curY = this.centerY * scale;
            this.bounds.set(curX - halfWidth, curY - halfHeight, curX + halfWidth, curY + halfHeight);
            canvas.drawOval(this.bounds, this.paints.second);
            canvas.drawOval(this.bounds, this.paints.first);
        }
    }

    /**
     * A freehand line that is itself the Path, remembering the last point so it can be set again
     * when the stroke ends.
     */
    private static class Stroke extends Path implements Drawable {

        private final Pair<Paint, Paint> paints;
        private final int viewWidth;
        private final Matrix matrix = new Matrix();
        private final Path scaledPath = new Path();
        private float lastX;
        private float lastY;

        /**
         * The width is saved to turn view coordinates into a scale when drawn into other bounds.
         */
        Stroke(final Pair<Paint, Paint> paints, final int viewWidth) {
            super();
            this.paints = paints;
            this.viewWidth = viewWidth;
        }

        /**
         * Both moves and lines record the point that resetLastPoint later applies.
         */
        @Override
        public void moveTo(final float x, final float y) {
            super.moveTo(x, y);
            this.lastX = x;
            this.lastY = y;
        }

        @Override
        public void lineTo(final float x, final float y) {
            super.lineTo(x, y);
            this.lastX = x;
            this.lastY = y;
        }

        public void startAt(final float x, final float y) {
            this.moveTo(x, y);
        }

        /**
         * Sets the path's last point to the last recorded point, which adds no segment.
         */
        public void resetLastPoint() {
            this.setLastPoint(lastX, lastY);
        }

        /**
         * Draws the stored path directly, with the white outline beneath the colored line.
         */
        @Override
        public synchronized void draw(final @NonNull Canvas canvas) {
            canvas.drawPath(this, this.paints.second);
            canvas.drawPath(this, this.paints.first);
        }

        @Override
        public synchronized void draw(@NonNull final Canvas canvas, @NonNull final RectF boundsF) {
            final float w = boundsF.width();
            drawScaled(canvas, w);
        }

        @Override
        public synchronized void draw(@NonNull final Canvas canvas, @NonNull final Rect bounds) {
            final int w = bounds.width();
            drawScaled(canvas, w);
        }

        /**
         * The matrix and scaled path are reused fields; both are reset first so no earlier
         * transform or contour carries over.
         */
        private synchronized void drawScaled(final Canvas canvas, final float w) {
            this.matrix.reset();
            this.scaledPath.reset();
            // One uniform factor from the width, e.g. a 1000 px view drawn into 250 px gives 0.25
            // on both axes; zero width gives 1.
            final float scale = w / (this.viewWidth == 0 ? w : this.viewWidth);
            this.matrix.postScale(scale, scale);
            // Writes the scaled copy into scaledPath and leaves the stroke's own points unchanged
            // for later draws.
            this.transform(this.matrix, this.scaledPath);
            canvas.drawPath(this.scaledPath, this.paints.second);
            canvas.drawPath(this.scaledPath, this.paints.first);
        }
    }
}
