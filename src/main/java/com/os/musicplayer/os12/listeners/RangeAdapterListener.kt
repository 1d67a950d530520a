package com.os.musicplayer.os12.listeners

/**
 * A single callback that delivers the clicked range as a string.
 */
interface RangeAdapterListener {

    fun onRangeClicked(rangeStr: String)
}
