/*
 * Read-only holder for an album's id, title, artist and counts. The no-argument form sets numbers
 * to -1 and strings to empty.
 */
package com.os.musicplayer.os12.objects

class Album(_id: Long, _title: String, _artistName: String, _artistId: Long, _songCount: Int, _year: Int){
    val id: Long = _id
    val title: String = _title
    val artistName: String = _artistName
    val artistId: Long = _artistId
    val songCount: Int = _songCount
    val year: Int = _year

    constructor() : this(-1, "", "", -1, -1, -1)
}
