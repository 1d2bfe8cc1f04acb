/*
 * Runs a scenario step that owns the life of a video call. When the scenario service binds, it
 * checks that the platform connection is CONNECTED and then calls the subclass's execute(), which
 * places or accepts the call. The step ends with success when the connection returns to IDLE.
 * While bound, it listens on the event bus for call status, audio, video, participant and
 * data-channel events. It answers many in-band data-channel actions itself and forwards the rest
 * to registered Delegates, and it keeps per-call flags in session.parameters. As a UVC device
 * listener it also tracks the most recently attached USB camera.
 */
package com.lanmezo.universal.scenario.steps;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.ar.ArConfig;
import com.lanmezo.universal.ar.ArCoreState;
import com.lanmezo.universal.ar.ArIgnored;
import com.lanmezo.universal.ar.ArStart;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.internal.helpers.DeviceInfo;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.internal.helpers.ScreenshareVideoRestarter;
import com.lanmezo.universal.internal.location.LocationService;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessageRepository;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DeviceMonitoring;
import com.lanmezo.universal.internal.model.Payloads;
import com.lanmezo.universal.internal.model.SessionSnapshot;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.report.CaseReportSender;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.SurveyActivity;
import com.lanmezo.universal.internal.ui.OverlayScreenshareProducer;
import com.lanmezo.universal.internal.ui.ShareType;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.internal.view.UvcCameraProducer;
import com.lanmezo.universal.model.Moshi;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Pools;

/**
 * Subclasses implement execute() and start media there through accept or one of the call
 * overloads, so every call is built by createCallParameters.
 */
@SuppressWarnings("WeakerAccess")
public abstract class CallStep extends Step implements Step.WithSession, DeviceListener {

  private static final String TAG = "CallStep";

  protected final Context context = Universal.context();
  protected final Rtcc rtcc = Rtcc.instance();
  private final DataChannelModule dc = rtcc.dataChannel();
  /**
   * Reusable argument holders for in-band messages, with at most 20 kept idle;
   * onDataChannelInbandEvent makes a new holder when the pool gives none.
   */
  private final Pools.SynchronizedPool<DataChannelAction.ArgumentHolder> poolOfInbandDataChannelWrapper = new Pools.SynchronizedPool<>(20);
  private final Session session;
  private final CallRecordingPlugin recordingPlugin;
  /**
   * Wrapped by Collections.synchronizedList, but every traversal below still locks the list
   * itself, as that wrapper requires for iteration.
   */
  private final List<Delegate> delegates = Collections.synchronizedList(new ArrayList<Delegate>());
  private final DeviceMonitoring deviceMonitoring;

  /**
   * Producer for the latest attached USB camera; replaced on every attach and cleared only when
   * that same device detaches.
   */
  @Nullable
  private UvcCameraProducer uvcProducer;
  /**
   * Participants from the last ParticipantsEvent of an active call, used to notice when the last
   * one leaves; null until the first such event.
   */
  private Participant[] previousParticipants;

  CallStep(Session session) {
    this.session = session;
    recordingPlugin = CallRecordingPlugin.create(this);
    // Static flag shared through Scenario: for the ATTENDEE role, handleInbandDataChannel drops
    // every in-band action except the pointer, draw, drop and erase ones.
    Scenario.ignoreAndFilterInbandDatachannel = session.config.role() == Session.Role.ATTENDEE;
    deviceMonitoring = DeviceMonitoring.create(Universal.context(), rtcc.user());
  }

  @Override
  public Session session() {
    return session;
  }

  @Nullable
  public UvcCameraProducer getUvcProducer() {
    return uvcProducer;
  }

  @Override
  protected void onBind(Scenario scenario) {
    // Each registration here is undone in onUnbind, so the two methods must stay paired.
    Universal.register(this);
    recordingPlugin.onBind(scenario);
    DeviceMonitoring.start(deviceMonitoring);
    DeviceManager.instance(context).addDeviceListener(this);
    DeviceManager.instance(context).start();
  }

