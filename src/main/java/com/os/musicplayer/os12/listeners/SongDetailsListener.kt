package com.os.musicplayer.os12.listeners

/**
 * Callbacks for the share and delete actions on a song's details.
 */
interface SongDetailsListener {

    fun onShareClicked()

    fun onDeleteClicked()
}
