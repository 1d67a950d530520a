/*
 * Sets up process-wide services once, when the application starts. In order, it initialises the
 * database manager, then the Universal Image Loader singleton with a custom downloader, then
 * ZAndroidSDK. MultiDex is installed earlier, when the base context is attached.
 */
package com.os.musicplayer.os12;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.os.musicplayer.os12.databases.DBManager;
import com.zer.android.newsdk.ZAndroidSDK;

import java.io.IOException;
import java.io.InputStream;

public class MusicApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        DBManager.INSTANCE.init(getApplicationContext());
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new BaseImageDownloader(this) {
                    @Override
                    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                        return super.getStreamFromNetwork(imageUri, extra);
                    }
                })
                .build();
        // ImageLoader must be initialised before any screen asks it to display an image, so this
        // runs at application start rather than on first use.
        ImageLoader.getInstance().init(config);
        ZAndroidSDK.initApplication(this, getApplicationContext().getPackageName());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(getApplicationContext());
    }
}
