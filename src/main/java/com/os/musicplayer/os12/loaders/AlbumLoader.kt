package com.os.musicplayer.os12.loaders

import android.content.Context
import android.provider.MediaStore

import com.os.musicplayer.os12.objects.Album

import java.util.ArrayList

/**
 * Reads the albums of the media store, through the same MediaStore.Audio.Media table as SongLoader.
 */
object AlbumLoader {

    private val projection = arrayOf(
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.YEAR
    )

    /**
     * One Album per MediaStore album id, in album title order. The songs are grouped here rather
     * than with a GROUP BY in the selection, so each album's song count comes from the same query.
     * The selection matches SongLoader's, so the count equals what getSongsOfAlbum lists; artist
     * and year come from the album's first song. Runs on the calling thread.
     */
    fun getAllAlbums(context: Context): ArrayList<Album> {
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
            MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + "!=''",
            null, MediaStore.Audio.Media.ALBUM + " COLLATE UNICODE ASC"
        )
        // Album id -> the album built from its first song; insertion order keeps the title sort.
        val firstRows = LinkedHashMap<Long, Album>()
        val counts = HashMap<Long, Int>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val albumId = cursor.getLong(0)
                    if (!firstRows.containsKey(albumId)) {
                        firstRows[albumId] = Album(albumId, cursor.getString(1) ?: "", cursor.getString(2) ?: "",
                            cursor.getLong(3), 0, cursor.getInt(4))
                    }
                    counts[albumId] = (counts[albumId] ?: 0) + 1
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        val albums = ArrayList<Album>()
        for (album in firstRows.values) {
            albums.add(Album(album.id, album.title, album.artistName, album.artistId, counts[album.id] ?: 0, album.year))
        }
        return albums
    }
}
