package com.taldenix.darshanravalsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and leaves the ad
 * area hidden.
 */
public final class AdController {

    private AdController() {
    }

    public static void setupAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * There is no ad to refresh.
     */
    public static void refresh() {
    }
}