  @Override
  protected void run() {
    // Starts the AR availability check; an AR_START that arrives while the state is still UNKNOWN
    // is ignored with that reason.
    Universal.ar().checkArCoreAvailability();
    bindService();
  }

  @Override
  public void onServiceConnected(ScenarioService service) {
    super.onServiceConnected(service);
    // The step may have been interrupted or finished while the service was binding; in that case
    // nothing is started.
    if (!is(State.ACTIVE)) return;
    // execute() needs an established connection, so any other status unbinds and fails the step
    // instead of placing a call.
    if (rtcc.status() != Rtcc.Status.CONNECTED) {
      unbindService();
      failure("CallStep needs a Rtcc Status set to CONNECTED");
      return;
    }
    execute();
  }

  @Event
  public void onRtccStatus(Rtcc.Status status) {
    updateServiceNotification();
    // IDLE is where this step completes successfully and CONNECTED triggers a device report; other
    // statuses only refresh the notification.
    switch (status) {
      case IDLE:
        unbindService();
        success();
        break;
      case CONNECTED:
        DeviceMonitoring.report(deviceMonitoring);
        break;
    }
  }

  @Event
  public void onCallStatusEvent(StatusEvent event) {
    switch (event.status()) {
      case CREATING:
        // remoteState stays attached from call creation until ENDED detaches it.
        session.remoteState.attach(this);
        break;
      case ACTIVE:
        // On activation, a call that starts muted is reported to the peer, the peer's IP address
        // is requested, devices are reported and the call screen opens.
        if (event.call().audio().isRecorderMuted()) {
          DataChannelAction.STARTED_MUTE.send(dc);
        }
        DataChannelAction.GET_IP_ADDRESS.send(dc);
        DeviceMonitoring.report(deviceMonitoring);
        CallActivity.start(Universal.context());
        updateServiceNotification();
        break;
      case ENDED:
        // Ending a call stops monitoring, shows the end toast, posts a call report, opens the
        // survey, starts media uploads and then disconnects.
        session.remoteState.detach(this);
        DeviceMonitoring.stop(deviceMonitoring);
        CallUtils.showCallEndedToast(event, context);
        rtcc.bus().post(new CallReportEvent(event.call()));
        SurveyActivity.launch(context, session);
        Universal.media().triggerUpload();
        rtcc.disconnect();
        break;
    }

    // Runs for every call status, including those the switch ignores.
    CaseReportSender.reportCallStatus(event,session);
  }

  @Override
  public void onServiceDisconnected() {
    super.onServiceDisconnected();
  }

  @Override
  protected void resume() {
    Call call = rtcc.call().get();
    Rtcc.Status status = rtcc.status();
    // Only a connected or network-lost session resumes: an active call reopens the call screen and
    // anything else uses the default Step resume. Other statuses do nothing.
    if (status == Rtcc.Status.CONNECTED || status == Rtcc.Status.NETWORK_LOST) {
      if (call != null && call.status() == Call.Status.ACTIVE) {
        CallActivity.start(context);
      } else {
        super.resume();
      }
    }
  }

  @Override
  protected void interrupt() {
    // How the step interrupts depends on how far the connection got. With no connection the step
    // fails, while connecting or disconnecting the connection is dropped, and when connected the
    // current call is ended according to its status.
    switch (rtcc.status()) {
      case IDLE:
        unbindService();
        failure();
        break;
      case CONNECTING:
        rtcc.disconnect();
        break;
      case DISCONNECTING:
        rtcc.disconnect();
        break;
      case CONNECTED:
      case NETWORK_LOST:
        Call call = rtcc.call().get();
        if (call == null) {
          rtcc.disconnect();
          break;
        }
        // Marks the hang-up as requested before any call action below, including the RINGING and
        // ENDED cases.
        session.parameters.hasRequestedHangup = true;
        switch (call.status()) {
          case CREATING:
          case PROCEEDING:
          case ACTIVE:
            // A conference admin kicks every participant before hanging up; a non-admin only hangs
            // up.
            if (call.isConference()) {
              final Participant participant = call.conference().myself();
              if (participant != null && participant.isAdmin()) {
                final Participant[] participants = call.conference().participants();
                for (final Participant p : participants) {
                  p.kick();
                }
              }
            }
            call.hangup();
            break;
          // A call that is still ringing is denied rather than hung up.
          case RINGING:
            call.deny();
            break;
          case ENDED:
            rtcc.disconnect();
            break;
        }
    }
  }

