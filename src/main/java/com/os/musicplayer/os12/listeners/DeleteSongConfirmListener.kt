/*
 * A single callback fired when the delete action is clicked for a song.
 */
package com.os.musicplayer.os12.listeners

interface DeleteSongConfirmListener {

    fun onDeleteClicked()
}
