/*
 * Runs a runtime permission request in its own activity and reports the outcome twice: to the
 * caller's result receiver as code 0 or -1 with a bundle, and as a PermissionsEvent on the Rtcc
 * bus. start packs the permission list and receiver into the intent. onCreate validates them and
 * asks once. onRequestPermissionsResult derives the rationale flags and never-ask-again, sends,
 * posts and finishes. The activity also closes when the scenario ends, while registered between
 * onStart and onStop. PermissionsResultReceiver unpacks the bundle into fields and calls the
 * granted or denied callback, on the UI handler by default.
 */
package com.lanmezo.universal.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.scenario.Scenario;

import java.util.Arrays;
import java.util.List;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

public class PermissionsActivity extends AppCompatActivity {
  /**
   * Passed to requestPermissions; results are matched by their permission list, not by this code.
   */
  public static final int REQUEST_CODE = 1;
  //
  private static final String EXTRA_RESULT_RECEIVER = "result_receiver";
  //
  public static final String EXTRA_PERMISSIONS = "permissions";
  /**
   * Bundle keys written by onRequestPermissionsResult and read back by PermissionsResultReceiver,
   * so both sides must use these constants.
   */
  public static final String EXTRA_RESULTS = "results";
  public static final String EXTRA_SHOULD_SHOW_RATIONALES = "results_should_show_rationale";
  public static final String EXTRA_NEVER_ASK_AGAIN = "never_ask_again";
  //
  private ResultReceiver resultReceiver;
  private String[] permissions;

  /**
   * Launch permission dialog.
   *
   * @param ctx            context used to start the activity
   * @param resultReceiver use {@link com.lanmezo.universal.permission.PermissionsActivity.PermissionsResultReceiver} to receive result in proper values
   * @param permissions    permissions to demand to user, {@link Permissions#REQUIRED_PERMISSIONS} to demand required ones
   */
  public static void start(Context ctx, PermissionsResultReceiver resultReceiver, String... permissions) {
    Intent i = new Intent(ctx, PermissionsActivity.class);
    // Required when ctx is not an activity, such as the application context.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtra(EXTRA_PERMISSIONS, permissions);
    i.putExtra(EXTRA_RESULT_RECEIVER, wrapResultReceiver(resultReceiver));
    ctx.startActivity(i);
  }

