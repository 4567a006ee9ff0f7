// Stand-in for the ad network SDK: a granted reward. The stand-in never grants one, so never makes one.
package com.google.android.gms.ads.reward;

/**
 * Empty here; the real reward item gives a type and an amount.
 */
public interface RewardItem {
}
