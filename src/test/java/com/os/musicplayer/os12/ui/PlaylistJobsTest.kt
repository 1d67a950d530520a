/*
 * Robolectric tests cover favourites, playlists, song details with share and delete, search, and
 * the playlist input checks. They run against a MainActivity on a 400x1600dp screen. setUp builds
 * the main activity and pops the splash request it starts, leaving it unanswered. The row helpers
 * read only laid-out view holders, so every index the tests use must fit on that screen. play
 * builds MusicService from the next start intent and runs it, so the main activity's song name
 * updates. DBManager is written to directly to seed playlists and favourites, and read directly to
 * check the stored results.
 */
package com.os.musicplayer.os12.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.os.musicplayer.os12.Host
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.AddPlaylistListener
import com.os.musicplayer.os12.listeners.PlaylistRenameDialogListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.services.tapWhileChanging
import com.os.musicplayer.os12.ui.activities.MainActivity
import com.os.musicplayer.os12.ui.activities.MusicPlayerActivity
import com.os.musicplayer.os12.ui.activities.PlaylistCreatorActivity
import com.os.musicplayer.os12.ui.childs.PlaylistFragment
import com.os.musicplayer.os12.ui.dialogs.PlaylistRenameDialog
import com.os.musicplayer.os12.ui.fragments.MainLibraryFragment
import com.os.musicplayer.os12.ui.fragments.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Favourites, playlists, song details, share and delete, search, and the playlist input checks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PlaylistJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var paths: List<String>
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        paths = Host.setUp(null)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Discards the activity MainActivity started for a result. It is never answered.
        shadowOf(main).nextStartedActivityForResult
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun View.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun top(): Fragment = main.supportFragmentManager.findFragmentById(R.id.layout_root_container)!!
    /**
     * Clicks the tile on the library fragment and returns the view of the screen now in the root
     * container.
     */
    private fun openTile(id: Int) = main.supportFragmentManager.fragments.first { it is MainLibraryFragment }.view!!.tap(id).let { top().view!! }
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView
    private fun RecyclerView.tapRow(i: Int) = row(i).performClick().also { idle() }
    /**
     * Reads the text of every adapter row through its laid-out holder, so the !! fails if any row
     * is off screen.
     */
    private fun View.rows(rv: Int, text: Int) = findViewById<RecyclerView>(rv).let { r -> (0 until r.adapter!!.itemCount).map { r.row(it).findViewById<TextView>(text).text.toString() } }

    private fun play(): String {
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(MusicService::class.java, started).create().startCommand(0, 1)
        idle()
        return started.getStringExtra("path")!!
    }

    /** Like and unlike the playing song from the player; the favourites list shows the liked ones; tap plays; delete drops the row. */
    @Test
    fun favourites() {
        // Builds the player screen for paths[i] through the data extra.
        fun player(i: Int) = Robolectric.buildActivity(MusicPlayerActivity::class.java, Intent().putExtra("data", paths[i])).setup().get()
        // Returns the drawable resource id the like icon was last set from.
        fun likeIcon(p: Activity) = shadowOf(p.findViewById<ImageView>(R.id.im_like).drawable).createdFromResId
        player(5).window.decorView.tap(R.id.im_like)
        player(0).window.decorView.tap(R.id.im_like)
        // Fern Lane (5) and Amber Road (0) are liked. Driftwood (4) is liked and then unliked, so
        // only the first two stay favourites.
        val driftwood = player(4)
        driftwood.window.decorView.tap(R.id.im_like)
        assertEquals(R.drawable.ic_liked, likeIcon(driftwood))
        driftwood.window.decorView.tap(R.id.im_like)
        assertEquals(R.drawable.ic_like, likeIcon(driftwood))
        assertEquals(R.drawable.ic_liked, likeIcon(player(0)))

        val list = openTile(R.id.layout_favourites)
        // Amber Road is listed before Fern Lane even though Fern Lane was liked first.
        assertEquals(listOf("Amber Road", "Fern Lane"), list.rows(R.id.rv_favourite, R.id.tv_song_name))
        list.findViewById<RecyclerView>(R.id.rv_favourite).tapRow(1)
        assertEquals(paths[5], play())
        assertEquals("Fern Lane", main.tvSongName.text.toString())
        // A long-click on row 0 opens the song menu. Delete asks for confirmation, and confirming
        // removes Amber Road from the list.
        list.findViewById<RecyclerView>(R.id.rv_favourite).row(0).performLongClick(); idle()
        dialog().tap(R.id.layout_delete_song)
        dialog().tap(R.id.tv_delete)
        assertEquals(listOf("Fern Lane"), list.rows(R.id.rv_favourite, R.id.tv_song_name))
    }

    /**
     * Requires the playlist screen to be on top. The creator is built from the intent the screen
     * requested. If a cover is given, the image pick must be an ACTION_PICK and receives the URI
     * back. The name is typed, each ticked row is tapped, and Done must finish the creator before
     * its result is passed back to main.
     */
    private fun createPlaylist(name: String, cover: Uri?, vararg ticks: Int) {
        top().view!!.tap(R.id.layout_create_new_playlist)
        val request = shadowOf(main).nextStartedActivityForResult
        val creator = Robolectric.buildActivity(PlaylistCreatorActivity::class.java, request.intent).setup().get()
        idle()
        if (cover != null) {
            creator.findViewById<View>(R.id.im_playlist).performClick()
            val pick = shadowOf(creator).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(creator).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(cover))
        }
        creator.findViewById<EditText>(R.id.edt_playlist_name).setText(name)
        ticks.forEach { creator.findViewById<RecyclerView>(R.id.rv_playlist).tapRow(it) }
        creator.findViewById<View>(R.id.tv_done).performClick()
        assertTrue(creator.isFinishing)
        shadowOf(main).receiveResult(request.intent, shadowOf(creator).resultCode, shadowOf(creator).resultIntent)
        idle()
    }

    /** Create with cover and ticked songs, sort, rename, delete, open (and leave before it loads), play, remove a song, edit through the picker, empty pick deletes. */
    @Test
    fun playlists() {
        val list = openTile(R.id.layout_playlist)
        fun names() = list.rows(R.id.rv_playlist, R.id.tv_playlist_name)
        val cover = Uri.parse("content://media/external/images/media/7")
        createPlaylist("Alpha", cover, 0, 1, 2)
        createPlaylist("Zulu", null, 5)
        // Before any sort, the later-created Zulu comes first.
        assertEquals(listOf("Zulu", "Alpha"), names())
        assertEquals(cover.toString(), DBManager.getPlaylists().first { it.name == "Alpha" }.thumbUri)
        list.tap(R.id.tv_sort); dialog().tap(R.id.layout_sort_by_name)
        assertEquals(listOf("Alpha", "Zulu"), names())
        list.tap(R.id.tv_sort); dialog().tap(R.id.layout_sort_by_song_number)
        // Sorting by song number puts Zulu (1 song) ahead of Alpha (3 songs).
        assertEquals(listOf("Zulu", "Alpha"), names())

        val rv = list.findViewById<RecyclerView>(R.id.rv_playlist)
        rv.tapWhileChanging()
        rv.tapWhileChanging(R.id.im_more)
        // Renames row 0 (Zulu) to Yankee; the delete below then removes Yankee.
        rv.row(0).tap(R.id.im_more); dialog().tap(R.id.layout_rename_playlist)
        dialog().findViewById<EditText>(R.id.edt_name).setText("Yankee")
        dialog().tap(R.id.tv_save)
        assertEquals(listOf("Yankee", "Alpha"), names())
        rv.row(0).tap(R.id.im_more); dialog().tap(R.id.layout_delete_playlist)
        assertEquals("Playlist deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Alpha"), names())

        // AsyncTask work is collected instead of run. The playlist is opened, its load is queued,
        // and the user leaves before the load runs. The queued loads then run against a screen
        // already closed, and the test goes on only if that does not crash.
        val loads = mutableListOf<Runnable>()
        ShadowPausedAsyncTask.overrideExecutor { loads += it }
        rv.tapRow(0)
        main.onBackPressed(); idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
        loads.forEach { it.run() }; idle()
        // Opening Alpha a second time loads normally, because the executor now runs tasks inline.
        rv.tapRow(0)
        val songs = top().view!!
        fun titles() = songs.rows(R.id.rv_songs, R.id.tv_song_name)
        assertEquals(listOf("Amber Road", "Blue Hours", "Copper Sky"), titles())
        // Row 1 of Alpha is Blue Hours, which is paths[3].
        songs.findViewById<RecyclerView>(R.id.rv_songs).tapRow(1)
        assertEquals(paths[3], play())
        songs.findViewById<RecyclerView>(R.id.rv_songs).row(0).tap(R.id.im_remove)
        assertEquals(listOf("Blue Hours", "Copper Sky"), titles())
        assertEquals("2 songs", songs.findViewById<TextView>(R.id.tv_song_number).text.toString())

        songs.tap(R.id.tv_add)
        // The picker lists all songs in title order with the playlist's songs ticked. Tapping row
        // 5 ticks Fern Lane and row 1 unticks Blue Hours, so saving leaves Copper Sky and Fern
        // Lane.
        songs.findViewById<RecyclerView>(R.id.rv_songs).apply { tapRow(5); tapRow(1) }
        songs.tap(R.id.tv_add)
        assertEquals(listOf("Copper Sky", "Fern Lane"), titles())
        songs.tap(R.id.tv_add)
        // Rows 2 and 5 untick Copper Sky and Fern Lane, leaving nothing picked. After Add and the
        // dialog's cancel, the playlist screen is on top and no playlist remains.
        songs.findViewById<RecyclerView>(R.id.rv_songs).apply { tapRow(2); tapRow(5) }
        songs.tap(R.id.tv_add)
        dialog().tap(R.id.tv_cancel)
        assertTrue(top() is PlaylistFragment)
        assertEquals(emptyList<String>(), names())
    }

    /** Playlist input checks: the creator refuses an empty name, no song and a taken name; rename refuses an empty or taken name. */
    @Test
    fun playlistInputChecks() {
        // Built without an intent, so it opens as an empty creator.
        val creator = Robolectric.buildActivity(PlaylistCreatorActivity::class.java).setup().get()
        idle()
        val name = creator.findViewById<EditText>(R.id.edt_playlist_name)
        val done = creator.findViewById<View>(R.id.tv_done)
        done.performClick()
        assertEquals("Please enter a playlist name", ShadowToast.getTextOfLatestToast())
        name.setText("Mix")
        done.performClick()
        assertEquals("No song added to the playlist", ShadowToast.getTextOfLatestToast())
        // Mix now exists in the database, so Done with a song ticked must be refused. The creator
        // stays open and the database still holds one playlist.
        createPlaylistInDb("Mix")
        creator.findViewById<RecyclerView>(R.id.rv_playlist).tapRow(3)
        done.performClick()
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast())
        assertFalse(creator.isFinishing)
        assertEquals(1, DBManager.getPlaylists().size)

        createPlaylistInDb("Jazz")
        val jazz = DBManager.getPlaylists().first { it.name == "Jazz" }
        var saved: String? = null
        // The listener records any saved name. saved staying null shows that neither the empty
        // name nor the taken name reached it.
        val rename = PlaylistRenameDialog(creator, jazz, object : PlaylistRenameDialogListener {
            override fun onSaveClicked(mNewName: String) { saved = mNewName }
        }).apply { show() }
        val edit = rename.findViewById<EditText>(R.id.edt_name)
        edit.setText("")
        rename.tap(R.id.tv_save)
        edit.setText("Mix")
        rename.tap(R.id.tv_save)
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast())
        assertTrue(rename.isShowing)
        assertEquals(null, saved)
    }

    /**
     * Stores a playlist holding only paths[0] straight through DBManager, with a listener that
     * ignores both outcomes.
     */
    private fun createPlaylistInDb(name: String) {
        val song = SongLoader.getSongFromPath(app, paths[0])
        DBManager.addPlaylist(null, name, "", System.currentTimeMillis().toString(), arrayListOf(song), object : AddPlaylistListener {
            override fun onPlaylistExists() {}
            override fun onCreateSuccess() {}
        })
    }

    /** Song details from the songs list; share hands the file to a chooser; delete asks, then removes file, row and list entry. */
    @Test
    fun songDetailsShareDelete() {
        val blue = SongLoader.getSongFromPath(app, paths[3])
        // Blue Hours is seeded as a favourite so the delete can be shown to clear that entry too.
        DBManager.addFavourite(blue)
        val list = openTile(R.id.layout_songs)
        val rv = list.findViewById<RecyclerView>(R.id.rv_songs)
        // Row 1 of the title-sorted list is Blue Hours, the paths[3] song.
        rv.row(1).performLongClick(); idle()
        assertEquals("Blue Hours", dialog().findViewById<TextView>(R.id.tv_song_name).text.toString())
        dialog().tap(R.id.layout_share_song)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared stream must be the FileProvider URI for the song file under the app's
        // provider authority.
        assertEquals(FileProvider.getUriForFile(app, "com.os.musicplayer.os12.provider", File(paths[3])), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        rv.row(1).performLongClick(); idle()
        dialog().tap(R.id.layout_delete_song)
        // Cancelling the confirmation leaves the file on disk.
        dialog().tap(R.id.tv_cancel)
        assertTrue(File(paths[3]).exists())
        rv.row(1).performLongClick(); idle()
        dialog().tap(R.id.layout_delete_song)
        dialog().tap(R.id.tv_delete)
        assertFalse(File(paths[3]).exists())
        // The media store must hold no row for the deleted path.
        app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", arrayOf(paths[3]), null)!!.use { assertEquals(0, it.count) }
        assertEquals(listOf("Amber Road", "Copper Sky", "Driftwood", "Echo Valley", "Fern Lane"), list.rows(R.id.rv_songs, R.id.tv_song_name))
        assertFalse(DBManager.checkFavourite(blue.id))
    }

    /** Typing shows the songs whose title matches; a tap plays; cancel clears. */
    @Test
    fun search() {
        main.findViewById<TabLayout>(R.id.tab_layout_main).getTabAt(1)!!.select(); idle()
        val search = main.supportFragmentManager.fragments.first { it is SearchFragment }.view!!
        // "ho" matches Blue Hours and Echo Valley, so the match ignores case, as Hours shows.
        search.findViewById<EditText>(R.id.edt_search).setText("ho"); idle()
        assertEquals(listOf("Blue Hours", "Echo Valley"), search.rows(R.id.rv_search_song, R.id.tv_song_name))
        search.findViewById<RecyclerView>(R.id.rv_search_song).tapWhileChanging()
        // Row 1 is Echo Valley, which is paths[2].
        search.findViewById<RecyclerView>(R.id.rv_search_song).tapRow(1)
        assertEquals(paths[2], play())
        assertEquals("Echo Valley", main.tvSongName.text.toString())
        // Cancel must empty both the search text and the result list.
        search.tap(R.id.tv_cancel_search)
        assertEquals("", search.findViewById<EditText>(R.id.edt_search).text.toString())
        assertEquals(0, search.findViewById<RecyclerView>(R.id.rv_search_song).adapter!!.itemCount)
    }
}
