/*
 * Wraps any existing View as a ScreenshareProducer, for callers that cannot use one of the
 * dedicated producer views. from() rejects null and returns a private producer that holds the view
 * only through a weak reference. The producer follows bind, start, stop, unbind. onBind stores the
 * call and sink. onStart hands the still-live view and the sink to a new ScreenshareSender. onStop
 * stops and drops that sender, and onUnbind clears the stored call and sink.
 */
package net.midanex.sdk.internal.view;

import android.view.View;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.internal.platform.ScreenshareSender;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ViewUtils;

final public class ScreenshareProducerFactory {
    protected static final Logger log = Logger.get(Logger.Internal.SCREENSHARE_PRODUCER);

    /**
     * Returns a new screenshare producer capturing the given [view].
     * @param  view The view to capture.
     * @return {@link ScreenshareProducer}.
     */
    public static ScreenshareProducer from(View view) {
        // Fails right away, so a missing view surfaces at creation rather than later when capture
        // starts.
        if (view == null) {
            throw ExceptionFactory.nullPointer("[view] must not be null");
        }
        return new ViewScreenshareProducer(view);
    }

    private static class ViewScreenshareProducer implements ScreenshareProducer {
        /**
         * Weak so that this producer by itself does not keep the view from being garbage
         * collected; onStart checks it before each use.
         */
        private final WeakReference<View> viewRef;
        private final String who;
        private ScreenshareSender handler;
        private Call call;
        private Sink.Screenshare sink;
        private boolean started;

        private ViewScreenshareProducer(View view) {
            viewRef = new WeakReference<View>(view);
            who = ViewUtils.whoami(view);
        }

        @Override
        public void onBind(Call call, Sink.Screenshare sink) {
            if (log.d()) {
                log.d("onBind() %s", who);
            }
            this.call = call;
            this.sink = sink;
        }

        @Override
        public void onStart() {
            if (log.d()) {
                log.d("onStart() %s", who);
            }
            // If the view has already been collected, no sender is created and started stays
            // false.
            if (viewRef.get() == null) {
                log.e("[view] reference is null");
                return;
            }
            started = true;
            handler = new ScreenshareSender(viewRef.get(), sink);
        }

        @Override
        public boolean isStarted() {
            return started;
        }

        @Override
        public void onStop() {
            if (log.d()) {
                log.d("onStop() %s", who);
            }
            started = false;
            // Guarded because onStop can follow an onStart that returned early without creating a
            // sender.
            if (handler != null) {
                handler.stop();
                handler = null;
            }
        }

        @Override
        public void onUnbind() {
            if (log.d()) {
                log.d("onUnbind() %s", who);
            }
            sink = null;
            call = null;
        }
    }
}
