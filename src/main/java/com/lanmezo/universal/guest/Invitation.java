package com.lanmezo.universal.guest;

import android.text.TextUtils;

import com.squareup.moshi.Json;

/**
 * Invitation details fetched by the guest user. An invitation refers
 * to a given conference that contains the meeting to use in the configuration and may expire.
 */
public class Invitation {

    @Json(name = "conferenceInvitation")
    private Data data;

    @Json(name = "conferences")
    private Conference conferences[];

    @Json(name = "members")
    private Member members[];

    private static class Data {

        @Json(name = "id")
        int id;

        @Json(name = "conference")
        int conferenceId;

        @Json(name = "suffix")
        String suffix;
    }

    public static class Conference {

        @Json(name = "id")
        int id;

        @Json(name = "mpi")
        String mpi;

        @Json(name = "host")
        int hostId;

        @Json(name = "expired")
        String expired;

        @Json(name = "case_id")
        String caseReportId;
    }

    private static class Member {

        @Json(name = "id")
        int id;

        @Json(name = "login")
        String login;
    }

    /**
     * Returns the conference object referenced by this invitation, if any.
     * @return the conference object, or null if not available
     */
    public Conference conference() {
        // Assumes "conferenceInvitation" was present; a body without it throws a
        // NullPointerException here.
        int conferenceId = this.data.conferenceId;
        Conference[] conferences = this.conferences;

        if (conferences == null || conferences.length == 0) {
            return null;
        }

        // Returns the first conference whose id matches; duplicates after it are ignored.
        for (Conference conference : this.conferences) {
            if (conference.id == conferenceId) {
                return conference;
            }
        }

        return null;
    }

    /**
     * Returns whether the invitation is considered has already expired or not.
     * @return true if expired, else false
     */
    public boolean isExpired() {
        // Any non-empty "expired" value counts as expired, and a missing conference counts as
        // expired too.
        return conference() == null || !TextUtils.isEmpty(conference().expired);
    }

    /**
     * Returns the mpi referenced by this invitation object.
     * @return a mpi or null if not available
     */
    public String mpi() {
        Conference conference = conference();
        return conference != null ? conference.mpi : null;
    }

    /**
     * Returns the suffix contained in this invitation.
     * @return the suffix value
     */
    public String suffix() {
        // Like conference(), this needs data to be non-null.
        return this.data.suffix;
    }

    /**
     * Returns the caseReportId attached to this invitation
     * @return caseId or null if not available
     */
    public String caseReportId() {
        Conference conference = conference();
        return conference != null ? conference.caseReportId : null;
    }

    /**
     * Returns the UID referenced by this invitation.
     * @return the UID or null
     */
    public String uid() {
        Conference conference = conference();
        if (conference == null) {
            return null;
        }

        int hostId = conference.hostId;
        // members is not null-checked, so a body without "members" throws here once a conference
        // was found.
        for (Member member : members) {
            if (member.id == hostId) {
                return member.login;
            }
        }

        return null;
    }
}
