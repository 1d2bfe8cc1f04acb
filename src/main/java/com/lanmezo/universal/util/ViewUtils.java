/*
 * Builds readable descriptions of views for logging and tests whether a screen point falls inside
 * a visible view. The two static helpers share no state. whoami names a view by its resource id,
 * or by its class and hash code when the id cannot be resolved. isHit compares the view's
 * on-screen bounds with the point.
 */
package com.lanmezo.universal.util;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

public class ViewUtils {
    
    /**
     * Describes a view by its resource name (package:type/entry), or by class name and hash when it has none.
     */
    public static String whoami(View view) {
        int id = view.getId();
        StringBuilder builder = new StringBuilder();
        if (id != View.NO_ID) {
            final Resources r = view.getResources();
            final int mask = (0xff << 24);    /* android的资源id的mask */
            try {
                String pkgname, tyname;
                // The top byte of the id selects the package part: 0x7f gives "app", 0x01 gives
                // "android", and any other value is looked up through Resources.
                switch (id & mask) {
                    case 0x7f000000:
                        pkgname = "app";
                        break;
                    case 0x01000000:
                        pkgname = "android";
                        break;
                    default:
                        pkgname = r.getResourcePackageName(id);
                }
                tyname = r.getResourceTypeName(id);
                return builder.append(pkgname).append(":").append(tyname).append("/").append(r.getResourceEntryName(id)).toString();
            } catch (Resources.NotFoundException e) {
            }
        }
        // Reached when the view has no id, or when the id is not found in the resources and the
        // lookup throws NotFoundException.
        return view.getClass().getName() + "@" + Integer.toHexString(view.hashCode());
    }

    /**
     * x and y are screen coordinates. rect and location are caller-owned buffers that are
     * overwritten, so location needs at least two slots. An INVISIBLE or GONE view never counts as
     * hit.
     */
    public static boolean isHit(View view, int x, int y, Rect rect, int[] location) {
        if(view.getVisibility() != View.VISIBLE) {
            return false;
        }
        view.getDrawingRect(rect);
        view.getLocationOnScreen(location);
        // Shifting the view's own drawing rect by its on-screen position puts it in the same
        // coordinates as x and y.
        rect.offset(location[0], location[1]);
        return rect.contains(x, y);
    }
}
