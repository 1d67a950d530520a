package com.os.musicplayer.os12.listeners

/**
 * Callbacks for sorting playlists by name, by song count or by creation time.
 */
interface PlaylistSortDialogListener {

    fun onSortByName()

    fun onSortBySongNumber()

    fun onSortByTimeCreated()
}
