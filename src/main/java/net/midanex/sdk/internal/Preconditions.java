package net.midanex.sdk.internal;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import net.midanex.sdk.Call;
import net.midanex.sdk.ConferenceModule;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;

/**
 * A utility class for checking pre conditions on the method calls.
 */
public final class Preconditions {

  /**
   * Check permissions. If any is not granted, logs and shows the list of missing permissions,
   * then throws an {@link IllegalStateException}.
   *
   * @param log     the {@link Logger}
   * @param context the {@link Context}
   * @param feature the human-readable name of the feature requiring the permissions
   * @param args    the required {@link Permission permissions} to be present/granted
   */
  public static void checkPermissions(final Logger log, final Context context, final String feature,
                                      final Permission... args) {
    // The application context outlives any activity, so the Toast does not hold onto a short-lived
    // context.
    final Context applicationContext = context.getApplicationContext();
    // Collects one "\n<permission>: <description>" line per missing permission, in the order
    // given.
    final StringBuilder errorMessageBuilder = new StringBuilder();
    boolean allPermissionsGranted = true;
    // Checks every permission before failing, so one message lists all of the missing ones.
    for (final Permission permission : args) {
      if (!permission.isGranted(applicationContext)) {
        allPermissionsGranted = false;
        errorMessageBuilder.append("\n");
        errorMessageBuilder.append(permission.value());
        errorMessageBuilder.append(": ");
        // The description uses the context as passed, while the grant check uses the application
        // context.
        errorMessageBuilder.append(permission.description(context));
      }
    }
    // Passing no permissions, or only granted ones, returns with no effect.
    if (!allPermissionsGranted) {
      // With feature "Camera", the message begins "Camera requires the following permissions to be
      // declared in [AndroidManifest.xml]:", followed by one line per missing permission.
      final String preconditionErrorMessage = feature +
                                              " requires the following permissions to be declared in " +
                                              "[AndroidManifest.xml]:" +
                                              errorMessageBuilder.toString();
      // Logs and shows the message before throwing, so it is seen even if the exception is caught.
      log.e(preconditionErrorMessage);
      // Toast.makeText needs a thread with a Looper. On any other thread it throws a
      // RuntimeException before the IllegalStateException below is reached.
      Toast.makeText(applicationContext, preconditionErrorMessage, Toast.LENGTH_LONG).show();
      // Unlike the check methods below, which return false, this one throws.
      throw ExceptionFactory.illegalState(preconditionErrorMessage);
    }
  }

  //---<  Rtcc  >---------------------------------------------------------------------------------

  /**
   * Check that the referenced {@link Rtcc} is not null.
   *
   * @param log  the {@link Logger}
   * @param rtcc the {@link Rtcc}
   *
   * @see #checkRtccStatus
   * @see #checkRtccStatusAny2
   */
  public static boolean checkRtccPresent(final Logger log, final Rtcc rtcc) {
    // The check methods never throw for a failed check. A false return means a warning was logged.
    if (rtcc != null) {
      return true;
    }
    // The check methods log a warning and return false rather than throwing; the caller decides
    // what to do.
    log.w("Precondition: Rtcc must not be null");
    return false;
  }

  /**
   * Check that the {@link Rtcc#status()} is equal to some expected status.
   *
   * @param log  the {@link Logger}
   * @param rtcc the {@link Rtcc}
   * @param expected the expected {@link Rtcc.Status}
   *
   * @see #checkRtccPresent
   * @see #checkRtccStatusAny2
   */
  public static boolean checkRtccStatus(final Logger log, final Rtcc rtcc, final Rtcc.Status expected) {
    // The status checks do not test rtcc for null; call checkRtccPresent first.
    final Rtcc.Status status = rtcc.status();
    // Compared by reference. A null expected status matches only a null status.
    if (status == expected) {
      return true;
    }
    // The logger fills the %s placeholders from the arguments, so the expected and actual statuses
    // both appear in the warning.
    log.w("Precondition: Rtcc must be [%s] but is [%s]", expected, status);
    return false;
  }

