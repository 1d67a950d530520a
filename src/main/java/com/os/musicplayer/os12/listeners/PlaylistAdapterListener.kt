/*
 * Callbacks for a playlist item, one for a click on the item and one for a click on its menu, each
 * with the item's position.
 */
package com.os.musicplayer.os12.listeners

import com.os.musicplayer.os12.objects.Playlist

interface PlaylistAdapterListener {

    fun onPlaylistClicked(mObj: Playlist, pos: Int)

    fun onPlaylistMenuClicked(mObj: Playlist, pos: Int)
}
