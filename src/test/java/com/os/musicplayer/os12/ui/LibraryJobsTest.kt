/*
 * Robolectric tests launch MainActivity over a song catalogue and walk through the splash, the
 * library tab and the songs, albums, artists and folders screens. setUp builds that catalogue from
 * the songs.txt resource plus two Jazz lines. The helpers form a pipeline: open clicks a library
 * tile and returns the fragment in the root container, texts and tap read or click its lists, and
 * played pops the service intent a click produced and checks its type extra. Every test except the
 * permission test calls confirmSplash first, because MainActivity starts SplashActivity for a
 * result on launch. Each idle advances the main looper clock, so the order of clicks and idles
 * matters.
 */
package com.os.musicplayer.os12.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.os.musicplayer.os12.Host
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.services.tapWhileChanging
import com.os.musicplayer.os12.ui.activities.MainActivity
import com.os.musicplayer.os12.ui.activities.SplashActivity
import com.os.musicplayer.os12.ui.childs.AlbumFragment
import com.os.musicplayer.os12.ui.childs.AllSongFragment
import com.os.musicplayer.os12.ui.childs.ArtistFragment
import com.os.musicplayer.os12.ui.childs.FavouriteFragment
import com.os.musicplayer.os12.ui.childs.FolderFragment
import com.os.musicplayer.os12.ui.childs.PlaylistFragment
import com.os.musicplayer.os12.ui.childs.SongOfArtistFragment
import com.os.musicplayer.os12.ui.childs.SongOfFolderFragment
import com.os.musicplayer.os12.ui.fragments.MainLibraryFragment
import com.os.musicplayer.os12.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The start, the library tab, and the songs, albums, artists and folders screens; a row tapped while its list changes does nothing. */
@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    /**
     * A getter, so each access fetches the current test application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var path: Map<String, String>
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // The temp file is removed when the JVM exits. The appended lines follow the resource's
        // pipe-separated layout, and each must end in a newline so the next line starts cleanly.
        val songs = File.createTempFile("songs", ".txt").apply { deleteOnExit() }
        songs.writeText(javaClass.getResource("/songs.txt")!!.readText() +
                "Download/Jazz/glass_tide.mp3|Glass Tide|Mira Sol|Open Water|190000\n" +
                "Download/Jazz/harbor_lights.mp3|Harbor Lights|Mira Sol|Night Lines|210000\n")
        // These titles are zipped by position with the paths Host.setUp returns, so their order
        // must match Host's order. zip stops at the shorter list, so any title without a path
        // drops out of the map.
        val titles = listOf("Amber Road", "Copper Sky", "Echo Valley", "Blue Hours", "Driftwood", "Fern Lane", "Glass Tide", "Harbor Lights")
        path = titles.zip(Host.setUp(songs.path)).toMap()
        // Uses the package's launch intent so MainActivity is built as the launcher would start
        // it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    /**
     * Runs main-looper tasks that are due within one simulated second, including delayed ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Takes the activity MainActivity started for a result, which must be SplashActivity, and
     * builds it from that intent. It then runs three simulated seconds so the splash finishes, and
     * passes the splash's result code and intent back to MainActivity. The splash's result code is
     * returned so callers can check it.
     */
    private fun confirmSplash(): Int {
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SplashActivity::class.java.name, started.intent.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, started.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(splash.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(splash).resultCode, shadowOf(splash).resultIntent)
        idle()
        return shadowOf(splash).resultCode
    }

    /**
     * The library fragment stays attached under the pager. first throws if it is missing.
     */
    private fun library() = main.supportFragmentManager.fragments.first { it is MainLibraryFragment }
    /**
     * Whatever a tile or row opened sits in layout_root_container, so this returns the screen
     * currently on top.
     */
    private fun top() = main.supportFragmentManager.findFragmentById(R.id.layout_root_container)!!
    private fun open(tile: Int): Fragment {
        library().view!!.findViewById<View>(tile).performClick()
        idle()
        return top()
    }

    private fun click(f: Fragment, id: Int) {
        f.view!!.findViewById<View>(id).performClick()
        idle()
    }

    private fun choose(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    private fun list(f: Fragment, id: Int): RecyclerView = f.view!!.findViewById(id)

    /**
     * Creates and binds a fresh view holder for every adapter position instead of reading laid-out
     * children. That way rows off screen are read too. An id of 0 means the item view itself is
     * the TextView, as in the A-Z column.
     */
    private fun texts(rv: RecyclerView, id: Int) = (0 until rv.adapter!!.itemCount).map {
        val a = rv.adapter!!
        @Suppress("UNCHECKED_CAST") val h = (a as RecyclerView.Adapter<RecyclerView.ViewHolder>).createViewHolder(rv, a.getItemViewType(it))
        a.bindViewHolder(h, it)
        (if (id == 0) h.itemView else h.itemView.findViewById<View>(id)) as TextView
    }.map { it.text.toString() }

    /**
     * Needs the row at pos to be laid out; otherwise the !! fails.
     */
    private fun tap(rv: RecyclerView, pos: Int) {
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        idle()
    }

    /**
     * Checks that the next started service is MusicService and returns its path extra. The default
     * of -9 makes a missing type extra fail the assert. The callers expect -1 from the song lists
     * and the recent grid, 2 from albums, 1 from artists and 3 from folders.
     */
    private fun played(type: Int): String {
        val intent = shadowOf(app).nextStartedService
        assertEquals(MusicService::class.java.name, intent.component!!.className)
        assertEquals(type, intent.getIntExtra("type", -9))
        return intent.getStringExtra("path")!!
    }

    /** The splash confirms the permission over the launcher, the four tabs show, the ad area hides. */
    @Test
    fun startShowsTabsAndHidesTheAdArea() {
        assertEquals(Activity.RESULT_OK, confirmSplash())
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout_main)
        assertEquals(listOf("Library", "Search", "Equalizer", "Settings"),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tv_tab_title).text.toString() })
        assertTrue(library().isResumed)
        val ads = main.findViewById<ViewGroup>(R.id.layout_ads)
        // The ad view is attached as the container's first child, yet the container itself must be
        // GONE.
        assertTrue(ads.getChildAt(0) is AdView)
        assertEquals(View.GONE, ads.visibility)
    }

    /** The permission refused for good: neither the splash nor the main screen asks again, and the splash lets the user on. */
    @Test
    fun permissionRefusedForGoodIsNotAskedAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Answers the screen's last permission request with both permissions denied. The
        // assertSame then shows that the screen made no new request in response, because the last
        // request is still the same object.
        fun refuse(screen: Activity) {
            val asked = shadowOf(screen).lastRequestedPermission!!
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
            assertSame(asked, shadowOf(screen).lastRequestedPermission)
        }
        // Built without an intent, unlike the splash that confirmSplash builds from MainActivity's
        // request.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        refuse(splash)
        assertTrue(splash.isFinishing)
        refuse(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    /** Each tile opens its screen over the pager; a played song shows in the recent grid, and a tap plays it again. */
    @Test
    fun libraryTilesOpenScreensAndRecentGridPlaysAgain() {
        confirmSplash()
        val tiles = listOf(R.id.layout_playlist to PlaylistFragment::class.java, R.id.layout_artist to ArtistFragment::class.java,
                R.id.layout_albums to AlbumFragment::class.java, R.id.layout_songs to AllSongFragment::class.java,
                R.id.layout_folders to FolderFragment::class.java, R.id.layout_favourites to FavouriteFragment::class.java)
        // Each tile must put its own fragment type on top, and back returns to the pager before
        // the next tile is tried.
        for ((tile, screen) in tiles) {
            assertTrue(screen.simpleName, screen.isInstance(open(tile)))
            main.onBackPressed()
            idle()
        }
        // Row 2 of the title-sorted list (Amber Road, Blue Hours, Copper Sky, ...) is Copper Sky.
        tap(list(open(R.id.layout_songs), R.id.rv_songs), 2)
        // Creates the service from the started intent and runs its start command, so the song
        // actually plays and can appear in the recent grid.
        Robolectric.buildService(MusicService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
        main.onBackPressed()
        idle()
        val recent = list(library(), R.id.rv_recently)
        assertEquals("Copper Sky", texts(recent, R.id.tv_song_name)[0])
        // Per the class contract, taps made while the grid changes, whether on a row's background
        // image or on the row itself, must start nothing. The next played call only sees the later
        // tap.
        recent.tapWhileChanging(R.id.im_background)
        recent.tapWhileChanging()
        tap(recent, 0)
        assertEquals(path["Copper Sky"], played(-1))
    }

    /** All songs by title with letter headers and an A-Z column that jumps; re-sort by artist; tap, play all, shuffle. */
    @Test
    fun allSongsSortJumpAndPlay() {
        confirmSplash()
        val f = open(R.id.layout_songs)
        val songs = list(f, R.id.rv_songs)
        // A lambda, so every call reads the layout manager currently set on the list.
        val lm = { songs.layoutManager as LinearLayoutManager }
        // True when pos is on screen and the list has scrolled, because the first visible row lies
        // in 1..pos. For example, jumpedTo(6) needs the first visible row to be between 1 and 6
        // and the last visible row to be at least 6.
        val jumpedTo = { pos: Int -> lm().findFirstVisibleItemPosition() in 1..pos && lm().findLastVisibleItemPosition() >= pos }
        assertEquals(path.keys.sorted(), texts(songs, R.id.tv_song_name))
        val range = list(f, R.id.rv_range)
        // Each of the eight titles starts with a different letter, so the column has one letter
        // per song.
        assertEquals(listOf("A", "B", "C", "D", "E", "F", "G", "H"), texts(range, 0))
        // Row 1 (Blue Hours) starts a new letter after Amber Road, so it carries an 80-pixel
        // header decoration.
        assertEquals(80, lm().getTopDecorationHeight(lm().findViewByPosition(1)!!))
        // Letter 6 is G, whose first song, Glass Tide, sits at position 6.
        tap(range, 6)
        assertTrue(jumpedTo(6))
        click(f, R.id.tv_sort)
        choose(R.id.layout_sort_by_artist)
        // Sorting by artist gives four Mira Sol rows, then two Otto Brand rows, then two The
        // Lanterns rows.
        assertEquals(listOf("Mira Sol", "Mira Sol", "Mira Sol", "Mira Sol", "Otto Brand", "Otto Brand", "The Lanterns", "The Lanterns"),
                texts(songs, R.id.tv_artist))
        assertEquals(listOf("M", "O", "T"), texts(range, 0))
        val first = texts(songs, R.id.tv_song_name)[0]
        tap(songs, 0)
        assertEquals(path[first], played(-1))
        click(f, R.id.layout_play)
        assertEquals(path[first], played(-1))
        click(f, R.id.layout_shuffle)
        // Shuffle may start any of the eight songs, so only membership is checked, along with the
        // stored random flag.
        assertTrue(path.values.contains(played(-1)))
        assertTrue(PreferenceUtils.hasPlayRandom(app))
        // Letter 1 is now O. Otto Brand's first song follows the four Mira Sol rows at position 4,
        // which is why row 3 has no header and row 4 has an 80-pixel one.
        tap(range, 1)
        assertTrue(jumpedTo(4))
        assertEquals(listOf(0, 80), listOf(3, 4).map { lm().getTopDecorationHeight(lm().findViewByPosition(it)!!) })
        click(f, R.id.tv_sort)
        choose(R.id.layout_sort_by_title)
        assertEquals(path.keys.sorted(), texts(songs, R.id.tv_song_name))
        // Both a plain tap and a long tap made while the list changes must do nothing.
        songs.tapWhileChanging()
        songs.tapWhileChanging(long = true)
    }

    /** Albums across the top, the songs of the selected one below; select; sort by count and name; play. */
    @Test
    fun albumsSelectSortAndPlay() {
        confirmSplash()
        val f = open(R.id.layout_albums)
        val albums = list(f, R.id.rv_album)
        val songs = list(f, R.id.rv_song_of_album)
        val count = f.view!!.findViewById<TextView>(R.id.tv_song_number)
        assertEquals(listOf("Night Lines", "Open Water", "Slow Tide"), texts(albums, R.id.tv_album_name))
        // Before any tap, the song list shows the first album, Night Lines.
        assertEquals(listOf("Amber Road", "Copper Sky", "Harbor Lights"), texts(songs, R.id.tv_song_name))
        assertEquals("3 songs", count.text.toString())
        tap(albums, 2)
        assertEquals(listOf("Driftwood", "Fern Lane"), texts(songs, R.id.tv_song_name))
        assertEquals("2 songs", count.text.toString())
        click(f, R.id.tv_sort)
        // The expected order puts Slow Tide, with 2 songs, ahead of the two 3-song albums.
        choose(R.id.layout_sort_by_song_count)
        // Also checks the laid-out holder at position 0, so the visible row must have been rebound
        // after the sort, not only the adapter data.
        assertEquals("Slow Tide", (albums.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_album_name)).text.toString())
        assertEquals(listOf("Slow Tide", "Night Lines", "Open Water"), texts(albums, R.id.tv_album_name))
        click(f, R.id.tv_sort)
        choose(R.id.layout_sort_by_name)
        assertEquals(listOf("Night Lines", "Open Water", "Slow Tide"), texts(albums, R.id.tv_album_name))
        // The song list still shows Slow Tide after the sorts, so row 1 is Fern Lane and play all
        // starts at Driftwood.
        tap(songs, 1)
        assertEquals(path["Fern Lane"], played(2))
        click(f, R.id.layout_play)
        assertEquals(path["Driftwood"], played(2))
    }

    /** Artists with song counts, sorted by count; an artist's song and album counts and its songs; play. */
    @Test
    fun artistsSortOpenAndPlay() {
        confirmSplash()
        val f = open(R.id.layout_artist)
        val artists = list(f, R.id.rv_artist)
        assertEquals(listOf("Mira Sol", "Otto Brand", "The Lanterns"), texts(artists, R.id.tv_artist_name))
        // 4 + 2 + 2 accounts for all eight songs.
        assertEquals(listOf("4 songs", "2 songs", "2 songs"), texts(artists, R.id.tv_count_of_song))
        click(f, R.id.tv_sort)
        choose(R.id.layout_sort_by_song_count)
        // With Mira Sol's 4 songs placed last, position 2 is Mira Sol for the tap that follows.
        assertEquals(listOf("Otto Brand", "The Lanterns", "Mira Sol"), texts(artists, R.id.tv_artist_name))
        tap(artists, 2)
        val artist = top() as SongOfArtistFragment
        assertEquals(listOf("Mira Sol", "2 albums", "4 songs"), listOf(R.id.tv_artist_name, R.id.tv_album_number, R.id.tv_song_number)
                .map { artist.view!!.findViewById<TextView>(it).text.toString() })
        val songs = list(artist, R.id.rv_songs)
        assertEquals(listOf("Blue Hours", "Echo Valley", "Glass Tide", "Harbor Lights"), texts(songs, R.id.tv_song_name))
        songs.tapWhileChanging()
        tap(songs, 1)
        assertEquals(path["Echo Valley"], played(1))
    }

    /** Folders with song counts, sorted by count; open one and play its songs. */
    @Test
    fun foldersSortOpenAndPlay() {
        confirmSplash()
        val f = open(R.id.layout_folders)
        val folders = list(f, R.id.rv_folder)
        assertEquals(listOf("Jazz", "Rock"), texts(folders, R.id.tv_folder_name))
        // 5 + 3 accounts for all eight songs; Jazz includes the two lines appended in setUp.
        assertEquals(listOf("5 songs", "3 songs"), texts(folders, R.id.tv_count_of_song))
        click(f, R.id.tv_sort)
        choose(R.id.layout_sort_by_song_count)
        assertEquals(listOf("Rock", "Jazz"), texts(folders, R.id.tv_folder_name))
        folders.tapWhileChanging()
        // After the count sort, Rock (3 songs) is at position 0.
        tap(folders, 0)
        val folder = top() as SongOfFolderFragment
        assertEquals("3 songs", folder.view!!.findViewById<TextView>(R.id.tv_song_number).text.toString())
        val songs = list(folder, R.id.rv_songs)
        assertEquals(listOf("Amber Road", "Copper Sky", "Echo Valley"), texts(songs, R.id.tv_song_name))
        tap(songs, 2)
        assertEquals(path["Echo Valley"], played(3))
        click(folder, R.id.layout_play)
        assertEquals(path["Amber Road"], played(3))
    }
}
