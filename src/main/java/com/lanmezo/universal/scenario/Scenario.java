package com.lanmezo.universal.scenario;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lanmezo.universal.Universal;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.util.Logger;

/**
 * An ordered chain of steps run one at a time, with a one-way lifecycle IDLE, ACTIVE, then ENDED.
 * A step that finishes naming followers hands over to them in place of the rest of the chain; a
 * step that succeeds with none hands over to the rest, and one that fails with none ends the
 * scenario. While a step needs it, the scenario keeps ScenarioService bound, and every status
 * change is posted on the Rtcc bus as a StatusEvent.
 */
public class Scenario {

	/**
	 * Set by the call step for the current session role: an ATTENDEE only takes pointer and drawing
	 * commands on the inband data channel and sends none.
	 */
	public static boolean ignoreAndFilterInbandDatachannel;

	public enum Status {
		IDLE, ACTIVE, ENDED
	}

	public final class StatusEvent {

		private final Status status;

		private StatusEvent(final Status status) {
			this.status = status;
		}

		public Status status() {
			return status;
		}

		public Scenario scenario() {
			return Scenario.this;
		}
	}

	public static Scenario with(Step... steps) {
		return new Scenario(steps);
	}

	private static final Logger logger = Logger.get("Scenario");
	/**
	 * The identity hash tells scenarios apart in the logs.
	 */
	private final String tag = getClass().getName() + "@" + Integer.toHexString(hashCode());
	private final Deque<Step> pending = new ArrayDeque<>();
	private Status status = Status.IDLE;
	private Step step;
	private boolean binding;
	ScenarioService service;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			logger.d("onServiceConnected(%s)", tag);
			// The flag is cleared before the step is told, so a bindService from the step sees the
			// service as already held.
			binding = false;
			service = ((ScenarioService.Binder) binder).service();
			final Step step = Scenario.this.step;
			// Only an active step is handed the service. A finished step left as current gets
			// nothing.
			if (step != null && step.is(Step.State.ACTIVE)) {
				step.onServiceConnected(service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service process died; the step is told as for an unbind.
			logger.d("onServiceDisconnected(%s)", tag);
			service = null;
			final Step step = Scenario.this.step;
			if (step != null) {
				step.onServiceDisconnected();
			}
		}
	};

	private Scenario(Step... steps) {
		add(steps);
	}

	/**
	 * Null steps are skipped, so a step factory that found nothing to do leaves no gap.
	 */
	private void add(Step... steps) {
		if (steps == null) {
			return;
		}
		// Walking backwards with addFirst keeps the given order ahead of what is pending: pending
		// [C] plus add(A, B) gives [A, B, C].
		for (int i = steps.length - 1; i >= 0; i--) {
			if (steps[i] != null) {
				pending.addFirst(steps[i]);
			}
		}
	}

	public Step step() {
		return step;
	}

	public Status status() {
		return status;
	}

	public boolean is(Status status) {
		return this.status == status;
	}

	private void status(Status status) {
		logger.d("status(%s, %s)", tag, status);
		this.status = status;
		Rtcc.instance().bus().post(new StatusEvent(status));
	}

	public void start() {
		// A scenario starts only once; after ENDED it cannot run again.
		if (status != Status.IDLE) {
			return;
		}
		status(Status.ACTIVE);
		next();
	}

	public void interrupt() {
		if (status != Status.ACTIVE) {
			return;
		}
		final Step step = this.step;
		// An active step is interrupted and finishes itself. Without one, the scenario ends at
		// once.
		if (step != null && step.is(Step.State.ACTIVE)) {
			step._interrupt();
		} else {
			end();
		}
	}

	public void resume() {
		final Step step = this.step;
		if (status == Status.ACTIVE && step != null) {
			step._resume();
		}
	}

	/**
	 * Called by the current step once it has finished. Followers replace the rest of the chain;
	 * without followers a step that succeeded hands over to the rest of the chain, and one that
	 * failed ends the scenario.
	 */
	void next(Step... followings) {
		if (status != Status.ACTIVE) {
			return;
		}
		final Step finished = this.step;
		final boolean hasFollowings = followings != null && followings.length > 0;
		// A failed step with followers also drops the rest, and the followers run. Without
		// followers, the cleared chain makes next() end the scenario.
		if (hasFollowings || (finished != null && finished.is(Step.State.FAILURE))) {
			pending.clear();
		}
		add(followings);
		next();
	}

	private void next() {
		final Step step = pending.pollFirst();
		this.step = step;
		// An exhausted chain ends the scenario, which also releases the service.
		if (step == null) {
			end();
			return;
		}
		logger.d("next(%s, %s)", tag, step);
		step._start(this);
	}

	private void end() {
		// The service is released before ENDED is posted, so listeners of the event already see it
		// unbound.
		if (service != null || binding) {
			unbindService();
		}
		status(Status.ENDED);
	}

	void bindService() {
		if (service != null || binding) {
			return;
		}
		final Context context = Universal.context();
		// When binding fails, the flag stays false, so a later call tries again.
		binding = context.bindService(new Intent(context, ScenarioService.class), connection, Context.BIND_AUTO_CREATE);
		if (!binding) {
			logger.e("Unable to bind %s", ScenarioService.class.getName());
		}
	}

	/**
	 * The current step is told of the disconnection here, since unbinding does not call the
	 * connection back.
	 */
	void unbindService() {
		if (service == null && !binding) {
			return;
		}
		Universal.context().unbindService(connection);
		// Both flags are cleared so a later bindService binds afresh.
		binding = false;
		service = null;
		final Step step = this.step;
		if (step != null) {
			step.onServiceDisconnected();
		}
	}

	@Override
	public String toString() {
		return "Scenario{" +
				"status=" + status +
				", step=" + step +
				", pending=" + Arrays.toString(pending.toArray()) +
				'}';
	}
}
