package com.os.musicplayer.os12.callbacks.diffutils

import android.support.v7.util.DiffUtil
import com.os.musicplayer.os12.objects.ArtistObject

/**
 * Diff of two artist lists: the same artist is the same artist id, and a row is redrawn when its
 * name, song count or picture (album id) changed.
 */
class ArtistCallbacks(private val mOldList: List<ArtistObject>, private val mNewList: List<ArtistObject>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = mOldList.size

    override fun getNewListSize(): Int = mNewList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            mOldList[oldItemPosition].artistID == mNewList[newItemPosition].artistID

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = mOldList[oldItemPosition]
        val new = mNewList[newItemPosition]
        return old.artistName == new.artistName && old.songCount == new.songCount && old.albumID == new.albumID
    }
}
