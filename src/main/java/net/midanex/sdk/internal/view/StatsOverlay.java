/*
 * Draws stacked green monospace text lines onto a view's Canvas for debugging: a view label, then,
 * while running, a frames-per-second reading with a cycling bar glyph, scene, source and stream
 * sizes, and details of the bound participant. setup must run before drawing so the paint and text
 * size are set. Frame callbacks bump counters that updateFps turns into text once more than a
 * second has passed. reset clears counters, sizes and the participant but leaves the visible and
 * running flags alone.
 */
package net.midanex.sdk.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.util.ViewUtils;

/**
 * Debug overlay drawing frame rate, sizes and participant info on a view.
 */
public class StatsOverlay {

    /**
     * Thirty block glyphs that rise and then fall; draw picks one by frameCount modulo the length,
     * so the glyph steps with every frame received.
     */
    private static final char[] BARS = {'\u2581', '\u2582', '\u2583', '\u2584', '\u2585', '\u2586', '\u2587', '\u2588', '\u2589', '\u258A', '\u258B', '\u258C', '\u258D', '\u258E', '\u258F', '\u258F', '\u258E', '\u258D', '\u258C', '\u258B', '\u258A', '\u2589', '\u2588', '\u2587', '\u2586', '\u2585', '\u2584', '\u2583', '\u2582', '\u2581'};


    /**
     * Only reset zeroes this; it drives the bar glyph, not the rate.
     */
    private int frameCount;

    /**
     * Per-window counters, zeroed each time updateFps emits a reading.
     */
    private long framesInWindow;
    private long keyFramesInWindow;
    /**
     * Starts at 0, so the first running draw sees a window as long as elapsedRealtime and emits a
     * near-zero reading that opens the first real window.
     */
    private long windowStartTime;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float textSize;

    /**
     * Holds the fps text between draws; builder and char array are sized for 20 characters.
     */
    private final TextBuffer textBuffer = new TextBuffer(20);

    private Participant participant;
    private String participantUid;
    private String participantId;

    private String viewLabel;
    private String sourceSize = null;
    private String sceneSize = null;
    private String streamInfo = null;

    private boolean visible;
    private boolean running;

    public void setup(final View view) {
        viewLabel = ViewUtils.whoami(view);
        // 10sp in pixels, reused as left margin and as line height.
        textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 10, view.getResources().getDisplayMetrics());
        paint.setColor(Color.GREEN);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    }

    public void bindParticipant(final Call call, final Participant participant) {
        this.participant = participant;
        final String uid = participant.uid();
        // A null uid leaves its line out of draw.
        this.participantUid = uid != null ? "uid: " + uid : null;
        this.participantId = "pid: " + participant.id();
    }

    public void start() {
        running = true;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void stop() {
        running = false;
    }

    public void reset() {

        frameCount = 0;
        framesInWindow = 0;
        keyFramesInWindow = 0;
        windowStartTime = 0;

        sourceSize = null;
        sceneSize = null;
        streamInfo = null;

        textBuffer.clear();

        participant = null;
        participantUid = null;
        participantId = null;
    }

    public void setSourceSize(final int width, final int height) {
        sourceSize = "src: " + width + "x" + height;
    }

    public void setSceneSize(final int width, final int height) {
        sceneSize = "scn: " + width + "x" + height;
    }

    public void setStreamInfo(final int width, final int height, final boolean snd) {
        streamInfo = (snd ? "snd" : "rcv") + ": " + width + "x" + height;
    }

    public void onFrame() {
        frameCount++;
        framesInWindow++;
    }

    public void onFrame(final boolean keyFrame) {
        onFrame();
        if (keyFrame) {
            keyFramesInWindow++;
        }
    }

    private void updateFps() {
        final long now = SystemClock.elapsedRealtime();

        final long window = now - windowStartTime;
        // Example: 45 frames and 3 key frames over 1500 ms give round(45000/1500) = 30 and
        // round(3000/1500) = 2, shown as "fps: 30 [2]".
        if (window > 1000) {

            textBuffer.clear();

            textBuffer.builder.append("fps: ").append(Math.round((1000.0F * framesInWindow) / window));
            if (keyFramesInWindow > 0) {
                textBuffer.builder.append(" [").append(Math.round((1000.0F * keyFramesInWindow) / window)).append("]");
            }

            framesInWindow = 0;
            keyFramesInWindow = 0;
            windowStartTime = now;
        }

    }

    /**
     * Each drawn line's baseline is position times textSize, so lines stack downward without gaps
     * for skipped values.
     */
    public synchronized void draw(final Canvas canvas) {

        if (!visible) {
            return;
        }

        int position = 0;
        if (viewLabel != null) {
            canvas.drawText(viewLabel, textSize, ++position * textSize, paint);
        }

        // A stopped overlay shows only the view label.
        if (!running) {
            return;
        }

        updateFps();

        // Empty until the first window completes; mark records the bare fps text length.
        if (textBuffer.mark() > 0) {
            textBuffer.builder.append(' ').append(BARS[frameCount % BARS.length]);
            // Copying into the reused char array lets drawText render without building a String
            // each frame.
            textBuffer.builder.getChars(0, textBuffer.builder.length(), textBuffer.chars, 0);
            canvas.drawText(textBuffer.chars, 0, textBuffer.builder.length(), textSize, ++position * textSize, paint);
            // Drops the space and glyph again, so the next draw appends a fresh glyph to the same
            // fps text.
            textBuffer.truncate();
        }

        if (sceneSize != null) {
            canvas.drawText(sceneSize, textSize, ++position * textSize, paint);
        }
        if (sourceSize != null) {
            canvas.drawText(sourceSize, textSize, ++position * textSize, paint);
        }
        if (streamInfo != null) {
            canvas.drawText(streamInfo, textSize, ++position * textSize, paint);
        }

        // Read once into a local so the checks and calls below use one object.
        final Participant participant = this.participant;
        if (participant == null) {
            return;
        }

        if (participantId != null) {
            canvas.drawText(participantId, textSize, ++position * textSize, paint);
        }
        if (participantUid != null) {
            canvas.drawText(participantUid, textSize, ++position * textSize, paint);
        }
        final String displayName = participant.displayName();
        if (displayName != null) {
            canvas.drawText(displayName, textSize, ++position * textSize, paint);
        }
        // Shown only while the participant is not sending video.
        if (!participant.isSendingVideo()) {
            canvas.drawText("no video", textSize, ++position * textSize, paint);
        }
    }

    /**
     * Empty; call updates change nothing here.
     */
    public void onCallUpdate(final Call call) {
    }

    /**
     * Pairs a builder with a char array so text can be drawn from a reused buffer.
     */
    private static class TextBuffer {

        private int length;

        final StringBuilder builder;

        final char[] chars;

        private TextBuffer(final int charCount) {
            builder = new StringBuilder(charCount);
            chars = new char[charCount];
        }

        void clear() {
            builder.setLength(0);
        }

        // Restores the length recorded by the last mark().
        void truncate() {
            builder.setLength(length);
        }

        /**
         * Records the current builder length for truncate and returns it.
         */
        int mark() {
            return (length = builder.length());
        }
    }
}
