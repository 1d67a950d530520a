/*
 * Stand-in for the closed ad and analytics SDK (com.zer.android.newsdk, not served here): the set-up calls the
 * app makes, which here start nothing.
 */
package com.zer.android.newsdk;

import android.app.Activity;
import android.app.Application;

public final class ZAndroidSDK {
    private ZAndroidSDK() {
    }

    public static void initApplication(Application application, String packageName) {
    }

    public static void init(Activity activity) {
    }

    public static void onPermissionGranted(Activity activity) {
    }
}
