/*
 * Callbacks for a click and a long click on a song, passing the song and its position.
 */
package com.os.musicplayer.os12.listeners

import com.os.musicplayer.os12.objects.Song

interface SongPickerListener {

    fun onSongClicked(mObj: Song, pos: Int)

    fun onSongLongClicked(mObj: Song, pos: Int)
}
