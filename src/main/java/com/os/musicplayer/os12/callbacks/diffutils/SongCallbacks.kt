package com.os.musicplayer.os12.callbacks.diffutils

import android.support.v7.util.DiffUtil
import com.os.musicplayer.os12.objects.Song

/**
 * Diff of two song lists: the same song is the same MediaStore id, and a row is redrawn when its
 * title, artist or album art (album id) changed.
 */
class SongCallbacks(private val mOldList: List<Song>, private val mNewList: List<Song>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = mOldList.size

    override fun getNewListSize(): Int = mNewList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            mOldList[oldItemPosition].id == mNewList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = mOldList[oldItemPosition]
        val new = mNewList[newItemPosition]
        return old.title == new.title && old.artistName == new.artistName && old.albumId == new.albumId
    }
}
