package net.midanex.sdk.util;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule;

/**
 * Helpers around {@link Camera} for the video producers. Every method accepts a null camera: the
 * setters then do nothing and the getters return false, null or 0.
 */
@SuppressWarnings("deprecation")
public final class CameraUtils {

    /**
     * One logger shared by every method, all tagged with the camera category.
     */
    private static final Logger log = Logger.get(Logger.Internal.CAMERA);

    /**
     * Only static helpers, so there are no instances.
     */
    private CameraUtils() {
    }

    /**
     * Opens the camera of {@link Call.Parameters#cameraSource()} and sets it up from the parameters:
     * the preview size closest to the video profile, NV21 frames, the frame rate, flash, autofocus,
     * stabilization, color effect and zoom, and the display orientation of the preview.
     *
     * @return the opened camera, or null when there is no camera source
     * @throws RuntimeException when the camera cannot be opened or set up
     */
    public static Camera initCamera(Call.Parameters parameters, Display display) {
        final VideoModule.CameraSource source = parameters.cameraSource();
        // Returns before opening anything, so no camera needs releasing on this path.
        if (source == null) {
            log.e("No camera source available");
            return null;
        }
        // Outside the try, because if open() throws there is no camera to release.
        final Camera camera = Camera.open(source.id);
        try {
            final Camera.Parameters p = camera.getParameters();
            final VideoModule.Profile profile = parameters.videoProfile();
            final Camera.Size size = closestSize(p.getSupportedPreviewSizes(), profile.high, profile.low);
            // With no supported sizes, the preview keeps the camera's default size.
            if (size != null) {
                p.setPreviewSize(size.width, size.height);
            }
            // NV21 is the layout that yuvByteBufferSize and createYuvByteBuffer size their buffers
            // for.
            p.setPreviewFormat(ImageFormat.NV21);
            // Applied directly rather than through apply(), so a refused size or format throws and
            // releases the camera. The setters below log and go on instead.
            camera.setParameters(p);

            // Each setter re-reads the parameters, so it runs after the setParameters above. If
            // run earlier, that call's stale p would overwrite it.
            setPreviewFps(camera, parameters.videoFramerate());
            setFlashEnabled(camera, parameters.cameraFlash());
            setAutoFocusEnabled(camera, parameters.cameraAutofocus());
            setStabilizationEnabled(camera, parameters.cameraStabilization());
            setEffect(camera, parameters.cameraEffect());
            setZoom(camera, parameters.cameraZoom());
            camera.setDisplayOrientation(getDisplayOrientation(source, display));
        } catch (RuntimeException e) {
            // Releasing before rethrowing keeps a failed setup from leaving the camera open and
            // unusable for the next open().
            camera.release();
            throw e;
        }
        return camera;
    }

    /**
     * A buffer with a backing array large enough for one NV21 frame of the given size.
     */
    public static ByteBuffer createYuvByteBuffer(int width, int height) {
        return ByteBuffer.allocate(yuvByteBufferSize(width, height));
    }

    /**
     * The size in bytes of one NV21 frame of the given size.
     */
    public static int yuvByteBufferSize(int width, int height) {
        // NV21 has 12 bits per pixel, so 640 × 480 needs 640 × 480 × 12 / 8 = 460,800 bytes.
        return width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
    }

    /**
     * The clockwise rotation, in degrees, that turns a frame of the camera sensor upright on the
     * display in its current rotation. Frames are not mirrored, so the front camera adds the display
     * rotation where the back camera subtracts it.
     */
    public static int getInternalPreviewCorrection(VideoModule.CameraSource source, Display display) {
        final int degrees = displayDegrees(display);
        if (source.isFront()) {
            // For example, a front sensor at 270 on a display at 90 gives (270 + 90) % 360 = 0.
            return (source.orientation + degrees) % 360;
        }
        // The + 360 keeps the result non-negative, since Java's % keeps the sign. A back sensor at
        // 90 on a display at 270 gives (90 - 270 + 360) % 360 = 180.
        return (source.orientation - degrees + 360) % 360;
    }

