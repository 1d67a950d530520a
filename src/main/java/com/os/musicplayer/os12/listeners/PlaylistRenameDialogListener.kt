package com.os.musicplayer.os12.listeners

/**
 * A callback that delivers the new playlist name when save is clicked.
 */
interface PlaylistRenameDialogListener {

    fun onSaveClicked(mNewName: String)
}