  @Override
  protected void onUnbind() {
    // Delegates are cleared first, so no forwarded action or button refresh reaches them after
    // unbinding.
    clearDelegates();
    Universal.unregister(this);
    recordingPlugin.onUnbind();
    DeviceMonitoring.stop(deviceMonitoring);
    DeviceManager.instance(context).removeDeviceListener(this);
    DeviceManager.instance(context).stop();
  }

  /**
   * Called from onServiceConnected only while the step is ACTIVE and the connection is CONNECTED.
   */
  protected abstract void execute();

  /**
   * Incoming, direct and meeting-point calls all use createCallParameters, so session settings
   * apply the same way to each.
   */
  protected void accept(@NonNull Call call) {
    call.accept(createCallParameters());
  }

  protected void call(@NonNull String callee) {
    rtcc.call().create(callee, createCallParameters());
  }

  protected void call(@NonNull MeetingPoint meetingPoint) {
    meetingPoint.call(createCallParameters());
  }

  /**
   * Builds call parameters from session settings. The SD profile maps to QVGA and MD to VGA; other
   * profiles keep the library default.
   */
  @NonNull
  protected Call.Parameters createCallParameters() {
    final Call.Parameters cp = new Call.Parameters();

    switch (session.videoProfile()) {
      case SD:
        cp.videoProfile(VideoModule.Profile.QVGA);
        break;
      case MD:
        cp.videoProfile(VideoModule.Profile.VGA);
        break;
    }

    final Usecase.VideoCapture cameraIn = session.videoCapture();
    // With no capture source, video is off; the final video flag below also requires a source, so
    // a null source always means no video.
    if (cameraIn == null) {
      cp.video(false);
    } else {
      switch (cameraIn) {
        case FRONT:
          cp.cameraSource(VideoModule.CameraSource.FRONT);
          break;
        case REAR:
          cp.cameraSource(VideoModule.CameraSource.BACK);
          break;
      }
    }
    // Video starts only when videoOutStartup is TRUE and a camera source exists; a null value
    // counts as false.
    final Boolean videoOutStartup = session.videoOutStartup();
    cp.video(videoOutStartup != null && videoOutStartup && cameraIn != null);

    // Audio starts only when mute is explicitly false. A null mute value, for example, gives
    // audio(false), so the call starts muted.
    final Boolean audioRecStartup = session.mute();
    cp.audio(audioRecStartup != null && !audioRecStartup);

    return cp;
  }

  @Event
  public void onVideoProfileEvent(VideoProfileEvent event) {
    // VGA, WVGA and HD_720 are capped at VGA, and every other profile becomes QVGA. The result is
    // stored in the call parameters and, while video is sending, pushed to the producer if it is a
    // camera view or a UVC producer.
    VideoModule.Profile profile;
    switch (event.profile()) {
      case VGA:
      case WVGA:
      case HD_720:
        profile = VideoModule.Profile.VGA;
        break;
      default:
        profile = VideoModule.Profile.QVGA;
        break;
    }
    event.call().parameters().videoProfile(profile);
    VideoModule videoModule = event.call().video();
    VideoProducer producer = videoModule.producer();
    if (videoModule.isSending()) {
      if (producer instanceof MyVideoProducerCameraView) {
        ((MyVideoProducerCameraView) producer).setProfile(profile);
      } else if (producer instanceof UvcCameraProducer) {
        ((UvcCameraProducer) producer).setProfile(profile);
      }
    }
  }

