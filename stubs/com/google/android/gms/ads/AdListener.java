/*
 * Stand-in for the ad service's AdListener (com.google.android.gms.ads, not served here): the callbacks that
 * Ads.java overrides, each doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
