/*
 * A single callback fired when an album item is clicked, passing the album and its position.
 */
package com.os.musicplayer.os12.listeners

import com.os.musicplayer.os12.objects.Album

interface AlbumAdapterListener {

    fun onAlbumClicked(mAlbumObj: Album, pos: Int)
}
