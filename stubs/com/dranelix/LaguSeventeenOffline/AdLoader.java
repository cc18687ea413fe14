package com.dranelix.LaguSeventeenOffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's content ad loader. The ad network is not part of this project and
 * is not rebuilt here: no ad is fetched or shown, and the ad area stays hidden.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
