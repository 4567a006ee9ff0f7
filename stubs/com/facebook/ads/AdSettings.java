// Stand-in for the second ad network SDK's settings: test devices are accepted and ignored, since no ad ever loads.
package com.facebook.ads;

public class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevice(String deviceHash) {
    }
}
