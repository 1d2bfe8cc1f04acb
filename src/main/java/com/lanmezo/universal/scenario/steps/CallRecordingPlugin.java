/*
 * Decides whether a call step records conference calls through the agent and, if so, drives that
 * recording from SDK events. The static factory returns either a real plugin or one that does
 * nothing, so callers can always bind and unbind without checks. The real plugin listens on the
 * event bus between onBind and onUnbind. When a conference call becomes active and auto start is
 * set, it asks the agent to create a recording. On success it starts the conference recording in
 * the SDK, starts the agent recording once the SDK reports it is recording, and stops it when the
 * call ends.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.CreateRecordingCallback;
import com.lanmezo.universal.agent.Recording;
import com.lanmezo.universal.agent.StartRecordingCallback;
import com.lanmezo.universal.agent.StopRecordingCallback;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.StatusEvent;

abstract
class CallRecordingPlugin {

    /**
     * The real plugin is returned only when all of these hold: the use case has recording settings
     * with a media type, the config role is HOST, and the current agent exists and reports
     * recording(). For example, a GUEST session, or a HOST whose agent reports recording() false,
     * gets the no-op plugin. A null config gives a null role, which also selects the no-op plugin.
     */
    public static CallRecordingPlugin create(CallStep step) {
        final Agent agent = Universal.agent().get();
        final boolean agentRecording = agent != null && agent.recording();

        final Session session = step.session();
        final Config config = session.config();
        final Session.Role assignedRole = config != null ? config.role() : null;

        final Usecase usecase = session.usecase;
        final Usecase.Recording recording = usecase.recording();
        final Usecase.Recording.Media media = recording != null ? recording.media() : null;

        if (recording != null && assignedRole == Session.Role.HOST && media != null && agentRecording) {
            return new RealCallRecordingPlugin(step, media, recording.autoStart());
        }

        return new NoopCallRecordingPlugin();
    }

    public abstract void onBind(Scenario scenario);

    public abstract void onUnbind();

    static
    class NoopCallRecordingPlugin extends CallRecordingPlugin {
        @Override
        public void onBind(Scenario scenario) {
            // no op
        }

        @Override
        public void onUnbind() {
            // no op
        }
    }

    static
    class RealCallRecordingPlugin extends CallRecordingPlugin
            implements CreateRecordingCallback, StartRecordingCallback, StopRecordingCallback {
        private final CallStep step;
        private final Usecase.Recording.Media media;
        private final boolean autoStart;
        /**
         * Stays null until onCreateRecordingSuccess accepts a result; the recording event and
         * ENDED handlers do nothing while it is null.
         */
        private Recording recording;

        private RealCallRecordingPlugin(CallStep step, Usecase.Recording.Media media, boolean autoStart) {
            this.step = step;
            this.media = media;
            this.autoStart = autoStart;
        }

        @Override
        public void onBind(final Scenario scenario) {
            Universal.register(this);
        }

        @Override
        public void onUnbind() {
            Universal.unregister(this);
        }

        /**
         * Only conference calls matter. ACTIVE requests a new agent recording only when autoStart
         * is set, with this object as the callback. ENDED stops the agent recording only if one
         * was created for this plugin.
         */
        @Event
        public void onCallStatusEvent(StatusEvent event) {
            final Call call = event.call();
            final boolean isConference = call.isConference();
            if (!isConference) return;

            switch (event.status()) {
                case ACTIVE:
                    if (autoStart) {
                        Universal.agent().createRecording(step.session(), this);
                    }
                    break;

                case ENDED:
                    if (recording != null) {
                        Universal.agent().stopRecording(recording, this);
                    }
                    break;
            }
        }

        /**
         * Skips events until a recording exists, and skips once the agent recording reports
         * started. The first SDK event saying the conference is recording triggers startRecording.
         */
        @Event
        public void onRecordingEvent(RecordingEvent event) {
            if (recording == null || recording.isStarted() == true) return;

            if (event.isRecording()) {
                Universal.agent().startRecording(recording, this);
            }
        }

        /**
         * The result is dropped unless there is a current SDK call, that call is ACTIVE, and the
         * step is still ACTIVE. This keeps a late success from starting a recording after the call
         * or step has ended.
         */
        @Override
        public void onCreateRecordingSuccess(CreateRecordingCallback.Success success) {
            final Call call = Rtcc.instance().call().get();
            if (call == null) return;
            if (call.status() != Call.Status.ACTIVE) return;

            if (!step.is(Step.State.ACTIVE)) return;

            this.recording = success.recording();

            // Maps the use case media type to the SDK recording mode: AUDIO becomes AUDIO_ONLY and
            // AUDIO_AND_VIDEO keeps its name.
            final RecordingModule.Mode mode;
            switch (media) {
                case AUDIO:
                    mode = RecordingModule.Mode.AUDIO_ONLY;
                    break;
                case AUDIO_AND_VIDEO:
                    mode = RecordingModule.Mode.AUDIO_AND_VIDEO;
                    break;
                default:
                    mode = null;
            }

            // The recording target passed to the SDK is a file URI built from the agent recording
            // id.
            call.conference().recording().start("file://" + success.recording().id(), mode);

        }

        @Override
        public void onCreateRecordingError(CreateRecordingCallback.Error error) {

        }

        @Override
        public void onStartRecordingSuccess(StartRecordingCallback.Success success) {

        }

        @Override
        public void onStartRecordingError(StartRecordingCallback.Error error) {

        }

        @Override
        public void onStopRecordingSuccess(StopRecordingCallback.Success success) {

        }

        @Override
        public void onStopRecordingError(StopRecordingCallback.Error error) {

        }
    }
}
