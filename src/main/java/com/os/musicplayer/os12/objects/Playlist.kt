/*
 * Playlist record; the empty constructor sets id and count to -1.
 */
package com.os.musicplayer.os12.objects

class Playlist(var id: Long, var name: String, var songCount: Int, var thumbUri: String) {
    constructor() : this(-1, "", -1, "")
}
