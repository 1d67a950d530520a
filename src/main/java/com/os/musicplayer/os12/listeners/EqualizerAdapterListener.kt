/*
 * A callback for an equalizer item click, passing the item's position and an isCustom flag.
 */
package com.os.musicplayer.os12.listeners

interface EqualizerAdapterListener {

    fun onItemClicked(pos: Int, isCustom: Boolean)
}
