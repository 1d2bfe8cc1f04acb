/*
 * Builds the popup anew on each call from the session's current GPS request. It shows the last
 * location as text when there is one, a button whose role depends on whether a request is running,
 * and a map button when some app can open a geo URI. Every button closes the popup after acting.
 * State is read only at show time, so a location or state change that arrives while the popup is
 * open does not appear in it.
 */
package com.lanmezo.universal.internal.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.GpsRequest;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.UiUtils;
import com.lanmezo.universal.util.Utils;

import java.util.Locale;

/**
 * Popup above the geolocation button of the remote bar: it asks the remote device for its
 * location, or stops a running request, and shows the last location received with a link to a map.
 */
final class GeolocationPrompt {

    static void show(final CallActivity activity, final Session session, final View anchor) {
        final GpsRequest request = session.remoteState.getGpsRequest();
        final Location location = request.getLastLocation();
        final AnchoredPopupWindow popup = new AnchoredPopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 8dp of padding, converted to pixels for the current screen.
        final int padding = (int) UiUtils.dp2px(8, activity.getResources());
        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        if (location != null) {
            final TextView text = new TextView(activity);
            // Locale.US keeps a dot as the decimal separator whatever the device locale, giving
            // text such as "12.500000, -3.250000 ±15 m".
            text.setText(String.format(Locale.US, "%.6f, %.6f \u00B1%.0f m",
                    location.getLatitude(), location.getLongitude(), location.getAccuracy()));
            content.addView(text);
        }

        // Captured when the popup is shown: a click acts on this value, not on the state of the
        // request at the time of the click.
        final boolean active = request.isActive();
        final Button toggle = new Button(activity);
        toggle.setText(active ? R.string.universal_geolocation_stop : R.string.universal_geolocation_request);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (active) {
                    // Stopping only sends the message; what send returns is not used here.
                    DataChannelAction.STOP_LOCATION.send();
                } else if (DataChannelAction.START_LOCATION.send()) {
                    // Waits for the remote answer, up to the request timeout.
                    request.start();
                }
                popup.dismiss();
            }
        });
        content.addView(toggle);

        if (location != null) {
            // The point is written both as the center and as the query; the positional %1$ and %2$
            // reuse the two arguments, e.g. "geo:12.500000,-3.250000?q=12.500000,-3.250000". A
            // null result from validateIntent leaves out the map button.
            final Intent map = Utils.validateIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US,
                    "geo:%1$.6f,%2$.6f?q=%1$.6f,%2$.6f", location.getLatitude(), location.getLongitude()))));
            if (map != null) {
                final Button show = new Button(activity);
                show.setText(R.string.universal_geolocation_map);
                show.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(map);
                        popup.dismiss();
                    }
                });
                content.addView(show);
            }
        }

        popup.setContentView(content);
        popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, android.R.color.background_light)));
        // A touch outside closes the popup, and focus lets Back close it as well.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // Above the anchor, centered on it.
        popup.showAnchored(anchor, 1, 0, false);
    }

    private GeolocationPrompt() {
        // prevent instantiation
    }
}
