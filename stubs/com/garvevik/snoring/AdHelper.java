/*
 * Stand-in for the ad service front, which is not rebuilt here. It shows no ad: it only leaves
 * the ad layout empty so the screen runs without an ad network.
 */
package com.garvevik.snoring;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void resume() {
    }
}
