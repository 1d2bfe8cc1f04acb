/*
 * Holds at most one current Scenario and serialises start, interrupt, resume and bus callbacks on
 * a private lock. The constructor subscribes this object to the Rtcc bus, so the reference is
 * cleared when the current scenario posts ENDED. start refuses to replace a scenario that is still
 * running and resumes it instead.
 */
package com.lanmezo.universal.scenario;

import android.content.Context;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

public class UniversalScenario {

	private static final Logger logger = Logger.get("UniversalScenario");
	private final Object lock = new Object();
	private Scenario scenario;

	public UniversalScenario(final Context context) {
		Rtcc.instance().bus().register(this);
	}

	/**
	 * Formats a null-safe class@hash label for log messages.
	 */
	private static String print(final Scenario scenario) {
		return scenario == null ? null :scenario.getClass().getName() + "@" + Integer.toHexString(scenario.hashCode());
	}

	public Scenario get() {
		return scenario;
	}

	public Step step() {
		return scenario == null ? null :scenario.step();
	}

	public Scenario.Status status() {
		// With no current scenario the status is reported as IDLE.
		return scenario != null ? scenario.status() : Scenario.Status.IDLE;
	}

	public boolean is(final Scenario.Status status) {
		return status() == status;
	}

	/**
	 * The new scenario must itself be IDLE. A current scenario that is IDLE or ENDED is replaced;
	 * an ACTIVE one is kept and resumed, and the new one is dropped without being started.
	 */
	public void start(final Scenario scenario) {
		synchronized (lock) {
			logger.d("start(%s)", print(scenario));
			Utils.checkNotNull(scenario, "scenario");
			if (scenario.status() != Scenario.Status.IDLE) {
				logger.e("Scenario must be in [%s] status to be started, but was [%s]", Scenario.Status.IDLE, scenario.status());
				return;
			}
			final Scenario current = this.scenario;
			if (current != null) {
				switch (current.status()) {
				case IDLE:
				case ENDED:
					logger.d("Replacing [%s] with [%s]", print(current), print(scenario));
					break;
				case ACTIVE:
					logger.e("Can't start a new Scenario while another Scenario is currently running...");
					current.resume();
					return;
				}
			}
			this.scenario = scenario;
			scenario.start();
		}
	}

	public void interrupt() {
		synchronized (lock) {
			logger.i("interrupt()");
			{
				final Scenario scenario = this.scenario;
				if (scenario != null) {
					scenario.interrupt();
				}
			}
		}
	}

	public void resume() {
		synchronized (lock) {
			logger.i("resume()");
			{
				final Scenario scenario = this.scenario;
				if (scenario != null && scenario.is(Scenario.Status.ACTIVE)) {
					scenario.resume();
				}
			}
		}
	}

	@Event
	public void onScenarioStatusEvent(final Scenario.StatusEvent statusEvent) {
		synchronized (lock) {
			switch (statusEvent.status()) {
			case ACTIVE:
				break;
			case ENDED:
				// The reference is cleared only when the ended scenario is the current one, so a
				// late ENDED from a scenario that was already replaced does not drop its newer
				// successor.
				if (scenario == statusEvent.scenario()) {
					scenario = null;
				}
				break;
			default:
				break;
			}
		}
	}

}
