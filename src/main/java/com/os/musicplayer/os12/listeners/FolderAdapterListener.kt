/*
 * A single callback fired when a folder item is clicked, passing that FolderObject.
 */
package com.os.musicplayer.os12.listeners

import com.os.musicplayer.os12.objects.FolderObject

interface FolderAdapterListener {

    fun onItemClicked(mObj: FolderObject)
}
