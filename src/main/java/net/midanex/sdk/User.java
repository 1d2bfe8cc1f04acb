package net.midanex.sdk;

import android.os.Bundle;

import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

/**
 * The user connected with {@link Rtcc#connect(Builder)}. There are three kinds of users, each
 * made by its builder:
 * <ul>
 * <li>{@link Internal}, from {@link #internal(String, String)}: a user of the application,
 * authenticated by a token; it may call any uid.</li>
 * <li>{@link SixDigits}, from {@link #sixDigits(String, String)}: a guest joining with a six
 * digits pin; it may only call its pin.</li>
 * <li>{@link External}, from {@link #external(String, String)}: a guest of the user with the
 * given uid; it may only call that uid.</li>
 * </ul>
 * Once connected, the user is bound to the {@link Rtcc} instance and its registration
 * {@link Status} is posted on the bus as a {@link RegistrationEvent}.
 */
public abstract class User {

    private static final Logger log = Logger.get(Logger.Internal.USER);

    /**
     * The registration status of a user; the data channel, presence, roster and ACD modules
     * require {@link #REGISTERED}.
     */
    public enum Status {
        NOT_REGISTERED,
        REGISTERED,
        ALREADY_REGISTERED
    }

    private final String appid;
    private final String hap;
    private final Bundle extras;
    /**
     * These four fields change after construction through engine callbacks and are read from
     * application threads. They are volatile so each thread sees the latest write.
     */
    private volatile String displayName;
    private volatile String ip;
    private volatile Status status = Status.NOT_REGISTERED;
    private volatile Rtcc rtcc;

    User(final Builder<?, ?> builder) {
        this.appid = builder.appid;
        this.hap = builder.hap;
        this.displayName = builder.displayName;
        // A shallow copy, so later puts on the builder's bundle do not reach this user.
        this.extras = new Bundle(builder.extras);
    }

    //--- Builders

    /**
     * Builds the user described by the builder.
     */
    public static <U extends User> U with(final Builder<U, ?> builder) {
        // build() is package-private, so this is the public way to get a user from a builder.
        return builder.build();
    }

    public static Internal.Builder internal(final String appid, final String token) {
        return new Internal.Builder(appid, token);
    }

    public static SixDigits.Builder sixDigits(final String appid, final String pin) {
        return new SixDigits.Builder(appid, pin);
    }

    public static External.Builder external(final String appid, final String uid) {
        return new External.Builder(appid, uid);
    }

    //--- Getters

    public String appid() {
        return appid;
    }

    /**
     * @return the path appended to the HAP address, or null for the default one
     */
    public String hap() {
        return hap;
    }

