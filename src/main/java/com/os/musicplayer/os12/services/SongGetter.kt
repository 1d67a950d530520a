package com.os.musicplayer.os12.services

import android.content.Context

import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Song

import java.util.ArrayList

object SongGetter {
    // mType: 0 playlist, 1 artist, 2 album, 3 folder, 4 favourites, otherwise all songs
    fun getPlayingList(mContext: Context, mType: Int, mSpecial: String): ArrayList<Song> {
        return when (mType) {
            0 -> {
                // Empty mSpecial yields an empty list; a non-numeric one makes toLong throw.
                if (mSpecial != "") DBManager.getSongOfPlaylist(mContext, mSpecial.toLong())
                else ArrayList()
            }
            1 -> {
                if (mSpecial != "") SongLoader.getSongsOfArtist(mContext, mSpecial.toLong())
                else ArrayList()
            }
            2 -> {
                if (mSpecial != "") SongLoader.getSongsOfAlbum(mContext, mSpecial.toLong())
                else ArrayList()
            }
            // Folder takes mSpecial as a path string, so no empty check or conversion.
            3 -> SongLoader.getSongInFolder(mContext, mSpecial)
            // Favourites ignore mSpecial entirely.
            4 -> DBManager.getFavourites(mContext)
            else -> SongLoader.getAllSongsByTitle(mContext)
        }
    }
}
