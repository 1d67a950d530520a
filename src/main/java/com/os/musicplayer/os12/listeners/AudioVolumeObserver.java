package com.os.musicplayer.os12.listeners;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;

/**
 * The class to observe volume change.
 */
public class AudioVolumeObserver {

    private final Context mContext;
    private final AudioManager mAudioManager;
    private AudioVolumeContentObserver mAudioVolumeContentObserver;

    public AudioVolumeObserver(@NonNull Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Register {@link AudioVolumeContentObserver}
     *
     * @param streamType  The type of the audio stream whose volume change should be observed.
     * @param audioVolumeChangedListener {@link OnAudioVolumeChangedListener} to be called when the volume is changed.
     */
    public void register(final int streamType, @NonNull OnAudioVolumeChangedListener audioVolumeChangedListener) {
        // The handler is bound to the calling thread's looper, so register must run on a thread
        // with a looper, usually the main one.
        final Handler handler = new Handler();
        mAudioVolumeContentObserver = new AudioVolumeContentObserver(handler, mAudioManager, streamType, audioVolumeChangedListener);
        // Watching all of the system settings, including descendants, catches volume changes, so
        // the observer may also fire for unrelated settings.
        mContext.getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, mAudioVolumeContentObserver);
    }

    /**
     * Unregister {@link AudioVolumeContentObserver}
     */
    public void unregister() {
        // Safe to call more than once; calling register twice without unregister leaves the first
        // observer registered.
        if (mAudioVolumeContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mAudioVolumeContentObserver);
            mAudioVolumeContentObserver = null;
        }
    }
}