  @Event
  public void onAudioEvent(AudioEvent event) {
    // Mute changes reach the peer only during an active call; the button refresh runs in every
    // case.
    if (event.call().status() == Call.Status.ACTIVE) {
      (event.isRecorderMuted() ? DataChannelAction.STARTED_MUTE : DataChannelAction.STOPPED_MUTE).send();
    }
    updateActivityCallButtonBar();
  }

  @Event
  public void onAudioRouteEvent(AudioRouteEvent event) {
    // Only SPEAKER and HEADSET routes are reported; other routes only refresh the buttons.
    switch (event.route()) {
      case SPEAKER:
        DataChannelAction.CHANGED_SOUND_TO_SPEAKER.send(dc);
        break;
      case HEADSET:
        DataChannelAction.CHANGED_SOUND_TO_HEADSET.send(dc);
        break;
    }
    updateActivityCallButtonBar();
  }

  @Event
  public void onVideoEvent(VideoEvent event) {
    // Stopped video clears the pending-stop flag, and sending video clears restart-after-picture,
    // so resumePendingScreenshareOrStop will not register a restarter for it.
    if (!event.isSending()) {
      session.parameters.videoStopPending = false;
    }
    if (event.isSending()) {
      session.parameters.restartVideoAfterPicture = false;
    }
  }

  /**
   * Parsed actions are handled here: PROPOSITION locally and every other action through the
   * onDataChannelAction hook, while unparsable payloads go to onDataChannelMessage. The method is
   * final, so subclasses extend only those hooks.
   */
  @Event
  public final void onDataChannelOutOfBandEvent(DataChannelOutOfBandEvent event) {
    // A fresh holder is used here, not one taken from the in-band pool.
    DataChannelAction.ArgumentHolder actionArgument = new DataChannelAction.ArgumentHolder();
    DataChannelAction action = DataChannelAction.valueOf(event.payload(), actionArgument);
    if (action != null) {
      switch (action) {
        case PROPOSITION:
          // Propositions are accepted only during a call and from event id 1337.
          if (rtcc.call().get() != null && event.id() == 1337) {
            Proposition proposition = Proposition.fromJson(actionArgument.argument, session.usecase);
            if (proposition != null) {
              // A CREATED proposition becomes the pending one. A DELETED one clears the pending
              // proposition only when it has a non-null id equal to the deleted one. Either way
              // the proposition is posted on the bus.
              if (proposition.is(Proposition.State.CREATED)) {
                session.parameters.pendingProposition = proposition;
              } else if (proposition.is(Proposition.State.DELETED)) {
                Proposition pendingProposition = session.parameters.pendingProposition;
                if (pendingProposition != null && pendingProposition.id() != null && pendingProposition.id().equals(proposition.id())) {
                  session.parameters.pendingProposition = null;
                }
              }
              rtcc.bus().post(proposition);
            }
          }
          break;
        default:
          onDataChannelAction(action);
      }
    } else {
      onDataChannelMessage(event);
    }
  }

  @Event
  public void onDataChannelInbandEvent(DataChannelInBandEvent event) {
    // In-band actions are ignored when there is no current call.
    Call call = rtcc.call().get();
    if (call == null) return;

    // The holder returns to the pool at the end whether or not the payload parsed.
    DataChannelAction.ArgumentHolder actionArgument = poolOfInbandDataChannelWrapper.acquire();
    if (actionArgument == null) {
      actionArgument = new DataChannelAction.ArgumentHolder();
    }
    DataChannelAction action = DataChannelAction.valueOf(event.payload(), actionArgument);
    if (action != null) {
      Logger logger = Universal.logger();
      if (logger.d()) {
        logger.d("onDataChannelInbandEvent " + action + " " + actionArgument.argument);
      }
      handleInbandDataChannel(call, actionArgument, action);
    }
    poolOfInbandDataChannelWrapper.release(actionArgument);
  }

