/*
 * Mutable record pairing an artist's id and name with an album id and a song count.
 */
package com.os.musicplayer.os12.objects

class ArtistObject(artistID: Long, artistName: String, albumID: Long, songCount: Int) {
    var artistID: Long = artistID
    var artistName: String = artistName
    var albumID: Long = albumID
    var songCount: Int = songCount
}
