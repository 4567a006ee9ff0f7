// Stand-in for the second ad network SDK: what its listeners are told about (an interstitial or a banner).
package com.facebook.ads;

public interface Ad {
}
