/*
 * Callbacks that report whether a new playlist already exists or was created successfully.
 */
package com.os.musicplayer.os12.listeners

interface AddPlaylistListener {

    fun onPlaylistExists()

    fun onCreateSuccess()
}
