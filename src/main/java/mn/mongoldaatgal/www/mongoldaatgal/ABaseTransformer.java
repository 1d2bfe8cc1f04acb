package mn.mongoldaatgal.www.mongoldaatgal;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Base of the photo pager's page transformers. Before each subclass transform it puts the page
 * back to its plain state, keeps it in place when paging is off, and hides pages that are fully
 * off screen.
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

    /**
     * position is -1 for the page just left of the screen, 0 for the shown page, 1 for the next.
     */
    protected abstract void onTransform(View page, float position);

    /**
     * When false, the pager's own sliding is cancelled and the transform alone moves the page.
     */
    protected boolean isPagingEnabled() {
        return false;
    }

    @Override
    public void transformPage(View page, float position) {
        // Every property a subclass may set is reset first. A page view is transformed again at
        // each position, so values from the previous call would otherwise linger.
        page.setRotation(0);
        page.setRotationX(0);
        page.setRotationY(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight() * 0.5f);
        page.setTranslationY(0);
        // Cancels the pager's own slide. For example, at position 0.5 a 1080 px page is moved back
        // by 540 px.
        page.setTranslationX(isPagingEnabled() ? 0 : -page.getWidth() * position);
        // A position of exactly -1 or 1 counts as off screen.
        page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
        onTransform(page, position);
    }
}
