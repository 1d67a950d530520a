package com.os.musicplayer.os12.listeners

/**
 * A callback that reports a song's position together with its new checked state.
 */
interface SongPickerAlbumListener {

    fun onSongSelected(pos: Int, isChecked: Boolean)
}
