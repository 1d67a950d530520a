/*
 * Adds Google Mobile Ads banners to a RelativeLayout and loads an interstitial that is shown as
 * soon as it finishes loading. Every method acts only when zu.s(context) returns true and zah
 * supplies a non-empty ad unit id; otherwise it does nothing. The interstitial lives in one static
 * field, so each load replaces the previous one and showInterstitial works on the latest.
 */
package com.os.musicplayer.os12.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zer.android.newsdk.zah;
import com.zer.android.newsdk.zu;

public class Ads {

    /**
     * Static and package-visible, so it is shared by every caller; only loadInterstitial assigns
     * it.
     */
    static InterstitialAd interstitialAd;

    /**
     * Unlike showBannerTop, this forwards load, failure and open events to adsListener. It also
     * catches any exception thrown while building the banner, prints it and returns, and
     * adsListener is not told about such a failure.
     */
    public static void showBannerBottom(final Activity context, RelativeLayout layout, final OnAdsListener adsListener) {
        try {
            // getBannerAds is called again for setAdUnitId, so the check and the unit id both rely
            // on it returning the same value each time.
            if (zu.s(context) && !TextUtils.isEmpty(zah.getBannerAds(context))) {
                AdView mAdView = new AdView(context);
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdUnitId(zah.getBannerAds(context));

                // The emulator is registered as a test device.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .build();
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        // Each callback notifies adsListener before calling the AdListener base
                        // method.
                        adsListener.onError();
                        super.onAdFailedToLoad(i);
                    }

                    @Override
                    public void onAdLoaded() {
                        adsListener.onAdLoaded();
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        adsListener.onAdOpened();
                        super.onAdOpened();
                    }
                });
                mAdView.loadAd(adRequest);
                // The banner spans the full width, keeps its own height and is pinned to the
                // bottom edge of layout.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                layout.addView(mAdView, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method has no listener and no try/catch, so any exception here reaches the caller.
     */
    public static void showBannerTop(final Activity context, RelativeLayout layout) {
        if (zu.s(context) && !TextUtils.isEmpty(zah.getBannerAds(context))) {
            AdView mAdView = new AdView(context);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(zah.getBannerAds(context));

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            mAdView.loadAd(adRequest);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            layout.addView(mAdView, params);
        }
    }

    public static void loadInterstitial(final Context context) {
        try {
            if (zu.s(context) && !TextUtils.isEmpty(zah.getInterAdsId(context))) {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(zah.getInterAdsId(context));
                // Unlike the banner requests, this one does not register the emulator as a test
                // device.
                AdRequest request = new AdRequest.Builder()
                        .build();
                interstitialAd.loadAd(request);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Showing the ad from onAdLoaded makes the interstitial appear right after
                        // loading, with no separate call from the caller.
                        showInterstitial();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isLoaded keeps show from running on an ad that has not finished loading.
     */
    private static void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Used only by showBannerBottom.
     */
    public interface OnAdsListener {

        void onAdOpened();

        void onAdLoaded();

        void onError();
    }
}
