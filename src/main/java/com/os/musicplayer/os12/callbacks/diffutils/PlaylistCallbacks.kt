package com.os.musicplayer.os12.callbacks.diffutils

import android.support.v7.util.DiffUtil
import com.os.musicplayer.os12.objects.Playlist

/**
 * Diff of two playlist lists: the same playlist is the same id, and a row is redrawn when it was
 * renamed, its song count changed or its thumbnail changed.
 */
class PlaylistCallbacks(private val mOldList: List<Playlist>, private val mNewList: List<Playlist>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = mOldList.size

    override fun getNewListSize(): Int = mNewList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            mOldList[oldItemPosition].id == mNewList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = mOldList[oldItemPosition]
        val new = mNewList[newItemPosition]
        return old.name == new.name && old.songCount == new.songCount && old.thumbUri == new.thumbUri
    }
}