  /**
   * Check that the {@link Rtcc#status()} is equal to some expected statuses.
   *
   * @param log  the {@link Logger}
   * @param rtcc the {@link Rtcc}
   * @param expected1 the first expected {@link Rtcc.Status}
   * @param expected2 the second expected {@link Rtcc.Status}
   *
   * @see #checkRtccPresent
   * @see #checkRtccStatus
   * @see #checkRtccStatusAny4
   */
  public static boolean checkRtccStatusAny2(final Logger log, final Rtcc rtcc,
                                            final Rtcc.Status expected1, final Rtcc.Status expected2) {
    final Rtcc.Status status = rtcc.status();
    // Statuses are compared by reference, which matches enum constants.
    if (status == expected1 || status == expected2) {
      return true;
    }
    log.w("Precondition: Rtcc must be [%s] or [%s] but is [%s]", expected1, expected2, status);
    return false;
  }

  /**
   * Check that the {@link Rtcc#status()} is equal to some expected statuses.
   *
   * @param log  the {@link Logger}
   * @param rtcc the {@link Rtcc}
   * @param expected1 the expected {@link Rtcc.Status}
   * @param expected2 the expected {@link Rtcc.Status}
   * @param expected3 the expected {@link Rtcc.Status}
   * @param expected4 the expected {@link Rtcc.Status}
   *
   * @see #checkRtccPresent
   * @see #checkRtccStatus
   * @see #checkRtccStatusAny2
   */
  public static boolean checkRtccStatusAny4(final Logger log, final Rtcc rtcc,
                                            final Rtcc.Status expected1, final Rtcc.Status expected2,
                                            final Rtcc.Status expected3, final Rtcc.Status expected4) {
    final Rtcc.Status status = rtcc.status();
    // Passing the same status twice or more is allowed. It simply narrows the accepted set.
    if (status == expected1 || status == expected2 || status == expected3 || status == expected4) {
      return true;
    }
    log.w("Precondition: Rtcc must be [%s] or [%s] or [%s] or [%s] but is [%s]",
          expected1, expected2, expected3, expected4, status);
    return false;
  }

//---< Call >-------------------------------------------------------------------------------------

  /**
   * Check that there is no {@link net.midanex.sdk.Call} associated with the referenced
   * {@link Rtcc}.
   *
   * @param log  the {@link Logger}
   * @param rtcc the {@link Rtcc}
   *
   * @see #checkCallExists
   * @see #checkCallPresent
   */
  public static boolean checkNoCall(final Logger log, final Rtcc rtcc) {
    // Throws if rtcc or its call holder is null; only an empty holder counts as no call.
    final Call call = rtcc.call().get();
    // The holder's get() is read once. A call set right after this check is not seen.
    if (call == null) {
      return true;
    }
    log.w("Precondition: A [call] must not exist");
    return false;
  }

  /**
   * Check that the referenced {@link net.midanex.sdk.Call} is not null.
   *
   * @param log  the {@link Logger}
   * @param call the {@link net.midanex.sdk.Call}
   *
   * @see #checkNoCall
   * @see #checkCallStatus
   * @see #checkCallStatusAny4
   */
  public static boolean checkCallPresent(final Logger log, final Call call) {
    if (call != null) {
      return true;
    }
    // Logs the same message as checkCallExists, but takes a call instead of reading it from rtcc.
    log.w("Precondition: A [call] must exist");
    return false;
  }

  /**
   * Check that a {@link Call} is associated with the referenced {@link Rtcc}.
   *
   * @param log  the {@link Logger}
   * @param rtcc the {@link Rtcc}
   *
   * @see #checkNoCall
   * @see #checkCallPresent
   */
  public static boolean checkCallExists(final Logger log, final Rtcc rtcc) {
    // Same result as checkCallPresent(log, rtcc.call().get()), but it reads the call from rtcc.
    final Call call = rtcc.call().get();
    if (call != null) {
      return true;
    }
    log.w("Precondition: A [call] must exist");
    return false;
  }

  /**
   * Check that the {@link net.midanex.sdk.Call#status()} is equal to some expected status.
   *
   * @param log  the {@link Logger}
   * @param call the {@link net.midanex.sdk.Call}
   * @param expected the expected {@link net.midanex.sdk.Call#status() status}
   *
   * @see #checkNoCall
   * @see #checkCallPresent
   * @see #checkCallStatusAny4
   */
  public static boolean checkCallStatus(final Logger log, final Call call, final Call.Status expected) {
    // A null call throws here; use checkCallPresent first.
    final Call.Status status = call.status();
    if (status == expected) {
      return true;
    }
    log.w("Precondition: The [call] must be [%s] but is [%s]", expected, status);
    return false;
  }

