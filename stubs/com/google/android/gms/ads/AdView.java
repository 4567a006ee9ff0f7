// Stand-in for the ad network SDK's banner: an empty view; no ad ever loads into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad ever loads; with no listener to tell, nothing is reported. */
    public void loadAd(AdRequest request) {
    }
}
