/*
 * A single callback fired when an artist item is clicked, passing that ArtistObject.
 */
package com.os.musicplayer.os12.listeners

import com.os.musicplayer.os12.objects.ArtistObject

interface ArtistAdapterListener {

    fun onArtistClicked(mArtistObject: ArtistObject)
}
