package mn.mongoldaatgal.www.mongoldaatgal.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes photos at a reduced size so full camera pictures do not exhaust memory.
 */
public class ImageUtility {

    /**
     * Decodes the image at path, halved as often as it stays at least reqWidth by reqHeight.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        // Example: a 4000x3000 photo with 800x600 requested gives inSampleSize 4 (1000x750). A
        // value of 8 would give 500x375, below the request. If the file cannot be read, the sizes
        // are -1 and the loop never runs.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
