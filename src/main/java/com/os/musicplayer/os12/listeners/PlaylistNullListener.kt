package com.os.musicplayer.os12.listeners

/**
 * A single callback invoked when the cancel action is clicked.
 */
interface PlaylistNullListener {

    fun onCancelClicked()
}
