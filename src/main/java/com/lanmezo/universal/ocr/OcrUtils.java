/*
 * Crops a camera picture to a centered rectangle of a given aspect ratio, shrunk by a safe-area
 * margin, and rotates it by the preview correction for the camera source and default display.
 * extractBitmap sizes the rectangle, findRotationMatrix turns the correction into a rotation, and
 * crop cuts and rotates in one Bitmap.createBitmap call.
 */
package com.lanmezo.universal.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.WindowManager;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.VideoModule;
import net.midanex.sdk.util.CameraUtils;

/**
 * Useful utilities to support OCR features.
 */
final class OcrUtils {

  private OcrUtils() {
  }

  static Bitmap extractBitmap(VideoModule.CameraSource cameraSource, Bitmap bitmap, float ratio, float safeAreaCoef) {
    Matrix matrix = findRotationMatrix(Universal.context(), cameraSource);
    int bitmapWidth = bitmap.getWidth();
    int bitmapHeight = bitmap.getHeight();

    WindowManager wm = (WindowManager) Universal.context().getSystemService(Context.WINDOW_SERVICE);
    int correction = CameraUtils.getInternalPreviewCorrection(cameraSource, wm.getDefaultDisplay());
    // A quarter-turn correction means the output will be rotated, so the portrait ratio is
    // inverted to be measured on the unrotated bitmap.
    final boolean swap = correction == 90 || correction == 270;

    // Full image coordinates.
    Rect crop = new Rect(0, 0, bitmapWidth, bitmapHeight);
    // Full image coordinates without rotation according current device rotation.
    if (swap)
      crop.set(0, 0, crop.height(), crop.width());

    // Ratio in portrait.
    // It's opposite if device is rotated.
    if (swap)
      ratio = 1 / ratio;

    // Cutout ratio coordinates
    RectF cutout = new RectF();
    // Takes the largest rectangle of that ratio that fits the bitmap. For example, 1920x1080 with
    // ratio 0.75 and a 90 correction gives ratio 1.333; 1920/1.333 = 1440 > 1080, so the cutout is
    // 1440x1080, or 1152x864 after a 0.1 inset per side.
    if (bitmapWidth / ratio > bitmapHeight) { // Check if we have enough room vertically.
      cutout.set(0, 0, ratio * bitmapHeight, bitmapHeight);
    } else {
      cutout.set(0, 0, bitmapWidth, bitmapWidth / ratio);
    }

    // Full image coordinates without rotation according current device rotation.
    if (swap)
      crop.set(0, 0, crop.height(), crop.width());

    // Apply safe area coefficient.
    cutout.inset(cutout.width() * safeAreaCoef, cutout.height() * safeAreaCoef);

    // Center cutout rect.
    cutout.offsetTo((bitmapWidth - cutout.width()) / 2, (bitmapHeight - cutout.height()) / 2);

    return crop(
        bitmap,
        crop,
        cutout,
        matrix,
        swap
    );
  }

  /**
   * Since cropWidth equals bitmapRect.width(), finalW and finalH are the cutout size truncated to
   * ints, and the position is recomputed to center it. Continuing the example, 1152x864 in
   * 1920x1080 gives x 384 and y 108, and the 90-degree matrix yields 864x1152, ratio 0.75.
   */
  private static Bitmap crop(Bitmap toBemModified, Rect bitmapRect, RectF cropParamsCoordinates, Matrix rotateAndFlip, boolean swap) {
    int cropHeight = bitmapRect.height();
    int cropWidth = bitmapRect.width();

    int finalW = (int) (cropParamsCoordinates.width() * cropWidth / bitmapRect.width());
    int finalH = (int) (cropParamsCoordinates.height() * cropHeight / bitmapRect.height());
    int xPos = (int) ((cropWidth - finalW) / 2f);
    int yPos = (int) ((cropHeight - finalH) / 2f);

    return Bitmap.createBitmap(
        toBemModified,
        xPos,
        yPos,
        finalW,
        finalH,
        rotateAndFlip,
        true);
  }

  /**
   * Any correction other than 90, 180 or 270 leaves the identity matrix, so the crop comes back
   * unrotated.
   */
  private static Matrix findRotationMatrix(Context ctx, VideoModule.CameraSource cameraSource) {
    WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    int correction = CameraUtils.getInternalPreviewCorrection(cameraSource, wm.getDefaultDisplay());
    Universal.logger().d("findRotationMatrix: " + correction);

    Matrix matrix = new Matrix();
    switch (correction) {
      case 0:
        break;
      case 90:
        matrix.preRotate(90);
        break;
      case 180:
        matrix.preRotate(180);
        break;
      case 270:
        matrix.preRotate(270);
        break;
    }
    return matrix;
  }
}
