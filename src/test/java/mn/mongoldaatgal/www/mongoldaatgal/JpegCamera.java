/*
 * Replaces Robolectric's camera so that takePicture hands its JPEG callback a real JPEG instead of
 * an empty array. The image is encoded once when the class loads, and each call gets its own copy.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera hands the picture callback an empty array; a camera hands it a JPEG. */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    /**
     * Built during class initialisation, so an encoding failure surfaces as an
     * UncheckedIOException from the first use of this class.
     */
    static final byte[] JPEG = jpeg();

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Only the JPEG callback is invoked; the shutter and raw callbacks are ignored, and a null
        // JPEG callback makes the call do nothing.
        if (jpeg != null) {
            // Each callback gets a clone, so one that writes into its array cannot change what
            // later pictures deliver.
            jpeg.onPictureTaken(JPEG.clone(), null);
        }
    }

    private static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encodes a blank 64×48 RGB image (pixels left at their initial value) through
            // ImageIO's "jpg" writer.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
