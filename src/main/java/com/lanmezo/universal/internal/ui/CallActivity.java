/*
 * Runs the screen of a live call, either one-to-one or a conference. It attaches the call's video
 * and screenshare modules to this activity's views and keeps the local and remote button bars
 * current. It also turns button presses, bus events and inbound data-channel actions into module
 * calls and outgoing DataChannelAction messages. The call, session, parameters and remote state
 * are read in onCreate and shared by every handler. The parameters object also carries pending
 * requests, share modes and player state beyond a single activity instance. Many state changes end
 * in updateUi, which rebinds producers and consumers from the modules' current state; the bus,
 * step-delegate and USB-device registrations done in onStart are undone in onStop.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.internal.helpers.ScreenshareVideoRestarter;
import com.lanmezo.universal.internal.location.LocationPromptDialog;
import com.lanmezo.universal.internal.location.LocationService;
import com.lanmezo.universal.internal.messaging.CenteredItemDecoration;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessageRepository;
import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;
import com.lanmezo.universal.internal.messaging.OverlayAdapter;
import com.lanmezo.universal.internal.messaging.SwipeDismissCallback;
import com.lanmezo.universal.internal.messaging.TouchThroughRecyclerView;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.GpsRequest;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;
import com.lanmezo.universal.internal.report.CaseReportSender;
import com.lanmezo.universal.internal.view.BarInsets;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyScreenshareConsumerView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerImageView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerWebView;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.internal.view.UvcCameraProducer;
import com.lanmezo.universal.internal.view.UvcPreview;
import com.lanmezo.universal.internal.view.VideoPlayerBar;
import com.lanmezo.universal.internal.view.VideoPreviewSource;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.media.Media;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.SaveMediaTask;
import com.lanmezo.universal.model.CallParameters;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.steps.CallStep;
import com.lanmezo.universal.util.SystemUiHelper;
import com.lanmezo.universal.util.UiUtils;
import com.lanmezo.universal.util.Utils;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import java.io.File;
import java.lang.ref.WeakReference;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.ConferenceModule;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Participant;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareConsumer;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.VideoConsumer;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live call: conference (or one to one)
 */
