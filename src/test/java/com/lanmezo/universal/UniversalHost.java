package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;

import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.ui.UniversalLoadingActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the SDK's tests: the system's side of binding ScenarioService (Robolectric
 * hands back no binder by default), the phone's camera, and waiting for work that ends on other threads.
 */
public final class UniversalHost {

    /** Creates ScenarioService as the system would and hands its binder to the scenario's bind. */
    public static ScenarioService bindScenarioService() {
        final Application app = RuntimeEnvironment.getApplication();
        final ScenarioService service = Robolectric.buildService(ScenarioService.class).create().get();
        // Without this, Robolectric's bindService hands the scenario no binder; here the
        // connection gets the service's own onBind result.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScenarioService.class),
                service.onBind(new Intent(app, ScenarioService.class)));
        return service;
    }

    /**
     * The back camera's parameters, which the device keeps for the SDK's next opening of it
     * (Robolectric's camera has neither torch nor zoom until a test gives them).
     */
    public static Camera.Parameters backCameraParameters() {
        // Camera 0 is opened only to read its parameters. It is released so the SDK can open it
        // again.
        final Camera back = Camera.open(0);
        final Camera.Parameters parameters = back.getParameters();
        back.release();
        return parameters;
    }

    /** Hands the call screen's camera view its preview surface, as the system does once it is drawn: the camera starts. */
    public static void showCameraSurface(Activity activity) {
        final TextureView camera = activity.findViewById(R.id.universal_video_producer_camera);
        // The listener is called directly because Robolectric never makes the surface available.
        // This throws if the view has no listener yet.
        camera.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), camera.getWidth(), camera.getHeight());
    }

    /** Opens a link as the phone does: the activity the package manager resolves it to starts with it. */
    public static void openLink(String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        final ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(url, resolved);
        // targetActivity is set only for an activity-alias, so this also checks that the link
        // resolves through an alias of UniversalLoadingActivity.
        assertEquals(UniversalLoadingActivity.class.getName(), resolved.activityInfo.targetActivity);
        Robolectric.buildActivity(UniversalLoadingActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds, for at most 10 s of other threads' work. */
    public static void idleUntil(BooleanSupplier condition) {
        // Wall-clock time is used because the wait is for other threads, which the paused looper's
        // clock does not cover.
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idles before each check, so a condition met by pending main-thread work passes
            // without a sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after the condition, so one last check runs after the deadline before
            // failing.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private UniversalHost() {
    }
}
