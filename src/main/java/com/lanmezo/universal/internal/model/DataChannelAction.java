/*
 * Maps each in-band data-channel command to its wire text: a fixed base beginning "RTCC",
 * optionally followed by an argument built from a format string. The send overloads build the
 * bytes and pass them to a DataChannelModule, either the one given or the one from
 * Rtcc.instance(). They return false when the global Scenario flag filters in-band traffic or the
 * send fails. valueOf works the other way: it matches a received payload against the constants in
 * declaration order and hands back any trailing argument through an ArgumentHolder.
 */
package com.lanmezo.universal.internal.model;

import com.lanmezo.universal.scenario.Scenario;

import java.util.Locale;

import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Rtcc;

public enum DataChannelAction {
	/**
	 * Some base names repeat across constants (POINTER and POINTER2 share "RTCCPTR"), and valueOf
	 * returns the earlier one, so decoding never yields the later twin. Example: POINTER.send(16,
	 * 32) formats "%04X%04X" into "RTCCPTR00100020".
	 */
	POINTER("RTCCPTR", "%04X%04X"), DRAW("RTCCDRAW", "%04X%04X"), DROP("RTCCDROP", "%04X%04X"), POINTER2("RTCCPTR", "%04X%04X|%02X|%02X"), DRAW2("RTCCDRAW", "%04X%04X|%02X|%02X"), DROP2("RTCCDROP", "%04X%04X|%02X|%02X"), ERASE("RTCCERASE"), TORCH_AVAILABLE("RTCCTORCHAVAILABLE"), TORCH_UNAVAILABLE("RTCCTORCHUNAVAILABLE"), START_LIGHT("RTCCSTARTLIGHT"), STARTED_LIGHT("RTCCSTARTEDLIGHT"), STOP_LIGHT("RTCCSTOPLIGHT"), STOPPED_LIGHT("RTCCSTOPPEDLIGHT"), START_MUTE("RTCCSTARTMUTE"), STARTED_MUTE("RTCCSTARTEDMUTE"), STOP_MUTE("RTCCSTOPMUTE"), STOPPED_MUTE("RTCCSTOPPEDMUTE"), CHANGED_SOUND_TO_SPEAKER("RTCCLOUDSPEAKER"), CHANGED_SOUND_TO_HEADSET("RTCCEARSPEAKER"), START_HOLD("RTCCSTARTHOLD"), STARTED_HOLD("RTCCSTARTEDHOLD"), STOP_HOLD("RTCCSTOPHOLD"), STOPPED_HOLD("RTCCSTOPPEDHOLD"), START_CAMERA("RTCCSTARTCAMERA"), STARTED_CAMERA("RTCCSTARTEDCAMERA"), STOP_CAMERA("RTCCSTOPCAMERA"), STOPPED_CAMERA("RTCCSTOPPEDCAMERA"), SET_CAMERA_FRONT("RTCCSETCAMERAFRONT"), SETTED_CAMERA_FRONT("RTCCSETTEDCAMERAFRONT"), SET_CAMERA_REAR("RTCCSETCAMERAREAR"), SETTED_CAMERA_REAR("RTCCSETTEDCAMERAREAR"), ZOOM_CAMERA("RTCCZOOMCAMERA", "%04X"), ZOOMED_CAMERA("RTCCZOOMEDCAMERA", "%04X"), FOCUS("RTCCFOCUS"), START_LOCATION("RTCCSTARTLOCATION"), LOCATION("RTCCLOCATION", "%.6f:%.6f|%s|%d"), STOP_LOCATION("RTCCSTOPLOCATION"), LOCATION_POPUP_ACCEPT("RTCCMSGLOCATION12"), LOCATION_POPUP_DENY("RTCCMSGLOCATION11"), LOCATION_SERVICES_ENTER("RTCCMSGLOCATION20"), LOCATION_SERVICES_ACCEPT("RTCCMSGLOCATION22"), LOCATION_SERVICES_DENY("RTCCMSGLOCATION21"),
	START_SCREENCAST("RTCCSTARTSCREENCAST"), SCREENCAST_ENTER("RTCCSCREENCAST0"), SCREENCAST_ACCEPT("RTCCSCREENCAST2"), SCREENCAST_DENY("RTCCSCREENCAST1"), STARTED_SCREENCAST("RTCCSTARTEDSCREENCAST"), STOP_SCREENCAST("RTCCSTOPSCREENCAST"), STOPPED_SCREENCAST("RTCCSTOPPEDSCREENCAST"), START_SNAPSHOT("RTCCSTARTSNAPSHOT"), STARTED_SNAPSHOT("RTCCSTARTEDSNAPSHOT"), SNAPSHOT("RTCCSNAPSHOT"), STOP_SNAPSHOT("RTCCSTOPSNAPSHOT"), STOPPED_SNAPSHOT("RTCCSTOPPEDSNAPSHOT"), START_COLLIMATOR("RTCCSTARTCOLLIMATOR"), STARTED_COLLIMATOR("RTCCSTARTEDCOLLIMATOR"), STOP_COLLIMATOR("RTCCSTOPCOLLIMATOR"), STOPPED_COLLIMATOR("RTCCSTOPPEDCOLLIMATOR"),
	OCR_SUCCESS("RTCCOCRSUCCESS"), OCR_ERROR("RTCCOCRERROR"), OCR("RTCCOCR", "%s"),
	GET_IP_ADDRESS("RTCCGETIP"), IP_ADDRESS("RTCCIP", "%s"), GET_PROPERTIES("RTCCGETPROPERTIES"), PROPERTIES("RTCCPROPERTIES", "%s"), GET_STATE("RTCCGETSTATE"), STATE("RTCCSTATE", "%s"), GET_DEVICE_STATUS("RTCCGETSTATUS"), DEVICE_STATUS("RTCCSTATUS", "%s"), START_PICTURE("RTCCSTARTPICTURE"), STARTED_PICTURE("RTCCSTARTEDPICTURE"), SELECT_MEDIA("RTCCSELECTMEDIA"), SELECTING_MEDIA("RTCCSELECTINGMEDIA"), CANCELLED_MEDIA("RTCCCANCELLEDMEDIA"), SELECT_PHOTO("RTCCSELECTPHOTO"), SELECTING_PHOTO("RTCCSELECTINGPHOTO"), SELECTED_PHOTO("RTCCSELECTEDPHOTO"), CANCELLED_PHOTO("RTCCCANCELLEDPHOTO"), SELECT_PICTURE("RTCCSELECTPICTURE"), SELECTING_PICTURE("RTCCSELECTINGPICTURE"), SELECTED_PICTURE("RTCCSELECTEDPICTURE"), CANCELLED_PICTURE("RTCCCANCELLEDPICTURE"), STOP_PICTURE("RTCCSTOPPICTURE"), STOPPED_PICTURE("RTCCSTOPPEDPICTURE"), SELECT_VIDEO("RTCCSELECTVIDEO"), SELECTING_VIDEO("RTCCSELECTINGVIDEO"), SELECTED_VIDEO("RTCCSELECTEDVIDEO"), CANCELLED_VIDEO("RTCCCANCELLEDVIDEO"), SEEK_PLAYER("RTCCSEEKPLAYER", "%d"), STARTED_PLAYER("RTCCSTARTEDPLAYER"), STOP_PLAYER("RTCCSTOPPLAYER"), STOPPED_PLAYER("RTCCSTOPPEDPLAYER"), RESUME_PLAYER("RTCCRESUMEPLAYER"), RESUMED_PLAYER("RTCCRESUMEDPLAYER"), PAUSE_PLAYER("RTCCPAUSEPLAYER"), PAUSED_PLAYER("RTCCPAUSEDPLAYER"), START_SHARE("RTCCSTARTSHARE", "%s"), STARTED_SHARE("RTCCSTARTEDSHARE"), STOP_SHARE("RTCCSTOPSHARE"), STOPPED_SHARE("RTCCSTOPPEDSHARE"), PROPOSITION("RTCCPROPOSITION", "%s"), MESSAGING("RTCCMSGCHAT", "%s"),
	USB_CAMERA_ENABLE("RTCCUSBCAMERAENABLE"), USB_CAMERA_ENABLED("RTCCUSBCAMERAENABLED"), USB_CAMERA_DISABLE("RTCCUSBCAMERADISABLE"), USB_CAMERA_DISABLED("RTCCUSBCAMERADISABLED"),
	AR_START_IGNORED("RTCC_AR_START_IGNORED", "%s"), AR_STARTED("RTCC_AR_STARTED"), AR_START("RTCC_AR_START", "%s"), AR_STOP("RTCC_AR_STOP"), AR_STOPPED("RTCC_AR_STOPPED"), AR_POPUP("RTCC_AR_POPUP", "%s"), AR_TRACKING("RTCC_AR_TRACKING", "%s"), AR_ANCHORS("RTCC_AR_ANCHORS", "%s"), AR_UNDO("RTCC_AR_UNDO"), AR_RESET("RTCC_AR_RESET"), AR_SAVE("RTCC_AR_SAVE"), AR_SAVED("RTCC_AR_SAVED", "%s"),
	;