  /**
   * Check that the {@link net.midanex.sdk.Call#status()} is equal to some expected statuses.
   *
   * @param log  the {@link Logger}
   * @param call the {@link net.midanex.sdk.Call}
   * @param expected1 the first expected {@link net.midanex.sdk.Call#status() status}
   * @param expected2 the second expected {@link net.midanex.sdk.Call#status() status}
   * @param expected3 the third expected {@link net.midanex.sdk.Call#status() status}
   * @param expected4 the fourth expected {@link net.midanex.sdk.Call#status() status}
   *
   * @see #checkNoCall
   * @see #checkCallPresent
   * @see #checkCallStatus
   */
  public static boolean checkCallStatusAny4(final Logger log, final Call call,
                                            final Call.Status expected1, final Call.Status expected2,
                                            final Call.Status expected3, final Call.Status expected4) {
    final Call.Status status = call.status();
    // As with the other Any checks, a null expected value matches a null status.
    if (status == expected1 || status == expected2 || status == expected3 || status == expected4) {
      return true;
    }
    log.w("Precondition: The [call] must be [%s] or [%s] or [%s] or [%s] but is [%s]",
          expected1, expected2, expected3, expected4, status);
    return false;
  }

  //---<  MeetingPoint  >-------------------------------------------------------------------------

  /**
   * Check that the {@link MeetingPoint#status()} is equal to some expected statuses.
   *
   * @param log          the {@link Logger}
   * @param meetingPoint the {@link MeetingPoint}
   * @param expected1    the first expected {@link MeetingPoint.Status status}
   * @param expected2    the second expected {@link MeetingPoint.Status status}
   *
   * @see #checkMeetingPointStatusAny3
   */
  public static boolean checkMeetingPointStatusAny2(final Logger log, final MeetingPoint meetingPoint,
                                                    final MeetingPoint.Status expected1,
                                                    final MeetingPoint.Status expected2) {
    // Does not check meetingPoint for null.
    final MeetingPoint.Status status = meetingPoint.status();
    // As with the Rtcc checks, a null expected value matches a null status.
    if (status == expected1 || status == expected2) {
      return true;
    }
    log.w("Precondition: MeetingPoint status must be [%s] or [%s] but is [%s]", expected1, expected2, status);
    return false;
  }

  /**
   * Check that the {@link MeetingPoint#status()} is equal to some expected statuses.
   *
   * @param log          the {@link Logger}
   * @param meetingPoint the {@link MeetingPoint}
   * @param expected1    the first expected {@link MeetingPoint.Status status}
   * @param expected2    the second expected {@link MeetingPoint.Status status}
   * @param expected3    the third expected {@link MeetingPoint.Status status}
   *
   * @see #checkMeetingPointStatusAny2
   */
  public static boolean checkMeetingPointStatusAny3(final Logger log, final MeetingPoint meetingPoint,
                                                    final MeetingPoint.Status expected1,
                                                    final MeetingPoint.Status expected2,
                                                    final MeetingPoint.Status expected3) {
    final MeetingPoint.Status status = meetingPoint.status();
    if (status == expected1 || status == expected2 || status == expected3) {
      return true;
    }
    log.w("Precondition: MeetingPoint status must be [%s] or [%s] or [%s] but is [%s]",
          expected1, expected2, expected3, status);
    return false;
  }

  /**
   * Check that the current user is the host of the referenced {@link MeetingPoint}.
   *
   * @param log          the {@link Logger}
   * @param meetingPoint the {@link MeetingPoint}
   *
   * @see #checkMeetingPointAttendee
   * @see #checkMeetingPointStatusAny2
   * @see #checkMeetingPointStatusAny3
   */
  public static boolean checkMeetingPointHost(final Logger log, final MeetingPoint meetingPoint) {
    // Host and attendee are opposites here: every non-host counts as an attendee.
    if (meetingPoint.isHost()) {
      return true;
    }
    log.w("Precondition: User must be [host] of this MeetingPoint");
    return false;
  }

  /**
   * Check that the current user is not the host of the referenced {@link MeetingPoint}.
   *
   * @param log          the {@link Logger}
   * @param meetingPoint the {@link MeetingPoint}
   *
   * @see #checkMeetingPointHost
   * @see #checkMeetingPointStatusAny2
   * @see #checkMeetingPointStatusAny3
   */
  public static boolean checkMeetingPointAttendee(final Logger log, final MeetingPoint meetingPoint) {
    // Both host checks read isHost() fresh, so a host change between two checks is seen.
    if (!meetingPoint.isHost()) {
      return true;
    }
    log.w("Precondition: User must be [attendee] of this MeetingPoint");
    return false;
  }

