package com.os.musicplayer.os12.callbacks.diffutils

import android.support.v7.util.DiffUtil
import com.os.musicplayer.os12.objects.Song

/**
 * Diff of two recently played lists. The recent table is keyed by file path, so the same entry is
 * the same path; a row is redrawn when its title, artist or album art (album id) changed.
 */
class RecentlyCallback(private val mOldList: List<Song>, private val mNewList: List<Song>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = mOldList.size

    override fun getNewListSize(): Int = mNewList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            mOldList[oldItemPosition].data == mNewList[newItemPosition].data

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = mOldList[oldItemPosition]
        val new = mNewList[newItemPosition]
        return old.title == new.title && old.artistName == new.artistName && old.albumId == new.albumId
    }
}
