/*
 * Turns a FrameLayout, together with the children it holds, into a screenshare source, with an
 * optional statistics overlay on top. The host calls onBind, onStart, onStop and onUnbind in that
 * order. Starting creates a ScreenshareSender for this layout and the bound sink and registers the
 * layout as its listener; stopping stops and releases it. The sender's callbacks feed frame counts
 * and sizes into the StatsOverlay, which dispatchDraw paints after the children.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.internal.platform.ScreenshareSender;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ViewUtils;

public class ScreenshareProducerFrameLayout extends FrameLayout implements ScreenshareProducer, ScreenshareSender.ScreenshareListener {
    private static Logger log = Logger.get(Logger.Internal.SCREENSHARE_PRODUCER);
    private String who;
    private Call call;
    private Sink.Screenshare sink;
    private ScreenshareSender handler;
    private boolean isStarted;


    public ScreenshareProducerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ScreenshareProducerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenshareProducerFrameLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        // In the layout editor this returns early, leaving who unset and the overlay not set up.
        if (isInEditMode()) {
            return;
        }
        who = ViewUtils.whoami(this);

        debug.setup(this);
        // Clears the will-not-draw flag that ViewGroups carry by default, so this layout is
        // treated as drawing content of its own, the overlay.
        setWillNotDraw(false);
    }

    /**
     * Set whether this view shall display internal statistics.
     * @param enabled True to enable ``StatsOverlay`` rendering, false to hide it.
     * @see #isDebugEnabled()
     */
    public void setDebugEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setDebugEnabled(%b) %s", enabled, who);
        }
        debug.setVisible(enabled);
        invalidate();
    }

    /**
     * Get whether this view displays internal statistics.
     * @see #setDebugEnabled(boolean)
     * @return true if ``StatsOverlay`` is being rendered, false otherwise.
     */
    public boolean isDebugEnabled() {
        return debug.isVisible();
    }

    @Override
    public void onBind(Call call, Sink.Screenshare sink) {
        if (log.d()) {
            log.d("onBind() %s", who);
        }
        this.call = call;
        this.sink = sink;
        debug.onCallUpdate(call);
    }

    @Override
    public void onStart() {
        if (log.d()) {
            log.d("onStart() %s", who);
        }
        isStarted = true;
        debug.start();
        // Uses the sink stored by onBind, so binding must come first; each start builds a fresh
        // sender.
        handler = new ScreenshareSender(this, sink);
        handler.setListener(this);
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        if (log.d()) {
            log.d("onStop() %s", who);
        }
        isStarted = false;
        debug.stop();

        // Dereferences the sender created in onStart, so every onStop expects a preceding onStart.
        handler.stop();
        handler = null;
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.d()) {
            log.d("onUnbind() %s", who);
        }
        sink = null;
        call = null;
        debug.reset();
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the overlay lands above them.
        super.dispatchDraw(canvas);
        debug.draw(canvas);
    }

    @Override
    public void onScreenshareProducerSend() {
        debug.onFrame(true);
        // Every sent frame is counted, but a repaint is scheduled only when the overlay is
        // showing; postInvalidate may be called from any thread.
        if (debug.isVisible()) {
            postInvalidate();
        }
    }

    @Override
    public void onScreenshareProducerSize(int sourceWidth, int sourceHeight, int streamLandscapeWidth, int streamLandscapeHeight) {
        // Records both the captured source size and the landscape stream size; the two-argument
        // overload below updates only the stream size.
        debug.setSourceSize(sourceWidth, sourceHeight);
        debug.setStreamInfo(streamLandscapeWidth, streamLandscapeHeight, true);
    }

    @Override
    public void onScreenshareProducerSize(int newWidth, int newHeight) {
        debug.setStreamInfo(newWidth, newHeight, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debug.setSceneSize(w, h);
    }

    /**
     * Instance initializers run before any constructor body after super(), so debug is already set
     * when init() uses it, despite its place at the end.
     */
    private final StatsOverlay debug = new StatsOverlay();
}
