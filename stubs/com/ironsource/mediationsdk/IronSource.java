// Stand-in for the ad mediation SDK: initializing does nothing and no ad ever loads.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL,
        BANNER
    }

    private IronSource() {
    }

    /** Initializes the given ad units for an app key: does nothing. */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }
}