    /**
     * The rotation for {@link Camera#setDisplayOrientation(int)}; the front preview is mirrored by
     * the platform, so its rotation is turned the other way.
     */
    private static int getDisplayOrientation(VideoModule.CameraSource source, Display display) {
        final int correction = getInternalPreviewCorrection(source, display);
        // The % 360 maps a correction of 0 to 0 rather than 360. A correction of 90 gives 270.
        return source.isFront() ? (360 - correction) % 360 : correction;
    }

    private static int displayDegrees(Display display) {
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // ROTATION_0 and any unlisted value are both treated as 0 degrees.
                return 0;
        }
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // The sum of side differences. Against 1280 × 720, 1280 × 960 scores 240 and beats
            // 1024 × 768 at 256 + 48 = 304.
            final int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
            // The strict comparison keeps the first of equally close sizes.
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }

    //---< Frame rate >------------------------------------------------------------------------------

    /**
     * Picks the narrowest supported preview range that holds {@code fps}, or the fastest range if
     * none does.
     */
    public static void setPreviewFps(Camera camera, int fps) {
        if (camera == null) return;
        final Camera.Parameters p = camera.getParameters();
        final List<int[]> ranges = p.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) return;
        // Preview fps ranges are scaled by 1000, so 30 fps becomes 30000.
        final int target = fps * 1000;
        int[] best = null;
        for (int[] range : ranges) {
            final int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            final int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            // Narrowest wins. For 30 fps, [30000, 30000] beats [15000, 30000].
            if (min <= target && target <= max
                    && (best == null || max - min < best[1] - best[0])) {
                best = new int[]{min, max};
            }
        }
        // No range holds the target, for example 60 fps when every max is 30000. The range with
        // the highest max is taken, the first one on a tie.
        if (best == null) {
            for (int[] range : ranges) {
                final int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (best == null || max > best[1]) {
                    best = new int[]{range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], max};
                }
            }
        }
        // best is never null here, since the list was checked to be non-empty.
        p.setPreviewFpsRange(best[0], best[1]);
        apply(camera, p);
    }

    //---< Flash >-----------------------------------------------------------------------------------

    public static void setFlashEnabled(Camera camera, boolean enabled) {
        if (camera == null) return;
        final Camera.Parameters p = camera.getParameters();
        // Only torch is used. A camera without torch is left untouched, even when asked to
        // disable.
        if (!contains(p.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH)) return;
        p.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        apply(camera, p);
    }

    public static boolean isFlashEnabled(Camera camera) {
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    public static boolean isFlashAvailable(Camera camera) {
        return camera != null && contains(camera.getParameters().getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH);
    }

    //---< Focus >-----------------------------------------------------------------------------------

    /**
     * Enabled means continuous video focus (or auto focus if that is all the camera has); disabled
     * means a fixed or infinity focus.
     */
    public static void setAutoFocusEnabled(Camera camera, boolean enabled) {
        if (camera == null) return;
        final Camera.Parameters p = camera.getParameters();
        final List<String> modes = p.getSupportedFocusModes();
        final String mode;
        if (enabled) {
            // Continuous video focus is preferred over auto, which is taken only if continuous
            // video is missing.
            mode = contains(modes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                    : contains(modes, Camera.Parameters.FOCUS_MODE_AUTO) ? Camera.Parameters.FOCUS_MODE_AUTO : null;
        } else {
            mode = contains(modes, Camera.Parameters.FOCUS_MODE_FIXED) ? Camera.Parameters.FOCUS_MODE_FIXED
                    : contains(modes, Camera.Parameters.FOCUS_MODE_INFINITY) ? Camera.Parameters.FOCUS_MODE_INFINITY : null;
        }
        // With none of the wanted modes supported, the focus mode stays as it was.
        if (mode == null) return;
        p.setFocusMode(mode);
        apply(camera, p);
    }

    public static boolean isAutoFocusEnabled(Camera camera) {
        if (camera == null) return false;
        final String mode = camera.getParameters().getFocusMode();
        // Also counts continuous picture as enabled, though setAutoFocusEnabled never chooses it.
        return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(mode)
                || Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mode)
                || Camera.Parameters.FOCUS_MODE_AUTO.equals(mode);
    }

    public static boolean isAutofocusAvailable(Camera camera) {
        // The same two modes that setAutoFocusEnabled(true) tries, so true here means enabling
        // will change the mode.
        return isFocusModeAvailable(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                || isFocusModeAvailable(camera, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static boolean isFocusModeAvailable(Camera camera, String focusMode) {
        return camera != null && contains(camera.getParameters().getSupportedFocusModes(), focusMode);
    }

    //---< Stabilization >---------------------------------------------------------------------------

    public static void setStabilizationEnabled(Camera camera, boolean enabled) {
        if (camera == null) return;
        final Camera.Parameters p = camera.getParameters();
        if (!p.isVideoStabilizationSupported()) return;
        p.setVideoStabilization(enabled);
        apply(camera, p);
    }

    public static boolean isStabilizationEnabled(Camera camera) {
        if (camera == null) return false;
        final Camera.Parameters p = camera.getParameters();
        // The stabilization value is read only when the camera supports stabilization, else false.
        return p.isVideoStabilizationSupported() && p.getVideoStabilization();
    }

    public static boolean isStabilizationAvailable(Camera camera) {
        return camera != null && camera.getParameters().isVideoStabilizationSupported();
    }

    //---< Color effect >----------------------------------------------------------------------------

    public static void setEffect(Camera camera, String effect) {
        if (camera == null) return;
        final Camera.Parameters p = camera.getParameters();
        // A null or unsupported effect is ignored, and the current effect stays.
        if (!contains(p.getSupportedColorEffects(), effect)) return;
        p.setColorEffect(effect);
        apply(camera, p);
    }

    public static String getEffect(Camera camera) {
        return camera == null ? null : camera.getParameters().getColorEffect();
    }

    public static boolean isEffectAvailable(Camera camera, String effect) {
        return camera != null && contains(camera.getParameters().getSupportedColorEffects(), effect);
    }

    //---< Zoom >------------------------------------------------------------------------------------

    /**
     * @param zoom from 0 (no zoom) to 1 (the maximum zoom of the camera)
     */
    public static void setZoom(Camera camera, float zoom) {
        if (camera == null) return;
        final Camera.Parameters p = camera.getParameters();
        if (!p.isZoomSupported()) return;
        // The value is clamped to 0..1, so 0.5 with a max zoom of 30 sets step 15. NaN passes the
        // clamp and rounds to 0.
        final float clamped = Math.max(0f, Math.min(1f, zoom));
        p.setZoom(Math.round(clamped * p.getMaxZoom()));
        apply(camera, p);
    }

    /**
     * @return the current zoom, from 0 to 1
     */
    public static float getZoom(Camera camera) {
        if (camera == null) return 0f;
        final Camera.Parameters p = camera.getParameters();
        // A zero max zoom would give 0 / 0f = NaN, so 0 is returned instead.
        if (!p.isZoomSupported() || p.getMaxZoom() == 0) return 0f;
        return p.getZoom() / (float) p.getMaxZoom();
    }

    public static boolean isZoomAvailable(Camera camera) {
        return camera != null && camera.getParameters().isZoomSupported();
    }

    //---< Misc >------------------------------------------------------------------------------------

    /**
     * @return every camera parameter as "key=value" pairs, one per line
     */
    public static String dump(Camera camera) {
        if (camera == null) return null;
        // flatten() yields "key=value;key=value". Swapping ';' puts each pair on its own line.
        return camera.getParameters().flatten().replace(';', '\n');
    }

    private static boolean contains(List<String> values, String value) {
        // A null list or a null value counts as not contained, which is what makes the setters
        // skip them.
        return values != null && value != null && values.contains(value);
    }

    /**
     * A camera refuses parameters it does not support with a RuntimeException, which is logged so
     * the previous settings stay in force.
     */
    private static void apply(Camera camera, Camera.Parameters p) {
        try {
            camera.setParameters(p);
        } catch (RuntimeException e) {
            log.e("Unable to set camera parameters", e);
        }
    }
}