public class CallActivity extends AppCompatActivity implements LocationPromptDialog.Listener,
        OverlayAdapter.OverlayClickListener, OverlayAdapter.OverlayLongClickListener,
        OverlayAdapter.QuickActionsListener, PropositionDialogFragment.StartStopListener,
        CameraSourceDialog.Listener, OverlayPermissionDialog.OverlayPermissionListener,
        ShareContentDialog.ShareContentListener, CallButtonBar.Listener, MyVideoProducerCameraView.CameraCallback, MyVideoProducerPlayerView.PlayerCallback, VideoPlayerBar.VisibilityListener, SystemUiHelper.OnVisibilityChangeListener, DeviceListener {

    private static final Logger logger = Logger.get("CallActivity");

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult dispatch on by value
     * alone, so every code must stay distinct from the others.
     */
    private static final int LOCATION_SETTINGS_REQUEST_CODE = 100;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 101;
    private static final int ACTIVITY_RESULT_PHOTO = 201;
    private static final int ACTIVITY_RESULT_PICTURE = 202;
    private static final int ACTIVITY_RESULT_VIDEO = 203;
    private static final int SCREENCAST_ACTIVITY_REQUEST_CODE = 300;
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 400;

    private FrameLayout rootLayout;
    private ImageView screencastStatusIcon;
    private ImageView noMediaStatusIcon;

    private MyVideoConsumerView consumerView;
    private MyVideoConsumerThumbnailContainer consumerThumbnails;
    private MyVideoProducerWrapper producerWrapper;
    private MyVideoProducerCameraView cameraView;
    private UvcPreview uvcPreview;
    private MyVideoProducerPlayerView playerView;

    private MyScreenshareConsumerView screenshareConsumerView;
    private MyScreenshareProducerWebView screenshareWebView;
    private MyScreenshareProducerImageView screenshareImageView; // Share picture or snapshot
    /**
     * The local bar acts on this device's media. The remote bar mostly sends data-channel commands
     * that ask the other side to act.
     */
    private CallButtonBar localButtonBar;
    /**
     * The remote bar is built with the remote flag set and is only made visible in setupViews when
     * the session role is HOST.
     */
    private CallButtonBar remoteButtonBar;
    private VideoPlayerBar playerBar;
    private SystemUiHelper systemUiHelper;

    /**
     * Holds the message history for this call. onStart reloads it into messagesAdapter, so the
     * overlay reflects messages received while the activity was stopped.
     */
    private MessageRepository messageHelper;
    private TouchThroughRecyclerView messagesView;
    private OverlayAdapter messagesAdapter;

    /**
     * Handed to the current CallStep in onStart and taken back in onStop. Because it is a
     * WeakReference, the step holding it does not keep a finished activity reachable.
     */
    private final DelegateRef stepDelegate = new DelegateRef(this);
    /**
     * Read once per instance. It picks the immersive system UI level, and it decides whether the
     * bars may be fully hidden when system UI visibility drops.
     */
    private final boolean hasTouchscreen = Universal.context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

    /**
     * Mirror of the other party's state (mute, camera, player, sharing, GPS). applyRemoteButton
     * reads it to choose between start and stop commands. When there is no session, a fresh
     * RemoteState is used.
     */
    private RemoteState remoteState;
    private Session session;
    /**
     * Per-call parameters taken from the session. They carry the share mode, content URIs, the
     * player state and the pending location, screencast and proposition requests that onResume
     * acts on.
     */
    private CallParameters parameters;
    private Call call;
    private DataChannelModule dataChannel;

    /**
     * Lifecycle direction. It is set ASCENDING in onCreate, onStart, onRestart and onResume, and
     * DESCENDING in onPause, onStop and onDestroy. updateUi returns at once while it is
     * DESCENDING, so events arriving during teardown do not reattach views to the call modules
     * after they were released.
     */
    private enum Direction {
        ASCENDING,
        DESCENDING
    }

    private Direction direction = Direction.ASCENDING;

    /**
     * Launches the call screen from any context, using the flags from createIntent.
     */
    public static void start(Context context) {
        context.startActivity(createIntent(context));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen.
     * FLAG_ACTIVITY_CLEAR_TOP finishes activities stacked above an existing instance, so that
     * instance is brought forward instead of a second one being added on top.
     */
    public static Intent createIntent(@NonNull Context context) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        // Order matters here. The stale check runs before any view is inflated, so an activity
        // restored or launched without a live call finishes without touching the call modules.
        // Everything later in this method assumes the call passed that check.
        super.onCreate(bundle);
        direction = Direction.ASCENDING;
        final Rtcc rtcc = Rtcc.instance();
        call = rtcc.call().get();
        if (isCallStale(call)) {
            finishActivity();
            return;
        }
        // Hardware volume keys adjust the voice-call stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        Utils.applySecureFlag(this);
        session = currentSession();
        // A null session leaves parameters null. setupViews and most handlers dereference
        // parameters, so they rely on isCallStale having required a session on the current
        // CallStep.
        parameters = session != null ? session.parameters : null;
        remoteState = session != null ? session.remoteState : new RemoteState();
        dataChannel = rtcc.dataChannel();
        // The repository instance is obtained for this Rtcc instance and this call, and it is
        // later read in onStart and used to send quick replies.
        messageHelper = MessageRepository.getInstance(rtcc, call);
        UiUtils.enableJumpcutRotationAnimation(getWindow());
        setupViews(bundle);
    }

    /**
     * Inflates the call layout, then wires each view to the call, session and system UI helper.
     * Producer and consumer views are configured here but not attached to the modules; that
     * happens in updateUi. The method ends by refreshing the buttons and ordering the video
     * layers.
     */
    private void setupViews(final Bundle bundle) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.universal_activity_call);
        final ViewConfiguration viewConfig = ViewConfiguration.get(this);
        // Stored for dispatchTouchEvent, which treats a gesture as a tap only while its largest
        // axis movement stays under this distance.
        touchSlop = viewConfig.getScaledTouchSlop();

        // The window's content frame. VideoLayoutOrder.reorder receives it to arrange the
        // consumer, thumbnail and producer views.
        rootLayout = (FrameLayout) findViewById(android.R.id.content);
        screencastStatusIcon = (ImageView) findViewById(R.id.universal_call_status_screencasting);
        noMediaStatusIcon = (ImageView) findViewById(R.id.universal_call_status_no_media);

        playerBar = (VideoPlayerBar) findViewById(R.id.universal_video_player_bar);

        int systemUiLevel;
        // On KitKat and newer, touch devices get immersive and other devices a hidden status bar;
        // earlier versions get low profile. The level is passed straight to SystemUiHelper.
        if (net.midanex.sdk.util.Utils.hasKitKat()) {
            systemUiLevel = SystemUiHelper.LEVEL_HIDE_STATUS_BAR;
            if (hasTouchscreen) {
                systemUiLevel = SystemUiHelper.LEVEL_IMMERSIVE;
            }
        } else {
            systemUiLevel = SystemUiHelper.LEVEL_LOW_PROFILE;
        }

        // The helper receives this activity as its visibility listener, so onVisibilityChange is
        // called whenever the helper shows or hides the system bars.
        systemUiHelper = new SystemUiHelper(this, systemUiLevel, 0, this);
        final BarInsets barInsets = new BarInsets(this, net.midanex.sdk.util.Utils.hasKitKat(), net.midanex.sdk.util.Utils.hasKitKat());

        // On-screen debug is enabled only by an explicit TRUE setting. Null or false both leave
        // every view's debug overlay off.
        final boolean onScreenDebug = Boolean.TRUE.equals(Universal.settings().onScreenDisplay().get());

        consumerView = (MyVideoConsumerView) findViewById(R.id.universal_consumer_view);
        consumerView.configure(dataChannel, systemUiHelper, barInsets, session, playerBar, remoteState);
        consumerView.setDebugEnabled(onScreenDebug);
        consumerView.setFilterBitmap(true);

        consumerThumbnails = (MyVideoConsumerThumbnailContainer) findViewById(R.id.universal_video_consumer_thumbnail_container);
        // Thumbnails are bound only in a conference. In a one-to-one call the container stays
        // unbound, and updateConsumers never touches it.
        if (call.isConference()) {
            consumerThumbnails.bind(systemUiHelper, barInsets, playerBar, session);
        }

        cameraView = (MyVideoProducerCameraView) findViewById(R.id.universal_video_producer_camera);
        cameraView.setOnCameraCallback(this);
        cameraView.setDebugEnabled(onScreenDebug);

        uvcPreview = (UvcPreview) findViewById(R.id.universal_video_producer_uvc);
        uvcPreview.setDebugEnabled(onScreenDebug);

        playerView = (MyVideoProducerPlayerView) findViewById(R.id.universal_video_producer_player);
        playerView.setOnPlayerCallback(this);
        playerView.setDebugEnabled(onScreenDebug);
        // parameters.videoPlayer is written in onSaveInstanceState. Restoring from it lets a
        // recreated activity reload the same video in the player view.
        playerView.restore(parameters.videoPlayer);
        playerView.setVideoPlayerBar(playerBar);

        playerBar.setCallback(this);

        producerWrapper = (MyVideoProducerWrapper) findViewById(R.id.universal_video_producer_wrapper);
        producerWrapper.bind(call, dataChannel, systemUiHelper, barInsets, session, playerBar);

        screenshareConsumerView = (MyScreenshareConsumerView) findViewById(R.id.universal_screenshare_consumer_view);
        screenshareConsumerView.setDebugEnabled(onScreenDebug);
        screenshareConsumerView.setFilterBitmap(true);

        screenshareImageView = (MyScreenshareProducerImageView) findViewById(R.id.universal_screenshare_producer_imageview);
        screenshareImageView.configure(session);
        screenshareImageView.setDebugEnabled(onScreenDebug);
        // The image share view restores from the session. The web share view just below restores
        // from the saved bundle that onSaveInstanceState filled.
        screenshareImageView.restore(session);

        screenshareWebView = (MyScreenshareProducerWebView) findViewById(R.id.universal_screenshare_producer_webview);
        screenshareWebView.configure(session);
        screenshareWebView.setProgressBar(findViewById(R.id.universal_screenshare_producer_webview_progress));
        screenshareWebView.setDebugEnabled(onScreenDebug);
        screenshareWebView.restore(bundle);

        localButtonBar = (CallButtonBar) findViewById(R.id.universal_call_local_bar);
        // The second argument marks the bar as remote. onCallButtonClick receives that flag back
        // and routes the click to applyLocalButton or applyRemoteButton.
        localButtonBar.build(session, false);
        localButtonBar.setOnCallButtonClickListener(this);

        remoteButtonBar = (CallButtonBar) findViewById(R.id.universal_call_bar_remote);
        remoteButtonBar.build(session, true);
        remoteButtonBar.setOnCallButtonClickListener(this);
        // For any role other than HOST, the remote bar keeps the visibility given by the layout.
        if (session.config.role() == Session.Role.HOST) {
            remoteButtonBar.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest overlay messages at the bottom of the list, next
        // to the screen edge.
        layoutManager.setStackFromEnd(true);

        messagesAdapter = new OverlayAdapter(session);
        messagesAdapter.setQuickActionsListener(this);
        messagesAdapter.setClickListener(this);
        messagesAdapter.setLongClickListener(this);

        messagesView = (TouchThroughRecyclerView) findViewById(R.id.universal_overlay_messages);
        messagesView.setLayoutManager(layoutManager);
        messagesView.setAdapter(messagesAdapter);
        messagesView.addItemDecoration(new CenteredItemDecoration());
        // Lets the user swipe overlay messages away; the callback works on the adapter's items.
        SwipeDismissCallback.attach(messagesView, messagesAdapter);

        ViewUtils.addPaddingTakenByFitSystemWindows(findViewById(R.id.universal_fitSystemWindows),
                messagesView);

        // Button state is set once before the first updateUi, so the bars show correct icons even
        // if onResume returns early.
        updateButtons();

        VideoLayoutOrder.reorder(session, call, rootLayout, consumerView, consumerThumbnails, producerWrapper);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events count. Menu, tab, left and right d-pad, d-pad center and enter
        // bring the bars back and restart their hide timer. The event still goes to super
        // afterwards, so focused controls receive the same key.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_TAB:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    showCallBars();
                    break;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The web view writes its state into the bundle, and setupViews reads it back through
        // restore(bundle). The player state goes into the shared parameters instead, where
        // setupViews reads it from parameters.videoPlayer.
        super.onSaveInstanceState(outState);
        screenshareWebView.saveState(outState);
        parameters.videoPlayer = playerView.saveState();
    }

    @Override
    protected void onStart() {
        // Bus, USB device and step-delegate registrations come first, and onStop removes each of
        // them. After that, checkCallState may finish or recreate the activity; in that case the
        // remaining UI work is skipped.
        super.onStart();
        direction = Direction.ASCENDING;
        Rtcc.instance().bus().register(this);
        DeviceManager.instance(this).addDeviceListener(this);
        final Scenario scenario = Universal.scenario().get();
        final Step step = scenario != null ? scenario.step() : null;
        if (step instanceof CallStep) {
            ((CallStep) step).register(stepDelegate);
        }
        // Cancel all overlay permission notifications (if any)
        UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(this);
        if (checkCallState()) {
            return;
        }
        // From Nougat on, media views are released in onStop rather than onPause. The UI is
        // therefore rebuilt here as well as in onResume.
        if (net.midanex.sdk.util.Utils.hasNougat()) {
            refreshUi();
        }
        // While video is being received, erasing with notify also sends ERASE to the other side
        // when the call is active, so both sides start without stale drawings.
        if (call.video().isReceiving()) {
            eraseDrawings(true);
        }
        CallUtils.requestUsbCameraIfNeeded(this, call, parameters);
        // Messages that arrived while the activity was stopped are reloaded. The overlay list is
        // hidden when there are none.
        messagesAdapter.setMessages(messageHelper.getMessages());
        messagesView.setVisibility(messagesAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        direction = Direction.ASCENDING;
    }

    @Override
    protected void onResume() {
        // Each pending flag is cleared before it is acted on, so a request is served once even if
        // onResume runs again. pendingProposition is not cleared here; showProposition only shows
        // one that is still in the CREATED state.
        super.onResume();
        direction = Direction.ASCENDING;
        if (checkCallState()) {
            return;
        }
        refreshUi();
        Utils.applySecureFlag(this);
        if (parameters.isPendingLocationRequest) {
            parameters.isPendingLocationRequest = false;
            LocationPromptDialog.show(getSupportFragmentManager());
        }
        if (parameters.isPendingScreencastRequest) {
            parameters.isPendingScreencastRequest = false;
            startScreencast();
        }
        if (parameters.pendingProposition != null) {
            showProposition(parameters.pendingProposition);
        }
        // A lost network is announced again on every resume for as long as the SDK status stays
        // NETWORK_LOST.
        if (Rtcc.instance().status() == Rtcc.Status.NETWORK_LOST) {
            NetworkLostDialog.show(getSupportFragmentManager());
        }
    }

    /**
     * Returns true when the caller must stop because the activity is going away. Two cases are
     * checked. With no usable call at all, the activity finishes. When a live call exists but this
     * instance holds an outdated Call reference, the activity is rebuilt: recreate on Nougat and
     * later, finish then start again on older versions. Either way onCreate reads the current call
     * again.
     */
    private boolean checkCallState() {
        if (isCallStale(Rtcc.instance().call().get())) {
            //
            // finish() if no active call at all
            //
            logger.w("CallActivity started while no active call, finish()");
            finishActivity();
            return true;
        }
        if (isCallStale(call)) {
            //
            // recreate() if our call reference is stale
            //
            logger.w("CallActivity started with stalled call reference, recreate()");
            if (net.midanex.sdk.util.Utils.hasNougat()) {
                recreate();
            } else {
                finishActivity();
                start(this);
            }
            return true;
        }
        return false;
    }

    private void finishActivity() {
        // Removes the whole task on Lollipop and later, finishes the task's affinity on Jelly
        // Bean, and plain finish otherwise. This way the call screen does not stay in the
        // recent-tasks list after the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }
    }

    /**
     * Shows the bars and then runs a full updateUi, which the bars' state does not depend on.
     */
    private void refreshUi() {
        showCallBars();
        updateUi();
    }

    private void updateUi() {
        // Order of the refresh: layer order first, then local producers, video consumers, the
        // screenshare consumer, screenshare producers, buttons and finally the status icons. The
        // buttons and icons read the module state that the earlier steps just set.
        if (direction == Direction.DESCENDING) {
            return;
        }
        VideoLayoutOrder.reorder(session, call, rootLayout, consumerView, consumerThumbnails, producerWrapper);
        updateVideoProducers();
        updateConsumers();
        updateScreenshareConsumer();
        updateScreenshareProducers();
        updateButtons();
        updateStatusIcons();
    }

    private void updateStatusIcons() {
        final VideoModule video = call.video();
        final ScreenshareModule screenshare = call.screenshare();
        // Screencasting is shown only when nothing is flowing except an outgoing share whose
        // producer is the overlay producer and whose mode is SCREEN. For example, sending a
        // screencast while receiving video shows neither icon.
        final boolean screencasting =
                !video.isSending() && !video.isReceiving() &&
                        !screenshare.isReceiving() && screenshare.isSending() && // sending-only...
                        (screenshare.producer() instanceof OverlayScreenshareProducer) &&
                        session.parameters.screenshareProducerMode == ShareType.SCREEN;
        // No-media is true only when video and screenshare are neither sent nor received. It can
        // never be true together with screencasting, which requires a share to be sending.
        final boolean noMedia = !(video.isSending() || video.isReceiving() ||
                screenshare.isReceiving() || screenshare.isSending());
        setViewVisible(screencastStatusIcon, screencasting ? View.VISIBLE : View.GONE);
        setViewVisible(noMediaStatusIcon, noMedia ? View.VISIBLE : View.GONE);
    }

    private static void setViewVisible(final ImageView view, final int visibility) {
        // Acts only on a real change, so the fade and the drawable animation are not restarted on
        // every updateUi. Showing sets alpha 0 and fades to 1 after a 500 ms delay, starting an
        // animatable drawable if it is idle. Hiding drops to GONE at once and stops the animation.
        if (view.getVisibility() != visibility) {
            final Drawable drawable = view.getDrawable();
            final Animatable animatable =
                    drawable instanceof Animatable ? (Animatable) drawable : null;
            if (visibility == View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1f).setStartDelay(500).start();
                if (animatable != null && !animatable.isRunning()) {
                    animatable.start();
                }
            } else {
                view.setVisibility(View.GONE);
                if (animatable != null && animatable.isRunning()) {
                    animatable.stop();
                }
            }
        }
    }

    public void updateButtons() {
        // Public because DelegateRef calls it when the CallStep asks for the call buttons to be
        // refreshed. Both bars read their state from the same call.
        localButtonBar.update(call);
        remoteButtonBar.update(call);
    }

    private void updateVideoProducers() {
        // A pending video stop counts as not sending. The producer is then released and every
        // producer view is hidden even if the module still reports sending.
        final boolean videoStopPending = parameters.videoStopPending;
        final VideoModule moduleVideo = call.video();
        final boolean isVideoSending = moduleVideo.isSending() && !videoStopPending;
        final boolean isCamera;
        final boolean isPlayer;
        final boolean isUsbCamera;

        final Uri videoUri = parameters.videoPlayer != null ? parameters.videoPlayer.uri : null;
        final Device usbDevice = DeviceManager.instance(this).getDevice();
        // Producer priority: a stored video URI selects the player, then an attached USB device
        // (when allowed) selects the USB camera, and otherwise the phone camera is used. A USB
        // device without permission selects no producer at all. The wrapper still shows if video
        // is sending, but none of the three producer views is visible.
        if (videoUri != null) {
            isUsbCamera = false;
            isPlayer = true;
            isCamera = false;
        } else if (usbDevice != null && parameters.allowUsbCamera) {
            isUsbCamera = usbDevice.hasPermission();
            isPlayer = false;
            isCamera = false;
        } else {
            isUsbCamera = false;
            isPlayer = false;
            isCamera = true;
        }

        if (!isVideoSending) {
            // Releasing when not sending detaches whichever view was last set as the video
            // producer.
            moduleVideo.releaseProducer();
        }

        cameraView.setVisibility(isCamera && isVideoSending ? View.VISIBLE : View.GONE);
        if (isCamera && isVideoSending) {
            producerWrapper.setActiveProducer(cameraView);
            moduleVideo.producer(cameraView);
        }

        uvcPreview.setVisibility(isUsbCamera && isVideoSending ? View.VISIBLE : View.GONE);
        if (isUsbCamera && isVideoSending) {
            // The USB producer belongs to the current CallStep rather than this activity. It is
            // only attached when that step is a CallStep. The preview is restored from it and its
            // camera callbacks come back to this activity.
            final Step step = currentStep();
            if (step instanceof CallStep) {
                final UvcCameraProducer uvcProducer = ((CallStep) step).getUvcProducer();
                if (uvcProducer != null) {
                    uvcPreview.restore(uvcProducer);
                    uvcProducer.setCameraCallback(this);
                }
                producerWrapper.setActiveProducer(uvcProducer);
                moduleVideo.producer(uvcProducer);

                uvcPreview.trigger();
            }
        }

        playerView.setVisibility(isPlayer && isVideoSending ? View.VISIBLE : View.GONE);
        if (isPlayer && isVideoSending) {
            producerWrapper.setActiveProducer(playerView);
            moduleVideo.producer(playerView);
        }

        // The wrapper frames whichever producer is active and is shown exactly while video is
        // sending. The thumbnail is refreshed on every pass.
        producerWrapper.setVisibility(isVideoSending ? View.VISIBLE : View.GONE);
        producerWrapper.refreshThumbnail();
    }

    private static Step currentStep() {
        return Universal.scenario().step();
    }

    /**
     * In a conference, participant 0 goes to the main consumer view and the rest to thumbnails.
     * When the conference camera is hidden, all of them go to thumbnails. Example: with 3
     * participants and the camera visible, the main view shows participants[0] and thumbnailsCount
     * is 2. With the camera hidden, the main view is gone and thumbnailsCount is 3. In a
     * one-to-one call the main view shows the single remote participant.
     */
    private void updateConsumers() {
        final ConferenceModule conference = call.conference();
        final boolean isConference = call.isConference();
        final boolean isVideoReceiving = call.video().isReceiving();


        final Participant[] participants = conference.participants();
        final int count = participants.length;

        final boolean isCameraHidden = CallUtils.isConferenceVideoHidden(session, call);
        final int thumbnailsCount = isCameraHidden ? count : count - 1;

        // Since && binds tighter than ||, this reads: receiving video AND (a conference with the
        // camera visible and at least one participant, OR not a conference).
        final boolean showVideoView = isVideoReceiving && (isConference && !isCameraHidden && count > 0 || !isConference);
        consumerView.setVisibility(showVideoView ? View.VISIBLE : View.GONE);
        if (showVideoView) {
            if (isConference) {
                if (participants.length > 0) {
                    participants[0].videoConsumer(consumerView);
                }
            } else {
                final Participant participant = call.participant();
                if (participant != null) {
                    participant.videoConsumer(consumerView);
                }
            }
        }
        // Position is updated even when the view was just hidden, so it is laid out correctly the
        // next time it appears.
        consumerView.updatePosition();

        if (isConference) {
            final boolean showThumbnails = thumbnailsCount > 0 && call.video().isReceiving();
            consumerThumbnails.setVisibility(showThumbnails ? View.VISIBLE : View.GONE);
            // The thumbnail container receives the full array and the hidden flag, and it always
            // gets show() whether or not its visibility was set to GONE just above.
            consumerThumbnails.updateParticipants(participants, isCameraHidden);
            consumerThumbnails.show();
        }
    }

    private void updateScreenshareConsumer() {
        // The consumer view is attached only while a share is being received. When it is not, only
        // its visibility changes; releasing it is left to releaseCallSurfaces.
        final boolean isScreenReceiving = call.screenshare().isReceiving();
        screenshareConsumerView.setVisibility(isScreenReceiving ? View.VISIBLE : View.GONE);
        if (isScreenReceiving) {
            call.screenshare().consumer(screenshareConsumerView);
        }
    }

    private void updateScreenshareProducers() {
        final ScreenshareModule module = call.screenshare();
        final boolean isScreenSending = module.isSending();
        // The stored share mode picks which producer view is visible: web types show the web view,
        // image types show the image view. SCREEN mode shows no view here, because the overlay
        // producer is started from onScreencastAccepted.
        final ShareType shareType = parameters.screenshareProducerMode;
        final boolean isWebPage = ShareType.isWebType(shareType);
        final boolean isPicture = ShareType.isImageType(shareType);
        final boolean isOverlay = ShareType.isScreenType(shareType);

        screenshareWebView.setVisibility(isScreenSending && isWebPage ? View.VISIBLE : View.GONE);
        if (isWebPage && isScreenSending) {
            module.producer(screenshareWebView);
        }

        screenshareImageView.setVisibility(isScreenSending && isPicture ? View.VISIBLE : View.GONE);
        if (isPicture && isScreenSending) {
            module.producer(screenshareImageView);
        }

        if (isOverlay && isScreenSending) {
            final boolean alreadySet = module.producer() instanceof OverlayScreenshareProducer;
        }

    }

    @Override
    protected void onPause() {
        // DESCENDING is set before anything else, so updateUi calls made from events during the
        // pause are skipped. Before Nougat, media views are released here; from Nougat on, that
        // happens in onStop.
        direction = Direction.DESCENDING;
        if (!net.midanex.sdk.util.Utils.hasNougat()) {
            releaseMessagesAndMedia();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        direction = Direction.DESCENDING;
        // Drops pending show and hide runnables so they do not act on a stopped window.
        if (systemUiHelper != null) {
            systemUiHelper.removeQueuedRunnables();
        }
        // Unregistration mirrors onStart: step delegate, bus and USB device listener. After this,
        // no call, step or device event reaches the activity until it starts again.
        final Scenario scenario = Universal.scenario().get();
        final Step step = scenario != null ? scenario.step() : null;
        if (step instanceof CallStep) {
            ((CallStep) step).unregister(stepDelegate);
        }
        Rtcc.instance().bus().unregister(this);
        DeviceManager.instance(this).removeDeviceListener(this);
        if (net.midanex.sdk.util.Utils.hasNougat()) {
            releaseMessagesAndMedia();
        }
        super.onStop();
    }

    private void releaseMessagesAndMedia() {
        // Cancels any scheduled hide of the message overlay, then detaches media views from the
        // call.
        if (messagesAdapter != null) {
            messagesAdapter.cancelHide();
        }
        releaseCallSurfaces();
    }

    /**
     * Releases the call's consumers and producers that are views of this activity.
     */
    private void releaseCallSurfaces() {
        // Each consumer and producer is released only if it is a View inside this activity's view
        // tree. Anything attached elsewhere, or not a View at all, keeps its media flowing after
        // this activity stops.
        final Call call = this.call;
        if (call == null) {
            return;
        }
        //
        // Screenshare
        //
        final ScreenshareModule sModule = call.screenshare();
        final ScreenshareConsumer consumer = sModule.consumer();
        if (consumer instanceof View) {
            if (UiUtils.isViewChildOf((View) consumer, this)) {
                sModule.releaseConsumer();
            }
        }
        final ScreenshareProducer producer = sModule.producer();
        if (producer instanceof View) {
            if (UiUtils.isViewChildOf((View) producer, this)) {
                sModule.releaseProducer();
            }
        }
        //
        // Video consumer(s)
        //
        if (call.isConference()) {
            // In a conference, every participant's consumer is checked. A one-to-one call has just
            // the single participant, which may be null.
            final Participant[] participants = call.conference().participants();
            for (Participant p : participants) {
                releaseParticipantConsumer(p);
            }
        } else {
            releaseParticipantConsumer(call.participant());
        }
        //
        // Video producer
        //
        final VideoModule vModule = call.video();
        final VideoProducer vProducer = vModule.producer();
        if (vProducer instanceof View) {
            if (UiUtils.isViewChildOf((View) vProducer, this)) {
                vModule.releaseProducer();
            }
        }
    }

    private void releaseParticipantConsumer(@Nullable Participant participant) {
        // A null participant is skipped; otherwise only a consumer that is a view of this activity
        // is released.
        if (participant == null) {
            return;
        }
        final VideoConsumer consumer = participant.videoConsumer();
        if (consumer instanceof View) {
            if (UiUtils.isViewChildOf((View) consumer, this)) {
                participant.releaseVideoConsumer();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Setting systemUiHelper to null after clearing its queue turns showCallBars and
        // toggleCallBars into no-ops for any late callbacks.
        super.onDestroy();
        direction = Direction.DESCENDING;
        if (systemUiHelper != null) {
            systemUiHelper.removeQueuedRunnables();
            systemUiHelper = null;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back never leaves the call screen. During a web
        // share the web producer gets the key, and the bars are shown in every case.
        final ScreenshareModule screenshare = call.screenshare();
        final ScreenshareProducer producer = screenshare.producer();
        if (screenshare.isSending() && producer instanceof MyScreenshareProducerWebView) {
            ((MyScreenshareProducerWebView) producer).onBackPressed();
        }
        showCallBars();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu key-up is consumed after showing the bars, so it does not reach the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showCallBars();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Gesture state for tap detection. touchMoved latches once per gesture and is reset on up or
     * cancel. downX and downY hold the raw screen position of the down event.
     */
    private boolean touchMoved = false;
    private float downX, downY;
    private int touchSlop;
    /**
     * Scratch buffers reused by ViewUtils.isHit on every move event to avoid allocating per event.
     */
    private final Rect hitRect = new Rect();
    private final int[] locationOnScreen = new int[2];

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A tap anywhere outside the bars, the player bar and the message overlay toggles the call
        // bars. The same holds on a web share, unless the tap falls on a video view. Every event
        // is still passed to super, so child views receive the same touches.
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // fall through

            case MotionEvent.ACTION_MOVE:
                // Once a gesture is marked as moved, later moves skip the hit tests.
                if (!touchMoved) {
                    //
                    // Detect moves:
                    // 1. Assume a move if the event is older than the timeout for "tap"
                    // 2. Assume a move when inner controls are hit
                    //
                    if (event.getEventTime() - event.getDownTime() > ViewConfiguration.getTapTimeout()) {
                        touchMoved = true;
                    } else {
                        final int rawX = (int) event.getRawX();
                        final int rawY = (int) event.getRawY();
                        if (com.lanmezo.universal.util.ViewUtils.isHit(localButtonBar, rawX, rawY, hitRect, locationOnScreen) ||
                                com.lanmezo.universal.util.ViewUtils.isHit(remoteButtonBar, rawX, rawY, hitRect, locationOnScreen) ||
                                com.lanmezo.universal.util.ViewUtils.isHit(playerBar, rawX, rawY, hitRect, locationOnScreen) ||
                                messagesView.hitsChild(event)) {
                            //
                            // 1. Always consider a move has occurred when bars are hit
                            // 2. Always consider a move has occurred when player bar is hit
                            // 3. Always consider a move has occurred when message overlay is hit
                            //
                            touchMoved = true;
                        } else if (com.lanmezo.universal.util.ViewUtils.isHit(screenshareWebView, rawX, rawY, hitRect, locationOnScreen)) {
                            //
                            // 4. Consider a move has occurred if the webview is hit, unless we hit
                            // a video view.
                            //
                            if (!(com.lanmezo.universal.util.ViewUtils.isHit(producerWrapper, rawX, rawY, hitRect, locationOnScreen) ||
                                    com.lanmezo.universal.util.ViewUtils.isHit(consumerView, rawX, rawY, hitRect, locationOnScreen) ||
                                    com.lanmezo.universal.util.ViewUtils.isHit(consumerThumbnails, rawX, rawY, hitRect, locationOnScreen))) {
                                touchMoved = true;
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                //
                // Detect tap: no move detected, event duration < timeout for "tap" and
                // total distance covered inferior to "touch slop"
                //
                if (!touchMoved && event.getEventTime() - event.getDownTime() < ViewConfiguration.getTapTimeout()) {
                    // distance covered = biggest of x,y distances
                    final float dist = Math.max(Math.abs(downX - event.getRawX()), Math.abs(downY - event.getRawY()));
                    if (dist < touchSlop) {
                        toggleCallBars();
                    }
                }
                // Reset on every up or cancel, so the next gesture starts unmoved.
                touchMoved = false;
                break;

            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Called by SystemUiHelper when the system bars change. Showing always brings up the local bar
     * and the player bar. Hiding takes them down only on touch devices; elsewhere they stay
     * because no tap can bring them back.
     */
    @Override
    public void onVisibilityChange(boolean visible) {
        if (visible) {
            showCallBars();
            localButtonBar.show();
            playerView.showBar();
        } else if (hasTouchscreen) {
            // Bars can only be fully hidden if the device
            // has an usable touchscreen
            localButtonBar.hide();
            playerView.hideBar();
        }
        // The remote bar follows the same rules, but only for the HOST role, the only role for
        // which setupViews makes it visible.
        if (session.config.role() == Session.Role.HOST) {
            if (visible) {
                remoteButtonBar.show();
            } else if (hasTouchscreen) {
                // as above
                remoteButtonBar.hide();
            }
        }
        // Views are told after the bars change, so they can relayout around the new insets.
        notifyViewsVisibilityChanged();
    }

    /**
     * A no-op once onDestroy has cleared the helper. Each call shows the bars and restarts the
     * hide timer, with the delay read from resources. No timer is set while shouldKeepBarsUp
     * holds, so the bars stay up.
     */
    private void showCallBars() {
        if (systemUiHelper == null) {
            return;
        }
        systemUiHelper.show();
        // With no media, or only a screencast, the bars are kept up: no hide timer is started.
        if (!shouldKeepBarsUp(call, session)) {
            final int timeout = getResources().getInteger(R.integer.universal_call_button_bar_timeout_millis);
            systemUiHelper.delayHide(timeout);
        }
    }

    /**
     * Hides when the bars are showing; otherwise goes through showCallBars, so the hide timer
     * starts again.
     */
    private void toggleCallBars() {
        if (systemUiHelper == null) {
            return;
        }
        if (systemUiHelper.isShowing()) {
            systemUiHelper.hide();
        } else {
            showCallBars();
        }
    }

    /**
     * Lets the main consumer, the thumbnails and the producer wrapper adjust to the bars' new
     * visibility.
     */
    private void notifyViewsVisibilityChanged() {
        consumerView.onVisibilityChange();
        consumerThumbnails.update();
        producerWrapper.updateLayout();
    }

    @Override
    public void onCallButtonClick(final CallButtonImageView v, final CallButton button, final boolean remote) {
        // Bars are shown first, so any click restarts their hide timer. With no call, only HANGUP
        // has an effect, interrupting the scenario. Otherwise each click is reported for the case
        // before being applied, and buttons are refreshed afterwards, even when the apply method
        // returned early.
        logger.i(String.format("onCallButtonClick(%s)", button.name()));
        showCallBars();
        final Call call = this.call;
        if (call == null) {
            if (button == CallButton.HANGUP) {
                Universal.scenario().interrupt();
            }
            return;
        }
        CaseReportSender.reportCallButton(session, button, remote, call, remoteState);
        if (remote) {
            applyRemoteButton(v, button);
        } else {
            applyLocalButton(v, button);
        }
        updateButtons();
    }

    /**
     * Applies a button to this device's own media. Toggles read the current module or producer
     * state and flip it. Cases that do not apply to the current producer return early;
     * onCallButtonClick still refreshes the buttons afterwards.
     */
    private void applyLocalButton(final CallButtonImageView v, final CallButton button) {
        switch (button) {
            case MICRO:
                final AudioModule audio = call.audio();
                audio.muteRecorder(!audio.isRecorderMuted());
                break;
            case VIDEO: {
                final boolean sending = call.video().isSending();
                setCameraEnabled(!sending);
                break;
            }
            case VIDEO_SOURCE:
                toggleCameraSource();
                break;
            case AUDIO_SOURCE:
                final AudioModule a = call.audio();
                // Moves the audio output to the route after the current one, in the order that
                // route().next() defines.
                a.route(a.route().next());
                break;
            case VIDEO_PAUSE_RESUME: {
                final VideoModule videoModule = call.video();
                if (!videoModule.isSending()) {
                    return;
                }
                VideoProducer producer = videoModule.producer();
                if (producer instanceof VideoPreviewSource) {
                    // Pauses when the preview runs and resumes when it is paused. Only producers
                    // exposing VideoPreviewSource can be held.
                    setHold(!((VideoPreviewSource) producer).isPaused());
                }
                break;
            }
            case SHARE_MEDIA:
                // One button with three roles, tried in order: stop an outgoing picture share,
                // else unload a playing video, else open the media picker.
                final ScreenshareModule screenshare = call.screenshare();
                if (screenshare.isSending()) {
                    stopPicture();
                    break;
                }
                if (call.video().producer() instanceof MyVideoProducerPlayerView) {
                    unloadPlayer();
                    break;
                }
                pickMedia();
                break;
            case SHARE_PHOTO:
                onCameraPicked();
                break;
            case FLASH: {
                final VideoModule video = call.video();
                if (!video.isSending()) {
                    return;
                }
                final VideoProducer producer = video.producer();
                if (producer instanceof MyVideoProducerCameraView) {
                    final MyVideoProducerCameraView camProducer = (MyVideoProducerCameraView) producer;
                    if (camProducer.isFlashAvailable()) {
                        setFlashEnabled(!camProducer.isFlashEnabled());
                    }

                }
                break;
            }
            case ERASE:
                eraseDrawings(true);
                break;

            case HANGUP:
                Utils.promptHangup(this);
                break;

            case SHARE_STOP:
                stopShare();
                break;

            case SNAPSHOT:
                requestSnapshot();
                break;
            case RECORDING_PAUSE_RESUME: {
                final RecordingModule recording = call.conference().recording();
                // Resume is sent when the recording is paused and also when it has not started, so
                // the first press on an unstarted recording calls resume.
                if (recording.isPaused() || !recording.isStarted()) {
                    recording.resume();
                } else {
                    recording.pause();
                }
                break;
            }
            case SCREENCAST:
                final ScreenshareModule moduleScreenshare = call.screenshare();
                final ScreenshareProducer producer = moduleScreenshare.producer();
                // Only an outgoing overlay screencast counts as running. Any other outgoing share
                // makes this button start a screencast attempt.
                if (moduleScreenshare.isSending() && producer instanceof OverlayScreenshareProducer) {
                    stopScreencast();
                } else {
                    startScreencast();
                }
                break;
            case MESSAGES:
                // The overlay is hidden before the full message dialog opens, so the same messages
                // are not shown twice.
                messagesAdapter.hideOverlay();
                MessagesDialogFragment.show(getSupportFragmentManager());
                break;
            default:
                break;
        }
    }

    private void applyRemoteButton(final CallButtonImageView v, final CallButton button) {
        // Remote buttons ask the other side to act by sending DataChannelAction commands, choosing
        // start or stop from remoteState. ERASE, GEOLOCATION and SAVE_MEDIA act on this device.
        // Without a remote state, nothing is sent.
        if (remoteState == null) {
            return;
        }
        switch (button) {
            case MICRO:
                if (remoteState.isMuted()) {
                    DataChannelAction.STOP_MUTE.send();
                } else {
                    DataChannelAction.START_MUTE.send();
                }
                break;
            case VIDEO: {
                if (remoteState.isCameraEnabled()) {
                    DataChannelAction.STOP_CAMERA.send();
                } else {
                    DataChannelAction.START_CAMERA.send();
                }
                break;
            }
            case VIDEO_SOURCE: {
                // Ignored while the remote camera is off. Otherwise it asks for the side opposite
                // to the one remoteState reports, so a front camera gets SET_CAMERA_REAR.
                if (remoteState.isCameraEnabled()) {
                    if (remoteState.getCameraSource() == VideoModule.CameraSource.FRONT) {
                        DataChannelAction.SET_CAMERA_REAR.send();
                    } else {
                        DataChannelAction.SET_CAMERA_FRONT.send();
                    }
                }
                break;
            }
            case VIDEO_PAUSE_RESUME: {
                if (remoteState.isCameraPaused()) {
                    DataChannelAction.STOP_HOLD.send();
                } else {
                    DataChannelAction.START_HOLD.send();
                }
                break;
            }
            case SHARE_MEDIA:
                // While a remote share is being received, this stops it. Otherwise a running
                // remote player is stopped, and only when neither runs is the remote asked to
                // start a picture.
                if (call.screenshare().isReceiving()) {
                    DataChannelAction.STOP_PICTURE.send();
                } else {
                    if (remoteState.isPlayerEnabled()) {
                        DataChannelAction.STOP_PLAYER.send();
                    } else {
                        DataChannelAction.START_PICTURE.send();
                    }
                }
                break;
            case SHARE_PHOTO:
                if (call.screenshare().isReceiving()) {
                    DataChannelAction.STOP_PICTURE.send();
                } else {
                    DataChannelAction.SELECT_PHOTO.send();
                }
                break;
            case FLASH:
                if (remoteState.isFlashEnabled()) {
                    DataChannelAction.STOP_LIGHT.send();
                } else {
                    DataChannelAction.START_LIGHT.send();
                }
                break;
            case ERASE:
                eraseDrawings(true);
                break;
            case SHARE_STOP:
                DataChannelAction.STOP_PICTURE.send();
                break;
            case SNAPSHOT:
                if (call.screenshare().isReceiving()) {
                    DataChannelAction.STOP_PICTURE.send();
                } else {
                    // Besides asking for a snapshot, the remote state is marked with selectPhoto.
                    DataChannelAction.SNAPSHOT.send();
                    remoteState.selectPhoto();
                }
                break;
            case SCREENCAST:
                // Stop is sent only when a share is received and the remote reports a screencast.
                // Any other received share leads to a START_SCREENCAST request.
                if (call.screenshare().isReceiving() && remoteState.isScreencasting()) {
                    DataChannelAction.STOP_SCREENCAST.send();
                } else {
                    DataChannelAction.START_SCREENCAST.send();
                }
                break;
            case SHARE_PICTURE:
                if (call.screenshare().isReceiving()) {
                    DataChannelAction.STOP_PICTURE.send();
                } else {
                    DataChannelAction.SELECT_PICTURE.send();
                }
                break;
            case GEOLOCATION:
                GeolocationPrompt.show(this, session, v);
                break;
            case SAVE_MEDIA:
                saveMedia();
                break;
            default:
                break;
        }
    }

    private void saveMedia() {
        // Saves a still of what the call currently shows, for the HOST role only. It needs a
        // SavePicture use case and a non-empty case report id. The source is picked in this order:
        // outgoing share, incoming share, outgoing video, incoming video. The origin and location
        // recorded in the metadata follow from which source was used.
        if (session.config.role() != Session.Role.HOST) {
            return;
        }
        //
        // SAVE PICTURE USECASE
        //
        final Usecase.SavePicture spUsecase = session.usecase.savePicture();
        if (spUsecase == null) {
            logger.w("Unable to saveMedia(): [SavePicture] is null");
            return;
        }
        //
        // CASE REPORT ID
        //
        final String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            logger.w("Unable to saveMedia(): [caseReportId] is null");
            return;
        }
        //
        // USECASE
        //
        final Usecase usecase = session.usecase;
        //
        // ORIGIN
        //
        Metadata.Origin origin = Metadata.Origin.UNKNOWN;
        //
        // MODULES
        //
        final ScreenshareModule sModule = call.screenshare();
        final ScreenshareProducer sProducer = sModule.producer();
        final VideoModule vModule = call.video();
        final VideoProducer vProducer = vModule.producer();
        //
        // CAMERA SOURCE: if not front, it is back side
        //
        final boolean vProducerCamera = vProducer instanceof MyVideoProducerCameraView;
        // Null unless the producer is the camera view. For the camera, isBack decides the side; a
        // player producer always counts as the back side.
        final VideoModule.CameraSource cameraSource = vProducerCamera ? ((MyVideoProducerCameraView) vProducer).getSource() : null;
        final boolean isBackSide =
                vProducer instanceof MyVideoProducerPlayerView ||
                        (vProducerCamera && cameraSource != null && cameraSource.isBack()); // camera source
        // Decides which video still to take when video goes both ways. Example with the rear
        // camera while receiving: isBackSide is true, so sendVideoOnly is true and
        // receiveVideoOnly false, and the local camera frame is saved. With the front camera,
        // isBackSide is false, so receiveVideoOnly is true and the remote frame is saved.
        final boolean receiveVideoOnly = vModule.isReceiving() && (!vModule.isSending() || !isBackSide);
        final boolean sendVideoOnly = vModule.isSending() && (!vModule.isReceiving() || isBackSide);
        //
        // BITMAP
        //
        final Bitmap b;
        //
        // LOCATION: snapshot location is remote's if the snapshot is remote,
        // else it is the local location
        //
        boolean isLocationRemote = false;
        //
        // SCREENSHARE
        //
        if (sModule.isSending()) {
            //
            // ORIGIN
            //
            if (sProducer instanceof MyScreenshareProducerImageView) {
                b = ((MyScreenshareProducerImageView) sProducer).snapshot();
                final ShareType shareType = parameters.screenshareProducerMode;
                // A null mode is treated as INVALID, which lands in the default case and is
                // recorded as PICTURE.
                final ShareType type = shareType != null ? shareType : ShareType.INVALID;
                switch (type) {
                    case IMAGE_SNAPSHOT:
                    case IMAGE_CAMERA:
                        origin = Metadata.Origin.PHOTO;
                        break;
                    default:
                        origin = Metadata.Origin.PICTURE;
                        break;
                }
            } else if (sProducer instanceof MyScreenshareProducerWebView) {
                b = ((MyScreenshareProducerWebView) sProducer).snapshot();
                origin = Metadata.Origin.URL;
            } else {
                logger.w("Unsupported Screenshare producer for saveMedia: " + sProducer);
                return;
            }
            // no remote location, use local location
        }
        //
        // SCREENSHARE ~ LISTENING
        //
        else if (sModule.isReceiving()) {
            //
            // ORIGIN
            //
            b = screenshareConsumerView.snapshot();
            // The origin of an incoming share is taken from the remote state in the order sharing,
            // picture, photo. Anything else is also recorded as PHOTO.
            if (remoteState.isSharing()) {
                origin = Metadata.Origin.URL;
            } else if (remoteState.isPictureSelected()) {
                origin = Metadata.Origin.PICTURE;
            } else if (remoteState.isPhotoSelected()) {
                origin = Metadata.Origin.PHOTO;
            } else {
                origin = Metadata.Origin.PHOTO;
            }
            isLocationRemote = true;
        }
        //
        // VIDEO ~ SENDING
        //
        else if (sendVideoOnly) {
            //
            // ORIGIN
            //
            if (vProducer instanceof MyVideoProducerPlayerView) {
                b = ((MyVideoProducerPlayerView) vProducer).snapshot();
                origin = Metadata.Origin.VIDEO;
            } else if (vProducerCamera) {
                b = ((MyVideoProducerCameraView) vProducer).snapshot();
                origin = Metadata.Origin.CAMERA;
            } else {
                logger.w("Unsupported Video producer for saveMedia: " + vProducer);
                return;
            }
            // no remote location, use local location
        }
        //
        // VIDEO ~ LISTENING
        //
        else if (receiveVideoOnly) {
            //
            // ORIGIN
            //
            b = consumerView.snapshot();
            origin = remoteState.isPlayerEnabled() ? Metadata.Origin.VIDEO : Metadata.Origin.CAMERA;
            isLocationRemote = true;
        }
        //
        // NONE
        //
        else {
            b = null;
        }
        // A missing or already recycled bitmap stops the save silently, as does any source other
        // than the ones handled above.
        if (b == null || b.isRecycled()) {
            return;
        }
        final int width = b.getWidth();
        final int height = b.getHeight();
        // Zero-sized bitmaps are rejected before the metadata is built or the toast is scaled.
        if (width == 0 || height == 0) {
            return;
        }
        //
        // LOCATION
        //
        final Location location;
        // Remote stills use the last location from the remote GPS request, and local stills use
        // this device's last location. When no location is known, both coordinates are passed as
        // 0.
        if (isLocationRemote) {
            final GpsRequest gpsRequest = session.remoteState.getGpsRequest();
            location = gpsRequest != null ? gpsRequest.getLastLocation() : null;
        } else {
            location = session.parameters.lastLocation;
        }
        final double lat = location != null ? location.getLatitude() : 0;
        final double lng = location != null ? location.getLongitude() : 0;

        final Metadata metadata = Metadata.create(call, session, caseReportId, origin, usecase, spUsecase, lat, lng);

        // The shutter sound is played only on Jelly Bean and later, where MediaActionSound exists.
        if (net.midanex.sdk.util.Utils.hasJellyBean()) {
            playShutterSound();
        }
        // The toast is built from the bitmap before the save task starts, because SavePictureTask
        // recycles that bitmap once the save completes.
        showSavedToast(b);
        new SavePictureTask(getApplicationContext(), b, metadata).execute();
    }

    private void showSavedToast(Bitmap b) {
        // Scales the still so its longer side equals the toast thumbnail size, keeping the aspect
        // ratio. Example with a size of 200: 1280x720 gives ratio 0.5625, a landscape image, so
        // h=round(200*0.5625)=113 and w=200. 720x1280 gives w=round(200/1.7778)=113 and h=200.
        final int defaultSize = getResources().getDimensionPixelSize(R.dimen.universal_toast_thumbnail_size);

        // compute and resize bitmap
        final int width = b.getWidth();
        final int height = b.getHeight();

        if (height == 0 || width == 0) {
            return;
        }

        final float ratio = (float) height / (float) width;
        int w = defaultSize;
        int h = defaultSize;

        if (width == height) {
            // square
            h = defaultSize;
            w = defaultSize;
        } else if (width > height) {
            // landscape ratio
            h = Math.round(w * ratio);
        } else {
            // portrait ratio
            w = Math.round(h / ratio);
        }
        // The scaled bitmap is what the toast displays; filtering is off.
        final Bitmap rb = Bitmap.createScaledBitmap(b, w, h, false);

        final View layout = getLayoutInflater().inflate(R.layout.universal_toast_picture_saved, (ViewGroup) findViewById(R.id.container));
        final ImageView imageView = (ImageView) layout.findViewById(R.id.image);
        imageView.setImageBitmap(rb);

        final Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The toast uses the application context and stays centered for the short duration.
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    private static void playShutterSound() {
        // A new MediaActionSound is created for each shutter click.
        final MediaActionSound sound = new MediaActionSound();
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    private void requestCameraFocus() {
        final VideoModule videoModule = call.video();
        final VideoProducer producer = videoModule.producer();
        if (producer instanceof MyVideoProducerCameraView) {
            final MyVideoProducerCameraView camProducer = (MyVideoProducerCameraView) producer;
            // Focus is requested only from a camera view that is started and not paused; other
            // producers ignore FOCUS.
            if (camProducer.isStarted() && !camProducer.isPaused()) {
                camProducer.onRequestFocus();
            }
        }
    }

    private void toggleCameraSource() {
        final VideoModule videoModule = call.video();
        final VideoProducer producer = videoModule.producer();
        if (!(producer instanceof MyVideoProducerCameraView)) {
            return;
        }
        final MyVideoProducerCameraView camProducer = (MyVideoProducerCameraView) producer;
        final VideoModule.CameraSource source = camProducer.getSource();
        // A null or front source switches to BACK, and a back source switches to FRONT.
        final VideoModule.CameraSource newSource =
                source != null && !source.isFront() ? VideoModule.CameraSource.FRONT : VideoModule.CameraSource.BACK;
        setCameraSource(newSource);
    }

    private void setCameraSource(@Nullable final VideoModule.CameraSource source) {
        if (source == null) {
            return;
        }
        final VideoModule videoModule = call.video();
        final VideoProducer producer = videoModule.producer();
        if (!(producer instanceof MyVideoProducerCameraView)) {
            return;
        }
        final MyVideoProducerCameraView camProducer = (MyVideoProducerCameraView) producer;
        final VideoModule.CameraSource old = camProducer.getSource();
        // Sources are compared by side only, so choosing another source on the same side changes
        // nothing. The UI is refreshed only when the side actually flips, or when the current
        // source is unknown.
        if (old == null || old.isFront() != source.isFront()) {
            camProducer.setSource(source);
            updateUi();
        }
    }

    private void eraseDrawings(boolean shouldErase) {
        // Clears drawings on every active surface. An incoming share has its remote drawing erased
        // through sendPointer; an outgoing share erases its producer. Video drawings are cleared
        // with or without notifying the other side.
        final ScreenshareModule module = call.screenshare();
        final boolean shouldRemoteErase = module.isReceiving();
        final boolean shouldLocalErase = module.isSending();
        final VideoModule videoModule = call.video();
        final boolean isSendingVideo = videoModule.isSending();
        final boolean isReceivingVideo = videoModule.isReceiving();

        if (shouldRemoteErase) {
            // (animated) erase remote screen on local device
            module.sendPointer(-1, -1, 15);
        }
        if (shouldLocalErase) {
            // (animated) erase local screenshare producer
            final ScreenshareProducer producer = module.producer();
            if (producer instanceof MyScreenshareProducerImageView) {
                ((MyScreenshareProducerImageView) producer).erase();
            } else if (producer instanceof MyScreenshareProducerWebView) {
                ((MyScreenshareProducerWebView) producer).erase();
            } else if (producer instanceof OverlayScreenshareProducer) {
                ((OverlayScreenshareProducer) producer).clearView();
            }
        }
        if (isSendingVideo || isReceivingVideo) {
            // shouldErase is false when the erase itself came in over the data channel, as in
            // onDataChannelAction's ERASE case. A received ERASE is therefore not sent back.
            if (shouldErase) {
                // erase local and remote video, and notify the remote side
                eraseAndNotify();
            } else {
                // erase local and remote video on local device only
                resetViews();
            }
        }
    }

    private void requestSnapshot() {
        // Snapshots are taken only from the phone camera view while video is sending. Any other
        // producer leaves the request unanswered here.
        final VideoModule video = call.video();
        if (!video.isSending()) {
            return;
        }
        final VideoProducer producer = video.producer();
        if (producer instanceof MyVideoProducerCameraView) {
            final MyVideoProducerCameraView camProducer = (MyVideoProducerCameraView) producer;
            camProducer.requestSnapshot();
        } else {
            final boolean isUsbProducer = producer instanceof UvcCameraProducer;
        }
    }

    private void requestOcr(@Nullable final String text) {
        final VideoModule video = call.video();
        final VideoProducer producer = video.producer();
        // OCR_ERROR is sent unless video is sending from an unpaused camera view. Short-circuit
        // evaluation means the cast to the camera view is only reached after the instanceof check
        // succeeded.
        if (!(video.isSending() && (producer instanceof MyVideoProducerCameraView)) ||
                ((MyVideoProducerCameraView) producer).isPaused()) {
            DataChannelAction.OCR_ERROR.send(dataChannel);
            return;
        }
        final int agent;
        try {
            JSONObject object = new JSONObject(text);
            // The payload must be JSON whose "agent" string is a decimal integer. A non-numeric
            // value throws NumberFormatException, which this catch also handles.
            agent = Integer.parseInt(object.getString("agent"));
        } catch (JSONException | NumberFormatException e) {
            DataChannelAction.OCR_ERROR.send(dataChannel);
            return;
        }
        final MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) producer;
        // The OCR request goes to the camera producer, carrying the parsed agent value.
        cameraView.requestOcr(agent);
    }

    private void setCollimator(final boolean enabled) {
        // The collimator overlay is toggled on the producer wrapper only while video is sending
        // from the phone camera view.
        final VideoModule video = call.video();
        final VideoProducer producer = video.producer();
        if (!video.isSending()) {
            return;
        }
        if (producer instanceof MyVideoProducerCameraView) {
            producerWrapper.setOverlayEnabled(enabled);
        }
    }

    private void pickMedia() {
        // The other side is told that media selection has started before the dialog opens. The
        // choice comes back through the ShareContentListener methods below.
        DataChannelAction.SELECTING_MEDIA.send(dataChannel);
        ShareContentDialog.show(getSupportFragmentManager());
    }

    /**
     * Answers a remote request for a camera side. If the camera is already on that side, only
     * SETTED_CAMERA_FRONT or SETTED_CAMERA_REAR is sent. Otherwise the user is asked through
     * CameraSourceDialog, and the switch happens in onCameraSourceChosen.
     */
    private void setCameraSourceStatus(final VideoModule.CameraSource newSource) {
        if (newSource == null) {
            return;
        }
        final VideoModule videoModule = call.video();
        final VideoProducer producer = videoModule.producer();
        if (!(producer instanceof MyVideoProducerCameraView)) {
            return;
        }
        final MyVideoProducerCameraView camProducer = (MyVideoProducerCameraView) producer;
        final VideoModule.CameraSource current = camProducer.getSource();
        if (current == null || current.isFront() != newSource.isFront()) {
            CameraSourceDialog.show(getSupportFragmentManager(), newSource);
            return;
        }
        if (newSource.isFront()) {
            DataChannelAction.SETTED_CAMERA_FRONT.send(dataChannel);
        } else {
            DataChannelAction.SETTED_CAMERA_REAR.send(dataChannel);
        }
    }

    //
    // CameraSourceDialog.Listener
    //

    @Override
    public void onCameraSourceChosen(final VideoModule.CameraSource source, final boolean success) {
        // The source is applied only when the dialog reports success.
        if (success) {
            setCameraSource(source);
        }
    }

    //
    // ShareContentDialog.ShareContentListener
    //

    @Override
    public void onCameraPicked() {
        // When no in-call camera is sending, an image-capture intent is launched with an output
        // URI and read/write grants. The URI is kept in parameters, so onPhotoResult can find it
        // after onActivityResult. When the camera view is the producer, it is hidden and released
        // first, and this method runs again 500 ms later, testing both conditions afresh.
        final VideoModule videoModule = call.video();
        final VideoProducer producer = videoModule.producer();
        if (!videoModule.isSending() || !(producer instanceof MyVideoProducerCameraView)) {
            final Intent intent = CallUtils.createImageCaptureIntent(this);
            if (intent == null) {
                return;
            }
            final Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            UniversalFileProvider.grantReadWritePermission(this, intent, uri);
            DataChannelAction.SELECTING_PHOTO.send(dataChannel);
            // Stored in parameters rather than a field because the result arrives through
            // onActivityResult, which may reach a recreated instance.
            parameters.screenshareContentUri = uri;
            parameters.isShareViewFinderDisplayed = true;
            startActivityForResult(intent, ACTIVITY_RESULT_PHOTO);
        } else {
            producerWrapper.setVisibility(View.GONE);
            videoModule.releaseProducer();
            // retry once the camera producer has been released
            cameraView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onCameraPicked();
                }
            }, 500);
        }
    }

    @Override
    public void onGalleryPicked() {
        // No intent means nothing to pick with; the remote is then not told a selection started.
        final Intent intent = CallUtils.createImagePickerIntent(this);
        if (intent == null) {
            return;
        }
        DataChannelAction.SELECTING_PICTURE.send(dataChannel);
        // The gallery flag stays set until onPictureResult clears it.
        parameters.isSharePictureGalleryDisplayed = true;
        startActivityForResult(intent, ACTIVITY_RESULT_PICTURE);
    }

    @Override
    public void onVideoPicked() {
        // Same flow as the gallery picker, but for videos; the flag is cleared in onVideoResult.
        final Intent intent = CallUtils.createVideoPickerIntent(this);
        if (intent == null) {
            return;
        }
        DataChannelAction.SELECTING_VIDEO.send(dataChannel);
        parameters.isShareVideoGalleryDisplayed = true;
        startActivityForResult(intent, ACTIVITY_RESULT_VIDEO);
    }

    @Override
    public void onCancelled() {
        // Only informs the remote side; no local share state changes.
        DataChannelAction.CANCELLED_MEDIA.send(dataChannel);
    }

    //
    // LocationPromptDialog.Listener
    //

    @Override
    public void onAnswer(final boolean accept) {
        // The remote side learns the user's answer. Only an accepted prompt goes on to request the
        // location.
        if (accept) {
            DataChannelAction.LOCATION_POPUP_ACCEPT.send(dataChannel);
            requestLocation();
        } else {
            DataChannelAction.LOCATION_POPUP_DENY.send(dataChannel);
        }
    }

    /**
     * Three gates are passed in order: Play Services available, fine location granted, location
     * settings satisfied. Each refusal reports a LOCATION_SERVICES action to the remote. A
     * permission request resumes in onRequestPermissionsResult and a settings resolution in
     * onLocationSettingsResult; both call this method again.
     */
    private void requestLocation() {
        //
        // Check Google Play Services are available
        //
        if (!LocationService.isPlayServicesAvailable(this)) {
            LocationService.showPlayServicesError(this, 500);
            DataChannelAction.LOCATION_SERVICES_DENY.send();
            return;
        }
        //
        // Check ACCESS_FINE_LOCATION permission
        //
        if (!LocationService.hasLocationPermission(this)) {
            DataChannelAction.LOCATION_SERVICES_ENTER.send(dataChannel);
            LocationService.requestLocationPermission(this, LOCATION_PERMISSION_REQUEST_CODE);
            return;
        }

        LocationService.checkLocationSettings(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // When the settings are already satisfied, the location service is started.
                LocationService.start(CallActivity.this);
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                logger.e(e);
                // The settings check's failure is read as an ApiException to get its status code.
                final int statusCode = ((ApiException) e).getStatusCode();
                if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    // OS location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        final ResolvableApiException resolvable = (ResolvableApiException) e;
                        // Continues in onActivityResult()
                        resolvable.startResolutionForResult(CallActivity.this, LOCATION_SETTINGS_REQUEST_CODE);
                        DataChannelAction.LOCATION_SERVICES_ENTER.send(dataChannel);
                        // Returning here skips the DENY below, since the outcome now depends on
                        // the resolution dialog.
                        return;
                    } catch (IntentSender.SendIntentException sie) {
                        // Ignore the error
                    }
                } else if (statusCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                    // Location settings are not satisfied and cannot be fixed here.
                    logger.e("Location settings are inadequate and cannot be fixed here (status=" + statusCode + ")");
                }
                // Reached for any failure other than a successfully started resolution, including
                // an unavailable settings change and a failed resolution intent.
                DataChannelAction.LOCATION_SERVICES_DENY.send(dataChannel);
            }
        });
    }

    //
    // OverlayPermissionDialog.OverlayPermissionListener
    //

    @Override
    public void onPermissionResult(boolean accept) {
        // Accepting opens the system overlay-permission screen for this package, and its result
        // goes to retryScreencast. Refusing tells the remote the screencast was denied.
        if (accept) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
        } else {
            DataChannelAction.SCREENCAST_DENY.send(dataChannel);
        }
    }

    //
    // RTCC EVENTS
    //

    @SuppressWarnings("unused")
    @Event
    public void onRtccStatus(Rtcc.Status status) {
        // An SDK that is idle or disconnecting ends this screen unless it is already finishing. A
        // lost network shows the network dialog.
        switch (status) {
            case IDLE:
            case DISCONNECTING:
                if (!isFinishing()) {
                    finishActivity();
                }
                break;
            case NETWORK_LOST:
                NetworkLostDialog.show(getSupportFragmentManager());
                break;
            default:
                break;

        }
    }

    /**
     * Only the ENDED status closes the screen; other call statuses are ignored here.
     */
    @SuppressWarnings("unused")
    @Event
    public void onCallStatusEvent(StatusEvent event) {
        final Call.Status status = event.status();
        switch (status) {
            case ENDED:
                finishActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Video changes rebind producers and consumers, restart the bars' timer and may request a USB
     * camera for the new state.
     */
    @SuppressWarnings("unused")
    @Event
    public void onVideoEvent(VideoEvent ve) {
        updateUi();
        showCallBars();
        CallUtils.requestUsbCameraIfNeeded(this, call, parameters);
    }

    @SuppressWarnings("unused")
    @Event
    public void onScreenshareEvent(ScreenshareEvent se) {
        updateUi();
        showCallBars();
    }

    @SuppressWarnings("unused")
    @Event
    public void onFloorEvent(FloorEvent event) {
        updateConsumers();
    }

    @SuppressWarnings("unused")
    @Event
    public void onParticipantEvent(ParticipantEvent event) {
        updateConsumers();
    }

    @SuppressWarnings("unused")
    @Event
    public void onParticipantsEvent(ParticipantsEvent event) {
        updateConsumers();
    }

    @SuppressWarnings("unused")
    @Event
    public void onRecordingEvent(RecordingEvent event) {
        updateButtons();
    }

    @SuppressWarnings("unused")
    @Event
    public void onPropositionEvent(Proposition proposition) {
        showProposition(proposition);
    }

    //
    // INCOMING MESSAGES
    //

    @SuppressWarnings("unused")
    @Event
    public void onIncomingMessage(final Message.Incoming incoming) {
        // Messages are not added to the overlay while the full message dialog is open. When the
        // overlay is hidden, it is made visible first and the message is handled again on the next
        // frame; by then the visibility check passes and the message is added.
        if (MessagesDialogFragment.isShowing(getSupportFragmentManager())) {
            // dialog is open
            return;
        }
        if (messagesView.getVisibility() != View.VISIBLE) {
            messagesView.setVisibility(View.VISIBLE);
            // handle the message again once the overlay is visible
            messagesView.post(new Runnable() {
                @Override
                public void run() {
                    onIncomingMessage(incoming);
                }
            });
            return;
        }
        messagesAdapter.addIncoming(incoming);
        updateButtons();
    }

    //
    // OverlayAdapter.QuickActionsListener
    //

    @Override
    public void onPositive() {
        // Sends the canned positive reply from resources and dismisses the overlay; onNegative
        // does the same with the negative string.
        messageHelper.sendMessage(getString(R.string.universal_messages_quick_action_positive), session);
        messagesAdapter.hideOverlay();
    }

    @Override
    public void onNegative() {
        messageHelper.sendMessage(getString(R.string.universal_messages_quick_action_negative), session);
        messagesAdapter.hideOverlay();
    }

    @Override
    public void onReply() {
        // Reply, and a tap on an overlay message, both swap the overlay for the full message
        // dialog.
        messagesAdapter.hideOverlay();
        MessagesDialogFragment.show(getSupportFragmentManager());
    }

    //
    // OverlayAdapter.{Click,Longclick}Listener
    //

    @Override
    public void onOverlayClick(Message.Incoming message, OverlayAdapter.OverlayHolder holder) {
        messagesAdapter.hideOverlay();
        MessagesDialogFragment.show(getSupportFragmentManager());
    }

    @Override
    public boolean onOverlayLongClick(Message.Incoming message, OverlayAdapter.OverlayHolder holder) {
        // A long press copies the message text to the clipboard and always consumes the event.
        final Context context = getApplicationContext();
        Utils.copyToClipboard(context, message.getContent());
        Toast.makeText(context, R.string.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        return true;
    }

    //
    // MyVideoProducerCameraView.CameraCallback
    //


    @Override
    public void onCameraStart() {
        // Camera start, stop, pause and resume all clear drawings on both sides and refresh the
        // buttons. Orientation follows the sensor again, except on pause, which locks the current
        // orientation.
        eraseAndNotify();
        updateButtons();
        UiUtils.requestOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onCameraStop() {
        eraseAndNotify();
        updateButtons();
        UiUtils.requestOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onCameraPause() {
        eraseAndNotify();
        updateButtons();
        // Lock orientation while camera preview is paused
        UiUtils.lockOrientation(this);
    }

    @Override
    public void onCameraResume() {
        eraseAndNotify();
        updateButtons();
        UiUtils.requestOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onSnapshotSaved(final File file) {
        // A saved camera snapshot file is shared as an image of type IMAGE_SNAPSHOT.
        loadShareUri(Uri.fromFile(file), ShareType.IMAGE_SNAPSHOT);
    }

    @Override
    public void onShown() {
        // The bars are shown first; views are told to relayout only if the helper reports the bars
        // actually showing.
        showCallBars();
        if (systemUiHelper.isShowing()) {
            notifyViewsVisibilityChanged();
        }
    }

    //
    // MyVideoProducerPlayerView.PlayerCallback
    //

    @Override
    public void onInitialized() {
        // Each player state change clears drawings on both sides, refreshes the buttons and
        // reports the new state to the remote: started, stopped, paused or resumed.
        eraseAndNotify();
        updateButtons();
        DataChannelAction.STARTED_PLAYER.send(dataChannel);
    }

    @Override
    public void onReleased() {
        eraseAndNotify();
        updateButtons();
        DataChannelAction.STOPPED_PLAYER.send(dataChannel);
    }

    @Override
    public void onPaused() {
        eraseAndNotify();
        updateButtons();
        DataChannelAction.PAUSED_PLAYER.send(dataChannel);
    }

    @Override
    public void onResumed() {
        eraseAndNotify();
        updateButtons();
        DataChannelAction.RESUMED_PLAYER.send(dataChannel);
    }

    @Override
    public void onSeekStarted() {
        // erase local and remote
        eraseAndNotify();
    }

    //
    // HELPERS
    //

    private void resetViews() {
        // Clears drawings on this device only, without telling the remote. It is used when the
        // remote already reported the change.
        producerWrapper.eraseOverlay();
        consumerView.erase();
    }

    private void eraseAndNotify() {
        final Call call = this.call;
        // ERASE is sent only while the call is active. The local producer overlay and consumer
        // view are cleared in every case.
        if (call != null && call.status() == Call.Status.ACTIVE) {
            DataChannelAction.ERASE.send(dataChannel);
        }
        producerWrapper.eraseOverlay();
        consumerView.erase();
    }

    //
    // DATA CHANNEL
    //

    public void onDataChannelAction(final DataChannelAction action, final String text) {
        // Entry point for actions from the other side, reached through DelegateRef when the
        // CallStep forwards them. Drawing actions, ERASE and SEEK_PLAYER return early. Every other
        // action, including unknown ones, ends with a button refresh.
        switch (action) {

                /*
                 * *DRAWING*
                 */
            case POINTER:
            case DRAW:
            case DROP:
            case POINTER2:
            case DRAW2:
            case DROP2: {
                handlePointerEvent(action, text);
                return; // drawing events don't call updateButtons()
            }

            case ERASE:
                eraseDrawings(false);
                return;

                /*
                 * *SNAPSHOT*
                 */
            case START_SNAPSHOT:
                // Snapshot start and stop requests are only acknowledged; the snapshot itself
                // comes with SNAPSHOT.
                DataChannelAction.STARTED_SNAPSHOT.send(dataChannel);
                break;

            case STOP_SNAPSHOT:
                DataChannelAction.STOPPED_SNAPSHOT.send(dataChannel);
                break;

            case SNAPSHOT:
                requestSnapshot();
                break;

                /*
                 * *OCR*
                 */
            case START_COLLIMATOR:
                setCollimator(true);
                break;

            case STOP_COLLIMATOR:
                setCollimator(false);
                break;

            case OCR:
                requestOcr(text);
                break;

            case FOCUS:
                requestCameraFocus();
                break;

                /*
                 * *HOLD*
                 */
            case START_HOLD:
                setHold(true);
                break;

            case STOP_HOLD:
                setHold(false);
                break;

            case STARTED_HOLD:
            case STOPPED_HOLD:
                // The remote reports that its hold changed, so local drawings are cleared without
                // notifying it back.
                resetViews();
                break;

                /*
                 * *FLASH*
                 */
            case START_LIGHT:
                setFlashEnabled(true);
                break;

            case STOP_LIGHT:
                setFlashEnabled(false);
                break;

                /*
                 * *SHARE*
                 */
            case START_SHARE:
                startWebShare(text);
                break;

            case STOP_SHARE:
                stopWebShare();
                break;

                /*
                 * *CAMERA*
                 */
            case START_CAMERA:
                setCameraEnabled(true);
                break;

            case STOP_CAMERA:
                setCameraEnabled(false);
                break;

                /*
                 * *PICTURE* (sharing)
                 */
            case START_PICTURE:
                pickMedia();
                break;

            case STOP_PICTURE:
                stopPicture();
                break;

                /*
                 * *PLAYER*
                 */
            case SEEK_PLAYER:
                seekPlayer(text);
                return;

            case RESUME_PLAYER:
                resumePlayer();
                break;

            case RESUMED_PLAYER:
                resetViews();
                break;

            case PAUSE_PLAYER:
                pausePlayer();
                break;

            case PAUSED_PLAYER:
                resetViews();
                break;

            case STOP_PLAYER:
                unloadPlayer();
                break;
            /*
             * *PHOTO*
             */

            case SELECT_PHOTO:
                onCameraPicked();
                break;

            /*
             * *GALLERY*
             */

            case SELECT_PICTURE:
                onGalleryPicked();
                break;

            case SELECT_VIDEO:
                onVideoPicked();
                break;

                /*
                 * *SCREENCAST*
                 */

            case START_SCREENCAST:
                startScreencast();
                break;

            case STOP_SCREENCAST:
                stopScreencast();
                break;

            /*
             * *ZOOM*
             */
            case ZOOM_CAMERA:
                setZoomFromString(text);
                break;

            case ZOOMED_CAMERA:
                refreshZoom(); // refresh zoom display
                break;

            /*
             * *CAMERA_SOURCE*
             */
            case SET_CAMERA_FRONT:
                setCameraSourceStatus(VideoModule.CameraSource.FRONT);
                break;

            case SET_CAMERA_REAR:
                setCameraSourceStatus(VideoModule.CameraSource.BACK);
                break;

                /*
                 * *GEOLOCATION*
                 */
            case START_LOCATION:
                // Clearing the pending flag keeps onResume from showing the same prompt a second
                // time.
                parameters.isPendingLocationRequest = false;
                LocationPromptDialog.show(getSupportFragmentManager());
                // notifications for accept/deny are sent in callback (#onLocationResult)
                break;

                /*
                 * *USB CAMERA*
                 */
            case USB_CAMERA_ENABLE:
                // After an enable, the USB camera may be requested now that the UI reflects the
                // new setting; a disable only refreshes.
                updateUi();
                CallUtils.requestUsbCameraIfNeeded(this, call, parameters);
                break;

            case USB_CAMERA_DISABLE:
                updateUi();
                break;

                /*
                 * Augmented Reality
                 */
            case AR_START:
                Universal.ar().startActivity(this);
                break;
            default:
                break;
        }
        updateButtons();
    }

    private void handlePointerEvent(final DataChannelAction action, final String text) {
        // Payloads that are null or shorter than 8 characters are dropped. Conference and
        // one-to-one calls read the remaining fields differently.
        if (text == null || text.length() < 8) {
            return;
        }
        if (call.isConference()) {
            handleConferencePointer(action, text);
        } else {
            handleSinglePointer(action, text);
        }
    }

    /**
     * Participant ids are read as two hex digits at fixed positions: characters 9–10 give the
     * aimed id and 12–13 the sender id. Example: a 14-character text with "0A" at 9 and "03" at 12
     * gives aimed 10 and sender 3. Texts of 11 to 13 characters carry only the aimed id, and
     * shorter ones carry neither, in which case the drawing goes to the local producer.
     */
    private void handleConferencePointer(DataChannelAction action, String text) {
        final boolean hasAimedAndSender;
        final boolean hasSender;
        final int idAimed;
        final int idSender;

        try {
            if (text.length() >= 11) {
                // aimed and sender ids are hexadecimal values at fixed positions
                idAimed = Integer.valueOf(text.substring(9, 11), 16);
                if (text.length() >= 14) {
                    idSender = Integer.valueOf(text.substring(12, 14), 16);
                    hasAimedAndSender = hasSender = true;
                } else {
                    idSender = 0;
                    hasSender = false;
                    hasAimedAndSender = true;
                }
            } else {
                idAimed = idSender = 0;
                hasAimedAndSender = hasSender = false;
            }
        } catch (NumberFormatException e) {
            logger.e(e);
            return;
        }
        if (!hasAimedAndSender) {
            producerWrapper.applyAction(action, text, true);
            return;
        }
        final ConferenceModule conference = call.conference();
        final Participant localParticipant = conference.myself();
        final Participant aimed = conference.participant(idAimed);
        final boolean aimedIsAdmin = aimed != null && aimed.isAdmin();

        if (hasSender) {
            // A pointer whose sender is this device's own participant is drawn on the local
            // producer. Any other sender's pointer is drawn on that sender's video consumer, if it
            // is the main consumer view.
            if (idSender == localParticipant.id()) {
                // Sent by ourselves: show on the local producer
                producerWrapper.applyAction(action, text, true);
            } else {
                // Received from a participant: show on that participant's video consumer
                final Participant sender = conference.participant(idSender);
                final VideoConsumer consumer = sender != null ? sender.videoConsumer() : null;
                if (consumer instanceof MyVideoConsumerView) {
                    ((MyVideoConsumerView) consumer).onPointerEvent(action, text, true);
                }
            }
        } else {
            // Without a sender id, every role except ATTENDEE draws on the local producer. An
            // attendee draws on the active speaker's consumer.
            if (session.config.role() != Session.Role.ATTENDEE) {
                // We are hosting. Show pointers locally.
                producerWrapper.applyAction(action, text, true);
            } else {
                // We are attending: show them on the active speaker's video consumer
                final Participant active = conference.activeSpeaker();
                final VideoConsumer consumer = active != null ? active.videoConsumer() : null;
                if (consumer instanceof MyVideoConsumerView) {
                    ((MyVideoConsumerView) consumer).onPointerEvent(action, text, true);
                }
            }
        }
    }

    private void handleSinglePointer(DataChannelAction action, String text) {
        // The aimed participant is read as two hex digits at characters 12–13. For example, "01"
        // parses to 1 and routes to the local producer; any other value routes to the consumer
        // view. Texts shorter than 14 characters go to the local producer.
        if (text.length() >= 14) {
            final int participantLocalId;
            try {
                participantLocalId = Integer.valueOf(text.substring(12, 14), 16);
            } catch (NumberFormatException e) {
                logger.e(e);
                return;
            }
            // aimed participant = local
            if (participantLocalId == 1) {
                producerWrapper.applyAction(action, text, true);
            } else {
                // aimed participant = remote
                consumerView.onPointerEvent(action, text, true);
            }
        } else {
            // no aimed participant
            producerWrapper.applyAction(action, text, true);
        }
    }

    //
    // SHARE
    //

    /**
     * Stop current sharing operation.
     *
     * If a local player is running, it is stopped immediately.
     */
    private void stopShare() {
        // A running player is unloaded first. Otherwise, with no outgoing share, only the UI is
        // refreshed. An active share has its mode cleared, its content unloaded according to its
        // type, and clearShareMode decides the rest. Image cases keep screenshareWebUrl, so if a
        // web page was stored, clearShareMode switches back to WEB and the share keeps running.
        final VideoModule vModule = call.video();
        if (vModule.isSending() && vModule.producer() instanceof MyVideoProducerPlayerView) {
            unloadPlayer();
        } else {
            final ScreenshareModule sModule = call.screenshare();
            if (!sModule.isSending()) {
                updateUi();
                return;
            }
            final ShareType type = parameters.screenshareProducerMode;
            // A null or INVALID mode returns without touching the share, so a share started
            // without a known mode is left as it is.
            if (type == null || type == ShareType.INVALID) {
                return;
            }
            parameters.screenshareProducerMode = null;
            switch (type) {
                case IMAGE_SNAPSHOT:
                case IMAGE_CAMERA:
                case IMAGE_GALLERY:
                    screenshareImageView.unloadUri();
                    parameters.screenshareContentUri = null;
                    break;
                case SCREEN:
                    OverlayScreenshareProducer.stop(this);
                    break;
                case WEB:
                    screenshareWebView.unloadUrl();
                    parameters.screenshareWebUrl = null;
                    break;
                default:
                    break;
            }
            clearShareMode();
        }
    }

    private void stopWebShare() {
        // Unloads the page only for an active web share from the web view in WEB mode. In every
        // other case the remote just gets STOPPED_SHARE as a reply.
        final ScreenshareModule sModule = call.screenshare();
        final ScreenshareProducer sProducer = sModule.producer();
        final boolean isActive = sModule.isSending();
        final ShareType type = parameters.screenshareProducerMode;
        if (isActive && sProducer instanceof MyScreenshareProducerWebView && type == ShareType.WEB) {
            ((MyScreenshareProducerWebView) sProducer).unloadUrl();
            parameters.screenshareWebUrl = null;
            parameters.screenshareProducerMode = null;
            clearShareMode();
        } else {
            DataChannelAction.STOPPED_SHARE.send(dataChannel);
        }
    }

    private void startWebShare(@Nullable final String url) {
        // Empty URLs and shares requested while receiving a share are ignored. The URL and WEB
        // mode are stored before preparing capture. STARTED_SHARE and a UI refresh follow only
        // when preparePictureCapture succeeds.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final ScreenshareModule sModule = call.screenshare();
        final boolean isSending = sModule.isSending();
        final boolean isReceiving = sModule.isReceiving();
        if (isReceiving) {
            return;
        }
        screenshareWebView.loadUrl(url);
        parameters.screenshareProducerMode = ShareType.WEB;
        parameters.screenshareWebUrl = url;
        final boolean prepared = CallUtils.preparePictureCapture(session, call);
        if (prepared) {
            DataChannelAction.STARTED_SHARE.send(dataChannel);
            updateUi();
        }
    }

    private void stopPicture() {
        // Unloads only an active image share in an image mode. Otherwise the remote just gets
        // STOPPED_PICTURE as a reply.
        final ScreenshareModule screenshare = call.screenshare();
        final ScreenshareProducer producer = screenshare.producer();
        final boolean isScreenSending = screenshare.isSending();
        final ShareType shareType = parameters.screenshareProducerMode;
        final boolean isPictureShareType = ShareType.isImageType(shareType);
        if (isScreenSending && producer instanceof MyScreenshareProducerImageView && isPictureShareType) {
            ((MyScreenshareProducerImageView) producer).unloadUri();
            parameters.screenshareContentUri = null;
            clearShareMode();
        } else {
            DataChannelAction.STOPPED_PICTURE.send(dataChannel);
        }
    }

    private void clearShareMode() {
        // A remaining web URL makes the share fall back to WEB mode without stopping. Otherwise
        // the mode is cleared and the screenshare producer released and stopped. The restart flag
        // is cleared before the check, so a pending video restart is registered at most once and
        // only when video is not sending.
        final ScreenshareModule screenshare = call.screenshare();
        if (!TextUtils.isEmpty(parameters.screenshareWebUrl)) {
            parameters.screenshareProducerMode = ShareType.WEB;
        } else {
            parameters.screenshareProducerMode = null;
            if (parameters.restartVideoAfterPicture) {
                parameters.restartVideoAfterPicture = false;
                final VideoModule video = call.video();
                if (!video.isSending()) {
                    // The restarter receives this call and is registered on the SDK bus.
                    Rtcc.instance().bus().register(new ScreenshareVideoRestarter(call));
                }
            }
            screenshare.releaseProducer();
            screenshare.stop();
        }
        updateUi();
    }

    private void startScreencast() {
        // Screen capture needs Lollipop's MediaProjection, so older versions answer
        // SCREENCAST_DENY at once. An incoming share blocks the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DataChannelAction.SCREENCAST_DENY.send(dataChannel);
            return;
        }
        if (call.screenshare().isReceiving()) {
            return;
        }
        // SCREENCAST_ENTER goes out before the overlay check. Without the overlay permission, the
        // flow continues through OverlayPermissionDialog, onPermissionResult and retryScreencast,
        // which calls this method again.
        DataChannelAction.SCREENCAST_ENTER.send(dataChannel);
        if (!UiUtils.canDrawOverlays(this)) {
            OverlayPermissionDialog.show(getSupportFragmentManager());
            return;
        }
        final MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        final Intent intent = projectionManager.createScreenCaptureIntent();
        // The capture consent result comes back in onScreencastResult under the screencast request
        // code.
        startActivityForResult(intent, SCREENCAST_ACTIVITY_REQUEST_CODE);
    }

    private void stopScreencast() {
        // Below Lollipop there is no screencast to stop, so only STOPPED_SCREENCAST is sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DataChannelAction.STOPPED_SCREENCAST.send(dataChannel);
            return;
        }
        final ScreenshareModule screenshare = call.screenshare();
        final ScreenshareProducer producer = screenshare.producer();
        final boolean isScreenSending = screenshare.isSending();
        final ShareType shareType = parameters.screenshareProducerMode;
        final boolean isScreenShareType = shareType == ShareType.SCREEN;
        // Only an active overlay producer in SCREEN mode is stopped. Any other state just
        // acknowledges with STOPPED_SCREENCAST.
        if (isScreenSending && producer instanceof OverlayScreenshareProducer && isScreenShareType) {
            OverlayScreenshareProducer.stop(this);
            parameters.screenshareProducerMode = null;
            clearShareMode();
        } else {
            DataChannelAction.STOPPED_SCREENCAST.send(dataChannel);
        }
    }

    private void onScreencastAccepted(int resultCode, Intent intent) {
        // SCREEN mode is stored before the overlay producer starts, so updateStatusIcons and
        // shouldKeepBarsUp recognize the screencast. The consent result code and intent are handed
        // to OverlayScreenshareProducer.start together with this call's screenshare module.
        if (call.screenshare().isReceiving()) {
            return;
        }
        parameters.screenshareProducerMode = ShareType.SCREEN;
        CallUtils.preparePictureCapture(session, call);
        OverlayScreenshareProducer.start(this, resultCode, intent, call.screenshare(), session);
        updateUi();
    }

    //
    // CAMERA
    //

    private void setCameraEnabled(boolean enabled) {
        // Already in the requested state, video only acknowledges with STARTED_CAMERA or
        // STOPPED_CAMERA. Before stopping, zoom is reset on the phone camera or USB producer.
        final VideoModule video = call.video();
        final boolean isSending = video.isSending();
        if (enabled) {
            if (!isSending) {
                video.start();
            } else {
                DataChannelAction.STARTED_CAMERA.send(dataChannel);
            }
        } else {
            if (isSending) {
                final VideoProducer producer = video.producer();
                if (producer instanceof MyVideoProducerCameraView) {
                    ((MyVideoProducerCameraView) producer).resetZoom();
                } else if (producer instanceof UvcCameraProducer) {
                    ((UvcCameraProducer) producer).resetZoom();
                }
                video.stop();
            } else {
                DataChannelAction.STOPPED_CAMERA.send(dataChannel);
            }
        }
    }

    //
    // FLASH
    //

    private void setFlashEnabled(boolean enabled) {
        // Flash works only on the phone camera view while video is sending. The remote is told the
        // new state right after it is set.
        final VideoModule video = call.video();
        if (!video.isSending()) {
            return;
        }
        final VideoProducer producer = video.producer();
        if (producer instanceof MyVideoProducerCameraView) {
            final MyVideoProducerCameraView camProducer = (MyVideoProducerCameraView) producer;
            camProducer.setFlashEnabled(enabled);
            final DataChannelAction action = enabled ? DataChannelAction.STARTED_LIGHT : DataChannelAction.STOPPED_LIGHT;
            action.send(dataChannel);
        }
    }

    //
    // HOLD
    //

    private void setHold(boolean enabled) {
        // Needs a sending producer that implements VideoPreviewSource. Already in the requested
        // hold state, the remote only gets STARTED_HOLD or STOPPED_HOLD as a reply.
        final VideoModule video = call.video();
        if (!video.isSending()) {
            return;
        }
        final VideoProducer producer = video.producer();
        final VideoPreviewSource preview = producer instanceof VideoPreviewSource ? (VideoPreviewSource) producer : null;
        if (preview == null) {
            return;
        }
        final boolean isPaused = preview.isPaused();
        if (enabled) {
            if (!isPaused) {
                preview.pause();
            } else {
                DataChannelAction.STARTED_HOLD.send(dataChannel);
            }
        } else {
            if (isPaused) {
                preview.resume();
            } else {
                DataChannelAction.STOPPED_HOLD.send(dataChannel);
            }
        }
    }

    //
    // ZOOM
    //

    private void refreshZoom() {
        // The zoom display on the consumer is refreshed only while video is received.
        if (call.video().isReceiving()) {
            consumerView.updateCameraZoom();
        }
    }

    private void setZoomFromString(@Nullable final String text) {
        // Accepts exactly four hex characters; for example, "00FF" gives 255 before conversion to
        // a float percentage. Integer.valueOf also accepts a leading minus, so "-001" parses to
        // -1.
        if (text == null || text.length() != 4) {
            return;
        }
        final int value;
        try {
            value = Integer.valueOf(text, 16);
        } catch (NumberFormatException e) {
            logger.e(e);
            return;
        }
        applyZoom(ViewUtils.intPercentToFloatPercent(value));
    }

    private void applyZoom(float percentage) {
        // Zoom is applied only to a sending, unpaused phone camera that supports zoom; other
        // producers ignore it.
        if (!call.video().isSending()) {
            return;
        }
        final VideoProducer videoProducer = currentVideoProducer();
        if (videoProducer instanceof MyVideoProducerCameraView) {
            final MyVideoProducerCameraView camera = (MyVideoProducerCameraView) videoProducer;
            if (camera.isPaused() || !camera.isZoomAvailable()) {
                return;
            }
            camera.setZoom(percentage);
        }
        final boolean isUsbProducer = videoProducer instanceof UvcCameraProducer;
    }

    //
    // PLAYER
    //

    private void seekPlayer(@Nullable final String text) {
        // The text is a decimal millisecond offset for a relative seek, so "-5000" seeks five
        // seconds back. The player bar is shown so the new position is visible.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final int ms;
        try {
            ms = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            logger.e(e);
            return;
        }
        if (!call.video().isSending()) {
            return;
        }
        final VideoProducer producer = currentVideoProducer();
        if (!(producer instanceof MyVideoProducerPlayerView)) {
            return;
        }
        final MyVideoProducerPlayerView player = (MyVideoProducerPlayerView) producer;
        player.seekToRelative(ms);
        player.showBar();
    }

    private void unloadPlayer() {
        // Clearing parameters.videoPlayer first means the following updateUi no longer finds a
        // video URI, so updateVideoProducers falls back to the USB or phone camera.
        if (!call.video().isSending()) {
            return;
        }
        final VideoProducer producer = currentVideoProducer();
        if (!(producer instanceof MyVideoProducerPlayerView)) {
            return;
        }
        parameters.videoPlayer = null;
        ((MyVideoProducerPlayerView) producer).unloadUri();
        updateUi();
    }

    private void pausePlayer() {
        if (!call.video().isSending()) {
            return;
        }
        // Pause and resume act only while video is sending from the player view; other producers
        // ignore them.
        final VideoProducer producer = currentVideoProducer();
        if (!(producer instanceof MyVideoProducerPlayerView)) {
            return;
        }
        final MyVideoProducerPlayerView player = (MyVideoProducerPlayerView) producer;
        player.pause();
    }

    private void resumePlayer() {
        if (!call.video().isSending()) {
            return;
        }
        final VideoProducer producer = currentVideoProducer();
        if (!(producer instanceof MyVideoProducerPlayerView)) {
            return;
        }
        final MyVideoProducerPlayerView player = (MyVideoProducerPlayerView) producer;
        player.resume();
    }

    //
    // ON RESULT
    //

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission state is checked directly rather than read from grantResults. A grant
        // resumes the location flow; a denial is reported to the remote.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (LocationService.hasLocationPermission(this)) {
                DataChannelAction.LOCATION_SERVICES_ACCEPT.send(dataChannel);
                requestLocation();
            } else {
                logger.e("android.permission.ACCESS_FINE_LOCATION denied!");
                DataChannelAction.LOCATION_SERVICES_DENY.send(dataChannel);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unknown request codes fall through the switch and are ignored. The overlay-permission
        // code ignores resultCode, because retryScreencast checks the permission itself.
        logger.d("onActivityResult(requestCode=%d, resultCode=%d)", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_RESULT_PHOTO:
                onPhotoResult(resultCode, data);
                break;
            case ACTIVITY_RESULT_PICTURE:
                onPictureResult(resultCode, data);
                break;
            case ACTIVITY_RESULT_VIDEO:
                onVideoResult(resultCode, data);
                break;
            case LOCATION_SETTINGS_REQUEST_CODE:
                onLocationSettingsResult(resultCode);
                break;
            case SCREENCAST_ACTIVITY_REQUEST_CODE:
                onScreencastResult(resultCode, data);
                break;
            case OVERLAY_PERMISSION_REQUEST_CODE:
                retryScreencast();
                break;
        }
    }

    private void onPhotoResult(int resultCode, Intent data) {
        (resultCode == Activity.RESULT_OK ? DataChannelAction.SELECTED_PHOTO : DataChannelAction.CANCELLED_PHOTO).send(dataChannel);
        parameters.isShareViewFinderDisplayed = false;
        if (resultCode != Activity.RESULT_OK) {
            screenshareImageView.unloadUri();
            parameters.screenshareContentUri = null;
            clearShareMode();
            return;
        }
        final Uri picture = parameters.screenshareContentUri;
        loadShareUri(picture, ShareType.IMAGE_CAMERA);
        UniversalFileProvider.revokeReadWritePermission(this, picture);
    }

    private void loadShareUri(@Nullable final Uri uri, @Nullable final ShareType type) {
        // Null URIs and requests made while a share is being received are dropped. The URI and
        // mode are stored before preparing capture, and the UI refreshes only if
        // preparePictureCapture returns true.
        if (uri == null) {
            return;
        }
        final ScreenshareModule module = call.screenshare();
        final boolean isReceiving = module.isReceiving();
        if (isReceiving) {
            return;
        }
        screenshareImageView.loadUri(uri, true);
        parameters.screenshareProducerMode = type;
        parameters.screenshareContentUri = uri;
        if (CallUtils.preparePictureCapture(session, call)) {
            updateUi();
        }
    }

    private void onPictureResult(int resultCode, Intent data) {
        (resultCode == Activity.RESULT_OK ? DataChannelAction.SELECTED_PICTURE : DataChannelAction.CANCELLED_PICTURE).send(dataChannel);
        parameters.isSharePictureGalleryDisplayed = false;
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The picked URI may be null; loadShareUri then ignores it.
        final Uri picture = data.getData();
        loadShareUri(picture, ShareType.IMAGE_GALLERY);
    }

    private void onVideoResult(int resultCode, Intent data) {
        (resultCode == Activity.RESULT_OK ? DataChannelAction.SELECTED_VIDEO : DataChannelAction.CANCELLED_VIDEO).send(dataChannel);
        parameters.isShareVideoGalleryDisplayed = false;
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        final Uri video = data.getData();
        if (video == null) {
            return;
        }
        // A new player entry with this URI makes updateVideoProducers pick the player. If video is
        // not sending, the producer is released and video started; otherwise updateUi swaps the
        // current producer for the player view.
        parameters.videoPlayer = new CallParameters.VideoPlayer();
        parameters.videoPlayer.uri = video;
        playerView.resetState();
        playerView.loadUri(video);
        final VideoModule videoModule = call.video();
        if (!videoModule.isSending()) {
            videoModule.releaseProducer();
            videoModule.start();
        } else {
            updateUi();
        }
    }

    private void onLocationSettingsResult(int resultCode) {
        // Accepting the settings dialog resumes requestLocation, and cancelling reports a denial;
        // other result codes are ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                DataChannelAction.LOCATION_SERVICES_ACCEPT.send(dataChannel);
                requestLocation();
                break;
            case Activity.RESULT_CANCELED:
                DataChannelAction.LOCATION_SERVICES_DENY.send(dataChannel);
                break;
        }
    }

    private void onScreencastResult(final int resultCode, final Intent intent) {
        // Consent starts the overlay screencast and a cancel reports a denial; other result codes
        // send nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                DataChannelAction.SCREENCAST_ACCEPT.send(dataChannel);
                onScreencastAccepted(resultCode, intent);
                break;
            case Activity.RESULT_CANCELED:
                DataChannelAction.SCREENCAST_DENY.send(dataChannel);
                break;
            default:
                break;
        }
    }

    private void retryScreencast() {
        // Called after the overlay settings screen returns, whatever its result. The permission is
        // checked again, and the screencast restarts only if overlays are now allowed.
        if (UiUtils.canDrawOverlays(this)) {
            startScreencast(); // request again
        } else {
            DataChannelAction.SCREENCAST_DENY.send(dataChannel);
        }
    }

    //
    // DEVICE LISTENER
    //

    @Override
    public void onDeviceAttached(Device device) {
        Log.d("CallActivity", "onDeviceAttached() called with: device = [" + device + "]");
        // Attaching only checks whether a USB camera should be requested; the UI changes once
        // permission is granted.
        CallUtils.requestUsbCameraIfNeeded(this, call, parameters);
    }

    @Override
    public void onDeviceDetached(Device device) {
        // Detach and permission-granted run updateUi through Universal.uiHandler() instead of
        // inline.
        Universal.uiHandler().post(new Runnable() {
            @Override
            public void run() {
                updateUi();
            }
        });
    }

    @Override
    public void onDevicePermissionGranted(Device device) {
        Log.d("CallActivity", "onDevicePermissionGranted() called with: device = [" + device + "]");
        Universal.uiHandler().post(new Runnable() {
            @Override
            public void run() {
                updateUi();
            }
        });
    }

    @Override
    public void onDevicePermissionDenied(Device device) {
    }

    //
    // PROPOSITIONS
    //

    private void showProposition(@Nullable final Proposition proposition) {
        // Propositions that are null or not in the CREATED state are ignored.
        if (proposition == null) {
            return;
        }
        if (!proposition.is(Proposition.State.CREATED)) {
            return;
        }
        PropositionDialogFragment.show(getSupportFragmentManager(), proposition);
    }

    @Override
    public void onStarted() {
        // Orientation stays locked while a proposition dialog is shown and follows the sensor
        // again when it is dismissed.
        logger.d("onPropositionDialogShown()");
        UiUtils.lockOrientation(this);
    }

    @Override
    public void onStopped() {
        logger.d("onPropositionDialogDismissed()");
        UiUtils.requestOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    //
    // REMOTE EVENT
    //

    @SuppressWarnings("unused")
    @Event
    public void onRemoteStateGpsEvent(GpsRequest.Event event) {
        // A remote location makes the bars show and plays the attention animation on the remote
        // bar's geolocation button, if that button exists. Without a location, only the buttons
        // are refreshed.
        if (event.getLocation() != null) {
            showCallBars();
            final CallButtonImageView untag = remoteButtonBar.find(CallButton.GEOLOCATION);
            if (untag != null) {
                UiUtils.tada(untag, 2f).start();
            }
        } else {
            updateButtons();
        }
    }

    //
    // HELPERS
    //

    private static class SavePictureTask extends SaveMediaTask {
        /**
         * Saves the still with its metadata through SaveMediaTask.
         */
        private SavePictureTask(Context context, Bitmap b, Metadata metadata) {
            super(context, b, metadata);
        }

        @Override
        protected void onPostExecute(Media media) {
            super.onPostExecute(media);
            // The bitmap is recycled after saving, so no other code may use it once the task
            // completes.
            bitmap.recycle();
        }
    }

    /**
     * Passed to the CallStep instead of the activity. Calls arriving after the activity was
     * collected are dropped, because get() then returns null.
     */
    public static class DelegateRef extends WeakReference<CallActivity> implements CallStep.Delegate {

        DelegateRef(CallActivity activity) {
            super(activity);
        }

        @Override
        public void onRefreshCallButtons() {
            final CallActivity activity = get();
            if (activity != null) {
                activity.updateButtons();
            }
        }

        @Override
        public void onForwardInbandDataChannel(DataChannelAction action, String arg) {
            final CallActivity activity = get();
            if (activity != null) {
                activity.onDataChannelAction(action, arg);
            }
        }
    }

    private static Session currentSession() {
        // Returns null when there is no scenario, no step, or a step that is not a CallStep.
        final Scenario scenario = Universal.scenario().get();
        if (scenario == null) {
            return null;
        }
        final Step step = scenario.step();
        if (step == null) {
            return null;
        }
        if (!(step instanceof CallStep)) {
            return null;
        }
        return ((CallStep) step).session();
    }

    /**
     * Just in case our intent gets restored or delivered when there is no active call or our
     * reference to the Call is stale.
     */
    private static boolean isCallStale(Call call) {
        // Stale when any link in scenario, CallStep and session is missing, when the SDK is idle
        // or disconnecting, or when the given call is null or ENDED. checkCallState calls it
        // twice, first with the SDK's current call and then with this activity's own reference, to
        // tell a missing call from an outdated one.
        final Scenario scenario = Universal.scenario().get();
        if (scenario == null) {
            return true;
        }
        final Step step = scenario.step();
        if (step == null) {
            return true;
        }
        if (!(step instanceof CallStep)) {
            return true;
        }
        if (((CallStep) step).session() == null) {
            return true;
        }
        final Rtcc.Status status = Rtcc.instance().status();
        return status == Rtcc.Status.DISCONNECTING || status == Rtcc.Status.IDLE
                || call == null || call.status() == Call.Status.ENDED;
    }

    private VideoProducer currentVideoProducer() {
        // The producer currently set on the video module, which may be a view of this activity or
        // any other producer.
        return call.video().producer();
    }

    private static boolean shouldKeepBarsUp(Call call, Session session) {
        // Bars stay up, with no hide timer, only during an active call with a session. That
        // requires either no media at all, or only an outgoing overlay screencast in SCREEN mode.
        // Any video or incoming share lets them hide.
        if (call == null || call.status() != Call.Status.ACTIVE || session == null) {
            return false;
        }
        final VideoModule video = call.video();
        final ScreenshareModule screenshare = call.screenshare();
        if (video.isSending() || video.isReceiving()) {
            return false;
        } else if (screenshare.isReceiving()) {
            return false;
        } else if (screenshare.isSending()) {
            return screenshare.producer() instanceof OverlayScreenshareProducer
                    && session.parameters.screenshareProducerMode == ShareType.SCREEN;
        }
        // no media at all
        return true;
    }
}
