/*
 * A WebView that acts as a screenshare producer: it shows a web page, draws remote-pointer marks
 * and a stats overlay on top of it, and can render itself into a bitmap. The SDK drives it in the
 * order onBind, onStart, onStop, onUnbind. onStart creates a ScreenshareSender from this view and
 * the sink stored by onBind, and the sender reports frame and size events back through the
 * listener methods, which feed the stats overlay. Pointer events from the call's screenshare
 * module are scaled to view pixels and applied to the drawing. The current page URL is mirrored
 * into the session parameters, so configure should run before restore for a stored URL to be
 * loaded.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.ViewUtils;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Logger;

/**
 * WebView-based ScreenshareProducer.
 */
public class MyScreenshareProducerWebView extends WebView implements ScreenshareSender.ScreenshareListener, ScreenshareModule.PointerReceiver, ScreenshareProducer {

    private static final Logger log = Logger.get(Logger.Internal.SCREENSHARE_PRODUCER);

    /**
     * Stats overlay drawn over the page; it is shown only when debug is enabled and is fed with
     * call, frame and size data.
     */
    private final StatsOverlay debug = new StatsOverlay();
    private Sink.Screenshare sink;
    private Call call;
    private ScreenshareModule screenshare;
    private ScreenshareSender handler;
    private Drawing drawing;
    private View progressBar;
    /**
     * Label for this view from ViewUtils.whoami, used only in debug log messages.
     */
    private String who;
    /**
     * Set by onStart and cleared by onStop; reported through isStarted.
     */
    private boolean isStarted;

    private Session session;
    /**
     * Last URL passed to updateUrl; it becomes null after a blank page or unloadUrl.
     */
    private String internalUrl;
    public static final String BLANK = "about:blank";

    public MyScreenshareProducerWebView(Context context) {
        super(context);
        init();
    }

    public MyScreenshareProducerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareProducerWebView(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
        init();
    }

    /**
     * Runs from every constructor; in edit mode it returns at once, so who and drawing stay null
     * there.
     */
    private void init() {
        // Make sure this view does not do anything in IDE.
        if (isInEditMode())
            return;

        who = ViewUtils.whoami(this);
        debug.attachView(this);
        drawing = new Drawing(getContext());

    }

