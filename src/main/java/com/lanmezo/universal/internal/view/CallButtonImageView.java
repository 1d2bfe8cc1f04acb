/*
 * Image button that holds a call button type, tints itself from a colour state list as its
 * drawable state changes, and shows or hides itself through its enabled flag. Disabling collapses
 * it to weight 0 and alpha 0 and slides it two bar heights off the bar's edge. Enabling restores
 * weight 1, alpha 1 and no offset. The first setEnabled call snaps to these values and later
 * changes animate them, with ObjectAnimator driving weight through getWeight and setWeight.
 */
package com.lanmezo.universal.internal.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanmezo.universal.R;

public class CallButtonImageView extends AppCompatImageView {

    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * Never started, and shared by all instances. Once it is the current animator, it marks that
     * the first setEnabled call has run.
     */
    private static final AnimatorSet idleAnimator = new AnimatorSet();

    private ColorStateList colorFilterStates;

    private CallButton type;
    /**
     * Null until the first setEnabled call. After that it holds the idle marker or the last state
     * animation.
     */
    private AnimatorSet currentAnimator;


    public CallButtonImageView(Context context) {
        super(context);
    }

    public CallButtonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallButtonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setType(CallButton type) {
        this.type = type;
        setImageResource(type.drawableRes);
    }

    public CallButton getType() {
        return type;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Re-tints on every drawable state change, such as enabled, activated or pressed, but only
        // when the list varies by state.
        if (colorFilterStates != null && colorFilterStates.isStateful()) {
            refreshColorFilter();
        }
    }

    /**
     * Keeps the list for later state changes and applies the colour for the current state, using
     * transparent when no entry matches. Null removes the tint.
     */
    public void setColorFilter(ColorStateList colorFilterStates) {
        this.colorFilterStates = colorFilterStates;
        if (colorFilterStates == null) {
            super.setColorFilter(null);
        } else {
            super.setColorFilter(colorFilterStates.getColorForState(getDrawableState(), Color.TRANSPARENT));
        }
    }

    private void refreshColorFilter() {
        // Uses ImageView's int overload, which tints with SRC_ATOP, and leaves the stored list in
        // place.
        setColorFilter(colorFilterStates.getColorForState(getDrawableState(), Color.TRANSPARENT));
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Read before super changes the flag, so only real transitions move the button.
        final boolean hasChanged = enabled != isEnabled();
        super.setEnabled(enabled);
        // Focusable follows enabled, so hidden buttons take no focus.
        super.setFocusable(enabled);
        if (hasChanged) {
            // A running transition is cancelled so two animators do not drive the same properties
            // at once.
            if (currentAnimator != null && currentAnimator.isStarted()) {
                currentAnimator.cancel();
            }
            // On the first call the values are set directly, so buttons start in place without
            // animating.
            if (currentAnimator == null) {
                setWeight(getWeightForState(enabled));
                setAlpha(getAlphaForState(enabled));
                setTranslationY(getTranslationYForState(enabled));
            } else {
                AnimatorSet animatorSet = createStateAnimator(enabled);
                animatorSet.start();
                currentAnimator = animatorSet;
            }
        }
        // Marks the first call as done even when the state did not change, so every later
        // transition animates.
        if (currentAnimator == null) {
            currentAnimator = idleAnimator;
        }
    }

    private AnimatorSet createStateAnimator(boolean enabled) {
        final AnimatorSet animatorSet = new AnimatorSet();
        // The property names bind to setWeight/getWeight, setAlpha and setTranslationY, so these
        // methods must stay public under these names.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(this, "weight", getWeightForState(enabled)),
                ObjectAnimator.ofFloat(this, "alpha", getAlphaForState(enabled)),
                ObjectAnimator.ofFloat(this, "translationY", getTranslationYForState(enabled))
        );
        if (enabled) {
            animatorSet.setInterpolator(overshootInterpolator);
        } else {
            animatorSet.setInterpolator(accelerateInterpolator);
        }
        return animatorSet;
    }

    private float getTranslationYForState(boolean enabled) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        final boolean isPositioningToTop = params instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) params).gravity == Gravity.TOP;
        final float height = getResources().getDimension(R.dimen.universal_call_button_bar_height);
        // Example: with a bar height of 48 px, a disabled button sits 96 px below its place, or 96
        // px above when its gravity is TOP.
        return enabled ? 0 : height * (isPositioningToTop ? -2 : 2);
    }

    public float getWeight() {
        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            return ((LinearLayout.LayoutParams) params).weight;
        }
        // Without LinearLayout params there is no weight, so the enabled state stands in for it.
        return isEnabled() ? 1 : 0;
    }

    public void setWeight(float weight) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        // Skips unchanged weights, so animation frames that repeat a value do not request layout.
        if (!(params instanceof LinearLayout.LayoutParams) || ((LinearLayout.LayoutParams) params).weight == weight) {
            return;
        }
        ((LinearLayout.LayoutParams) params).weight = weight;
        // request a layout after redefining a new weight, so its LinearLayout container will properly dispatch weight
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestLayout();
        }
    }

    private float getAlphaForState(boolean state) {
        return state ? 1 : 0;
    }

    private float getWeightForState(boolean state) {
        return state ? 1 : 0;
    }
}
