/*
 * Translates integer codes into readable constant names, with one nested class per code family,
 * each offering a static nameOf that switches on the code. The tables are independent, so the same
 * number names different things depending on the class: 0x0001 yields "REGISTERED" from
 * RegistrationStateNames, "JOIN" from MeetingPointActionNames and "HOSTED" from
 * MeetingPointStatusNames, and a caller must pick the table that matches where the code came from.
 * Every nameOf returns null for any code without a case, so callers that format the result get
 * "null" unless they check. No state is kept, so calls need no order.
 */
package net.midanex.sdk.internal;

//@formatter:off
@SuppressWarnings("JavaDoc")
public final class CodeNames {

  /**
   * Only 0x0000 to 0x0002 are named, so nameOf(2) gives "ALREADY_REGISTERED" while nameOf(3) falls
   * through to null.
   */
  public static final class RegistrationStateNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      switch (statusCode) {
        case 0x0000: return "UNREGISTERED";
        case 0x0001: return "REGISTERED";
        case 0x0002: return "ALREADY_REGISTERED";
      }
      return null;
    }
  }

  public static final class MeetingPointActionNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      // Codes 0x000B through 0x0010 have no case and return null, while 0x0011 jumps to
      // "JOIN_WITH_HASH".
      switch (statusCode) {
        case 0x0000: return "HOST";
        case 0x0001: return "JOIN";
        case 0x0002: return "ACCEPT";
        case 0x0003: return "DENY";
        case 0x0004: return "CANCEL";
        case 0x0005: return "STOP";
        case 0x0006: return "INVITE";
        case 0x0007: return "LOCK";
        case 0x0008: return "AUTOACCEPT";
        case 0x0009: return "DEFAULT";
        case 0x000A: return "LIST";
        case 0x0011: return "JOIN_WITH_HASH";
      }
      return null;
    }
  }

  /**
   * This table starts at 0x0001, so 0x0000 returns null here even though it is "HOST" in the
   * action table.
   */
  public static final class MeetingPointStatusNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      switch (statusCode) {
        case 0x0001: return "HOSTED";
        case 0x0002: return "ACCEPTED";
        case 0x0003: return "DENIED";
        case 0x0004: return "CANCELLED";
        case 0x0005: return "STOPPED";
        case 0x0006: return "REQUESTED";
        case 0x0007: return "INVITED";
        case 0x0008: return "LOCKED";
        case 0x0009: return "AUTOACCEPT";
        case 0x000A: return "DEFAULT";
        case 0x0080: return "ERROR";
      }
      return null;
    }
  }

  public static final class ResourceEventNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      // Codes 6 through 0x007F have no case, so only 1 to 5 and 0x0080 produce a name.
      switch (statusCode) {
        case 0x0001: return "CREATED";
        case 0x0002: return "UPDATED";
        case 0x0003: return "URL";
        case 0x0004: return "DELETED";
        case 0x0005: return "DETAILS";
        case 0x0080: return "ERROR";
      }
      return null;
    }
  }

  public static final class ConfigTypeNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      // A switch does not depend on case order, so listing 0x3010 before 0x3000 changes nothing.
      switch (statusCode) {
        case 0x3010: return "CONTROL";
        case 0x3000: return "CONFIG";
      }
      return null;
    }
  }

  public static final class PlatformNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      // 0x0000 is named "UNKNOWN", which differs from the null returned for codes outside 0x0000
      // to 0x0009.
      switch (statusCode) {
        case 0x0000: return "UNKNOWN";
        case 0x0001: return "PC";
        case 0x0002: return "MAC";
        case 0x0003: return "IPAD";
        case 0x0004: return "IPHONE";
        case 0x0005: return "APAD";
        case 0x0006: return "APHONE";
        case 0x0007: return "ERROR";
        case 0x0008: return "CONVERSATIONS";
        case 0x0009: return "LINUX";
      }
      return null;
    }
  }

  public static final class VideoQualityNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      switch (statusCode) {
        case 0x0000: return "SD";
        case 0x0001: return "MD";
        case 0x0002: return "MHD";
        case 0x0003: return "HD";
      }
      return null;
    }
  }

  public static final class DirectionNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      // Only 0x9201 to 0x9203 are named; 0 and small values return null.
      switch (statusCode) {
        case 0x9201: return "SEND";
        case 0x9202: return "RECV";
        case 0x9203: return "BOTH";
      }
      return null;
    }
  }

  public static final class CallStatusNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      // Cases are grouped rather than sorted, and lookup is by exact value, so 0x7131 gives
      // "ACTIVE_WEBRTC" and 0x7133 gives null.
      switch (statusCode) {
        case 0x7110: return "INCOMING";
        case 0x7150: return "PROCEEDING";
        case 0x7120: return "RINGING";
        case 0x7160: return "PAUSED";
        case 0x7130: return "ACTIVE";
        case 0x7131: return "ACTIVE_WEBRTC";
        case 0x7132: return "ACTIVE_DRIVER";
        case 0x71A0: return "RECORD_STARTED";
        case 0x71A1: return "RECORD_PAUSED";
        case 0x71B0: return "RECORD_STOPPED";
        case 0x7140: return "ENDED";
        case 0x7141: return "LOCAL_ENDED";
        case 0x7142: return "DEAD_PARTY";
      }
      return null;
    }
  }

  public static final class ParticipantTypeNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      // The cases are positive int values such as 0xFFFF = 65535, so a 16-bit value that was
      // sign-extended to -1 matches nothing and returns null; 0xFFFC also has no case.
      switch (statusCode) {
        case 0xFFFF: return "PHONE";
        case 0xFFFE: return "HOST";
        case 0xFFFD: return "ATTENDEE";
        case 0xFFFB: return "SIX_DIGITS";
      }
      return null;
    }
  }

  public static final class MessageTypeNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      // Codes fall in separate blocks (0x61xx, 0x72xx, 0x92xx, 0x93xx), and any value between the
      // listed ones returns null.
      switch (statusCode) {
        case 0x6100: return "CALL_CREATED";
        case 0x7100: return "CALL_STATUS";
        case 0x7200: return "FLOORLIST";
        case 0x7201: return "PARTICIPANTLIST";
        case 0x7202: return "PARTICIPANTCHANGE";
        case 0x7300: return "SIP_ID";
        case 0x9303: return "SHARE_START";
        case 0x9304: return "SHARE_STOP";
        case 0x9210: return "VIDEO_PROFILE";
        case 0x9230: return "VIDEO_START";
        case 0x9240: return "VIDEO_STOP";
      }
      return null;
    }
  }

  public static final class ConnectionStateNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      // 0x1160 is listed after 0x1120 but before 0x1150; order has no effect, only the exact value
      // does.
      switch (statusCode) {
        case 0x1110: return "DISCONNECTED";
        case 0x1120: return "CONNECTED";
        case 0x1160: return "AUTHENTICATED";
        case 0x1150: return "SERVERUNREACHABLE";
        case 0x11A3: return "HAP_ERROR";
        case 0x11A4: return "SPEEDTEST_ERROR";
        case 0x11A7: return "SPEEDTEST_OK";
        case 0x11C0: return "SIP_OK";
        case 0x11C1: return "SIP_NOK";
      }
      return null;
    }
  }

  public static final class ConnectionEventNames {
    @SuppressWarnings("JavaDoc")
    public static String nameOf(final int statusCode) {
      switch (statusCode) {
        case 0x1100: return "CONNECTION_STATUS";
        case 0x1200: return "AUTHENTICATION_NEEDED";
        case 0x1500: return "URISIPSTATUS";
      }
      return null;
    }
  }
}
//@formatter:on
