/*
 * Stand-in for the closed ad SDK's check (com.zer.android.newsdk, not served here) of whether ads may be shown:
 * it allows them, so Ads.java goes on to the ad service's stand-in, which has no ads to give.
 */
package com.zer.android.newsdk;

import android.content.Context;

public final class zu {
    private zu() {
    }

    public static boolean s(Context context) {
        return true;
    }
}
