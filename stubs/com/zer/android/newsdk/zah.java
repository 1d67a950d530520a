/*
 * Stand-in for the closed ad SDK's ad unit ids (com.zer.android.newsdk, not served here): the app's package
 * names each unit, so the ids are not empty and Ads.java goes on to the ad service's stand-in.
 */
package com.zer.android.newsdk;

import android.content.Context;

public final class zah {
    private zah() {
    }

    public static String getBannerAds(Context context) {
        return context.getPackageName() + ".banner";
    }

    public static String getInterAdsId(Context context) {
        return context.getPackageName() + ".interstitial";
    }
}
