/*
 * A callback that delivers the list of selected songs when add is clicked.
 */
package com.os.musicplayer.os12.listeners

import com.os.musicplayer.os12.objects.Song

import java.util.ArrayList

interface SongPickerDialogListener {

    fun onAddClicked(mLstSelected: ArrayList<Song>)
}
