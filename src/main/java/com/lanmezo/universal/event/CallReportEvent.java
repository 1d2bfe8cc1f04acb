/*
 * Call event reporting a call's duration, active duration and end reason, each read live from the
 * wrapped Call on every access rather than captured at construction. An optional Session can be
 * attached.
 */
package com.lanmezo.universal.event;

import com.lanmezo.universal.model.Session;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.call.CallEvent;

public class CallReportEvent extends CallEvent {
    private final Session session;

    public CallReportEvent(Call call) {
        super(call);
        // This constructor leaves session null, so callers of session() must handle null.
        this.session = null;
    }
    public CallReportEvent(Call call, Session session) {
        super(call);
        this.session = session;
    }

    public long duration() { return call.duration(); }

    public long activeDuration() { return call.activeDuration(); }

    public Call.EndReason result() { return call.endReason(); }

    public Session session() {
        return session;
    }

    /**
     * Identifies the call by id only and leaves the session out.
     */
    @Override
    public String toString() {
        return "CallReportEvent{" +
                "call=" + call.id() +
                ", duration=" + duration() +
                ", activeDuration=" + activeDuration() +
                ", result=" + result() +
                '}';
    }
}