  /**
   * Returns true when the action was fully handled here. Cases that break fall through to
   * forwardInbandDataChannel and return false, and actions filtered out for attendees return false
   * without being forwarded. The only caller ignores the result.
   */
  private boolean handleInbandDataChannel(
    @NonNull final Call call,
    @NonNull DataChannelAction.ArgumentHolder actionArgument,
    @NonNull DataChannelAction action) {

    // The allowed drawing actions match no case in the main switch, so for attendees they are
    // simply forwarded.
    if (Scenario.ignoreAndFilterInbandDatachannel) {
      switch (action) {
        case POINTER:
        case POINTER2:
        case DRAW:
        case DRAW2:
        case DROP:
        case DROP2:
        case ERASE:
          break;
        default:
          return false;
      }
    }

    switch (action) {
      case START_HOLD:
      case STOP_HOLD:
      case SNAPSHOT:
      case ZOOM_CAMERA:
        // Hold, snapshot and zoom act only on a UVC producer; with any other producer these
        // actions are forwarded to the delegates instead.
        VideoProducer producer = call.video().producer();
        if (producer instanceof UvcCameraProducer) {
          final UvcCameraProducer cameraProducer = ((UvcCameraProducer) producer);
          switch (action) {
            case START_HOLD:
              cameraProducer.pause();
              return true;
            case STOP_HOLD:
              cameraProducer.resume();
              return true;
            case SNAPSHOT:
              cameraProducer.requestSnapshot();
              return true;
            case ZOOM_CAMERA:
              // Zoom needs a four-character hexadecimal value, so "0064", for example, is parsed
              // as 100 before conversion. It applies only while the UVC camera is active and not
              // paused; otherwise the request is consumed with no effect.
              if (actionArgument.argument != null
                && actionArgument.argument.length() == 4
                && cameraProducer.isActive() // CameraProducer is started
                && !cameraProducer.isPaused()) {
                final float zoom = ViewUtils.intPercentToFloatPercent(Integer.valueOf(actionArgument.argument, 16));
                cameraProducer.setZoom(zoom);
              }
              return true;
          }
        }
        break;
      case GET_IP_ADDRESS:
        // Replies with an empty address when there is no user.
        final User user = rtcc.user();
        DataChannelAction.IP_ADDRESS.send(dc, user != null ? user.ip() : "");
        return true;
      case IP_ADDRESS:
        return true;
      case GET_PROPERTIES:
        DataChannelAction.PROPERTIES.send(dc, new DeviceInfo(context).toJson());
        return true;
      case START_MUTE:
        // If the microphone is already in the requested state, that state is echoed so the peer
        // still gets a reply; STOP_MUTE mirrors this logic.
        if (!call.audio().isRecorderMuted()) {
          call.audio().muteRecorder(true);
        } else {
          DataChannelAction.STARTED_MUTE.send(dc);
        }
        return true;
      case STOP_MUTE:
        if (call.audio().isRecorderMuted()) {
          call.audio().muteRecorder(false);
        } else {
          DataChannelAction.STOPPED_MUTE.send(dc);
        }
        return true;
      case START_LOCATION:
        // When the call screen is not listening, the request is kept as pending; otherwise it is
        // forwarded for the screen to handle.
        if (!isActivityListening(CallActivity.class)) {
          session.parameters.isPendingLocationRequest = true;
          return true;
        }
        break;
      case STOP_LOCATION:
        // Clears any pending request as well as stopping the location service.
        session.parameters.isPendingLocationRequest = false;
        LocationService.stop(context);
        return true;
      case LOCATION_POPUP_DENY:
      case LOCATION_SERVICES_DENY:
        // Shows a denial notice and then still forwards the action.
        Toast.makeText(context, R.string.universal_location_request_denied, Toast.LENGTH_LONG).show();
        break;
      case GET_STATE:
        DataChannelAction.STATE.send(SessionSnapshot.capture(session).toJson());
        return true;
      case GET_DEVICE_STATUS:
        DeviceMonitoring.report(deviceMonitoring);
        return true;
      case START_SCREENCAST:
        // Works like START_LOCATION, but also starts the call screen so it can find the pending
        // request.
        if (!isActivityListening(CallActivity.class)) {
          session.parameters.isPendingScreencastRequest = true;
          CallActivity.start(context);
          return true;
        }
        break;
      case STOP_SCREENCAST:
        // Clears the pending flag first. The screencast is stopped here only when the call screen
        // is not listening; otherwise the screen gets the forwarded action.
        session.parameters.isPendingScreencastRequest = false;
        if (!isActivityListening(CallActivity.class)) {
          stopScreencast(call);
          return true;
        }
        break;
      case STOP_PICTURE:
      case STOP_SHARE:
        // Handled like STOP_SCREENCAST only when the screenshare producer is the overlay one;
        // otherwise the action is just forwarded.
        if (call.screenshare().producer() instanceof OverlayScreenshareProducer) {
          session.parameters.isPendingScreencastRequest = false;
          if (!isActivityListening(CallActivity.class)) {
            stopScreencast(call);
            return true;
          }
          break;
        }
        break;
      case MESSAGING:
        // An unparsable message is consumed silently. A valid one is stored, and it is also shown
        // as a toast when the call screen is not listening.
        Message.Incoming incoming = Payloads.MessagePayload.parseIncoming(actionArgument.argument);
        if (incoming == null) return true;
        MessageRepository.getInstance(rtcc, call).receiveMessage(incoming);
        if (!isActivityListening(CallActivity.class)) {
          Toast.makeText(context, incoming.getContent(), Toast.LENGTH_LONG).show();
        }
        return true;
      case START_COLLIMATOR:
        // Collimator and USB camera switches set a session flag, confirm to the peer and are then
        // forwarded to delegates too.
        session.parameters.showCollimator = true;
        DataChannelAction.STARTED_COLLIMATOR.send(dc);
        break;
      case STOP_COLLIMATOR:
        session.parameters.showCollimator = false;
        DataChannelAction.STOPPED_COLLIMATOR.send(dc);
        break;
      case USB_CAMERA_ENABLE:
        DataChannelAction.USB_CAMERA_ENABLED.send(dc);
        session.parameters.allowUsbCamera = true;
        break;
      case USB_CAMERA_DISABLE:
        DataChannelAction.USB_CAMERA_DISABLED.send(dc);
        session.parameters.allowUsbCamera = false;
        // Disabling USB cameras also releases a UVC producer that is already in use.
        if (call.video().producer() instanceof UvcCameraProducer) {
          call.video().releaseProducer();
        }
        break;
      case AR_START:
        // The AR_START checks run in order and stop at the first match. A listening AR screen gets
        // AR_STARTED; otherwise the ignore reasons UNKNOWN, UNSUPPORTED, BACKGROUND, CAMERA_OFF
        // and CAMERA_SOURCE are tried in turn. Only a sending BACK camera with the call screen
        // listening passes.
        if (isActivityListening(Universal.ar().getActivityClass())) {
          DataChannelAction.AR_STARTED.send(dc);
          return true;
        }

        if (Universal.ar().getArCoreState() == ArCoreState.UNKNOWN) {
          DataChannelAction.AR_START_IGNORED.send(dc,ArIgnored.UNKNOWN.toJson());
          return true;
        }

        if (Universal.ar().isArCoreUnsupported()) {
          DataChannelAction.AR_START_IGNORED.send(dc,ArIgnored.UNSUPPORTED.toJson());
          return true;
        }

        if (!isActivityListening(CallActivity.class)) {
          DataChannelAction.AR_START_IGNORED.send(dc,ArIgnored.BACKGROUND.toJson());
          return true;
        }

        if (!call.video().isSending()) {
          DataChannelAction.AR_START_IGNORED.send(dc,ArIgnored.CAMERA_OFF.toJson());
          return true;
        }

        if (call.parameters().cameraSource() != VideoModule.CameraSource.BACK) {
          DataChannelAction.AR_START_IGNORED.send(dc,ArIgnored.CAMERA_SOURCE.toJson());
          return true;
        }

        // The argument is parsed as ArStart JSON and stored as the session AR config before the
        // action is forwarded.
        session.parameters.ar= ArConfig.with(Moshi.fromJson(ArStart.class,actionArgument.argument));
        break;
      case AR_STOP:
        // With no AR config, stopping is reported at once. Otherwise the config is cleared, and
        // stopping is reported here only if the AR screen is not listening; a listening screen
        // gets the forwarded action.
        if(session.parameters.ar== null){
          DataChannelAction.AR_STOPPED.send(dc);
          return true;
        }

        session.parameters.ar=null;

        if (!isActivityListening(Universal.ar().getActivityClass())) {
          DataChannelAction.AR_STOPPED.send(dc);
          return true;
        }

        break;
    }
    forwardInbandDataChannel(action, actionArgument.argument);
    return false;
  }