  /**
   * Writing the subclass to a parcel and reading it back through ResultReceiver.CREATOR gives a
   * plain ResultReceiver whose send is forwarded through a binder to the original's
   * onReceiveResult, so the intent carries only a framework class.
   */
  private static ResultReceiver wrapResultReceiver(PermissionsResultReceiver receiver) {
    Parcel parcel = Parcel.obtain();
    receiver.writeToParcel(parcel, 0);
    // Rewinds the parcel so createFromParcel reads what was just written.
    parcel.setDataPosition(0);
    ResultReceiver wrapperReceiver = ResultReceiver.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    return wrapperReceiver;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Make sure this activity doesn't come from recent apps.
    Intent intent = getIntent();
    // An activity reopened from recent apps gets its old intent again, so it closes instead of
    // asking with a stale receiver.
    if (intent == null
        || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
      finish();
      return;
    }

    // Make sure required extras are set.
    Bundle extras = intent.getExtras();
    if (extras == null) {
      finish();
      return;
    }
    permissions = extras.getStringArray(EXTRA_PERMISSIONS);
    // A missing or empty list finishes without calling the receiver, so the caller gets no
    // callback.
    if (permissions == null || permissions.length == 0) {
      finish();
      return;
    }
    // May be null; every send below is guarded.
    resultReceiver = extras.getParcelable(EXTRA_RESULT_RECEIVER);
    // On recreation the earlier instance's request is not repeated.
    if (savedInstanceState == null) {
      ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Make sure these permissions correspond to the asked one.
    if (!requestCorrespondsToResult(this.permissions, permissions)) {
      if (resultReceiver != null) {
        Bundle payload = new Bundle(2);
        payload.putStringArray(EXTRA_PERMISSIONS, this.permissions);
        payload.putBoolean(EXTRA_NEVER_ASK_AGAIN, false);
        resultReceiver.send(-1, payload);
      }
      finish();
      return;
    }

    // Collect 'shouldShowRequestPermissionRationale' for each permission.
    boolean[] shouldShowRationales = new boolean[permissions.length];
    for (int i = 0; i < shouldShowRationales.length; i++) {
      // Read after the user answered, so each flag reflects the answer just given.
      shouldShowRationales[i] = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
    }

    // Should ask again?
    boolean success = Permissions.hasGrantedPermissions(grantResults);
    // Starts true on any denial and is cleared if some ungranted permission may still show a
    // rationale, meaning it can be asked again; with all granted it stays false.
    boolean neverAskAgain = !success;
    if (neverAskAgain) {
      for (String permission : permissions) {
        boolean granted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        if (!granted && shouldShowRationale) {
          neverAskAgain = false;
          break;
        }
      }
    }

    if (resultReceiver != null) {
      Bundle payload = new Bundle(4);
      payload.putStringArray(EXTRA_PERMISSIONS, permissions);
      payload.putIntArray(EXTRA_RESULTS, grantResults);
      payload.putBooleanArray(EXTRA_SHOULD_SHOW_RATIONALES, shouldShowRationales);
      payload.putBoolean(EXTRA_NEVER_ASK_AGAIN, neverAskAgain);
      // Result code is 0 when granted, -1 when denied.
      resultReceiver.send(success ? 0 : -1, payload);
    }

    // Posted whether or not a receiver was given, but only when the results matched the request.
    Rtcc.instance().bus().post(new PermissionsEvent(permissions, grantResults, shouldShowRationales, neverAskAgain));
    finish();
  }

  /**
   * Compares as sets, so order and duplicates are ignored: [CAMERA, CAMERA] matches [CAMERA].
   */
  private static boolean requestCorrespondsToResult(String[] requestedPermissions, String[] permissionsFromResult) {
    List<String> permissionsFromRequest = Arrays.asList(requestedPermissions);
    List<String> permissionsFromResponse = Arrays.asList(permissionsFromResult);
    // Check that all permissions are listed in request and response.
    return permissionsFromRequest.containsAll(permissionsFromResponse)
        && permissionsFromResponse.containsAll(permissionsFromRequest);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registration lets onScenarioStatusEvent fire only while the activity is started.
    Universal.register(this);
  }

  @Override
  protected void onStop() {
    Universal.unregister(this);
    super.onStop();
  }

  /**
   * Ends the activity if scenario is ended.
   */
  @Event
  public void onScenarioStatusEvent(Scenario.StatusEvent e) {
    // Only ENDED acts, and it finishes without sending anything to the receiver.
    switch (e.status()) {
      case ENDED:
        finish();
        break;
    }
  }

  /**
   * This class allows to parse bundle to more well-known values.
   */
  public abstract static class PermissionsResultReceiver extends ResultReceiver {
    /**
     * Hold the last received bundle's values; null or false until a result arrives, and the
     * rationale and result arrays stay null after a mismatch.
     */
    private String[] permissions;
    private int[] grantResults;
    private boolean[] shouldShowRationales;
    private boolean neverAskAgain;

    protected PermissionsResultReceiver() {
      // Results are delivered on Universal.uiHandler().
      super(Universal.uiHandler());
    }

    protected PermissionsResultReceiver(Handler handler) {
      super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      this.permissions = resultData.getStringArray(EXTRA_PERMISSIONS);
      this.grantResults = resultData.getIntArray(EXTRA_RESULTS);
      this.shouldShowRationales = resultData.getBooleanArray(EXTRA_SHOULD_SHOW_RATIONALES);
      // getBoolean yields false when the key is absent.
      this.neverAskAgain = resultData.getBoolean(EXTRA_NEVER_ASK_AGAIN);
      switch (resultCode) {
        case 0:
          onPermissionsGranted();
          break;
        case -1:
          onPermissionsDenied(neverAskAgain);
          break;
        // Any other code only stores the data without calling either callback.
        default: // to avoid lint warning
          break;
      }
    }

    /**
     * Called when permissions hasn't been granted by user.
     *
     * @param neverAskAgain means that app cannot ask permissions anymore because user ticked 'never ask again'.
     */
    protected abstract void onPermissionsDenied(boolean neverAskAgain);

    /**
     * Called when permissions have been granted by user.
     */
    protected abstract void onPermissionsGranted();

    /**
     * Return the stored arrays themselves, not copies.
     */
    public final String[] getPermissions() {
      return permissions;
    }

    public final int[] getGrantResults() {
      return grantResults;
    }

    public final boolean[] getShouldShowRationales() {
      return shouldShowRationales;
    }

    public final boolean isNeverAskAgain() {
      return neverAskAgain;
    }
  }
}
