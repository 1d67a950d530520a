package com.os.musicplayer.os12.listeners;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.support.annotation.NonNull;

/**
 * Watches the system settings for one audio stream and tells the listener only when that stream's
 * volume differs from the last one seen, since other settings changes fire onChange too.
 */
public class AudioVolumeContentObserver extends ContentObserver {

    private final AudioManager mAudioManager;
    private final int mStreamType;
    private final OnAudioVolumeChangedListener mListener;
    private int mLastVolume;

    public AudioVolumeContentObserver(@NonNull Handler handler, @NonNull AudioManager audioManager, int streamType,
                                      @NonNull OnAudioVolumeChangedListener listener) {
        super(handler);
        mAudioManager = audioManager;
        mStreamType = streamType;
        mListener = listener;
        // The volume at registration is the baseline, so registering alone reports nothing.
        mLastVolume = audioManager.getStreamVolume(streamType);
    }

    @Override
    public void onChange(boolean selfChange) {
        int currentVolume = mAudioManager.getStreamVolume(mStreamType);
        if (currentVolume != mLastVolume) {
            mLastVolume = currentVolume;
            mListener.onAudioVolumeChanged(currentVolume, mAudioManager.getStreamMaxVolume(mStreamType));
        }
    }
}
