/*
 * Ties the spinner's visibility to its CircularProgressDrawable: show() starts the animation,
 * while hide() or leaving the window stops it, so it stops once hidden through these paths.
 */
package com.lanmezo.universal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * A spinning progress indicator: a CircularProgressDrawable runs while the view is shown.
 */
public class IndeterminateImageView extends AppCompatImageView {

  private static final long FADE_DURATION_MILLIS = 200;

  private final CircularProgressDrawable drawable;

  public IndeterminateImageView(Context context) {
    this(context, null);
  }

  public IndeterminateImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public IndeterminateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    drawable = new CircularProgressDrawable(context);
    drawable.setStyle(CircularProgressDrawable.LARGE);
    setImageDrawable(drawable);
  }

  public void show() {
    // Cancels a fade still running from hide(), whose end action would hide the view again; alpha
    // is reset because the fade may have lowered it.
    animate().cancel();
    setAlpha(1f);
    setVisibility(View.VISIBLE);
    drawable.start();
  }

  /**
   * @param animate fades out first when true
   */
  public void hide(boolean animate) {
    animate().cancel();
    // A view that is not visible has nothing to fade out, so it is stopped and gone at once.
    if (!animate || getVisibility() != View.VISIBLE) {
      drawable.stop();
      setVisibility(View.GONE);
      return;
    }
    animate().alpha(0f).setDuration(FADE_DURATION_MILLIS).withEndAction(new Runnable() {
      @Override
      public void run() {
        drawable.stop();
        setVisibility(View.GONE);
      }
    });
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops the animation when the view leaves its window, even if hide() was never called.
    drawable.stop();
    super.onDetachedFromWindow();
  }
}
