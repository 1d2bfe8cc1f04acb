/*
 * Runs one unit of a scenario as a small state machine that goes from IDLE to ACTIVE and then to
 * SUCCESS or FAILURE. The scenario calls _start, which stores the scenario, calls onBind, marks
 * the step ACTIVE and then calls run. Subclasses end the step through success, failure or
 * interrupt, which all reach finish: it sets the final state, calls onUnbind and hands any
 * following steps to the scenario. Every state change is posted on the Rtcc bus as a StateEvent,
 * and service binding goes through the scenario's shared service.
 */
package com.lanmezo.universal.scenario;

import android.widget.Toast;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.ui.UniversalLoadingActivity;
import com.lanmezo.universal.util.Utils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.util.Logger;

public abstract class Step {

	public interface WithSession {
		Session session();
	}

	/**
	 * Because this is an inner class, step() returns the enclosing Step instance, so listeners can
	 * tell which step changed state.
	 */
	public final class StateEvent {

		private final State state;

		private StateEvent(final State state) {
			this.state = state;
		}

		public State state() {
			return state;
		}

		public Step step() {
			return Step.this;
		}
	}

	private static final Logger logger = Logger.get("Step");
	/**
	 * Class name plus identity hash in hex, used only in log lines to tell instances apart.
	 */
	private final String tag = getClass().getName() + "@" + Integer.toHexString(hashCode());
	private State state = State.IDLE;
	private Scenario scenario;

	public State state() {
		return state;
	}

	public boolean is(State state) {
		return this.state == state;
	}

	public Scenario scenario() {
		return scenario;
	}

	/**
	 * The field is written before the event is posted, so listeners that call state() or is() see
	 * the new value.
	 */
	private void state(State state) {
		logger.d("state(%s, %s)", tag, state);
		this.state = state;
		Rtcc.instance().bus().post(new StateEvent(state));
	}

	protected final void bindService() {
		logger.d("bindService(%s)", tag);
		if (scenario == null) {
			return;
		}
		// When the scenario already holds a service, the callback runs right away on this thread;
		// otherwise the binding request is handed to the scenario.
		if (scenario.service != null) {
			onServiceConnected(scenario.service);
		} else {
			scenario.bindService();
		}
	}

	protected final boolean isServiceBound() {
		return scenario != null && scenario.service != null;
	}

	protected final void updateServiceNotification() {
		if (scenario != null && scenario.service != null) {
			scenario.service.updateNotification();
		}
	}

	protected final void unbindService() {
		logger.d("unbindService(%s)", tag);
		if (scenario == null) {
			return;
		}
		if (scenario.service == null) {
			// With no service to release, the disconnect callback is called directly, so
			// subclasses get it in both cases.
			onServiceDisconnected();
		} else {
			scenario.unbindService();
		}
	}

	/**
	 * Only an IDLE step starts, so a second call is ignored. ACTIVE is set before run, because
	 * finish returns early unless the state is ACTIVE; a success or failure called inside run
	 * would otherwise be lost.
	 */
	void _start(final Scenario scenario) {
		if (state != State.IDLE) {
			return;
		}
		this.scenario = scenario;
		logger.d("onBind(%s)", tag);
		onBind(scenario);
		state(State.ACTIVE);
		logger.d("run(%s)", tag);
		run();
	}

	void _resume() {
		if (is(State.ACTIVE)) {
			logger.d("resume(%s)", tag);
			resume();
		}
	}

	/**
	 * The default resume only opens the loading screen; subclasses override it to do more.
	 */
	protected void resume() {
		// Show loading page
		UniversalLoadingActivity.start(Universal.context());
	}

	void _interrupt() {
		if (is(State.ACTIVE)) {
			logger.d("interrupt(%s)", tag);
			interrupt();
		}
	}

	/**
	 * The default interrupt releases a bound service and then ends the step as a failure with no
	 * following steps.
	 */
	protected void interrupt() {
		if (isServiceBound()) {
			unbindService();
		}
		finish(false);
	}

	protected final void success(Step... followings) {
		logger.d("success(%s)", tag);
		finish(true, followings);
	}

	protected final void failure(String message) {
		logger.e(message);
		logger.e("failure(%s)", tag);
		finish(false);
	}

	protected final void failure(Step... followings) {
		logger.e("failure(%s)", tag);
		finish(false, followings);
	}

	private void finish(final boolean success, final Step... followings) {
		// This guard makes a second finish a no-op, for example a callback that arrives after
		// interrupt.
		if (state != State.ACTIVE) {
			return;
		}
		state(success ? State.SUCCESS : State.FAILURE);
		logger.d("onUnbind(%s)", tag);
		// Order matters: listeners see the final state first, then the subclass cleans up, and
		// only then does the scenario move on.
		onUnbind();
		if (this.scenario != null) {
			this.scenario.next(followings);
		}
	}

	protected boolean networkExpected() {
		if (!Utils.isNetworkAvailable(Universal.context())) {
			toastConnectionError(Rtcc.Error.NETWORK_ERROR);
			return false;
		}
		return true;
	}

	/**
	 * Only NETWORK_LOST, BAD_CREDENTIALS and NETWORK_ERROR show a toast; every other error is
	 * silent.
	 */
	protected void toastConnectionError(Rtcc.Error error) {
		switch (error) {
		case NETWORK_LOST:
			Utils.safeToast(Universal.context(), Toast.LENGTH_LONG, R.string.universal_connection_error_unavailable);
			break;
		case BAD_CREDENTIALS:
			Utils.safeToast(Universal.context(), Toast.LENGTH_LONG, R.string.universal_connection_error_authentication, 0);
			break;
		case NETWORK_ERROR:
			Utils.safeToast(Universal.context(), Toast.LENGTH_LONG, R.string.universal_connection_error_network, 0);
			break;
		default:
			break;
		}
	}

	protected abstract void onBind(Scenario scenario);

	protected abstract void run();

	@SuppressWarnings("unused")
	public void onServiceConnected(final ScenarioService service) { }

	@SuppressWarnings("unused")
	public void onServiceDisconnected() { }

	protected abstract void onUnbind();

	public enum State {
		IDLE, ACTIVE, SUCCESS, FAILURE
	}

}
