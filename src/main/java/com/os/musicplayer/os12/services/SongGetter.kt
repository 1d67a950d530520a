/*
 * Picks the song list to play from a source type and a key string. Playlist, artist and album keys
 * are ids parsed to Long, a folder key is passed as text, favourites ignore the key, and any other
 * type returns all songs by title.
 */
package com.os.musicplayer.os12.services

import android.content.Context

import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.utils.Constants

import java.util.ArrayList

object SongGetter {
    fun getPlayingList(mContext: Context, mType: Int, mSpecial: String): ArrayList<Song> {
        return when (mType) {
            Constants.TYPE_PLAYLIST -> {
                // An empty key returns an empty list with no lookup, while a non-numeric key makes
                // toLong throw.
                if (mSpecial != "") DBManager.getSongOfPlaylist(mContext, mSpecial.toLong())
                else ArrayList()
            }
            Constants.TYPE_ARTIST -> {
                if (mSpecial != "") SongLoader.getSongsOfArtist(mContext, mSpecial.toLong())
                else ArrayList()
            }
            Constants.TYPE_ALBUM -> {
                if (mSpecial != "") SongLoader.getSongsOfAlbum(mContext, mSpecial.toLong())
                else ArrayList()
            }
            Constants.TYPE_FOLDER -> SongLoader.getSongInFolder(mContext, mSpecial)
            Constants.TYPE_FAVOURITE -> DBManager.getFavourites(mContext)
            else -> SongLoader.getAllSongsByTitle(mContext)
        }
    }
}
