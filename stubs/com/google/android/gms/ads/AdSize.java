/*
 * Stand-in for the ad service's AdSize (com.google.android.gms.ads, not served here): the banner size that Ads.java asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
