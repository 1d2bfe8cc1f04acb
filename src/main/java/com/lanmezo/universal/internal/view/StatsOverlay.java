/*
 * Draws a small green monospace text overlay onto a Canvas: a label, a frames-per-second line with
 * a spinner, scene, source and stream sizes, and participant details. Callers feed frame counts
 * through countFrame or recordFrame and text through the setters, and draw turns the counts into
 * per-second rates whenever more than a second has passed. attachView must run before draw to size
 * the paint, visible gates all drawing, and running gates everything but the label.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import com.lanmezo.universal.util.ViewUtils;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

public class StatsOverlay {

    /**
     * Glyphs cycled by spinnerIndex on the fps line; the code points rise and then fall back, so
     * the cycle wraps without a jump.
     */
    private static final char[] SPINNER_FRAMES = new char[]{
            '\u2581',
            '\u2582',
            '\u2583',
            '\u2584',
            '\u2585',
            '\u2586',
            '\u2587',
            '\u2588',
            '\u2589',
            '\u258A',
            '\u258B',
            '\u258C',
            '\u258D',
            '\u258E',
            '\u258F',
            '\u258F',
            '\u258E',
            '\u258D',
            '\u258C',
            '\u258B',
            '\u258A',
            '\u2589',
            '\u2588',
            '\u2587',
            '\u2586',
            '\u2585',
            '\u2584',
            '\u2583',
            '\u2582',
            '\u2581'
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the fps text between windows; its char array has a fixed capacity of 20.
     */
    private final TextBuffer buffer = new TextBuffer(20);

    private int spinnerIndex;
    /**
     * Frames counted and frames sent since windowStart, both reset each time updateFps closes a
     * window.
     */
    private long framesInWindow;
    private long sentInWindow;
    private long windowStart;
    private float textSize;
    private String label;
    private String sourceSizeText = null;
    private String sceneSizeText = null;
    private String streamInfoText = null;
    private Participant participant;
    private String pidText;
    private String uidText;
    private boolean visible;
    private boolean running;

    /**
     * Sets the 10 sp text size, which draw also uses as the left margin and line spacing.
     */
    public void attachView(View view) {
        label = ViewUtils.whoami(view);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, view.getResources().getDisplayMetrics());
        paint.setColor(Color.GREEN);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    }

    public void setParticipant(Call call, Participant participant) {
        this.participant = participant;
        String uid = participant.uid();
        // A null uid leaves uidText null, so draw skips the uid line.
        this.uidText = uid != null ? "uid: " + uid : null;
        this.pidText = "pid: " + participant.id();
    }

    public void start() {
        this.running = true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return this.visible;
    }

    public void stop() {
        this.running = false;
    }

    public void onCall(Call call) {
    }

    /**
     * Leaves label, visible and running untouched, and clears the fps text so no fps line shows
     * until the next window closes.
     */
    public void reset() {
        this.spinnerIndex = 0;
        this.framesInWindow = 0;
        this.sentInWindow = 0;
        this.windowStart = 0;
        this.sourceSizeText = null;
        this.sceneSizeText = null;
        this.streamInfoText = null;
        this.buffer.clear();
        this.participant = null;
        this.uidText = null;
        this.pidText = null;
    }

    public void setSourceSize(int width, int height) {
        this.sourceSizeText = "src: " + width + "x" + height;
    }

    public void setSceneSize(int width, int height) {
        this.sceneSizeText = "scn: " + width + "x" + height;
    }

    public void setStreamInfo(int width, int height, boolean sending) {
        this.streamInfoText = (sending ? "snd" : "rcv") + ": " + width + "x" + height;
    }

    public void countFrame() {
        // spinnerIndex grows with every counted frame, so the spinner moves only when frames
        // arrive.
        this.spinnerIndex++;
        this.framesInWindow++;
    }

    public void recordFrame(boolean sent) {
        countFrame();
        if (sent)
            this.sentInWindow++;
    }

    private void updateFps() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - windowStart;
        // Rates refresh only once more than a second has passed: 45 frames and 30 sent over 1500
        // ms give "fps: 30 [20]", and the bracketed part is left out when nothing was sent.
        if (elapsed > 1000L) {
            buffer.clear();
            buffer.builder.append("fps: ").append(Math.round(1000 * ((float) framesInWindow) / elapsed));
            if (sentInWindow > 0)
                buffer.builder.append(" [").append(Math.round(1000 * ((float) sentInWindow) / elapsed)).append("]");
            framesInWindow = 0;
            sentInWindow = 0;
            windowStart = now;
        }
    }

    public synchronized void draw(Canvas canvas) {
        if (!visible)
            return;

        // Each drawn line increments line first, so baselines fall at textSize, 2 * textSize and
        // so on.
        float line = 0;

        if (label != null)
            canvas.drawText(label, textSize, (++line) * textSize, paint);

        // When not running only the label is drawn.
        if (!running)
            return;

        updateFps();

        // markLength records the fps text length; the spinner is appended, copied to chars and
        // drawn, then restoreLength cuts it off so the stored text is unchanged for the next draw.
        if (buffer.markLength() > 0) {
            buffer.builder.append(' ').append(SPINNER_FRAMES[spinnerIndex % SPINNER_FRAMES.length]);
            buffer.builder.getChars(0, buffer.builder.length(), buffer.chars, 0);
            canvas.drawText(buffer.chars, 0, buffer.builder.length(), textSize, (++line) * textSize, paint);
            buffer.restoreLength();
        }

        if (sceneSizeText != null)
            canvas.drawText(sceneSizeText, textSize, (++line) * textSize, paint);

        if (sourceSizeText != null)
            canvas.drawText(sourceSizeText, textSize, (++line) * textSize, paint);

        if (streamInfoText != null)
            canvas.drawText(streamInfoText, textSize, (++line) * textSize, paint);

        // Participant lines are drawn only while a participant is set.
        Participant participant = this.participant;
        if (participant == null)
            return;

        if (pidText != null)
            canvas.drawText(pidText, textSize, (++line) * textSize, paint);

        if (uidText != null)
            canvas.drawText(uidText, textSize, (++line) * textSize, paint);

        String dn = participant.displayName();
        if (dn != null)
            canvas.drawText(dn, textSize, (++line) * textSize, paint);

        if (!participant.isSendingVideo()) {
            canvas.drawText("no video", textSize, (++line) * textSize, paint);
        }
    }

    private static class TextBuffer {
        final StringBuilder builder;
        final char[] chars;
        /**
         * The mark saved by markLength and applied by restoreLength.
         */
        private int length;

        private TextBuffer(int capacity) {
            builder = new StringBuilder(capacity);
            chars = new char[capacity];
        }

        void clear() {
            builder.setLength(0);
        }

        void restoreLength() {
            builder.setLength(length);
        }

        int markLength() {
            return length = builder.length();
        }
    }
}
