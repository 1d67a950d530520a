package com.os.musicplayer.os12.loaders

import android.content.ContentValues
import android.os.Looper
import android.provider.MediaStore
import com.os.musicplayer.os12.Host
import com.os.musicplayer.os12.listeners.ArtistLoaderListener
import com.os.musicplayer.os12.listeners.FolderLoaderListener
import com.os.musicplayer.os12.objects.ArtistObject
import com.os.musicplayer.os12.objects.FolderObject
import com.os.musicplayer.os12.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The loaders that the library screens rest on, on the shipped songs plus a few rows a device may hold. */
@RunWith(RobolectricTestRunner::class)
class LoadersTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var paths: List<String>

    @Before
    fun setUp() {
        paths = Host.setUp(null)
        insert(paths[0].replace("amber_road", "tone"), "Ring Road Alert", "Alert Tones", "Tones", 0)
        insert(paths[3].replace("blue_hours", "Live/gold"), "amber Gold", "Otto Brand", "Slow Tide", 1)
    }

    private fun insert(path: String, title: String, artist: String, album: String, music: Int) {
        app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DATA, path)
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.ARTIST, artist)
            put(MediaStore.Audio.Media.ALBUM, album)
            put(MediaStore.Audio.Media.IS_MUSIC, music)
        })
    }

    /** Music only, by title (case aside) or artist; a folder's own songs, not its subfolder's; a missing path gives the id -1 placeholder. */
    @Test
    fun songListsAndLookups() {
        assertEquals(listOf("Amber Road", "amber Gold", "Blue Hours", "Copper Sky", "Driftwood", "Echo Valley", "Fern Lane").sortedWith(String.CASE_INSENSITIVE_ORDER),
                SongLoader.getAllSongsByTitle(app).map { it.title })
        assertEquals(listOf("Mira Sol", "Mira Sol", "Otto Brand", "Otto Brand", "Otto Brand", "The Lanterns", "The Lanterns"),
                SongLoader.getAllSongsByArtist(app).map { it.artistName })
        assertEquals(listOf("Amber Road", "Copper Sky", "Echo Valley"), SongLoader.getSongInFolder(app, File(paths[0]).parent!!).map { it.title })
        assertEquals(listOf("Blue Hours", "Driftwood", "Fern Lane"), SongLoader.getSongInFolder(app, File(paths[3]).parent!!).map { it.title })
        assertEquals(3, Utils().getCountOfSongByFolder(app, File(paths[3]).parent!!))
        val song = SongLoader.getSongFromPath(app, paths[4])
        assertEquals(listOf("Driftwood", "Otto Brand", "Slow Tide", paths[4]), listOf(song.title, song.artistName, song.albumName, song.data))
        assertEquals(-1L, SongLoader.getSongFromPath(app, paths[4] + ".gone").id)
    }

    /** Search: music titles that start with or contain the text, any case; empty text finds nothing. */
    @Test
    fun searchMatchesTitles() {
        assertEquals(listOf("amber Gold", "Amber Road"), SongLoader.searchSongs(app, "AMB").map { it.title })
        assertEquals(listOf("Driftwood"), SongLoader.searchSongs(app, "wood").map { it.title })
        assertEquals(listOf("Amber Road"), SongLoader.searchSongs(app, "Road").map { it.title })
        assertTrue(SongLoader.searchSongs(app, "").isEmpty())
    }

    /** Delete: a file that cannot be deleted gives -1 and keeps its row; otherwise file and row go. */
    @Test
    fun deleteSongRemovesFileThenRow() {
        val song = SongLoader.getSongFromPath(app, paths[1])
        File(paths[1]).delete()
        assertEquals(-1, SongLoader.deleteSong(app, song))
        assertEquals(song.id, SongLoader.getSongFromPath(app, paths[1]).id)
        val other = SongLoader.getSongFromPath(app, paths[2])
        assertEquals(1, SongLoader.deleteSong(app, other))
        assertFalse(File(paths[2]).exists())
        assertEquals(-1L, SongLoader.getSongFromPath(app, paths[2]).id)
    }

    /** Artists once each by name with their music counts; an artist of non-music rows only is dropped. */
    @Test
    fun artistLoaderGroupsAndCounts() {
        var artists = listOf<ArtistObject>()
        ArtistLoader(app, object : ArtistLoaderListener {
            override fun onLoaderStart() {}
            override fun onLoaderEnd(mLoadedList: ArrayList<ArtistObject>) { artists = mLoadedList }
        }).execute()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Mira Sol" to 2, "Otto Brand" to 3, "The Lanterns" to 2), artists.map { it.artistName to it.songCount })
    }

    /** Folders once each in the order first seen, with the music counts of their own files. */
    @Test
    fun folderLoaderGroupsAndCounts() {
        var folders = listOf<FolderObject>()
        FolderLoader(app, object : FolderLoaderListener {
            override fun onLoaderStart() {}
            override fun onLoaderFinish(mLoadedList: ArrayList<FolderObject>) { folders = mLoadedList }
        }).execute()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Triple("Rock", File(paths[0]).parent, 3), Triple("Jazz", File(paths[3]).parent, 3), Triple("Live", File(paths[3]).parent + "/Live", 1)),
                folders.map { Triple(it.folderName, it.folderPath, it.numberOfSong) })
    }

    /** Albums once each by title, counting their music songs as getSongsOfAlbum lists them, with the first song's artist. */
    @Test
    fun albumLoaderGroupsAndCounts() {
        val albums = AlbumLoader.getAllAlbums(app)
        assertEquals(listOf(Triple("Night Lines", "The Lanterns", 2), Triple("Open Water", "Mira Sol", 2), Triple("Slow Tide", "Otto Brand", 3)),
                albums.map { Triple(it.title, it.artistName, it.songCount) })
        assertEquals(listOf("amber Gold", "Driftwood", "Fern Lane"), SongLoader.getSongsOfAlbum(app, albums[2].id).map { it.title })
    }
}