    /**
     * @return a copy of the builder's extras, free for the application's use
     */
    public Bundle extras() {
        // Returns the stored bundle itself, so changes by the caller stay on this user.
        return extras;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * @return the public IP address the server sees for this device, or null until known
     */
    public String ip() {
        return ip;
    }

    public Status status() {
        return status;
    }

    /**
     * @return the {@link Rtcc} instance this user is connected to, or null while not bound
     */
    public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * @return the session id the engine gives this connection, or null while not bound
     */
    public String sid() {
        // The engine session is read only while bound. After onUnbind() this returns null without
        // calling the engine.
        return rtcc == null ? null : Jni.nGetSid();
    }

    //--- Engine callbacks

    /**
     * The connection to the server is up.
     */
    void onBind(final Rtcc rtcc) {
        log.d("onBind()");
        this.rtcc = rtcc;
    }

    /**
     * The connection is torn down: the user is no longer registered.
     */
    void onUnbind() {
        log.d("onUnbind()");
        // rtcc is cleared before the status reset. A registration arriving after this still stores
        // its status but is not posted.
        this.rtcc = null;
        this.status = Status.NOT_REGISTERED;
    }

    /**
     * The display name given by the server, which overrides the one of the builder.
     */
    void displayName(final String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sends the display name of the builder to the server.
     */
    void updateDisplayName() {
        // With no display name the server is left untouched. A name set earlier by
        // displayName(String) is sent as well.
        if (displayName != null) {
            if (log.d()) log.d("updateDisplayName(%s)", displayName);
            Jni.nSetDisplayName(displayName);
        }
    }

    void ip(final String ip) {
        this.ip = ip;
    }

    /**
     * Stores the registration state (0 NOT_REGISTERED, which the engine calls UNREGISTERED,
     * 1 REGISTERED, 2 ALREADY_REGISTERED) and posts it with the roster length as a
     * {@link RegistrationEvent}.
     */
    void handleRegistration(final int state, final int rosterLength) {
        final Status newStatus;
        switch (state) {
            case 0:
                newStatus = Status.NOT_REGISTERED;
                break;
            case 1:
                newStatus = Status.REGISTERED;
                break;
            case 2:
                newStatus = Status.ALREADY_REGISTERED;
                break;
            // Unknown states return before the store, so status keeps its previous value and no
            // event is posted.
            default:
                log.w("handleRegistration(state=%d) Unknown state", state);
                return;
        }
        // The status is stored even when unbound, so status() stays current without a bus.
        this.status = newStatus;
        // Read once into a local so an onUnbind() between the null check and the post cannot cause
        // a null dereference.
        final Rtcc rtcc = this.rtcc;
        if (rtcc == null) {
            log.w("handleRegistration(%s) but the user is not bound", newStatus);
            return;
        }
        rtcc.bus.post(new RegistrationEvent(newStatus, rosterLength));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "appid='" + appid + '\'' +
                ", displayName='" + displayName + '\'' +
                ", status=" + status +
                '}';
    }

    //--- Builder

    /**
     * Describes the user to connect; pass it to {@link Rtcc#connect(Builder)}.
     *
     * @param <U> the kind of user it builds
     * @param <B> the builder itself, returned by its setters
     */
    public static abstract class Builder<U extends User, B extends Builder<U, B>> {
        /**
         * Package-private so the User constructors read the fields directly, without getters.
         */
        final String appid;
        String hap;
        String displayName;
        final Bundle extras = new Bundle();

        Builder(final String appid) {
            this.appid = appid;
        }

        /**
         * @param hap the path appended to the HAP address, to reach another platform
         */
        public B hap(final String hap) {
            this.hap = hap;
            return self();
        }

        public B displayName(final String displayName) {
            this.displayName = displayName;
            return self();
        }

        /**
         * @return extras copied into the user, free for the application's use
         */
        public Bundle extras() {
            // The builder's own bundle, filled in place; it is copied when the user is built.
            return extras;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            // The unchecked cast holds only while each subclass passes itself as B, as the three
            // nested builders do.
            return (B) this;
        }

        /**
         * Package-private so users are built only through with() or the SDK.
         */
        abstract U build();
    }

    //--- Kinds of users

    /**
     * A user of the application, authenticated by a token.
     */
    public static final class Internal extends User {
        private final String token;

        private Internal(final Builder builder) {
            super(builder);
            this.token = builder.token;
        }

        public String token() {
            return token;
        }

        public static final class Builder extends User.Builder<Internal, Builder> {
            private final String token;

            Builder(final String appid, final String token) {
                super(appid);
                this.token = token;
            }

            @Override
            Internal build() {
                return new Internal(this);
            }
        }
    }

    /**
     * A guest joining with a six digits pin. The suffix tells apart the devices using the same pin.
     */
    public static final class SixDigits extends User {
        private final String pin;
        private final String suffix;

        private SixDigits(final Builder builder) {
            super(builder);
            this.pin = builder.pin;
            // The suffix is validated here, at build time; the builder stores whatever was passed.
            this.suffix = Utils.safeSuffix(builder.suffix);
        }

        public String pin() {
            return pin;
        }

        public String suffix() {
            return suffix;
        }

        public static final class Builder extends User.Builder<SixDigits, Builder> {
            private final String pin;
            private String suffix;

            Builder(final String appid, final String pin) {
                super(appid);
                this.pin = pin;
            }

            /**
             * @param suffix letters and digits; any other value is replaced by a random suffix
             */
            public Builder suffix(final String suffix) {
                // Stored as given; validation is deferred to the SixDigits constructor.
                this.suffix = suffix;
                return this;
            }

            @Override
            SixDigits build() {
                return new SixDigits(this);
            }
        }
    }

    /**
     * A guest of the user with the given uid, which it may call. The suffix tells apart the guests
     * of the same uid.
     */
    public static final class External extends User {
        private final String uid;
        private final String suffix;

        private External(final Builder builder) {
            super(builder);
            this.uid = builder.uid;
            // Validated at build time, like the SixDigits suffix.
            this.suffix = Utils.safeSuffix(builder.suffix);
        }

        public String uid() {
            return uid;
        }

        public String suffix() {
            return suffix;
        }

        public static final class Builder extends User.Builder<External, Builder> {
            private final String uid;
            private String suffix;

            Builder(final String appid, final String uid) {
                super(appid);
                this.uid = uid;
            }

            /**
             * @param suffix letters and digits; any other value is replaced by a random suffix
             */
            public Builder suffix(final String suffix) {
                // Stored as given; the External constructor validates it.
                this.suffix = suffix;
                return this;
            }

            @Override
            External build() {
                return new External(this);
            }
        }
    }
}
