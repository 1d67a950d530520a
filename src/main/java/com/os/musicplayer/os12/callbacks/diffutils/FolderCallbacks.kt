package com.os.musicplayer.os12.callbacks.diffutils

import android.support.v7.util.DiffUtil
import com.os.musicplayer.os12.objects.FolderObject

/**
 * Diff of two folder lists: the same folder is the same path, and a row is redrawn when its name or
 * song count changed.
 */
class FolderCallbacks(private val mOldList: List<FolderObject>, private val mNewList: List<FolderObject>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = mOldList.size

    override fun getNewListSize(): Int = mNewList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            mOldList[oldItemPosition].folderPath == mNewList[newItemPosition].folderPath

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = mOldList[oldItemPosition]
        val new = mNewList[newItemPosition]
        return old.folderName == new.folderName && old.numberOfSong == new.numberOfSong
    }
}
