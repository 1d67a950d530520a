/*
 * Mutable record of a folder's name and path, plus a song count.
 */
package com.os.musicplayer.os12.objects

class FolderObject(folderName: String, folderPath: String, numberOfSong: Int) {
    var folderName: String = folderName
    var folderPath: String = folderPath
    var numberOfSong: Int = numberOfSong
}
