/*
 * Registers this device as an agent with a temporary token. onBind subscribes the step through
 * Universal and saves the current default environment. run asks Firebase for the instance id. On
 * success it switches the default environment to the config's, builds a Registration with the
 * temporary token and the FCM token, and calls agent registration. The outcome is shown as a toast
 * and ends the step. onUnbind unsubscribes and restores the saved environment, so the override
 * lasts only while the step is active.
 */
package com.lanmezo.universal.scenario.steps;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.RegisterCallback;
import com.lanmezo.universal.agent.Registration;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.util.Lazy;

import net.midanex.sdk.util.Logger;

public class AgentRegistrationStep extends Step implements OnFailureListener, OnSuccessListener<InstanceIdResult>, RegisterCallback  {


	private static final Logger logger = Logger.get("AgentRegistrationStep");
	private final Context context;
	private final Config config;
	private final String temporaryToken;
	private Environment environmentToRestore;
	/**
	 * A settings handle whose get and set read and write the default environment.
	 */
	private Lazy<Environment> defaultEnvironment;

	private AgentRegistrationStep(String temporaryToken, Config config) {
		this.context = Universal.context();
		this.config = config;
		this.temporaryToken = temporaryToken;
		this.defaultEnvironment = Universal.settings().defaultEnvironment();
	}

	public static AgentRegistrationStep with(String temporaryToken) {
		// Uses a fresh Config when none is given.
		return with(temporaryToken, new Config());
	}

	public static AgentRegistrationStep with(String temporaryToken, Config config) {
		return new AgentRegistrationStep(temporaryToken, config);
	}

	@Override
	protected void onBind(Scenario scenario) {
		Universal.register(this);
		// Saved before any override, so onUnbind can put the earlier value back.
		environmentToRestore = defaultEnvironment.get();
	}

	@Override
	protected void run() {
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(this)
				.addOnFailureListener(this);
	}

	@Override
	public void onSuccess(InstanceIdResult instanceIdResult) {
		// The Firebase and registration callbacks are asynchronous and may arrive after the step
		// was interrupted or finished; this guard in each callback makes them no-ops then.
		if(!is(State.ACTIVE)) {
			return;
		}

		logger.i("Override default environment to [%s]", config.environment());
		// The environment is switched before the register call is made.
		defaultEnvironment.set(config.environment());

		final Registration registration = (new Registration.Builder(context))
				.temporaryToken(temporaryToken)
				.fcmToken(instanceIdResult.getToken())
				.build();

		Universal.agent().register(registration, this);
	}

	@Override
	public void onFailure(Exception e) {
		if(!is(State.ACTIVE)) {
			return;
		}
		Toast.makeText(context, R.string.universal_agent_fcm_token_error, Toast.LENGTH_LONG).show();
		// With no arguments this resolves to the varargs failure, so the step ends with no
		// following steps.
		failure();
	}

	@Override
	public void onRegisterSuccess(RegisterCallback.Success success) {
		if(!is(State.ACTIVE)){
			return;
		}

		Toast.makeText(context, R.string.universal_agent_registration_success, Toast.LENGTH_LONG).show();
		success();
	}

	@Override
	public void onRegisterError(RegisterCallback.Error error) {
		if(!is(State.ACTIVE)) {
			return;
		}
		Toast.makeText(context, R.string.universal_agent_registration_error, Toast.LENGTH_LONG).show();
		failure();
	}

	@Override
	protected void interrupt() {
		super.interrupt();
	}

	@Override
	protected void onUnbind() {
		Universal.unregister(this);
		defaultEnvironment.set(environmentToRestore);
	}

}
