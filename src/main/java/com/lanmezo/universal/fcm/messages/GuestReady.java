/*
 * FCM payload reporting that a guest is ready, carrying the pincode, usecase id, guest uid, RTCC
 * token and case report id under their JSON names. It can be matched to an agent Code or to
 * another GuestReady by pincode and usecase id, and it is Parcelable so it can be passed between
 * Android components.
 */
package com.lanmezo.universal.fcm.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.moshi.Json;

public class GuestReady implements Parcelable {
    public static final String KEY = "guest-ready";


    @Json(name = "pincode")
    private String pincode;
    @Json(name = "usecase")
    private int usecaseId;
    @Json(name = "guest-uid")
    private String guestUid;
    @Json(name = "rtcc-token")
    private String rtccToken;
    @Json(name = "case-report-id")
    private String caseReportId;

    public int usecaseId() {
        return usecaseId;
    }

    public String pincode() {
        return pincode;
    }

    public String guestUid() {
        return guestUid;
    }

    public String rtccToken() {
        return rtccToken;
    }

    public String caseReportId() {
        return caseReportId;
    }

    /**
     * to know whether this code relates to this message
     *
     * @return true if pincode and usecase id matches
     */
    public boolean correspondsTo(com.lanmezo.universal.agent.Code code) {
        if (code == null) {
            return false;
        }
        // The usecase id is compared as its decimal string, so usecaseId 42 matches a code whose
        // usecaseId() is "42".
        return pincode.equals(code.value()) && String.valueOf(usecaseId).equals(code.usecaseId());
    }

    /**
     * to know whether this message relates to another message
     *
     * @return true if pincode and usecase id matches
     */
    public boolean correspondsTo(GuestReady readiness) {
        if (readiness == null) {
            return false;
        }
        // Here both ids are ints, so they are compared directly; guest uid and tokens play no part
        // in the match.
        return this.pincode.equals(readiness.pincode) && this.usecaseId == readiness.usecaseId;
    }

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<GuestReady> CREATOR = new Creator<GuestReady>() {
        @Override
        public GuestReady createFromParcel(Parcel source) {
            return new GuestReady(source);
        }

        @Override
        public GuestReady[] newArray(int size) {
            return new GuestReady[size];
        }
    };

    /**
     * Leaves every field at its default; this no-argument constructor is what Moshi uses before
     * filling fields from JSON.
     */
    public GuestReady()
  {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor: pincode, usecase
        // id, guest uid, RTCC token, case report id.
        dest.writeString(this.pincode);
        dest.writeInt(this.usecaseId);
        dest.writeString(this.guestUid);
        dest.writeString(this.rtccToken);
        dest.writeString(this.caseReportId);
    }

    protected GuestReady(Parcel in) {
        this.pincode = in.readString();
        this.usecaseId = in.readInt();
        this.guestUid = in.readString();
        this.rtccToken = in.readString();
        this.caseReportId = in.readString();
    }
}
