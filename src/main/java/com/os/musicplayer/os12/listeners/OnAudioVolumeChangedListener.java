package com.os.musicplayer.os12.listeners;

/**
 * to be called when the audio stream volume is changed.
 */
public interface OnAudioVolumeChangedListener {

   /**
    * Triggered when the audio stream volume is changed.
    *
    * @param currentVolume The current volume of the stream.
    * @param maxVolume The maximum volume of the stream.
    */
   void onAudioVolumeChanged(int currentVolume, int maxVolume);

}