  /**
   * Check that the {@link ConferenceModule#myself() current user} is an admin.
   *
   * @param log              the {@link Logger}
   * @param conferenceModule the {@link ConferenceModule}
   *
   * @see ConferenceModule
   */
  public static boolean checkAdmin(final Logger log, final ConferenceModule conferenceModule) {
    // Throws if myself() returns null.
    if (conferenceModule.myself().isAdmin()) {
      return true;
    }
    log.w("Precondition: User must be [admin] of this conference");
    return false;
  }

  //---<  User  >---------------------------------------------------------------------------------

  /**
   * Check that the {@link User#status()} is equal to some expected status.
   *
   * @param log  the {@link Logger}
   * @param user the {@link User}
   * @param expected the expected {@link User.Status}
   *
   * @see #checkUserType
   */
  public static boolean checkUserStatus(final Logger log, final User user, final User.Status expected) {
    // Unlike the other status checks, this one handles a null argument and returns false.
    if (user == null) {
      log.w("Precondition: User is null");
      return false;
    }
    final User.Status status = user.status();
    // Reached only with a non-null user, so status() itself is safe to call.
    if (status == expected) {
      return true;
    }
    log.w("Precondition: User registration status must be [%s] but is [%s]", expected, status);
    return false;
  }

  /**
   * Check that the referenced {@link User} is of one of the expected types.
   *
   * @param log  the {@link Logger}
   * @param user the {@link User}
   * @param expected1 the first expected {@link Class type}
   * @param expected2 the second expected {@link Class type}
   *
   * @see #checkUserStatus
   */
  public static boolean checkUserType(final Logger log, final User user,
                                      final Class<?> expected1, final Class<?> expected2) {
    // Passes if the user's class is either type or a subclass of it; a null user throws.
    if (!expected1.isAssignableFrom(user.getClass()) && !expected2.isAssignableFrom(user.getClass())) {
      // Logs the full class names of both expected types and of the user.
      log.w("Precondition: User must be [%s] or [%s] but is [%s]",
            expected1, expected2, user.getClass().toString());
      return false;
    }
    return true;
  }

  //---<  Share  >--------------------------------------------------------------------------------

  /**
   * Check the size of an image that can be shared to the call.
   *
   * @param log    the {@link Logger}
   * @param width  the image width
   * @param height the image height
   */
  public static boolean checkShareSize(final Logger log, final int width, final int height) {
    // A limit on pixel count, not on each side: 1920 × 1080 = 2,073,600, so 2000 × 1000 =
    // 2,000,000 passes.
    final int maxValue = 1920 * 1080; // 1080p
    // Rejecting zero and negative sides first keeps 0 × 1080 or -1 × -1 from passing the limit
    // check below.
    if (width <= 0 || height <= 0) {
      // This message has no "Precondition:" prefix and is formatted before logging.
      log.w(String.format(Locale.US, "Share size width and height must be > 0 but are [%dx%d]",
                          width, height));
      return false;
    }

    // The product can overflow int: 65536 × 65536 wraps to 0 and passes the limit check.
    final int value = width * height;
    // The limit itself passes: 1920 × 1080 returns true, while 1921 × 1080 = 2,074,680 fails.
    if (value > maxValue) {
      // The warning shows the product and both sides, so a rejected size can be traced to its
      // dimensions.
      log.w("Precondition: Share size must not be above [%d] but is [%d] (%dx%d)",
            maxValue, value, width, height);
      return false;
    }
    return true;
  }

  /**
   * Check a video size.
   *
   * @param log    the {@link Logger}
   * @param width  the video width
   * @param height the video height
   */
  public static boolean checkVideoSize(final Logger log, final int width, final int height) {
    // 1280 × 720 = 921,600 pixels; 720 × 1280 also passes, since only the product is compared.
    final int maxValue = 1280 * 720; // 720p
    // Non-positive sides are rejected before the product is taken, as in checkShareSize.
    if (width <= 0 || height <= 0) {
      log.w(String.format(Locale.US, "Video size width and height must be > 0 but are [%dx%d]",
                          width, height));
      return false;
    }

    // As in checkShareSize, very large sides can wrap the product and slip under the limit.
    final int value = width * height;
    // 1280 × 720 passes, while 1281 × 720 = 922,320 fails.
    if (value > maxValue) {
      log.w("Precondition: Video size must not be above [%d] but is [%d] (%dx%d)",
            maxValue, value, width, height);
      return false;
    }
    return true;
  }

}
