/*
 * Callbacks for the two playlist menu actions, delete and rename.
 */
package com.os.musicplayer.os12.listeners

interface PlaylistMenuListener {

    fun onDeletePlaylist()

    fun onRenamePlaylist()
}
