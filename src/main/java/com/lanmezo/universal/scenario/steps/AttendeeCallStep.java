/*
 * Call step for a guest that joins a known meeting point as attendee, using the mpi from the
 * session config. The factory returns null when the config has no mpi. An ACCEPT request starts
 * the call, and any meeting point error interrupts the step.
 */
package com.lanmezo.universal.scenario.steps;

import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

public class AttendeeCallStep extends CallStep {

    private static final String TAG = "AttendeeCallStep";
    private final String mpid;

    static AttendeeCallStep with(Session session) {
        final String mpid = session.config.mpi();
        return mpid == null ? null : new AttendeeCallStep(session, mpid);
    }

    private AttendeeCallStep(Session session, String mpid) {
        super(session);
        this.mpid = mpid;
    }

    @Override
    protected void execute() {
        Log.d(TAG, "execute() called");
        // join meeting point
        rtcc.meetingPoint().asAttendee(mpid).join();
    }

    @Event
    public void onMeetingPointErrorEvent(final ErrorEvent event) {
        Universal.logger().e("onMeetingPointErrorEvent");
        interrupt();
    }

    @Event
    public void onMeetingPointRequestEvent(final RequestEvent event) {
        // Only ACCEPT is handled; INVITE and every other request type are ignored here.
        switch (event.type()) {
            case ACCEPT:
                call(event.meetingPoint());
                break;
        }
    }
}