    /**
     * Sets the session and configures the drawing for its role.
     *
     * @param session The session
     */
    public void configure(Session session) {
        // Must be called before restore for restore to load the URL kept in this session.
        this.session = session;
        drawing.configure(session.config.role());
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.d())
            log.d("setDebugEnabled(%b) %s", enabled, who);
        debug.setVisible(enabled);
        invalidate(); // make sure overlay will be refreshed
    }

    public boolean isDebugEnabled() {
        return debug.getVisible();
    }

    @Override
    public void onBind(Call call, Sink.Screenshare sink) {
        if (log.d())
            log.d("onBind() %s", who);
        this.call = call;
        screenshare = call.screenshare();
        // Registers this view so remote pointer events reach onPointer; onUnbind releases it
        // again.
        screenshare.pointerReceiver(this);
        this.sink = sink;
        debug.onCall(call);
    }

    @Override
    public void onStart() {
        if (log.d())
            log.d("onStart() %s", who);
        isStarted = true;
        debug.start();
        // A new sender is created on each start from the sink stored by onBind, so onBind has to
        // come first.
        handler = new ScreenshareSender(this, sink);
        handler.setListener(this);
        DataChannelAction.STARTED_SHARE.send();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        if (log.d())
            log.d("onStop() %s", who);
        isStarted = false;
        debug.stop();
        // Expects onStart to have run, since the sender stopped and dropped here is the one it
        // created.
        handler.stop();
        handler = null;
        DataChannelAction.STOPPED_SHARE.send();
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.d())
            log.d("onUnbind() %s", who);
        sink = null;
        call = null;
        // Relies on onBind having run, because screenshare is only set there.
        screenshare.releasePointerReceiver();
        screenshare = null;
        debug.reset();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Translating by the scroll offset keeps the drawing and the stats overlay fixed to the
        // visible area instead of moving with the scrolled page.
        canvas.translate(getScrollX(), getScrollY());
        drawing.draw(canvas);
        debug.draw(canvas);
        canvas.restore();
    }

    /**
     * @return The WebView content, or null if the WebView has no width or no height.
     */
    public Bitmap snapshot() {
        final int width = getWidth();
        final int height = getHeight();
        if (width > 0 && height > 0) {
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.save();
            // The negative scroll offset moves the visible part of the page to the bitmap origin;
            // e.g. with scrollY 300, page content at y 300 lands at bitmap y 0.
            canvas.translate(-getScrollX(), -getScrollY());
            draw(canvas);
            canvas.restore();
            return result;
        }
        return null;
    }

    // - START SCREENSHARE EVENT
    @Override
    public void onScreenshareProducerSend(boolean send) {
        // Each frame the sender reports, whether sent or not, is recorded by the overlay, and a
        // redraw is posted so the new numbers appear.
        debug.recordFrame(send);
        postInvalidate();
    }

    @Override
    public void onScreenshareProducerSize(int sceneWidth, int sceneHeight, int streamWidth, int streamHeight) {
        debug.setSourceSize(sceneWidth, sceneHeight);
        debug.setStreamInfo(streamWidth, streamHeight, true);
    }

    @Override
    public void onScreenshareProducerSize(int sceneWidth, int sceneHeight) {
        debug.setSourceSize(sceneWidth, sceneHeight);
    }
    // - END SCREENSHARE EVENT

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding this view with GONE also hides its progress view, so a loading indicator is not
        // left on screen.
        if (visibility == View.GONE && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the view shown while a page is loading.
     *
     * @param progressBar The progress bar of the WebView
     */
    public void setProgressBar(View progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawing.onSizeChanged(w, h);
        debug.setSceneSize(w, h);
    }

    /**
     * Restores any saved history, applies the settings and both clients, and finally loads the
     * session URL if one is stored.
     */
    public void restore(Bundle state) {
        if (state != null) {
            restoreState(state);
        }
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(false);
        // These two file-URL settings exist only from API level 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
        }
        s.setDomStorageEnabled(true);
        s.setSupportMultipleWindows(false);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressBar != null) {
                    // The progress view shows only while this view is visible and loading is below
                    // 100; e.g. at 40 it is visible, and at 100 or while this view is hidden it is
                    // gone.
                    if (MyScreenshareProducerWebView.this.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Clears the drawing before following a link so marks from the old page do not
                // stay over the new one.
                erase();
                // A blank page counts as no page: the stored URL becomes null and history is
                // cleared.
                if (BLANK.equalsIgnoreCase(url)) {
                    updateUrl(null);
                    clearHistory();
                } else {
                    updateUrl(url);
                }
                // Returning false lets the WebView load the URL itself.
                return false;
            }
        });
        // The session is null if configure was not called, and then nothing is loaded here.
        final String url = session != null ? session.parameters.screenshareWebUrl : null;
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    @Override
    public void loadUrl(String url) {
        // Every load clears the drawing and records the URL in the session before the page starts
        // loading.
        erase();
        updateUrl(url);
        super.loadUrl(url);
    }

    public void unloadUrl() {
        erase();
        // loadUrl records BLANK, so the later updateUrl(null) replaces it with null; clearing
        // history leaves nothing for back navigation.
        loadUrl(BLANK);
        clearHistory();
        updateUrl(null);
    }

    public void onBackPressed() {
        if (canGoBack()) {
            try {
                WebBackForwardList mWebBackForwardList = copyBackForwardList();
                // Index of the previous history entry, whose URL is recorded before going back;
                // any failure while reading the history is ignored so goBack still runs.
                int index = mWebBackForwardList.getCurrentIndex() - 1;
                if (index < mWebBackForwardList.getSize()) {
                    updateUrl(mWebBackForwardList.getItemAtIndex(index).getUrl());
                }
            } catch (Exception e) {/* NO OP */}
            goBack();
        }
    }

    private void updateUrl(String url) {
        internalUrl = url;
        if (session != null) {
            // An empty URL is stored as null in the session.
            if (TextUtils.isEmpty(internalUrl)) {
                session.parameters.screenshareWebUrl = null;
            } else {
                session.parameters.screenshareWebUrl = internalUrl;
            }
        }
    }

    @Override
    public void onPointer(float relX, float relY, int action) {
        final int width = getWidth();
        final int height = getHeight();
        // relX and relY are fractions of the view size; e.g. relX 0.25 on a 1080-wide view gives x
        // 270. Down, move and up go to the drawing's pointer, drop and draw calls, action 15
        // erases the drawing, and other actions are ignored.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                drawing.performRemotePointer(relX * width, relY * height);
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                drawing.performRemoteDrop(relX * width, relY * height);
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                drawing.performRemoteDraw(relX * width, relY * height);
                postInvalidate();
                break;
            case 15:
                erase();
                postInvalidate();
                break;
            default:
                break;
        }
    }
}
