// Stand-in for the ad network SDK: the status handed over when initialization completes; it holds nothing.
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the real status maps each adapter to its state.
 */
public class InitializationStatus {
}
