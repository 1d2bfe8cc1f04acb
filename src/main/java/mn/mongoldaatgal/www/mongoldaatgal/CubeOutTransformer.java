/*
 * Gives ViewPager pages a cube-like turn: each page rotates 90 degrees per unit of position around
 * the edge it shares with its neighbour.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.view.View;

public class CubeOutTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {

        // For example, position -1 pivots on the right edge at -90 degrees, and position 0.5
        // pivots on the left edge at 45 degrees.
        view.setPivotX(position < 0 ? view.getWidth() : 0);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationY(90f * position);
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
