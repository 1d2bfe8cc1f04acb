/*
 * Ties one Config to one Usecase for a call and, at construction, derives the initial remote-party
 * state and call parameters from them. The static get() finds the active session through the
 * current scenario step. Most getters delegate to Config, so the role-based agent overrides apply
 * there. Per-user audio and video settings come from the usecase entry that matches the config.
 */
package com.lanmezo.universal.model;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.usecase.Configuration;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.VideoModule;

public class Session {

	public final Config config;
	public final CallParameters parameters;
	public final RemoteState remoteState;
	public final Usecase usecase;

	/**
	 * Returns null when there is no scenario, no step, or the step does not carry a session;
	 * instanceof is false for a null step.
	 */
	public static Session get() {
		Step step = null;
		Scenario scenario = Universal.scenario().get();
		if (scenario != null) {
			step = scenario.step();
		}
		return step instanceof Step.WithSession
			? ((Step.WithSession) step).session()
			: null;
	}

	/**
	 * The usecase must be assigned first because both initializers read it.
	 */
	public Session(Config config, Configuration configuration) {
		this.config = config;
		this.usecase = Usecase.from(configuration, config);
		this.remoteState = initialRemoteState(this.config, this.usecase);
		this.parameters = initialCallParameters(this.config, this.usecase);
	}

	public Session(Config config, Usecase usecase) {
		this.config = config;
		this.usecase = usecase;
		this.remoteState = initialRemoteState(this.config, this.usecase);
		this.parameters = initialCallParameters(this.config, this.usecase);
	}

	public Environment environment() {
		return config.environment();
	}

	public String hap() {
		return config.hap();
	}

	public String appId() {
		return config.appId();
	}

	public String reference() {
		return config.reference();
	}

	/**
	 * Checked in order: an ACD-distributed guest always reports acd_external; a host with a
	 * current agent reports the agent's login; anything else, including a host without an agent,
	 * uses the config uid.
	 */
	public String uid() {

		if (config.role() == Role.GUEST && usecase.callDistribution() == Usecase.CallDistribution.ACD) {
			return "acd_external";
		}

		if (config.role() == Role.HOST) {
			Agent agent = Universal.agent().get();
			if (agent != null) {
				return agent.login();
			}
		}

		return config.uid();
	}

	public String caseReportId() {
		return config.caseReportId();
	}

	public boolean reportChatContent() {
		return config.reportChatContent();
	}

	public String rtccToken() {
		GuestReady guestReady = config.guestReady();
		return guestReady != null ? guestReady.rtccToken() : null;
	}

	public boolean requiresMvs() {
		return usecase.recording() != null;
	}

	/**
	 * Seeds the camera the other party is expected to use: a host reads the guest's capture
	 * setting, a guest reads the agent's, and an attendee reads none. FRONT maps to the front
	 * camera and REAR to the back one; any other value leaves the RemoteState default.
	 */
	private static RemoteState initialRemoteState(Config config, Usecase usecase) {

		RemoteState remoteState = new RemoteState();

		Usecase.VideoCapture videoCapture = null;
		switch (config.role()) {
			case HOST:
				Usecase.User guest = usecase.guest();
				videoCapture = guest != null ? guest.videoCapture : null;
				break;
			case GUEST:
				Usecase.User agent = usecase.agent();
				videoCapture = agent != null ? agent.videoCapture : null;
				break;
			default:
				break;
		}

		if (videoCapture != null) {
			switch (videoCapture) {
				case FRONT:
					remoteState.setCameraSource(VideoModule.CameraSource.FRONT);
					break;
				case REAR:
					remoteState.setCameraSource(VideoModule.CameraSource.BACK);
					break;
				default:
					break;
			}
		}

		return remoteState;
	}

	private static CallParameters initialCallParameters(Config config, Usecase usecase) {

		CallParameters callParameters = new CallParameters();
		callParameters.allowUsbCamera = usecase.isUsbCameraAllowed(config);

		return callParameters;
	}

	public Config config() {
		return config;
	}

	public Usecase.VideoProfile videoProfile() {
		Usecase.VideoProfile defaultVideoProfile = Usecase.VideoProfile.MD;
		// A missing profile falls back to MD.
		Usecase.VideoProfile videoProfile = usecase.user(config).videoProfile;
		return videoProfile != null ? videoProfile : defaultVideoProfile;
	}

	public Usecase.VideoCapture videoCapture() {
		return usecase.user(config).videoCapture;
	}

	public Boolean videoOutStartup() {
		return usecase.user(config).camera;
	}

	public Boolean mute() {
		return usecase.user(config).muted;
	}

	/**
	 * Only a host has a remote bar; other roles get null.
	 */
	public CallButton[] buttonsRemote() {

		switch (config.role()) {
			case HOST:
				return usecase.buttons(Usecase.Bar.Role.REMOTE);
			default:
				return null;
		}
	}

	/**
	 * Each role reads its own bar: hosts the local one, guests the mobile one, attendees the
	 * attendee one.
	 */
	public CallButton[] buttonsLocal() {

		switch (config.role()) {
			case HOST:
				return usecase.buttons(Usecase.Bar.Role.LOCAL);
			case GUEST:
				return usecase.buttons(Usecase.Bar.Role.MOBILE);
			case ATTENDEE:
				return usecase.buttons(Usecase.Bar.Role.ATTENDEE);
			default:
				return null;
		}
	}

	public enum Role {
		HOST,
		GUEST,
		ATTENDEE
	}

}
