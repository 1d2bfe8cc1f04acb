package net.midanex.sdk;

import java.util.Arrays;

import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.platform.DeviceUtils;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

/**
 * Represents a meeting point; can be used to host meetings and to join meetings
 * <p>
 * <b class="label">CONCEPT</b> Meeting Points can be used by hosts and attendees
 * <p>
 * <b class="label">CONCEPT</b> Meeting Points can be shared privately by
 * inviting attendees. The relevant meeting point methods, on the host side, are
 * {@link #invite(String...)}, {@link #cancel(String)}, {@link #accept(String)}.
 */
public class MeetingPoint {

	// members

	private static final Logger log = Logger.get(Logger.Internal.MEETING_POINT);

	private final Rtcc rtcc;
	private final Native nativeInterface;
	private String id;
	/**
	 * Public and mutable, and read by the host/attendee precondition checks, so changing it
	 * changes which operations are allowed.
	 */
	public boolean isHost;

	// members managed by data-hooks:

	Status status = Status.CREATING;
	private Type type = Type.UNKNOWN;
	private String title;
	private String location;
	private int startTime;
	private int endTime;
	private Lock lock = Lock.UNKNOWN;
	private String hostUrl;
	private String attendeeUrl;

	// construction and initialization:

	/**
	 * Protected default constructor
	 * <p>
	 * This constructor is used when the id is already known.
	 */
	protected MeetingPoint(
			final Rtcc rtcc,
			final Native nativeInterface,
			final String id,
			final boolean isHost)
	{
		this.rtcc = rtcc;
		this.nativeInterface = nativeInterface;
		this.id = id;
		this.isHost = isHost;
		// An instance that starts with a known id skips CREATING and is immediately usable by the
		// status-checked operations.
		status = Status.CREATED;
	}

	/**
	 * Protect constructor
	 * <p>
	 * This constructor is used when the object is created based on known and validated configuration.
	 * <p>
	 * <b>IMPLEMENTATION DETAIL:</b> this constructor will create an object which has no identifier yet.
	 */
	protected MeetingPoint(
			final Rtcc rtcc,
			final Native aNative,
			final Config config)
	{
		this.rtcc = rtcc;
		this.nativeInterface = aNative;
		type = config.type;
		lock = Lock.DEFAULT;
		isHost = true;
		title = config.title;
		location = config.location;
		if (config instanceof Config.Scheduled) {
			Config.Scheduled c = (Config.Scheduled) config;
			endTime = c.endTime;
			startTime = c.startTime;
		}
	}

	/**
	 * Protected constructor that will only provide the given {@link #id}, but
	 * none of the other properties.
	 * <p>
	 * {@link #status} will be {@link Status#CREATED}.
	 */
	protected MeetingPoint(
			final Rtcc rtcc,
			final Native nativeInterface,
			final DataControl dataControl)
	{
		this.rtcc = rtcc;
		this.nativeInterface = nativeInterface;
		// Only the id is taken from the record. isHost keeps its default false, so the instance
		// acts as an attendee, and type stays UNKNOWN, so update(Config) is refused until details
		// arrive.
		id = dataControl.mpid;
		status = Status.CREATED;
	}

	/**
	 * @return parent {@link Rtcc} instance
	 */
	public Rtcc rtcc() {
		return rtcc;
	}

	// data hooks:

	void handle(final DataUrl rec) {
		if (rec == null) {
			return;
		}
		log.d(rec.toString());
		id = rec.mpid;
		hostUrl = rec.hostUrl;
		attendeeUrl = rec.attendeeUrl;
	}

	/**
	 * Overwrites id, title, location, start and end time and type with the record's values,
	 * including nulls inside the record. A null record is ignored.
	 */
	void handle(final DataDetails rec) {
		if (rec == null) {
			return;
		}
		log.d(rec.toString());
		id = rec.mpid;
		title = rec.title;
		location = rec.location;
		startTime = rec.startTime;
		endTime = rec.endTime;
		type = rec.type;
	}

	void updateStatus(Status status) {
		this.status = status;
	}