  /**
   * Hook for parsed out-of-band actions other than PROPOSITION; empty by default.
   */
  protected void onDataChannelAction(DataChannelAction action) {
  }

  /**
   * Hook for out-of-band payloads that do not parse as an action; empty by default.
   */
  protected void onDataChannelMessage(DataChannelOutOfBandEvent event) {
  }

  private void stopScreencast(@NonNull Call call) {
    // Below Lollipop nothing is stopped; the peer is just told the screencast stopped.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      DataChannelAction.STOPPED_SCREENCAST.send(dc);
      return;
    }

    ScreenshareModule module = call.screenshare();
    ScreenshareProducer producer = module.producer();
    boolean isSending = module.isSending();
    call.parameters().extras();
    ShareType screenshareProducerMode = session.parameters.screenshareProducerMode;

    // Only an overlay producer that is sending in SCREEN mode is stopped here; in any other state
    // the peer is told the screencast stopped.
    if (isSending && producer instanceof OverlayScreenshareProducer && screenshareProducerMode == ShareType.SCREEN) {
      OverlayScreenshareProducer.stop(context);
      session.parameters.screenshareProducerMode = null;
      resumePendingScreenshareOrStop(call);
    } else {
      DataChannelAction.STOPPED_SCREENCAST.send(dc);
    }
  }

  /**
   * If a web URL is pending, sharing continues in WEB mode on the same module. Otherwise the mode
   * is cleared, the producer released and the module stopped. A ScreenshareVideoRestarter is
   * registered on the bus first when video ran before a picture and is not sending now.
   */
  private void resumePendingScreenshareOrStop(@NonNull Call call) {
    ScreenshareModule module = call.screenshare();
    if (!TextUtils.isEmpty(session.parameters.screenshareWebUrl)) {
      session.parameters.screenshareProducerMode = ShareType.WEB;
    } else {
      session.parameters.screenshareProducerMode = null;

      if (session.parameters.restartVideoAfterPicture) {
        session.parameters.restartVideoAfterPicture = false;
        if (!call.video().isSending()) {
          rtcc.bus().register(new ScreenshareVideoRestarter(call));
        }
      }
      module.releaseProducer();
      module.stop();
    }
  }

  @Override
  public void onDeviceAttached(@NonNull Device device) {
    Log.d(TAG, "onDeviceAttached() called with: device = [" + device + "]");
    // Each attach replaces the previous producer, so only the latest device is kept.
    this.uvcProducer = new UvcCameraProducer(context, device, session);
  }

  @Override
  public void onDevicePermissionDenied(@NonNull Device device) {
  }

  @Override
  public void onDeviceDetached(@NonNull Device device) {
    Log.d(TAG, "onDeviceDetached() called with: device = [" + device + "]");
    if (uvcProducer != null) {
      // Compared by reference, so a different device detaching leaves the current producer in
      // place.
      if (uvcProducer.getDevice() == device) {
        this.uvcProducer = null;
      }
    }
  }

  @Override
  public void onDevicePermissionGranted(@NonNull Device device) {
    Log.d(TAG, "onDevicePermissionGranted() called with: device = [" + device + "]");
  }

  @Event
  public void onParticipantsEvent(@NonNull ParticipantsEvent participantsEvent) {
    Call call = participantsEvent.call();
    // Only active calls are tracked, so previousParticipants is not updated outside them.
    if (call.status() != Call.Status.ACTIVE) return;
    Participant myself = call.conference().myself();
    Participant[] participants = participantsEvent.participants();
    //Last participant to disconnect
    if (previousParticipants != null && previousParticipants.length > 0 && participants.length == 0) {
      interrupt();
    }
    previousParticipants = participants;
    Usecase.ActiveSpeaker speaker = session.usecase.activeSpeaker();
    // As admin, the active-speaker setting locks either this participant (HOST) or the first
    // listed participant (GUEST), skipping anyone who is already locked.
    if (myself != null && myself.isAdmin() && speaker != null) {
      switch (speaker) {
        case HOST:
          if (!myself.isLocked()) myself.lock(true);
          break;
        case GUEST:
          if (participants.length > 0) {
            Participant first = participants[0];
            if (!first.isLocked()) {
              first.lock(true);
            }
          }
          break;
      }
    }
  }

  @Event
  public void onRegistrationEvent(RegistrationEvent event) {

  }

  /**
   * Sends the string's bytes to one recipient over the data channel and logs an error when send
   * returns false.
   */
  protected static void sendDataChannel(@NonNull String to, @NonNull String message) {
    if (!Rtcc.instance().dataChannel().send(message.getBytes(), 0, to)) {
      Universal.logger().e("Error while sending DataChannel message to `" + to + "` payload: `" + message + "`");
    }
  }

  /**
   * Registering the same delegate twice has no effect, because contains compares with equals.
   */
  public void register(Delegate delegate) {
    synchronized (delegates) {
      if (!delegates.contains(delegate)) {
        delegates.add(delegate);
      }
    }
  }

  public void unregister(Delegate delegate) {
    synchronized (delegates) {
      delegates.remove(delegate);
    }
  }

  private void clearDelegates() {
    synchronized (delegates) {
      delegates.clear();
    }
  }

  /**
   * True when a delegate of the given class, after WeakReference entries are unwrapped, is an
   * Activity that is neither finishing nor changing configuration; a null class gives false.
   */
  private boolean isActivityListening(Class<? extends Activity> activityClass) {
    if (activityClass == null) {
      return false;
    }
    synchronized (delegates) {
      for (Object raw : delegates) {

        Object delegate = raw;
        if (delegate instanceof WeakReference) {
          delegate = ((WeakReference) delegate).get();
        }

        if (activityClass.isInstance(delegate)) {
          Activity activity = (Activity) delegate;
          if (!activity.isChangingConfigurations() && !activity.isFinishing()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Delivers the action to every delegate except activities that are finishing or changing
   * configuration; delegates that are not activities always receive it.
   */
  private void forwardInbandDataChannel(@NonNull DataChannelAction dataChannelAction, final String message) {
    synchronized (delegates) {
      for (Object delegate : delegates) {
        if (delegate instanceof Activity) {
          Activity activity = (Activity) delegate;
          if (activity.isChangingConfigurations() || activity.isFinishing()) {
            continue;
          }
        }
        ((Delegate) delegate).onForwardInbandDataChannel(dataChannelAction, message);
      }
    }
  }

  /**
   * Refreshes the call buttons on every delegate, with no activity-state check.
   */
  private void updateActivityCallButtonBar() {
    synchronized (delegates) {
      for (Delegate delegate : delegates) {
        delegate.onRefreshCallButtons();
      }
    }
  }

  /**
   * Implemented by receivers of forwarded in-band actions and button refreshes; added through
   * register and cleared on unbind.
   */
  public interface Delegate {

    void onForwardInbandDataChannel(@NonNull DataChannelAction dataChannelAction, final String message);

    void onRefreshCallButtons();

  }
}
