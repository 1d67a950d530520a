/*
 * Callbacks that FolderLoader invokes: start before it queries, and finish with the collected
 * folders.
 */
package com.os.musicplayer.os12.listeners

import com.os.musicplayer.os12.objects.FolderObject

import java.util.ArrayList

interface FolderLoaderListener {

    fun onLoaderStart()

    fun onLoaderFinish(mLoadedList: ArrayList<FolderObject>)
}
