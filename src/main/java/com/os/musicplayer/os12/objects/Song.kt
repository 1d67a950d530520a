/*
 * Mutable record of one audio row as SongLoader fills it, with data holding the file path. The
 * empty constructor gives -1 numbers and empty strings, and selected starts false.
 */
package com.os.musicplayer.os12.objects

class Song(_id: Long, _albumId: Long, _artistId: Long, _title: String, _artistName: String, _albumName: String, _duration: Int,
           _trackNumber: Int, _data: String) {
    var id: Long = _id
    var albumId: Long = _albumId
    var artistId: Long = _artistId
    var title: String = _title
    var artistName: String = _artistName
    var albumName: String = _albumName
    var duration: Int = _duration
    var trackNumber: Int = _trackNumber
    var data: String = _data
    var selected: Boolean = false

    constructor() : this(-1, -1, -1, "", "", "", -1, -1, "")
}
