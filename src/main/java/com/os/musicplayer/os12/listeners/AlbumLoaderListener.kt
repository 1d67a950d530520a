/*
 * Callbacks that mark the start and end of an album load, with the end callback delivering the
 * loaded list.
 */
package com.os.musicplayer.os12.listeners

import com.os.musicplayer.os12.objects.Album

import java.util.ArrayList

interface AlbumLoaderListener {

    fun onLoaderStart()

    fun onLoaderEnd(mLoadedList: ArrayList<Album>)
}
