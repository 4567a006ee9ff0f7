// Stand-in for the second ad network SDK's interstitial: no ad ever loads; each load reports failure to its listener.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    public final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always false here; the real interstitial reports true once a load has succeeded.
     */
    public boolean isAdLoaded() {
        return false;
    }

    /**
     * Fails later on the main thread, to whichever listener is set by then. A load with no
     * listener at that time reports nothing.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener current = listener;
                if (current != null) {
                    current.onError(InterstitialAd.this, new AdError("No fill"));
                }
            }
        });
    }

    /** Never loaded, so there is nothing to show: returns false. */
    public boolean show() {
        return false;
    }
}
