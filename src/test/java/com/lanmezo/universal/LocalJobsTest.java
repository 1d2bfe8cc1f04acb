/*
 * Drives a call screen under Robolectric and checks what the user's and the host's button presses,
 * the overlay, the camera and the shared media lead to, and what becomes of pictures saved during
 * a call. Every test first opens a call, through RemoteParty.guestCall, a press on the guest-ready
 * notification, or Universal.start with a pin link, then acts on CallActivity's views or the media
 * library. Results are read from Session.get().parameters, from the call Rtcc.instance() holds,
 * and from the case reports, uploads and pincodes held by the api rule's server. Waits go through
 * UniversalHost.idleUntil on a condition, and the in-band exchange with the other side goes
 * through RemoteParty's await and inBand.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.internal.ui.ShareType;
import com.lanmezo.universal.internal.ui.SurveyActivity;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.media.Media;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.SaveMediaTask;
import com.lanmezo.universal.media.UploaderService;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.permission.PermissionsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs the local user drives on the call screen, and what follows the call: a guest's call of
 * the engine stand-in reached from a reference (the call step opens CallActivity), the presses on
 * its button bar reported on the API stand-in's case report, the overlay, the USB camera path, the
 * shared picture, photo or video, the survey, and the media library with its exports and uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

    /**
     * Instance field of a JUnit rule, so each test method gets its own; its server is where
     * reported and the upload tests read case-report states, bodies, uploads and pincodes.
     */
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    /**
     * Yields false rather than throwing while no call exists yet, so it can be polled inside
     * idleUntil before the call is set up.
     */
    private static boolean callIs(Call.Status status) {
        final Call call = Rtcc.instance().call().get();
        return call != null && call.status() == status;
    }

    /** The next activity the app starts, once it has. */
    private static Intent nextStartedActivity() {
        // A one-element array lets the lambda store the intent it found, since a lambda may
        // capture only effectively final locals; getNextStartedActivity takes the intent off the
        // shadow's queue, so each call returns the next start after the one before.
        final Intent[] started = new Intent[1];
        UniversalHost.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Clicks the first child of the local bar whose type matches; every child is cast to
     * CallButtonImageView, so any other kind of child in the bar would end the test with a
     * ClassCastException.
     */
    private static void press(Activity activity, CallButton type) {
        final CallButtonBar bar = activity.findViewById(R.id.universal_call_local_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((CallButtonImageView) bar.getChildAt(i)).getType() == type) {
                bar.getChildAt(i).performClick();
                // The condition holds at once: here the test does not wait on any particular state
                // after the click.
                UniversalHost.idleUntil(() -> true);
                return;
            }
        }
        // Reached only when no child has the type, so a button missing from the bar fails the test
        // by name instead of passing silently.
        throw new AssertionError(type + " not on the bar");
    }

    /**
     * Only meaningful once a call has set up the session; every test that calls it has opened a
     * call first.
     */
    private String caseReportId() {
        return Session.get().caseReportId();
    }

    /** The last case-report body of the given state, once the server holds it. */
    private Map<String, Object> reported(String id, String state) {
        // Waits for the state before reading, so the body lookup below cannot run ahead of the
        // server receiving the report.
        UniversalHost.idleUntil(() -> api.server.caseReportStates(id).contains(state));
        final List<String> states = api.server.caseReportStates(id);
        // States and bodies are read as parallel lists: for states guest-mobileapp,
        // guest-connected, call-started, action-pushed, call-terminated, asking for action-pushed
        // gives index 3 and so the fourth body; lastIndexOf picks the latest body when a state
        // repeats.
        return api.server.caseReport(id).get(states.lastIndexOf(state));
    }

    /** An app installed on the device that takes the intents of the given action (category, type, scheme). */
    private static void installApp(String name, String action, String category, String type, String scheme) {
        final Application app = RuntimeEnvironment.getApplication();
        // The package and activity are built from the name: "gallery" gives com.example.gallery
        // with the activity com.example.gallery.Main.
        final ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        final IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent with startActivity only resolve to filters carrying
        // CATEGORY_DEFAULT, so it is added whatever category is passed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (category != null) filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) {
            try {
                // A null type, category or scheme leaves that part out of the filter; the viewer
                // app, for one, matches only the content scheme with no MIME type.
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // addDataType's checked exception is turned into a test failure, so a mistyped
                // MIME type stops the test at setup.
                throw new AssertionError(e);
            }
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void microphonePressMutesAndIsReportedOnTheCaseReport() {
        final CallActivity activity = RemoteParty.guestCall("ref-acd").get();

        // The press is followed by two checks that settle at different times: the recorder mute
        // and the case report, each awaited on its own.
        press(activity, CallButton.MICRO);

        // the engine's audio thread mutes the recorder
        UniversalHost.idleUntil(() -> Rtcc.instance().call().get().audio().isRecorderMuted());
        final Map<?, ?> guest = (Map<?, ?>) reported(caseReportId(), "action-pushed").get("guest");
        // The actions list prints through the Map and List toString, so one action renders as a
        // single bracketed entry; a second action in the same report would make this string
        // differ.
        assertEquals("[{name=micro, value=off}]", guest.get("actions").toString());
    }

    @Test
    public void torchPressLightsTheCameraAndIsReportedOnTheCaseReport() {
        // this phone's back camera has a torch (Robolectric's camera has none)
        final Camera.Parameters parameters = UniversalHost.backCameraParameters();
        // flash-mode-values is the key Camera.Parameters reads its supported flash modes from, as
        // a comma-separated list; it is set before guestCall so it is in place by the time the
        // call screen's camera is shown.
        parameters.set("flash-mode-values", "off,torch");
        // Created before the call is opened, as in the other tests here that await in-band
        // messages.
        final RemoteParty remote = new RemoteParty();
        final CallActivity activity = RemoteParty.guestCall("ref-share").get();
        UniversalHost.showCameraSurface(activity);
        // FLASH is pressed only after the torch has been announced to the other side.
        remote.await("RTCCTORCHAVAILABLE");

        press(activity, CallButton.FLASH);

        // The same parameters object read back after the press: its flash mode has to be torch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        remote.await("RTCCSTARTEDLIGHT");
        final Map<?, ?> guest = (Map<?, ?>) reported(caseReportId(), "action-pushed").get("guest");
        assertEquals("[{name=light, value=on}]", guest.get("actions").toString());
    }

    @Test
    public void hangupPressAsksThenEndsTheCallAndTheSurveyOpens() {
        final CallActivity activity = RemoteParty.guestCall("ref-share").get();
        final String id = caseReportId();
        final String reference = Session.get().reference();

        // The hangup press only opens a confirmation; the call is still ACTIVE until its positive
        // button is clicked.
        press(activity, CallButton.HANGUP);
        final AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(callIs(Call.Status.ACTIVE));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A null scenario marks the end of the call step, after which the case report's last
        // states are checked.
        UniversalHost.idleUntil(() -> Universal.scenario().get() == null);

        // The first action of the action-pushed body is the hangup itself.
        assertEquals("hangup", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) reported(id, "action-pushed").get("guest")).get("actions")).get(0)).get("name"));
        assertEquals("localHangup", reported(id, "call-terminated").get("reason"));
        // The whole list must match in this order, so an extra or missing state anywhere in the
        // call fails here.
        assertEquals(Arrays.asList("guest-mobileapp", "guest-connected", "call-started", "action-pushed", "call-terminated"),
                api.server.caseReportStates(id));
        // the guest's manual survey asks first, then opens its page with the call's values
        final Intent started = nextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a built SurveyActivity, since the launch recorded by
        // the shadow does not create the activity.
        final SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, started).setup().get();
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("How was the call?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent page = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page's query carries the case-report id and the session's reference that were read
        // before the call ended.
        assertEquals("https://insurer.example/survey?case=" + id + "&ref=" + reference, page.getDataString());
        // Once the page is opened the survey activity finishes itself.
        assertTrue(survey.isFinishing());
    }

    @Test
    public void sharePressOpensTheChoiceAndTheGalleryPictureIsShared() {
        installApp("gallery", Intent.ACTION_OPEN_DOCUMENT, Intent.CATEGORY_OPENABLE, "image/*", null);
        final CallActivity activity = RemoteParty.guestCall("ref-share").get();

        press(activity, CallButton.SHARE_MEDIA);
        final AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        // The prompt flag in the session parameters is set while the choice dialog is up.
        assertTrue(Session.get().parameters.isSharePromptDisplayed);
        final Map<?, ?> action = (Map<?, ?>) ((List<?>) ((Map<?, ?>) reported(caseReportId(), "action-pushed").get("guest")).get("actions")).get(0);
        assertEquals("picker", action.get("name"));
        assertEquals("selecting", action.get("value"));

        // Row 1 of the choice opens the picture picker; the video test below uses row 2 for
        // videos.
        choice.getListView().performItemClick(null, 1, 1);
        UniversalHost.idleUntil(() -> true);
        // The intent started for a result is taken so that receiveResult can answer that same
        // request.
        final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(Session.get().parameters.isSharePictureGalleryDisplayed);
        final Uri picture = Uri.parse("content://com.example.gallery/images/7");
        // Answers the picker as the gallery would, with RESULT_OK and the chosen picture's URI as
        // data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        UniversalHost.idleUntil(() -> true);

        // Once the result arrives the gallery flag is cleared, and the URI, the IMAGE_GALLERY
        // mode, the screenshare sending and the image view's visibility all follow it.
        assertFalse(Session.get().parameters.isSharePictureGalleryDisplayed);
        assertEquals(picture, Session.get().parameters.screenshareContentUri);
        assertEquals(ShareType.IMAGE_GALLERY, Session.get().parameters.screenshareProducerMode);
        assertTrue(Rtcc.instance().call().get().screenshare().isSending());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.universal_screenshare_producer_imageview).getVisibility());
    }

    @Test
    public void galleryVideoReplacesTheCameraUntilTheSharePressStopsIt() {
        installApp("videos", Intent.ACTION_OPEN_DOCUMENT, Intent.CATEGORY_OPENABLE, "video/*", null);
        final CallActivity activity = RemoteParty.guestCall("ref-share").get();
        final Call call = Rtcc.instance().call().get();

        press(activity, CallButton.SHARE_MEDIA);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        UniversalHost.idleUntil(() -> true);
        final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        final Uri video = Uri.parse("content://com.example.videos/videos/3");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        // The camera producer is swapped out for the player view only after the result is handled,
        // hence the wait on the producer's class.
        UniversalHost.idleUntil(() -> call.video().producer() instanceof MyVideoProducerPlayerView);

        assertEquals(video, Session.get().parameters.videoPlayer.uri);
        assertEquals(View.GONE, activity.findViewById(R.id.universal_video_producer_camera).getVisibility());
        // the same button now stops the video and gives the camera back
        press(activity, CallButton.SHARE_MEDIA);
        UniversalHost.idleUntil(() -> call.video().producer() instanceof MyVideoProducerCameraView);
        // Stopping the video also drops the player from the session parameters, not just the
        // producer.
        assertNull(Session.get().parameters.videoPlayer);
    }

    @Test
    public void stateAskedDuringAGalleryVideoGivesThePlayersPositionAsItsSeek() throws Exception {
        installApp("videos", Intent.ACTION_OPEN_DOCUMENT, Intent.CATEGORY_OPENABLE, "video/*", null);
        final Uri video = Uri.parse("content://com.example.videos/videos/3");
        // a video of one minute
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        final RemoteParty remote = new RemoteParty();
        final CallActivity activity = RemoteParty.guestCall("ref-share").get();
        press(activity, CallButton.SHARE_MEDIA);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        UniversalHost.idleUntil(() -> true);
        final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        // the player view gets its surface, and the video plays
        final MyVideoProducerPlayerView player = activity.findViewById(R.id.universal_video_producer_player);
        // Handing the listener a SurfaceTexture by hand is what makes the view's surface available
        // here; only then does the other side receive RTCCRESUMEDPLAYER.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), player.getWidth(), player.getHeight());
        remote.await("RTCCRESUMEDPLAYER");

        // the remote pauses the video a while in, then asks the state
        remote.inBand("RTCCSEEKPLAYER15000");
        remote.inBand("RTCCPAUSEPLAYER");
        // The state is asked only after the pause is confirmed, so the position cannot move
        // between the answer and the read below.
        remote.await("RTCCPAUSEDPLAYER");
        remote.inBand("RTCCGETSTATE");

        // The state message is the RTCCSTATE prefix followed by JSON; the substring drops exactly
        // the prefix's length before parsing.
        final JSONObject state = new JSONObject(remote.await("RTCCSTATE").substring("RTCCSTATE".length()));
        final int position = player.getCurrentPosition();
        // The position lies between the seek point and the end of the 60,000 ms video, and the
        // state's seek must equal it exactly.
        assertTrue(position >= 15_000 && position < 60_000);
        assertEquals(position, state.getJSONObject("player").getLong("seek"));
    }

    @Test
    public void photoPressReleasesTheCameraThenCapturesIntoTheFileProvider() {
        installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE, null, null, null);
        final CallActivity activity = RemoteParty.guestCall("ref-share").get();
        final Call call = Rtcc.instance().call().get();
        assertTrue(call.video().producer() instanceof MyVideoProducerCameraView);

        press(activity, CallButton.SHARE_PHOTO);
        // Advances the main looper's clock by 600 ms instead of idling once, so work posted with a
        // delay of up to that long runs before the capture intent is looked for.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));

        final Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        final Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI goes through the app's own file provider, whose authority is the package
        // name followed by .universalfileprovider.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".universalfileprovider", output.getAuthority());
        assertEquals(output, Session.get().parameters.screenshareContentUri);
        assertTrue(Session.get().parameters.isShareViewFinderDisplayed);
        // the user backs out of the camera: nothing is shared
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(Session.get().parameters.screenshareContentUri);
        assertFalse(Session.get().parameters.isShareViewFinderDisplayed);
    }

    @Test
    public void callScreenLeavingTheForegroundFloatsTheCallAndComingBackRemovesIt() {
        // With overlay drawing allowed, stopping the call screen shows the floating call and posts
        // no notification.
        ShadowSettings.setCanDrawOverlays(true);
        final ActivityController<CallActivity> screen = RemoteParty.guestCall("ref-acd");

        screen.pause().stop();
        assertTrue(CallOverlay.isShown());
        assertTrue(ApiStandIn.notifications().isEmpty());

        screen.start().resume();
        assertFalse(CallOverlay.isShown());
    }

    @Test
    public void withoutTheOverlayPermissionTheUserIsNotifiedInstead() {
        // Without the overlay permission no overlay is shown; a notification takes its place.
        ShadowSettings.setCanDrawOverlays(false);
        final ActivityController<CallActivity> screen = RemoteParty.guestCall("ref-acd");

        screen.pause().stop();

        assertFalse(CallOverlay.isShown());
        final Notification notification = ApiStandIn.notifications().get(0);
        // getSavedIntent gives the intent held by the notification's PendingIntent: it opens the
        // overlay permission screen for this package.
        final Intent settings = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), settings.getDataString());
    }

    @Test
    public void withNoUsbCameraAttachedThePhoneCameraSendsTheVideo() {
        final CallActivity activity = RemoteParty.guestCall("ref-acd").get();

        // USB cameras are allowed, yet with none attached the phone camera's view sends and the
        // UVC view stays hidden.
        assertTrue(Session.get().parameters.allowUsbCamera);
        assertTrue(Rtcc.instance().call().get().video().isSending());
        assertTrue(Rtcc.instance().call().get().video().producer() instanceof MyVideoProducerCameraView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.universal_video_producer_camera).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.universal_video_producer_uvc).getVisibility());
    }

    @Test
    public void hostsSaveMediaPressSavesTheCameraFrameToTheLibrary() throws Exception {
        final RemoteParty remote = new RemoteParty();
        // the agent accepts the guest-ready push of the pin-code guest: its call (role HOST)
        ApiStandIn.press(api.guestReadyNotification(), 1);
        final CallActivity activity = RemoteParty.callScreen().get();
        // the agent sends its camera's video and receives none, so the sent frame is the one saved
        UniversalHost.showCameraSurface(activity);
        final MyVideoProducerCameraView view = activity.findViewById(R.id.universal_video_producer_camera);
        remote.await("RTCCSTARTEDCAMERA");
        // the camera the SDK opened (no public member gives it) hands its preview callback one NV21 frame
        final Camera camera = ReflectionHelpers.getField(view, "camera");
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is width times height bytes of luma plus half that again of chroma: a 640
        // by 480 preview would need 307,200 plus 153,600, that is 460,800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

        // SAVE_MEDIA sits on the remote bar, not on the local bar that press searches.
        final CallButtonImageView save = ((CallButtonBar) activity.findViewById(R.id.universal_call_bar_remote)).find(CallButton.SAVE_MEDIA);
        assertTrue(save.isShown() && save.isEnabled());
        save.performClick();

        // the usecase keeps its pictures in the cloud: the picture waits in the uploads
        final Media[] saved = new Media[1];
        // The wait needs both the single upload entry and a metadata file with content, so the
        // file read below does not meet an empty or missing file.
        UniversalHost.idleUntil(() -> Universal.media().uploads().size() == 1 && (saved[0] = Universal.media().uploads().get(0)).metadata().length() > 0);
        assertTrue(saved[0].image().length() > 0);
        final JSONObject metadata = new JSONObject(new String(Files.readAllBytes(saved[0].metadata().toPath())));
        assertEquals("CAMERA", metadata.getString("origin"));
        assertEquals("CLOUD", metadata.getString("storage"));
        // The usecase id, case-report id and reference belong to the pin-code guest's call opened
        // through the guest-ready notification.
        assertEquals(10, metadata.getInt("usecaseId"));
        assertEquals("pin-246810", metadata.getString("caseReportId"));
        assertEquals("CLAIM-42", metadata.getString("reference"));
        // Pictures kept in the cloud go to the uploads only; none is queued for export.
        assertTrue(Universal.media().exports().isEmpty());
    }

    @Test
    public void hostsRemoteFlashPressLightsTheRemoteTorchThenPutsItOut() {
        final RemoteParty remote = new RemoteParty();
        ApiStandIn.press(api.guestReadyNotification(), 1);
        final CallActivity activity = RemoteParty.callScreen().get();
        // the remote's camera has a torch, which is off
        remote.inBand("RTCCTORCHAVAILABLE");
        final CallButtonImageView flash = ((CallButtonBar) activity.findViewById(R.id.universal_call_bar_remote)).find(CallButton.FLASH);
        assertTrue(flash.isShown() && flash.isEnabled());

        // The first click sends the start; the other side then confirms the torch is lit, so the
        // second click is made with the torch on and must send the stop.
        flash.performClick();
        remote.await("RTCCSTARTLIGHT");
        remote.inBand("RTCCSTARTEDLIGHT");
        flash.performClick();
        remote.await("RTCCSTOPLIGHT");
    }

    /** A picture of the active call saved as the call screen saves it, where its usecase keeps pictures. */
    private static void savePicture() {
        final Session session = Session.get();
        // The storage place passed is what the session's usecase returns from savePicture, so
        // where the picture ends up follows that usecase.
        final Metadata metadata = Metadata.create(Rtcc.instance().call().get(), session, session.caseReportId(),
                Metadata.Origin.CAMERA, session.usecase, session.usecase.savePicture(), 47.9, 106.9);
        // The task runs asynchronously, so callers wait on the uploads or exports afterwards
        // instead of checking at once.
        new SaveMediaTask(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), metadata).execute();
    }

    /** A picture of the pin-code call, whose usecase keeps pictures in the cloud. */
    private Media savedPicture() {
        // The pin 246810 in the start link is the one the later asserts find in the caseReportId
        // and in the server's pincodes.
        Universal.start("https://insurer.example/video?hash=ref-code&pin=246810");
        UniversalHost.idleUntil(() -> !api.events(ConsentRequestEvent.class).isEmpty());
        // The call only goes on once the consent request is accepted; the wait before it makes
        // sure the event exists.
        api.events(ConsentRequestEvent.class).get(0).consent().accept();
        UniversalHost.idleUntil(() -> callIs(Call.Status.ACTIVE));
        savePicture();
        UniversalHost.idleUntil(() -> Universal.media().uploads().size() == 1);
        return Universal.media().uploads().get(0);
    }

    /** The pictures in the device's public Pictures folder, at any depth. */
    private static List<File> publicPictures() {
        // A breadth-first walk over a queue of directories: files at any depth are collected, and
        // directories themselves are never counted.
        final List<File> found = new ArrayList<>();
        final ArrayDeque<File> dirs = new ArrayDeque<>();
        dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        while (!dirs.isEmpty()) {
            final File[] files = dirs.poll().listFiles();
            // listFiles returns null for a path that is not a directory or cannot be read, such as
            // a Pictures folder not yet created; it then counts as empty.
            for (File f : files != null ? files : new File[0]) {
                if (f.isDirectory()) dirs.add(f); else found.add(f);
            }
        }
        return found;
    }

    @Test
    public void localPictureIsExportedToThePublicPicturesOnceStorageIsGranted() {
        // Storage is granted before the call, so saving the picture asks for no permission and
        // exports straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        RemoteParty.guestCall("ref-share");

        savePicture();
        UniversalHost.idleUntil(() -> !publicPictures().isEmpty());

        final File exported = publicPictures().get(0);
        assertTrue(exported.getName().endsWith(".jpg"));
        assertTrue(exported.length() > 0);
        // the metadata stays behind only when asked to (universal_feature_media_export_meta is off)
        assertEquals(1, publicPictures().size());
        // The picture leaves the exports queue once it is written to the public folder.
        UniversalHost.idleUntil(() -> Universal.media().exports().isEmpty());
    }

    /** The user's answer to the permission request the app started, both permissions alike. */
    private static PermissionsActivity answerPermissionRequest(int result) {
        final Intent ask = nextStartedActivity();
        // The request has to open PermissionsActivity before anything else is checked.
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        // In one process the binder inside the parcelled receiver calls the original; Robolectric's
        // ResultReceiver shadow answers on the copy instead, so the copy is swapped for the original.
        final Object binder = ReflectionHelpers.getField(ask.getParcelableExtra("result_receiver"), "mReceiver");
        ask.putExtra("result_receiver", ReflectionHelpers.<ResultReceiver>getField(binder, "this$0"));
        final PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        // These names have to match the ones the system's permission dialog is started with,
        // checked on the next line.
        final String[] asked = ask.getStringArrayExtra(PermissionsActivity.EXTRA_PERMISSIONS);
        // the system's permission dialog
        assertEquals(Arrays.asList(asked), Arrays.asList(nextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // The shadow application is granted the permissions before the result is delivered, so
        // later permission checks see the grant.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // The results array holds one entry for each of the two permissions asked, both with the
        // same answer.
        permissions.onRequestPermissionsResult(PermissionsActivity.REQUEST_CODE, asked, new int[]{result, result});
        return permissions;
    }

    @Test
    public void localPictureStaysInTheAppWhenStorageIsRefusedUntilTheAppExportsItOnceGranted() {
        RemoteParty.guestCall("ref-share");

        savePicture();
        // Saving without storage granted starts the permission request, which is refused here.
        final PermissionsActivity refused = answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        UniversalHost.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertTrue(refused.isFinishing());
        assertEquals("Storage permission is required to save pictures.", ShadowToast.getTextOfLatestToast());
        // The refused picture stays queued in the exports and nothing reaches the public folder.
        assertEquals(1, Universal.media().exports().size());
        assertTrue(publicPictures().isEmpty());
        // the host app exports what is left; this time the user grants storage
        Universal.media().triggerExport();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        UniversalHost.idleUntil(() -> publicPictures().size() == 1 && Universal.media().exports().isEmpty());
    }

    @Test
    public void storageRequestInterruptedClosesItsScreenAndThePictureStaysInTheApp() {
        RemoteParty.guestCall("ref-share");

        savePicture();
        final PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, nextStartedActivity()).setup().get();
        // the system's dialog is dismissed without an answer: it gives back no permission
        permissions.onRequestPermissionsResult(PermissionsActivity.REQUEST_CODE, new String[0], new int[0]);

        assertTrue(permissions.isFinishing());
        // The screen closes and the picture stays queued in the exports.
        assertEquals(1, Universal.media().exports().size());
    }

    /** Ends the call; the call step hands the pending pictures to the uploader, run as the system would. */
    private static void endCallAndUpload() {
        Universal.stop();
        // The upload service is looked for only after the call step has ended.
        UniversalHost.idleUntil(() -> Universal.scenario().get() == null);
        final Intent[] start = new Intent[1];
        UniversalHost.idleUntil(() -> {
            // getNextStartedService takes each start off the queue, so other services and starts
            // without a component are skipped until UploaderService is found.
            while ((start[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (start[0].getComponent() != null && UploaderService.class.getName().equals(start[0].getComponent().getClassName())) return true;
            }
            return false;
        });
        // The found intent is handed to a built service, with flags 0 and start id 1, since the
        // recorded start does not run it.
        Robolectric.buildService(UploaderService.class, start[0]).create().startCommand(0, 1);
    }

    @Test
    public void savedPictureIsUploadedAtCallEndAndLeavesTheLibrary() {
        // A registered agent lets the server take the upload; the test below leaves it out and the
        // upload is refused.
        api.registerAgent();
        final Media media = savedPicture();
        // The saved picture is kept under the app's universal/pictures folder until it is
        // uploaded.
        assertTrue(media.image().getPath().contains("/universal/pictures/"));

        endCallAndUpload();
        UniversalHost.idleUntil(() -> !api.server.uploads().isEmpty() && Universal.media().uploads().isEmpty());

        final Map<String, Object> upload = api.server.uploads().get(0);
        assertEquals(ApiStandIn.AGENT, upload.get("agent"));
        assertEquals("camera", upload.get("origin"));
        assertEquals("CLAIM-42", upload.get("reference"));
        // The case_id sent is the case report the server holds for the pin 246810.
        assertEquals(api.server.pincodes().get("246810").get("case-report"), upload.get("case_id"));
        // The usecase comes back as a Long, hence 10L and not 10.
        assertEquals(10L, upload.get("usecase"));
        assertTrue(Universal.media().failures().isEmpty());
    }

    @Test
    public void uploadRefusedWithoutAgentMovesThePictureToFailuresWhichCanBeViewedAndShared() {
        installApp("viewer", Intent.ACTION_VIEW, null, null, "content");
        installApp("sharer", Intent.ACTION_SEND_MULTIPLE, null, "image/*", null);
        savedPicture();

        endCallAndUpload();
        UniversalHost.idleUntil(() -> Universal.media().failures().size() == 1);

        // The refused picture leaves the uploads and reaches neither the server nor the public
        // folder.
        assertTrue(Universal.media().uploads().isEmpty());
        assertTrue(api.server.uploads().isEmpty());
        final Media failed = Universal.media().failures().get(0);
        // The view intent opens the failed picture through the app's file provider.
        final Intent view = Universal.media().view(failed);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".universalfileprovider", view.getData().getAuthority());
        final Intent share = Universal.media().share(failed);
        // Sharing one failed picture gives a send-multiple intent whose stream list holds that one
        // URI.
        assertEquals(1, share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
