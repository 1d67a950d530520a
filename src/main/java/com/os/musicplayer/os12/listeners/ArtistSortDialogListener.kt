/*
 * Callbacks for choosing the artist sort order, either by name or by song count.
 */
package com.os.musicplayer.os12.listeners

interface ArtistSortDialogListener {

    fun onSortByName()

    fun onSortBySongNumber()
}