	/**
	 * Maps the lock code reported by the native layer: 10 is DEFAULT, 9 is AUTO_ACCEPT, 8 is
	 * LOCKED, and any other value, including 0 or a negative one, becomes UNKNOWN. These incoming
	 * codes are a separate number space from the Control values sent by lock(Lock), so they must
	 * not be swapped for Control.value.
	 */
	void updateLock(int lockStatus) {
		switch (lockStatus) {
		case 10:
			lock = Lock.DEFAULT;
			break;
		case 9:
			lock = Lock.AUTO_ACCEPT;
			break;
		case 8:
			lock = Lock.LOCKED;
			break;
		default:
			lock = Lock.UNKNOWN;
			break;
		}
	}

	// getter and 'trivial' functions:

	/**
	 * @return id of the MP
	 */
	public String id() {
		return id;
	}

	/**
	 * @return current status of this MP
	 */
	public Status status() {
		return status;
	}

	/**
	 * @return type of the MP
	 */
	public Type type() {
		return type;
	}

	/**
	 * @return title
	 */
	public String title() {
		return title;
	}

	/**
	 * @return location
	 */
	public String location() {
		return location;
	}

	/**
	 * @return start time
	 */
	public int startTime() {
		return startTime;
	}

	/**
	 * @return end time
	 */
	public int endTime() {
		return endTime;
	}

	/**
	 * @return url to join meeting point as host
	 */
	public String urlOfHost() {
		return hostUrl;
	}

	/**
	 * @return url to join meeting point as attendee
	 */
	public String urlOfAttendee() {
		return attendeeUrl;
	}

	/**
	 * @return the lock status of this MP, {@link Lock#UNKNOWN} for unknown / not
	 *         received yet
	 */
	public Lock lock() {
		return lock;
	}

	/**
	 * @return <code>true</code> if local client is host of this MP
	 */
	public boolean isHost() {
		return isHost;
	}

	/**
	 * @return <code>true</code> if local client is attendee of this MP
	 */
	public boolean isAttendee() {
		// Always the negation of isHost; there is no third role.
		return !isHost;
	}

	// public APIs:

	// Configuration:

	/**
	 * Updates title, location and, for scheduled meeting points, start and end time.
	 * The config type must match the type of this MP.
	 */
	public void update(final Config config) {
		if (log.d()) {
			log.d("update(%s)", config);
		}
		// Null config throws; every other failed precondition below only logs and returns without
		// sending anything.
		if (config == null) throw ExceptionFactory.nullPointer("[config] must not be null");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointHost(log, this)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		// A config cannot change the type of an existing meeting point; a mismatch is only logged
		// and nothing is sent. While type is still UNKNOWN, for example before any DataDetails
		// arrive on an id-only instance, every config is rejected.
		if (type != config.type) {
			log.e("Config type must be [%s] but is [%s]", type, config.type);
			return;
		}
		// Permanent and ad hoc meeting points carry no schedule, so 0 is sent for both start and
		// end time.
		if (config instanceof Config.Permanent || config instanceof Config.Adhoc) {
			nativeInterface.update(id, config.title, config.location, 0, 0);
		} else if (config instanceof Config.Scheduled) {
			nativeInterface.update(id, config.title, config.location,
				((Config.Scheduled) config).startTime, ((Config.Scheduled) config).endTime);
		}
	}

	// Controlling:

	/**
	 * This method will start asynchronous request of the {@link DataDetails} block.
	 */
	public void details() {
		log.d("details()");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointHost(log, this)) return;
		// Unlike the other controls, CREATING is also accepted here, so details may be requested
		// before the meeting point reaches CREATED.
		if (!Preconditions.checkMeetingPointStatusAny3(log, this, Status.CREATING, Status.HOSTED, Status.CREATED)) return;
		nativeInterface.get(id);
	}

	public void host() {
		log.d("host()");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointHost(log, this)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		nativeInterface.control(id, Control.HOST);
	}

	public void join() {
		log.d("join()");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointAttendee(log, this)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		nativeInterface.control(id, Control.JOIN);
	}

	public void join(final String hash) {
		log.d("join(%s)", hash);
		// The hash is validated before the connection and state checks, so a malformed hash throws
		// even when the call would otherwise be ignored.
		if (!Input.HASH.isValid(hash)) throw new IllegalArgumentException(String.format("[hash] must be [%s] but is [%s]", Input.HASH, hash));
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointAttendee(log, this)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		nativeInterface.control(id, Control.JOIN_WITH_HASH, hash);
	}

	public void list() {
		log.d("list()");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointHost(log, this)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		nativeInterface.control(id, Control.LIST);
	}

	// Invitation API:

	/**
	 * Provide a list of UIDs to invite to this MP.
	 * <p>
	 * UIDs must be valid.
	 * <p>
	 * @param uids the list of UIDs to send invitation to
	 */
	public void invite(final String... uids) {
		if (log.d()) {
			log.d("invite(%s)", Arrays.toString(uids));
		}
		// A null or empty varargs array is a programming error and throws, unlike the later
		// checks, which only log and return.
		if (Utils.isVarargsNullOrEmpty(uids)) throw ExceptionFactory.nullPointer("[uids] must not be null");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		// Invalid UIDs are removed by the filter rather than rejected, so a mix of valid and
		// invalid UIDs still invites the valid ones. Only a null or empty result stops the call,
		// and that is only logged.
		String invites[] = DeviceUtils.filterValidUids(uids, log);
		if (invites == null) {
			log.e("[uids] must not be null");
			return;
		}
		if (invites.length == 0) {
			log.e("[uids] must not be empty");
			return;
		}
		// One native request is sent per distinct valid UID: the filter drops duplicates.
		for (String uid : invites) {
			nativeInterface.control(id, Control.INVITE, uid);
		}
	}

	/**
	 * Accept an invitation from given UID.
	 * <p>
	 * UID must be valid.
	 * <p>
	 * @param uid the UID to accept invitation from
	 */
	public void accept(final String uid) {
		if (log.d()) {
			log.d("accept(%s)", uid);
		}
		// A null UID throws, while a non-null but invalid UID is only logged after the state
		// checks pass.
		if (uid == null) throw ExceptionFactory.nullPointer("[uid] must not be null");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		if (!Input.UID.isValid(uid)) {
			log.e("[uid] must be [%s] but is [%s]", Input.UID, uid);
			return;
		}
		nativeInterface.control(id, Control.ACCEPT, uid);
	}

	/**
	 * Deny or ignore invitation from given UID.
	 * <p>
	 * UID must be valid.
	 * <p>
	 * @param uid the UID to deny invitation from
	 */
	public void deny(final String uid) {
		if (log.d()) {
			log.d("deny(%s)", uid);
		}
		if (uid == null) throw ExceptionFactory.nullPointer("[uid] must not be null");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		if (!Input.UID.isValid(uid)) {
			log.e("[uid] must be [%s] but is [%s]", Input.UID, uid);
			return;
		}
		nativeInterface.control(id, Control.DENY, uid);
	}

	/**
	 * Cancels the invitation to all that are currently invited
	 */
	public void cancel() {
		log.d("cancel()");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		nativeInterface.control(id, Control.CANCEL);
	}

	/**
	 * Cancels the invitation to given UID.
	 * <p>
	 * UID must be valid.
	 * <p>
	 * @param uid the UID to cancel invitation to
	 */
	public void cancel(final String uid) {
		if (log.d()) {
			log.d("cancel(%s)", uid);
		}
		if (uid == null) throw ExceptionFactory.nullPointer("[uid] must not be null");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		if (!Input.UID.isValid(uid)) {
			log.e("[uid] must be [%s] but is [%s]", Input.UID, uid);
			return;
		}
		nativeInterface.control(id, Control.CANCEL, uid);
	}

	// Hosting API:

	/**
	 * Change lock status of the meeting point.
	 * <p>
	 * <b class="label">CONCEPT</b> The caller must be host of the meeting point.
	 * <p>
	 * This method will request asynchronous action.
	 * <p>
	 * @param lock the new lock status of the meeting
	 */
	public void lock(final Lock lock) {
		if (log.d()) {
			log.d("lock(%s)", lock);
		}
		if (lock == null) throw ExceptionFactory.nullPointer("[lock] must not be null");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointHost(log, this)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.HOSTED, Status.CREATED)) return;
		// UNKNOWN falls into the default branch and sends nothing, so requesting that lock state
		// is silently ignored after all checks pass.
		switch(lock) {
			case DEFAULT:
				nativeInterface.control(id, Control.DEFAULT);
				break;
			case AUTO_ACCEPT:
				nativeInterface.control(id, Control.AUTOACCEPT);
				break;
			case LOCKED:
				nativeInterface.control(id, Control.LOCK);
				break;
			default:
				break;
		}
	}

	/**
	 * No precondition checks are made here; they are left to the call creation.
	 */
	public void call() {
		rtcc.call().create(this, new Call.Parameters());
	}

	/**
	 * Initiate a call using this MP, using given {@link Call.Parameters}.
	 * <p>
	 * @param parameters
	 */
	public void call(final Call.Parameters parameters) {
		if (parameters == null) throw ExceptionFactory.nullPointer("[parameters] must not be null");
		rtcc.call().create(this, parameters);
	}

	/**
	 * Stops this currently hosted meeting point.
	 * <p>
	 * <b class="label">CONCEPT</b> The caller must be host of the meeting point
	 */
	public void stop() {
		// No status check is made here, so a stop request is sent in any status, provided the
		// client is connected and is the host.
		log.d("stop()");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointHost(log, this)) return;
		nativeInterface.control(id, Control.STOP);
	}

	// Persistence API:

	/**
	 * Deletes this meeting point.
	 * <p>
	 * <b class="label">CONCEPT</b> The caller must be host of the meeting point
	 */
	public void delete() {
		log.d("delete()");
		if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if (!Preconditions.checkMeetingPointHost(log, this)) return;
		if (!Preconditions.checkMeetingPointStatusAny2(log, this, Status.CREATED, Status.HOSTED)) return;
		nativeInterface.delete(id);
	}

	// constants:

	private enum Control {
		/**
		 * Each value is passed to the native layer as Control.value, so the numbers, not the
		 * declaration order, are what counts; JOIN_WITH_HASH is 17 although it is declared third.
		 * Changing a number changes the request the native layer receives.
		 */
		HOST(0),
		JOIN(1),
		JOIN_WITH_HASH(17),
		ACCEPT(2),
		DENY(3),
		CANCEL(4),
		STOP(5),
		INVITE(6),
		LOCK(7),
		AUTOACCEPT(8),
		DEFAULT(9),
		LIST(10);
		public final int value;
		Control(int value) {
			this.value = value;
		}
	}

	// data-classes:

	/**
	 * Contains a Meeting Point id and urls
	 */
	public static final class DataUrl {
		// Unique identifier for the Meeting Point.
		public final String mpid;
		// URL to be used by the Host.
		final String hostUrl;
		// URL to be used by the Attendees.
		final String attendeeUrl;
		
		protected DataUrl(String mpid, String hostUrl, String attendeeUrl) {
			this.mpid = mpid;
			this.hostUrl = hostUrl;
			this.attendeeUrl = attendeeUrl;
		}
		@Override
		public String toString() {
			return "DataUrl{" +
				"mpid='" + mpid + '\'' +
				", urlOfHost='" + hostUrl + '\'' +
				", attendeeUrl='" + attendeeUrl + '\'' +
				'}';
		}
	}

	static public final class DataDetails {
		// Unique identifier for the Meeting Point.
		public final String mpid;
		// the type of the MP
		final Type type;
		// the MP title/topic
		final String title;
		// the MP location
		final String location;
		// the start time
		final int startTime;
		// the end time
		final int endTime;

		protected DataDetails(
				String mpid,
				int mptype,
				String title,
				String location,
				int start,
				int endt)
		{
			this.mpid = mpid;
			this.title = title;
			this.location = location;
			startTime = start;
			endTime = endt;
			// Type code 1 is SCHEDULED and 2 is ADHOC; 0 and every unrecognised code fall back to
			// PERMANENT, so this field is never UNKNOWN.
			switch (mptype) {
			case 1:
				type = Type.SCHEDULED;
				break;
			case 2:
				type = Type.ADHOC;
				break;
			case 0: // --- intended-fallthrough
			default:
				type = Type.PERMANENT;
				break;
			}
		}
		@Override
		public String toString() {
			return "DataDetails{" +
				"mpid='" + mpid + '\'' +
				", type=" + type +
				", title='" + title + '\'' +
				", location='" + location + '\'' +
				", startTime=" + startTime +
				", endTime=" + endTime +
				'}';
		}
	}

	static public final class DataControl {
		// Unique identifier for the Meeting Point.
		public final String mpid;
		// Unique identifier for the Caller.
		public final String uid;
		// Display name for the Caller
		public final String displayname;
		protected DataControl(String mpid, String uid, String displayname) {
			this.mpid = mpid;
			this.uid = uid;
			this.displayname = displayname;
		}
		@Override
		public String toString() {
			return "DataControl{" +
				"mpid='" + mpid + '\'' +
				", uid='" + uid + '\'' +
				", displayname='" + displayname + '\'' +
				'}';
		}
	}
	
	/**
	 * Meeting point configuration
	 */
	static public class Config
	{
		public final Type type;
		public final String title;
		public final String location;

		/**
		 * Private, so instances come only from the adhoc, permanent and scheduled factories, each
		 * of which fixes the matching Type.
		 */
		private Config(
			final Type type,
			final String title,
			final String location)
		{
			this.type = type;
			this.title = title;
			this.location = location;
		}

		public static Adhoc adhoc(final String title, final String location) {
			return new Adhoc(title, location);
		}
		public static Permanent permanent(final String title, final String location) {
			return new Permanent(title, location);
		}
		/**
		 * Start and end time are stored as given; their order and range are not checked here.
		 */
		public static Scheduled scheduled(final String title, final String location, int startTime, int endTime) {
			return new Scheduled(title, location, startTime, endTime);
		}

		static public class Scheduled
				extends Config
		{
			public final int startTime;
			public final int endTime;

			private Scheduled(
				final String title,
				final String location,
				int startTime,
				int endTime)
			{
				super(Type.SCHEDULED, title, location);
				this.startTime = startTime;
				this.endTime = endTime;
			}
			@Override
			public String toString() {
				return "Scheduled{" +
					"type=" + type +
					", title='" + title + '\'' +
					", location='" + location + '\'' +
					", startTime=" + startTime +
					", endTime=" + endTime +
					'}';
			}
		}

		static public class Permanent
				extends Config
		{
			private Permanent(final String title, final String location) {
				super(Type.PERMANENT, title, location);
			}
			@Override
			public String toString() {
				return "Permanent{" +
					"type=" + type +
					", title='" + title + '\'' +
					", location='" + location + '\'' +
					'}';
			}
		}

		static public class Adhoc
				extends Config
		{
			 private Adhoc(final String title, final String location) {
				super(Type.ADHOC, title, location);
			}
			@Override
			public String toString() {
				return "Adhoc{" +
					"type=" + type +
					", title='" + title + '\'' +
					", location='" + location + '\'' +
					'}';
			}
		}
	}

	/**
	 * Represents the different lock states of a meeting point
	 */
	public enum Lock {
		UNKNOWN,
		DEFAULT,
		LOCKED,
		AUTO_ACCEPT
	}

	/**
	 * Represents the supported meeting point types
	 */
	public enum Type {
		UNKNOWN,
		ADHOC,
		PERMANENT,
		SCHEDULED
	}

	/**
	 * Represents the lifecycle of a meeting point
	 */
	public enum Status {
		/**
		 * Constructors that already know an id begin at CREATED instead.
		 */
		CREATING, // initial value
		CREATED,
		HOSTED, // meeting point is hosted
		STOPPED, // meeting point has been stopped
		DELETED, // meeting point has been deleted
	}

	// interface and native-interface:

	interface Native {
		void get(String key);
		void control(String key, Control type);
		void control(String key, Control type, String uid);
		void update(String key, String title, String location, int schedStart, int schedEnd);
		void delete(String key);
		/**
		 * Default implementation that forwards directly to the JNI bridge. The single-argument
		 * control variant passes a null uid.
		 */
		Native JNI = new Native() {
			@Override
			public void get(String key) {
				Jni.nGetMeetingPoint(key);
			}
			@Override
			public void control(String key, Control type) {
				Jni.nControlMeetingPoint(key, type.value, null);
			}
			@Override
			public void control(String key, Control type, String uid) {
				Jni.nControlMeetingPoint(key, type.value, uid);
			}
			@Override
			public void update(String key, String title, String location, int schedStart, int schedEnd) {
				Jni.nUpdateMeetingPoint(key, title, location, schedStart, schedEnd);
			}
			@Override
			public void delete(String key) {
				Jni.nDeleteMeetingPoint(key);
			}
		};
	}
}