	/**
	 * Bytes of the base name in the platform default charset; the no-argument send overloads send
	 * them as they are, and valueOf compares incoming payloads against them.
	 */
	private final byte baseBytes[];

	/**
	 * Base name concatenated with the format, so one String.format call yields the whole message;
	 * null marks a constant with no argument, which valueOf decodes only on an exact length match.
	 */
	private final String parameter;

	/**
	 * Four bytes that begin every base name; valueOf rejects any payload not starting with them
	 * before scanning the constants.
	 */
	private static final byte[] RTCC_PREFIX = "RTCC".getBytes();

	private DataChannelAction(final String baseName) {
		this.baseBytes = baseName.getBytes();
		this.parameter = null;
	}

	private DataChannelAction(final String baseName, final String parameter) {
		this.baseBytes = baseName.getBytes();
		this.parameter = baseName + parameter;
	}

	/**
	 * Turns any exception from sendInBand into a printed stack trace and a false result, so
	 * callers see only success or failure.
	 */
	private static boolean safeSend(final DataChannelModule source, final byte[] body) {
		try {
			return source.sendInBand(body);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean send() {
		// Global switch checked before anything else; when it is set, nothing is sent and every
		// send overload returns false.
		if (Scenario.ignoreAndFilterInbandDatachannel) {
			return false;
		}
		return safeSend(Rtcc.instance().dataChannel(), this.baseBytes);
	}

	public boolean send(final DataChannelModule source) {
		if (Scenario.ignoreAndFilterInbandDatachannel) {
			return false;
		}
		// A null module yields false instead of an exception.
		return source != null && safeSend(source, this.baseBytes);
	}

	public boolean send(final Object... parameters) {
		if (Scenario.ignoreAndFilterInbandDatachannel) {
			return false;
		}
		// Locale.US keeps '.' as the decimal separator in the "%.6f" fields of LOCATION, whatever
		// the device locale.
		final byte[] body = String.format(Locale.US, this.parameter, parameters).getBytes();
		return safeSend(Rtcc.instance().dataChannel(), body);
	}

	public boolean send(final DataChannelModule source, final Object... parameters) {
		if (Scenario.ignoreAndFilterInbandDatachannel) {
			return false;
		}
		final byte[] body = String.format(Locale.US, this.parameter, parameters).getBytes();
		return source != null && safeSend(source, body);
	}

	/**
	 * Out-parameter for valueOf: argument is set on a match (null for constants with no argument)
	 * and left unchanged when nothing matches.
	 */
	public static final class ArgumentHolder {
		public String argument;
	}

	public static DataChannelAction valueOf(final byte[] payload, final ArgumentHolder action) {
		// The payload must be strictly longer than "RTCC", so a bare four-byte "RTCC" gives null.
		if (payload != null && payload.length > RTCC_PREFIX.length) {
			for (int c = 0; c < RTCC_PREFIX.length; c++) {
				if (RTCC_PREFIX[c] != payload[c]) {
					return null;
				}
			}
			final int prefixLen = RTCC_PREFIX.length;
			for (final DataChannelAction candidate : DataChannelAction.values()) {
				/**
				 * No parameter
				 */
				final boolean baseOnly = (candidate.parameter == null);
				// Constants with no argument need the payload length to equal the base length,
				// while constants with an argument accept any length. So "RTCCOCRSUCCESS" matches
				// OCR_SUCCESS, but "RTCCOCRSUCCESSX" falls through to OCR with argument
				// "SUCCESSX".
				if (!baseOnly || payload.length == candidate.baseBytes.length) {
					if (startWith(payload, candidate.baseBytes, prefixLen)) {
						// The argument is the bytes after the base, decoded with the default
						// charset; for "RTCCPTR00100020" under POINTER this gives "00100020".
						action.argument = baseOnly ? null : new String(payload, candidate.baseBytes.length, payload.length - candidate.baseBytes.length);
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Compares payload and base from index up to the end of the base; valueOf passes 4 to skip the
	 * prefix it has already checked. Returns false when the payload is shorter than the base.
	 */
	private static boolean startWith(final byte[] payload, final byte[] base, final int index) {
		if (payload != null && base != null && payload.length >= base.length) {
			for (int c = index; c < base.length; c++) {
				if (payload[c] != base[c]) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
