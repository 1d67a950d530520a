/*
 * Callbacks that ArtistLoader invokes: start before it queries, and end with the list of loaded
 * artists.
 */
package com.os.musicplayer.os12.listeners

import com.os.musicplayer.os12.objects.ArtistObject

import java.util.ArrayList

interface ArtistLoaderListener {

    fun onLoaderStart()

    fun onLoaderEnd(mLoadedList: ArrayList<ArtistObject>)
}
