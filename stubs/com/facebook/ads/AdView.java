// Stand-in for the second ad network SDK's banner: an empty view; no ad ever loads into it.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    public final String placementId;
    public final AdSize adSize;

    /**
     * The placement and size are only kept here; the real banner uses them to request an ad.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    /** With no ad loaded, the banner takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /** No ad ever loads; with no listener to tell, nothing is reported. */
    public void loadAd() {
    }
}
