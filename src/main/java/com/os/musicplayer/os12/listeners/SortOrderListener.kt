/*
 * Callbacks for choosing a sort order, either by title or by another key.
 */
package com.os.musicplayer.os12.listeners

interface SortOrderListener {

    fun onSortByTitle()

    fun onSortByOther()
}
