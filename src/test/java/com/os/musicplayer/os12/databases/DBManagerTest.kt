/*
 * Drives DBManager against the app database, which Host.setUp empties before each test. It checks
 * return values, the callbacks of an AddPlaylistListener, the lists read back and the broadcasts
 * sent. Songs come from the shipped songs file through SongLoader, so songs[i] and paths[i] name
 * the same file. The ids and counts a test expects rest on the tables starting empty.
 */
package com.os.musicplayer.os12.databases

import com.os.musicplayer.os12.Host
import com.os.musicplayer.os12.listeners.AddPlaylistListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules of DBManager: playlists, favourites and recently played songs. */
@RunWith(RobolectricTestRunner::class)
class DBManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var paths: List<String>
    private lateinit var songs: List<Song>
    /**
     * Callback outcomes in call order: "ok" for a created or updated playlist and "exists" for a
     * refused name, so each call's result can be checked.
     */
    private val events = mutableListOf<String>()
    private val listener = object : AddPlaylistListener {
        override fun onPlaylistExists() { events.add("exists") }
        override fun onCreateSuccess() { events.add("ok") }
    }

    @Before
    fun setUp() {
        paths = Host.setUp(null)
        songs = paths.map { SongLoader.getSongFromPath(app, it) }
    }

    /**
     * Adds a playlist of the songs picked by index into songs, with a fixed thumbnail and the
     * given creation time string.
     */
    private fun add(name: String, time: String, vararg i: Int) =
            DBManager.addPlaylist(null, name, "thumb", time, ArrayList(i.map { songs[it] }), listener)

    /** Playlists: new ids past 10, a taken name, newest first, rename, songs of a playlist, update keeping id and time or refused a taken name, removals, delete. */
    @Test
    fun playlists() {
        add("A", "100", 0, 1)
        add("B", "200", 2)
        // The second "A" is refused through onPlaylistExists, so no third playlist is made.
        add("A", "300", 3)
        assertEquals(listOf("ok", "ok", "exists"), events)
        // Newest first by creation time: B (id 1, time 200) comes before A (id 0, time 100), and
        // ids follow creation order from 0.
        assertEquals(listOf(Triple(1L, "B", 1), Triple(0L, "A", 2)), DBManager.getPlaylists().map { Triple(it.id, it.name, it.songCount) })
        // The count of 2 matches the two songs that playlist 0 holds.
        assertEquals(2, DBManager.changeNameOfPlaylistByID(0, "C"))
        // True means the name is taken: after the rename, C is taken and A no longer is.
        assertTrue(DBManager.checkPlaylistName("C"))
        assertFalse(DBManager.checkPlaylistName("A"))
        assertEquals(paths.subList(0, 2), DBManager.getSongOfPlaylist(app, 0).map { it.data })

        // Replaces the songs of playlist 0. The list read back keeps the given order 4, 2, and the
        // id and creation time 100 stay.
        DBManager.updateSongOfPlaylist(0, "C", "thumb", arrayListOf(songs[4], songs[2]), listener)
        assertEquals("ok", events.last())
        assertEquals(listOf(paths[4], paths[2]), DBManager.getSongOfPlaylist(app, 0).map { it.data })
        assertEquals(100L, DBManager.getTimeCreatedOfPlaylist(0))
        assertEquals(listOf("B", "C"), DBManager.getPlaylists().map { it.name })
        // B is taken by playlist 1, so the update is refused and the songs of playlist 0 stay as
        // they were.
        DBManager.updateSongOfPlaylist(0, "B", "thumb", arrayListOf(songs[1]), listener)
        assertEquals("exists", events.last())
        assertEquals(listOf(paths[4], paths[2]), DBManager.getSongOfPlaylist(app, 0).map { it.data })

        assertEquals(1, DBManager.removeSongOfPlaylist(0, songs[4].id))
        // Without a playlist id the song goes from every playlist: 2 rows, one in C and one in B.
        assertEquals(2, DBManager.removeSongOfPlaylist(songs[2].id))
        // Both playlists have lost their last song, so neither is found any more and deleting
        // playlist 1 removes nothing.
        assertNull(DBManager.getPlaylist(0))
        assertEquals(0L, DBManager.getTimeCreatedOfPlaylist(1))
        assertEquals(0, DBManager.deletePlaylist(1))
        (0..11).forEach { add("P$it", "$it", 0) }
        // The ids are sorted so the check does not rest on the order of the time strings; twelve
        // playlists show that ids reach 11.
        assertEquals((0L..11L).toList(), DBManager.getPlaylists().map { it.id }.sorted())
    }

    /** Favourites: add once, check, list, remove. */
    @Test
    fun favourites() {
        assertTrue(DBManager.addFavourite(songs[5]) > 0)
        assertTrue(DBManager.addFavourite(songs[0]) > 0)
        // A second add of the same song gives -1 and adds no row.
        assertEquals(-1L, DBManager.addFavourite(songs[0]))
        assertTrue(DBManager.checkFavourite(songs[0].id))
        assertTrue(DBManager.checkID(songs[5].id.toString()))
        assertFalse(DBManager.checkFavourite(songs[1].id))
        // Favourites are listed in the order added, song 5 before song 0.
        assertEquals(listOf(paths[5], paths[0]), DBManager.getFavourites(app).map { it.data })
        assertEquals(1, DBManager.removeFavourite(songs[5].id))
        // The second removal finds no row and returns 0.
        assertEquals(0, DBManager.removeFavourite(songs[5].id))
        assertFalse(DBManager.checkID(songs[5].id.toString()))
        assertEquals(listOf(paths[0]), DBManager.getFavourites(app).map { it.data })
    }

    /** Recently played: a replay refreshes the time and moves the song first; removal tells the screens only when a row went. */
    @Test
    fun recent() {
        assertTrue(DBManager.addRecentSong(paths[0]) > 0)
        // The pause makes the two play times differ, so the newest-first order is fixed.
        Thread.sleep(5)
        assertTrue(DBManager.addRecentSong(paths[1]) > 0)
        Thread.sleep(5)
        assertEquals(listOf(paths[1], paths[0]), DBManager.getAllRecentSong(app).map { it.data })
        // A replay returns 1 instead of a new row id and moves paths[0] to the front.
        assertEquals(1L, DBManager.addRecentSong(paths[0]))
        assertEquals(listOf(paths[0], paths[1]), DBManager.getAllRecentSong(app).map { it.data })
        fun updates() = shadowOf(app).broadcastIntents.count { it.action == "com.action.ACTION_UPDATE_RECENT" }
        // Each removal that deletes a row sends one ACTION_UPDATE_RECENT broadcast; the repeat
        // removal finds nothing, so the count stays 1.
        DBManager.removeRecentSong(app, paths[1])
        assertEquals(1, updates())
        DBManager.removeRecentSong(app, paths[1])
        assertEquals(1, updates())
        assertEquals(listOf(paths[0]), DBManager.getAllRecentSong(app).map { it.data })
    }
}
