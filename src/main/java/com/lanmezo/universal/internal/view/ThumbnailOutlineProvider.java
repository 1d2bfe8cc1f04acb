/*
 * Gives views a rounded-rectangle outline covering their full size, with the corner radius read
 * from resources.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.lanmezo.universal.R;

class ThumbnailOutlineProvider extends ViewOutlineProvider {

    @Override
    public void getOutline(View view, Outline outline) {
        // The radius is looked up on every outline request.
        int cornerRadius = view.getContext().getResources().getDimensionPixelSize(R.dimen.universal_thumbnail_radius);
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
    }
}
