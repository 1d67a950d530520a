package com.os.musicplayer.os12.listeners

/**
 * Callbacks for removing or clicking a song, identified by its list position.
 */
interface SongOfCreatePlaylistAdapterListener {

    fun onRemoveClicked(pos: Int)

    fun onSongClicked(pos: Int)
}
