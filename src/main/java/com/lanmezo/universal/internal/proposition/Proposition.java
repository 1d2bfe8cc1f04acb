/*
 * Holds one proposition decoded from JSON through Moshi: its id, parent id, guest uid, lifecycle
 * state and two lists of name/value pairs. It is Parcelable so it can travel in a Bundle. fromJson
 * decodes only when the usecase carries a proposition template, and then attaches that template to
 * the result. The template and the accepted and denied flags are transient and never written to
 * the parcel. A copy rebuilt from JSON alone or from a parcel therefore has a null template and
 * both flags false.
 */
package com.lanmezo.universal.internal.proposition;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.model.StreamInfo;
import com.lanmezo.universal.model.Moshi;
import com.squareup.moshi.Json;

public class Proposition implements Parcelable {
    @Json(name = "usecase_proposition")
    int parentId;
    @Json(name = "id")
    String id;
    @Json(name = "guest_uid")
    String guestUid;
    @Json(name = "state")
    State state;
    @Json(name = "regular_fields")
    KeyValuePair[] fields;
    @Json(name = "extra_fields")
    KeyValuePair[] extras;

    /**
     * Set only by fromJson after decoding; the dialog treats a null template as an invalid state
     * and dismisses itself.
     */
    transient StreamInfo template;
    /**
     * Local flags set after server replies, not part of the JSON or the parcel, so they live only
     * as long as this instance.
     */
    transient boolean isAccepted;
    transient boolean isDenied;

    public String id() {
        return this.id;
    }

    /**
     * Identity comparison is enough because enum constants are singletons; a proposition whose
     * state is null matches only is(null).
     */
    public boolean is(State state) {
        return this.state == state;
    }

    /**
     * Returns null without parsing when the usecase or its template is missing, and also when
     * Moshi yields null; otherwise the decoded object shares the usecase's template reference.
     */
    public static Proposition fromJson(String json, Usecase usecase) {
        if (usecase == null) {
            return null;
        }

        StreamInfo template = usecase.propositionTemplate;
        if (template == null) {
            return null;
        }

        Proposition proposition = Moshi.fromJson(Proposition.class, json);
        if (proposition != null) {
            proposition.template = template;
        }
        return proposition;
    }

    public enum State {
        @Json(name = "created")
        CREATED,
        @Json(name = "accepted")
        ACCEPTED,
        @Json(name = "canceled")
        CANCELED,
        @Json(name = "deleted")
        DELETED,
    }

    public Proposition() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the parcel constructor exactly: id, parentId, guestUid, fields,
     * extras, state. State goes out as its ordinal, with -1 for null, so reordering or inserting
     * State constants changes what an existing parcel decodes to.
     */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.parentId);
        dest.writeString(this.guestUid);
        dest.writeTypedArray(this.fields, flags);
        dest.writeTypedArray(this.extras, flags);
        dest.writeInt(this.state == null ? -1 : this.state.ordinal());
    }

    protected Proposition(android.os.Parcel in) {
        this.id = in.readString();
        this.parentId = in.readInt();
        this.guestUid = in.readString();
        this.fields = in.createTypedArray(KeyValuePair.CREATOR);
        this.extras = in.createTypedArray(KeyValuePair.CREATOR);
        // Reverses the -1 sentinel; for example, 1 maps to ACCEPTED and -1 maps back to null.
        int tmpState = in.readInt();
        this.state = tmpState == -1 ? null : State.values()[tmpState];
    }

    public static final Parcelable.Creator<Proposition> CREATOR = new Parcelable.Creator<Proposition>() {
        @Override
        public Proposition createFromParcel(android.os.Parcel source) {
            return new Proposition(source);
        }

        @Override
        public Proposition[] newArray(int size) {
            return new Proposition[size];
        }
    };

    /**
     * One name/value entry, parceled as key then value, in the same order its constructor reads
     * them.
     */
    static class KeyValuePair implements Parcelable {
        @Json(name = "name")
        String key;
        @Json(name = "value")
        String value;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(android.os.Parcel dest, int flags) {
            dest.writeString(this.key);
            dest.writeString(this.value);
        }

        public KeyValuePair() {
        }

        protected KeyValuePair(android.os.Parcel in) {
            this.key = in.readString();
            this.value = in.readString();
        }

        public static final Parcelable.Creator<KeyValuePair> CREATOR = new Parcelable.Creator<KeyValuePair>() {
            @Override
            public KeyValuePair createFromParcel(android.os.Parcel source) {
                return new KeyValuePair(source);
            }

            @Override
            public KeyValuePair[] newArray(int size) {
                return new KeyValuePair[size];
            }
        };
    }
}
