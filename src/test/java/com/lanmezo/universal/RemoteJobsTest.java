/*
 * Brings a guest into an ACD call with RemoteParty.guestCall, which returns the call screen's
 * controller, then plays the agent. remote.inBand sends a data-channel message, remote.await waits
 * for a received message starting with a prefix and returns it, and remote.received() lists what
 * the guest sent. Dialogs the screen opens are found among its fragments and answered by pressing
 * their buttons. Camera tests first show the camera surface, so the producer starts and sends
 * RTCCSTARTEDCAMERA; the zoom, switch and drawing tests also wait for the RTCCERASE that follows.
 * Results are read from the engine's call, the session and the ApiStandIn records.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.ar.ArPictureUpload;
import com.lanmezo.universal.ar.ArPictureUploadCallback;
import com.lanmezo.universal.internal.location.LocationPromptDialog;
import com.lanmezo.universal.internal.messaging.MessageRepository;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CameraSourceDialog;
import com.lanmezo.universal.internal.ui.OverlayPermissionDialog;
import com.lanmezo.universal.internal.ui.ShareContentDialog;
import com.lanmezo.universal.internal.ui.ShareType;
import com.lanmezo.universal.internal.view.MyScreenshareProducerImageView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerWebView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.model.Session;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mn.mongoldaatgal.www.mongoldaatgal.JpegCamera;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs the remote party of a call drives through data-channel messages, on a guest's call of
 * the engine stand-in brought up by the SDK's call step, with the call screen open.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {

    /**
     * Plays the API server and the call engine; its server records OCRs, propositions, signatures,
     * AR pictures and case reports.
     */
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    /**
     * The agent's end of the data channel for the current test.
     */
    private final RemoteParty remote = new RemoteParty();

    /**
     * The engine's current call; it is read only after guestCall has brought one up.
     */
    private static Call call() {
        return Rtcc.instance().call().get();
    }

    /** The dialog fragment of the type the call screen shows. */
    private static <T extends DialogFragment> T shown(CallActivity activity, Class<T> type) {
        // Returns the first fragment of that type, so a missing dialog fails the test with its
        // class name.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Clicks one of the AlertDialog's buttons, then idles so that the reply the button triggers is
     * sent before the test awaits it.
     */
    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        UniversalHost.idleUntil(() -> true);
    }

    @Test
    public void telemetryQuestionsAreAnsweredInBand() throws Exception {
        // Started first, so the call screen is up before the battery broadcast and the questions.
        RemoteParty.guestCall("ref-acd");
        // the device reports its battery
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        // Each RTCCGETX question is answered with RTCCX followed by its payload: plain text for
        // the address, JSON for the others.
        remote.inBand("RTCCGETIP");
        // the user's address, as the HAP stand-in saw the engine's request come from this machine
        assertEquals("RTCCIP" + InetAddress.getLoopbackAddress().getHostAddress(), remote.await("RTCCIP"));
        // Cleared so that later checks only see answers sent after this point.
        remote.received().clear();
        remote.inBand("RTCCGETSTATUS");
        final JSONObject status = new JSONObject(remote.await("RTCCSTATUS").substring("RTCCSTATUS".length()));
        // Level 45 on a scale of 50 is reported as a percentage: 45 * 100 / 50 = 90.
        assertEquals(90, status.getJSONObject("battery").getInt("level"));
        assertTrue(status.getJSONObject("battery").getBoolean("charging"));
        // The status names the ACD guest's external uid.
        assertEquals("acd_external", status.getJSONObject("user").getString("uid"));
        remote.inBand("RTCCGETSTATE");
        final JSONObject state = new JSONObject(remote.await("RTCCSTATE").substring("RTCCSTATE".length()));
        assertTrue(state.getJSONObject("camera").getBoolean("started"));
        assertTrue(state.getJSONObject("micro").getBoolean("started"));
        remote.inBand("RTCCGETPROPERTIES");
        final JSONObject properties = new JSONObject(remote.await("RTCCPROPERTIES").substring("RTCCPROPERTIES".length()));
        assertEquals(Build.MODEL, properties.getJSONObject("hardware").getString("model"));
        assertEquals("android", properties.getJSONObject("os").getString("name"));
    }

    @Test
    public void remoteControlsTorchMicrophoneAndCamera() {
        RemoteParty.guestCall("ref-acd");

        // Torch and mute commands are confirmed with their STARTED or STOPPED form; camera
        // commands are checked through the call's video sending state.
        remote.inBand("RTCCSTARTLIGHT");
        remote.await("RTCCSTARTEDLIGHT");
        remote.inBand("RTCCSTARTMUTE");
        remote.await("RTCCSTARTEDMUTE");
        // Mute acts on the call's audio recorder.
        assertTrue(call().audio().isRecorderMuted());
        remote.inBand("RTCCSTOPCAMERA");
        UniversalHost.idleUntil(() -> !call().video().isSending());
        remote.inBand("RTCCSTARTCAMERA");
        UniversalHost.idleUntil(() -> call().video().isSending());
        remote.inBand("RTCCSTOPMUTE");
        remote.await("RTCCSTOPPEDMUTE");
        assertFalse(call().audio().isRecorderMuted());
    }

    @Test
    public void chatMessageIsShownWithQuickRepliesAndOneIsSent() throws Exception {
        final CallActivity activity = RemoteParty.guestCall("ref-acd").get();

        // A chat message is RTCCMSGCHAT followed by JSON with the text and the sender.
        remote.inBand("RTCCMSGCHAT{\"msg\":\"Please show the damage\",\"from\":\"acd-agent\"}");

        // the message, then the row of quick replies
        final RecyclerView messages = activity.findViewById(R.id.universal_overlay_messages);
        // Two items: the message row and the row of quick replies after it.
        UniversalHost.idleUntil(() -> messages.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, messages.getVisibility());
        final TextView text = messages.getChildAt(0).findViewById(android.R.id.text1);
        assertEquals("Please show the damage", text.getText().toString());
        // The positive quick reply sends its own string back as a chat message from the current
        // user.
        activity.findViewById(R.id.universal_messages_quick_action_positive).performClick();

        final String positive = activity.getString(R.string.universal_messages_quick_action_positive);
        final JSONObject sent = new JSONObject(remote.await("RTCCMSGCHAT").substring("RTCCMSGCHAT".length()));
        assertEquals(positive, sent.getString("msg"));
        assertEquals(MessageRepository.currentUserId(), sent.getString("from"));
        // the provider keeps chat transcripts: the case report has the content
        final String id = api.server.caseReportIds().get(api.server.caseReportIds().size() - 1);
        UniversalHost.idleUntil(() -> api.server.caseReportStates(id).contains("chat-message-sent"));
        final List<Map<String, Object>> trail = api.server.caseReport(id);
        assertEquals(positive, trail.get(trail.size() - 1).get("chat-message"));
    }

    @Test
    public void ocrWithoutAgentIsAnsweredWithAnError() {
        RemoteParty.guestCall("ref-acd");

        // An OCR request whose JSON names no agent.
        remote.inBand("RTCCOCR{}");

        // Answered with RTCCOCRERROR, and nothing is uploaded.
        remote.await("RTCCOCRERROR");
        assertTrue(api.server.ocrs().isEmpty());
    }

    @Test
    public void arMeasureIsRefusedWithoutArCore() {
        RemoteParty.guestCall("ref-acd");

        // The AR start carries its unit; without ARCore it is ignored, with the reason
        // unsupported.
        remote.inBand("RTCC_AR_START{\"unit\":\"cm\"}");

        assertEquals("RTCC_AR_START_IGNORED{\"reason\":\"unsupported\"}", remote.await("RTCC_AR_START_IGNORED"));
    }

    @Test
    public void screencastWithoutOverlayPermissionAsksThenIsDenied() {
        final CallActivity activity = RemoteParty.guestCall("ref-acd").get();

        // Screencast asks for the overlay permission first: RTCCSCREENCAST0 arrives before the
        // dialog is answered, RTCCSCREENCAST1 after the refusal, and no screenshare starts.
        remote.inBand("RTCCSTARTSCREENCAST");
        remote.await("RTCCSCREENCAST0");
        press(shown(activity, OverlayPermissionDialog.class), DialogInterface.BUTTON_NEGATIVE);

        remote.await("RTCCSCREENCAST1");
        assertFalse(call().screenshare().isSending());
    }

    @Test
    public void webPageIsSharedThenStopped() {
        RemoteParty.guestCall("ref-acd");

        // The URL follows the command directly, with no separator.
        remote.inBand("RTCCSTARTSHAREhttps://insurer.example/claims");
        remote.await("RTCCSTARTEDSHARE");
        // The web page is shared through the web-view screenshare producer.
        assertTrue(call().screenshare().producer() instanceof MyScreenshareProducerWebView);
        assertTrue(call().screenshare().isSending());
        remote.inBand("RTCCSTOPSHARE");
        remote.await("RTCCSTOPPEDSHARE");
    }

    @Test
    public void pictureRequestOpensTheChoiceOfContent() {
        final CallActivity activity = RemoteParty.guestCall("ref-acd").get();

        // A picture request is answered with RTCCSELECTINGMEDIA and opens the content-choice
        // dialog; shown fails if the dialog is absent.
        remote.inBand("RTCCSTARTPICTURE");

        remote.await("RTCCSELECTINGMEDIA");
        shown(activity, ShareContentDialog.class);
    }

    @Test
    public void locationRequestAcceptedIsDeniedWithoutPlayServices() {
        final CallActivity activity = RemoteParty.guestCall("ref-acd").get();

        remote.inBand("RTCCSTARTLOCATION");
        // Accepting the prompt leads on to the fused location lookup, which this environment
        // lacks.
        press(shown(activity, LocationPromptDialog.class), DialogInterface.BUTTON_POSITIVE);

        // accepted in the prompt, then the fused location of Play services is not there
        remote.await("RTCCMSGLOCATION21");
        // From RTCCMSGLOCATION12 on, the received list holds exactly that message and then
        // RTCCMSGLOCATION21.
        assertEquals(Arrays.asList("RTCCMSGLOCATION12", "RTCCMSGLOCATION21"),
                remote.received().subList(remote.received().indexOf("RTCCMSGLOCATION12"), remote.received().size()));
    }

    @Test
    public void locationRequestRefusedInThePrompt() {
        final CallActivity activity = RemoteParty.guestCall("ref-acd").get();

        remote.inBand("RTCCSTARTLOCATION");
        // Refusing in the prompt is answered with RTCCMSGLOCATION11.
        press(shown(activity, LocationPromptDialog.class), DialogInterface.BUTTON_NEGATIVE);

        remote.await("RTCCMSGLOCATION11");
    }

    private static final String PROPOSITION = "RTCCPROPOSITION{\"id\":\"77\",\"usecase_proposition\":1,\"state\":\"created\","
            + "\"regular_fields\":[{\"name\":\"Amount\",\"value\":\"1200000 MNT\"}]}";

    /** The agent's proposition, sent out of band with its request id, shown to the guest. */
    private PropositionDialogFragment proposition(CallActivity activity) {
        // Sent out of band as request 1337 from acd-agent; the title Repair quote is not part of
        // this payload.
        remote.outOfBand(1337, "acd-agent", PROPOSITION);
        final PropositionDialogFragment dialog = shown(activity, PropositionDialogFragment.class);
        assertEquals("Repair quote", ((TextView) dialog.getView().findViewById(R.id.universal_proposition_title)).getText().toString());
        return dialog;
    }

    @Test
    public void propositionAcceptedThenSigned() {
        final CallActivity activity = RemoteParty.guestCall("ref-acd").get();
        final PropositionDialogFragment dialog = proposition(activity);
        final View root = dialog.getView();

        // Accepting posts the accepted state and shows the signature pad.
        root.findViewById(R.id.universal_proposition_accept).performClick();
        UniversalHost.idleUntil(() -> root.findViewById(R.id.universal_proposition_signature).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("accepted"), api.server.propositions().get("77"));
        // the guest signs with a finger
        final View pad = root.findViewById(R.id.universal_proposition_signature);
        // Laid out at 400 by 200 so that the stroke's points fall inside the pad; the uploaded
        // signature keeps the 400 width.
        pad.layout(0, 0, 400, 200);
        // Down, move and up events with rising times make one stroke across the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 380, 150, 0));
        // Confirming uploads the signature as an image, and the dialog is dismissed afterwards.
        root.findViewById(R.id.universal_proposition_confirm).performClick();

        UniversalHost.idleUntil(() -> api.server.signature("77") != null);
        final Bitmap signature = BitmapFactory.decodeByteArray(api.server.signature("77"), 0, api.server.signature("77").length);
        assertEquals(400, signature.getWidth());
        UniversalHost.idleUntil(() -> !dialog.isAdded());
    }

    @Test
    public void propositionRefused() {
        final CallActivity activity = RemoteParty.guestCall("ref-acd").get();
        final PropositionDialogFragment dialog = proposition(activity);
        // the screen keeps its orientation while the proposition is up
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        // Denying posts canceled and uploads no signature, and once the dialog is gone the
        // orientation goes back to SENSOR.
        dialog.getView().findViewById(R.id.universal_proposition_deny).performClick();

        UniversalHost.idleUntil(() -> !dialog.isAdded());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertEquals(Arrays.asList("canceled"), api.server.propositions().get("77"));
        assertEquals(null, api.server.signature("77"));
    }

    /**
     * The guest's call with the phone's back camera (the host's device has one) capturing: the
     * camera view gets its preview surface as the system hands it over once the view is drawn.
     */
    private static CallActivity callWithCamera() {
        // Returns the activity so that tests can find its dialogs and views.
        final CallActivity activity = RemoteParty.guestCall("ref-acd").get();
        UniversalHost.showCameraSurface(activity);
        return activity;
    }

    @Test
    public void remoteHoldPausesTheCameraThenResumesIt() {
        callWithCamera();
        // The producer is the camera view itself, and isPaused follows the remote hold.
        final MyVideoProducerCameraView camera = (MyVideoProducerCameraView) call().video().producer();
        remote.await("RTCCSTARTEDCAMERA");

        // Hold pauses the camera without stopping the call, and stopping the hold resumes it.
        remote.inBand("RTCCSTARTHOLD");
        remote.await("RTCCSTARTEDHOLD");
        assertTrue(camera.isPaused());
        remote.inBand("RTCCSTOPHOLD");
        remote.await("RTCCSTOPPEDHOLD");
        assertFalse(camera.isPaused());
    }

    @Test
    public void cameraGetsEachPreviewBufferBackOnceAcrossAHold() {
        callWithCamera();
        final MyVideoProducerCameraView view = (MyVideoProducerCameraView) call().video().producer();
        remote.await("RTCCSTARTEDCAMERA");
        // The view's private Camera field, read through reflection to reach its shadow.
        final Camera camera = ReflectionHelpers.getField(view, "camera");
        // The live list of callback buffers handed to the camera; two were queued before any
        // frame.
        final List<byte[]> queued = shadowOf(camera).getAddedCallbackBuffers();
        final byte[] first = queued.get(0);
        final byte[] second = queued.get(1);

        // the camera fills one buffer before the hold, and the other as the hold stops its preview
        shadowOf(camera).invokePreviewCallback(first);
        remote.inBand("RTCCSTARTHOLD");
        remote.await("RTCCSTARTEDHOLD");
        shadowOf(camera).invokePreviewCallback(second);
        remote.inBand("RTCCSTOPHOLD");
        remote.await("RTCCSTOPPEDHOLD");

        // each filled buffer went back to the camera once, and no other was queued
        assertEquals(Arrays.asList(first, second, first, second), queued);
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void ocrPictureIsUploadedThenAnsweredWithSuccess() throws Exception {
        callWithCamera();
        remote.await("RTCCSTARTEDCAMERA");

        // Naming agent 7 lets the OCR go ahead, unlike the request with no agent.
        remote.inBand("RTCCOCR{\"agent\":\"7\"}");

        remote.await("RTCCOCRSUCCESS");
        final Map<String, Object> ocr = api.server.ocrs().get(0);
        // The upload is tied to the call's reference hash, and its attributes repeat the agent and
        // the picture id.
        assertEquals("ref-acd", ocr.get("hash"));
        final Map<?, ?> attributes = (Map<?, ?>) ((Map<?, ?>) ocr.get("data")).get("attributes");
        assertEquals("7", attributes.get("agent"));
        assertEquals(ocr.get("picture"), attributes.get("picture"));
        // the centre of the picture at the usecase's ratio, less its safe area
        final byte[] jpeg = (byte[]) ocr.get("bytes");
        final Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(51, picture.getWidth());
    }

    @Test
    public void remoteSnapshotIsSharedBackAsAPhotoUntilStopped() {
        callWithCamera();
        remote.await("RTCCSTARTEDCAMERA");

        // RTCCSNAPSHOT takes a camera picture and shares it back as an image screenshare.
        remote.inBand("RTCCSNAPSHOT");

        remote.await("RTCCSTARTEDPICTURE");
        // the picture is announced before its screenshare starts
        UniversalHost.idleUntil(() -> call().screenshare().isSending());
        assertTrue(call().screenshare().producer() instanceof MyScreenshareProducerImageView);
        // The session marks the screenshare mode as an image snapshot.
        assertEquals(ShareType.IMAGE_SNAPSHOT, Session.get().parameters.screenshareProducerMode);
        // RTCCSTOPPICTURE ends the image share.
        remote.inBand("RTCCSTOPPICTURE");
        remote.await("RTCCSTOPPEDPICTURE");
        UniversalHost.idleUntil(() -> !call().screenshare().isSending());
    }

    @Test
    public void remoteZoomIsAppliedToTheCameraAndAnswered() {
        // this phone's back camera zooms in 30 steps (Robolectric's camera does not zoom)
        final Camera.Parameters parameters = UniversalHost.backCameraParameters();
        // Set on the host's back-camera parameters before the call, so the camera opens with zoom
        // support and 30 steps.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 30);
        callWithCamera();
        awaitCameraStart();
        // Cleared after the camera start and erase, so that the await and the emptiness check only
        // see replies to the zoom commands.
        remote.received().clear();

        // 0x8000 is half of the four-hex-digit range, so the 30-step camera goes to step 15; the
        // answer reports 7FFF rather than echoing 8000.
        remote.inBand("RTCCZOOMCAMERA8000");
        assertEquals("RTCCZOOMEDCAMERA7FFF", remote.await("RTCCZOOMEDCAMERA"));
        assertEquals(15, parameters.getZoom());
        // a zoom that is not four hex digits is ignored
        remote.received().clear();
        // Only two hex digits: the zoom does not change and no reply is sent.
        remote.inBand("RTCCZOOMCAMERA80");
        assertEquals(15, parameters.getZoom());
        assertTrue(remote.received().isEmpty());
    }

    @Test
    public void remoteCameraSwitchWaitsForTheUsersConsent() {
        final CallActivity activity = callWithCamera();
        awaitCameraStart();
        remote.received().clear();

        // Switching to the front camera needs the user's consent in CameraSourceDialog.
        remote.inBand("RTCCSETCAMERAFRONT");
        // Refused: no reply is sent, and the back camera, id 0, stays the last opened.
        press(shown(activity, CameraSourceDialog.class), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(remote.received().isEmpty());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        remote.inBand("RTCCSETCAMERAFRONT");
        // Accepted: the answer comes, the camera restarts, and camera 1 is opened.
        press(shown(activity, CameraSourceDialog.class), DialogInterface.BUTTON_POSITIVE);

        remote.await("RTCCSETTEDCAMERAFRONT");
        awaitCameraStart();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // asked for the side it is on, it answers without asking the user
        remote.received().clear();
        // Already on the front camera, the request is answered at once with no dialog, and that
        // answer is the only message sent.
        remote.inBand("RTCCSETCAMERAFRONT");
        remote.await("RTCCSETTEDCAMERAFRONT");
        assertEquals(Arrays.asList("RTCCSETTEDCAMERAFRONT"), remote.received());
    }

    /** Waits for the camera's start, which the call screen follows by erasing the drawings and telling the agent so. */
    private void awaitCameraStart() {
        remote.await("RTCCSTARTEDCAMERA");
        // lastIndexOf exceeds indexOf only once an RTCCERASE follows the first RTCCSTARTEDCAMERA;
        // while there is none, lastIndexOf is -1 and the wait goes on.
        UniversalHost.idleUntil(() -> remote.received().lastIndexOf("RTCCERASE") > remote.received().indexOf("RTCCSTARTEDCAMERA"));
    }

    /** The strokes the view paints, as the canvas records them. */
    private static int drawnPaths(View view) {
        // The bitmap takes the view's own size, so the view must already be laid out with a
        // non-zero width and height.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getPathPaintHistoryCount();
    }

    @Test
    public void remoteDrawingShowsOnTheCameraViewUntilErased() {
        final CallActivity activity = callWithCamera();
        awaitCameraStart();
        final View wrapper = activity.findViewById(R.id.universal_video_producer_wrapper);
        // No strokes before any drawing command.
        assertEquals(0, drawnPaths(wrapper));

        // one stroke over the guest's camera view, painted with its outline
        remote.inBand("RTCCDRAW10001000");
        remote.inBand("RTCCDRAW30003000");
        assertEquals(2, drawnPaths(wrapper));
        // Erase removes every stroke.
        remote.inBand("RTCCERASE");
        assertEquals(0, drawnPaths(wrapper));
    }

    @Test
    public void arBridgesMeasurePictureIsUploadedToTheCaseReport() {
        RemoteParty.guestCall("ref-acd");
        // The session of the guest's call, whose case report the picture goes to.
        final Session session = Session.get();

        // what the AR screen of the bridge hands the SDK once the measure is saved
        final ApiStandIn.Result uploaded = new ApiStandIn.Result();
        // A 64 by 48 bitmap with coordinates, built for the call's case report id.
        Universal.ar().upload(session, new ArPictureUpload.Builder(session.caseReportId(),
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)).latLng(47.92, 106.92).build(), uploaded.of(ArPictureUploadCallback.class));

        final ArPictureUploadCallback.Success success = (ArPictureUploadCallback.Success) uploaded.await();
        final Map<String, Object> picture = api.server.arPictures().get(0);
        // Success carries the upload the server created, matched by its id.
        assertEquals(picture.get("id"), success.upload().id());
        assertEquals("ref-acd", picture.get("hash"));
        final Map<?, ?> attributes = (Map<?, ?>) picture.get("attributes");
        assertEquals("measure", attributes.get("origin"));
        assertEquals(session.caseReportId(), attributes.get("case-id"));
        assertEquals(47.92, attributes.get("latitude"));
        final byte[] jpeg = Base64.decode((String) attributes.get("content"), Base64.DEFAULT);
        // A width of 64 after decoding shows that the picture is uploaded at its own size.
        assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }
}
