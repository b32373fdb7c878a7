/*
 * Puts each screen's banner container into its no-ad state: its views are removed and it is hidden
 * with GONE, so the layout closes up the space. Both loadAd overloads end in the same call, and
 * reset does nothing.
 */
package com.bramemex.gugurbungamp3offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad SDK is part of this app, so no ad is ever requested or
 * shown. The banner container is left empty and hidden (GONE), so it takes no room on screen.
 * A missing container (null) is accepted and ignored.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Loads the banner for the given position into the container: here it empties and hides it. */
    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
        // The activity and position arguments are not used; only the container is touched.
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Loads the banner into the content position. */
    public static void loadAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdConfig.AdPosition.CONTENT);
    }

    /** Re-arms ad loading when a screen is returned to. The stand-in holds no state to reset. */
    public static void reset() {
    }
}
