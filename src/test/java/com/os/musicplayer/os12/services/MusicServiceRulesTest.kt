/*
 * Checks how SongGetter builds a playing list from a type code and a special string, and how
 * MusicService picks the next and previous song under the repeat and shuffle preferences. It also
 * checks how the service applies the equalizer, bass boost and reverb preferences, and what a
 * second start command changes. Services run through PlaybackHost with RockEqualizer and
 * StrengthBassBoost in place of the device's effects, and each is destroyed after its test.
 */
package com.os.musicplayer.os12.services

import android.content.Intent
import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.support.v4.content.LocalBroadcastManager
import com.os.musicplayer.os12.Host
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.AddPlaylistListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.utils.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException

/** Rules of SongGetter and MusicService: playing lists, next and previous per mode, a second start, and the effects applied. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RockEqualizer::class, StrengthBassBoost::class])
class MusicServiceRulesTest {
    /**
     * Destroys every service that runService built, so no player or receiver carries into the next
     * test.
     */
    @After
    fun tearDown() = stopServices()

    private lateinit var paths: List<String>

    @Before
    fun setUp() {
        paths = Host.setUp(null)
    }

    private fun song(i: Int) = SongLoader.getSongFromPath(app, paths[i])

    /**
     * Titles of the playing list for a type code and its special string, which holds a playlist
     * id, artist id, album id or folder path.
     */
    private fun titles(type: Int, special: String) = SongGetter.getPlayingList(app, type, special).map { it.title }

    /**
     * Every start carries paths[0] as the song to play; the caller adds type and special.
     */
    private fun service(intent: Intent) = runService(intent.setClass(app, MusicService::class.java).putExtra("path", paths[0]))

    /** SongGetter.getPlayingList for a playlist, an artist, an album, a folder, the favourites and all songs. */
    @Test
    fun playingListByType() {
        // nanoTime makes the playlist name unique.
        val name = "t3 " + System.nanoTime()
        DBManager.addPlaylist(null, name, "", "0", arrayListOf(song(5), song(0)), object : AddPlaylistListener {
            override fun onPlaylistExists() {}
            override fun onCreateSuccess() {}
        })
        val playlist = DBManager.getPlaylists().first { it.name == name }.id
        (1L..6L).forEach { DBManager.removeFavourite(it) }
        DBManager.addFavourite(song(2))
        try {
            // A playlist keeps the order its songs were added in, Fern Lane before Amber Road, not
            // title order.
            assertEquals(listOf("Fern Lane", "Amber Road"), titles(0, playlist.toString()))
            assertEquals(listOf("Amber Road", "Copper Sky"), titles(1, song(0).artistId.toString()))
            assertEquals(listOf("Blue Hours", "Echo Valley"), titles(2, song(2).albumId.toString()))
            // A folder path lists the songs in that folder, here the three in the folder of
            // paths[3].
            assertEquals(listOf("Blue Hours", "Driftwood", "Fern Lane"), titles(3, File(paths[3]).parent))
            assertEquals(listOf("Echo Valley"), titles(4, ""))
            val all = listOf("Amber Road", "Blue Hours", "Copper Sky", "Driftwood", "Echo Valley", "Fern Lane")
            assertEquals(all, titles(-1, ""))
            // An unknown type, 7, gives the same all-songs title list as -1.
            assertEquals(all, titles(7, "x"))
            // Types 0 to 2 find nothing when special is empty.
            for (type in 0..2) assertEquals(emptyList<String>(), titles(type, ""))
        } finally {
            DBManager.deletePlaylist(playlist)
            DBManager.removeFavourite(song(2).id)
        }
    }

    /** getNextSong/getPrevSong: wrap-around in repeat -1 and 0, the same song in repeat 1, any song of the list in shuffle, null off the list. */
    @Test
    fun nextAndPreviousPerMode() {
        // The playing list is the artist of song 0: paths[0] and paths[1].
        val svc = service(Intent().putExtra("type", 1).putExtra("special", song(0).artistId))
        fun next(i: Int) = svc.getNextSong(app, paths[i])?.data
        fun prev(i: Int) = svc.getPrevSong(app, paths[i])?.data
        // Repeat -1 and 0 give the same answers. From each of the two songs, next and previous
        // both reach the other, and paths[2], which is off the list, gives null.
        for (mode in listOf(-1, 0)) {
            PreferenceUtils.setRepeatMode(app, mode)
            assertEquals(listOf(paths[1], paths[0], paths[1], paths[0], null, null),
                    listOf(next(0), next(1), prev(0), prev(1), next(2), prev(2)))
        }
        PreferenceUtils.setRepeatMode(app, 1)
        // Repeat 1 returns the same song in both directions.
        assertEquals(listOf(paths[1], paths[1]), listOf(next(1), prev(1)))
        PreferenceUtils.setPlayRandom(app, true)
        // Repeat is still 1, yet from paths[2] the answers lie in the list rather than being
        // paths[2], so shuffle wins over repeat; ten tries cover the random pick.
        repeat(10) { assertTrue(next(2) in paths.take(2) && prev(2) in paths.take(2)) }
    }

    /** addEqualizerForMedia: a preset's band levels or the custom bands, bass strength level*52.63158, reverb preset level*6/19, all off when disabled. */
    @Test
    fun equalizerSettingsApplied() {
        val svc = service(Intent().putExtra("type", -1))
        PreferenceUtils.setEqualizerEnabled(app, true)
        PreferenceUtils.setBand1(app, 100)
        PreferenceUtils.setBand2(app, -200)
        PreferenceUtils.setBand3(app, 300)
        PreferenceUtils.setBand4(app, -400)
        PreferenceUtils.setBand5(app, 500)
        // Sets the preset position and the same level for bass and reverb, applies them, and reads
        // back the five band levels, the bass strength and the reverb preset.
        fun apply(pos: Int, level: Int): List<Short> {
            PreferenceUtils.setEqualizerPos(app, pos)
            PreferenceUtils.setBassBoostLevel(app, level.toShort())
            PreferenceUtils.setReverbLevel(app, level.toShort())
            svc.addEqualizerForMedia()
            val eq = svc.field<Equalizer>("mEqualizer")
            assertTrue(eq.enabled)
            return (0..4).map { eq.getBandLevel(it.toShort()) } +
                    svc.field<BassBoost>("mBassBoost").roundedStrength + svc.field<PresetReverb>("mPresetReverb").preset
        }
        // Position 0 is the Rock preset, so its levels come from RockEqualizer. Level 19 gives
        // bass 19 × 52.63158 ≈ 1000 and reverb 19 × 6 / 19 = 6.
        assertEquals(RockEqualizer.ROCK + listOf<Short>(1000, 6), apply(0, 19))
        // Position 1, past the one preset, takes the custom band preferences. Level 10 gives bass
        // 526.3 → 526 and reverb 60 / 19 → 3.
        assertEquals(listOf<Short>(100, -200, 300, -400, 500, 526, 3), apply(1, 10))
        // Level 3 gives bass 157.89 → 157, cut rather than rounded, and reverb 18 / 19 → 0.
        assertEquals(listOf<Short>(157, 0), apply(1, 3).takeLast(2))
        // The effects held before the call throw IllegalStateException when read afterwards, while
        // the fields still answer. So disabling releases the old effects and stores new, disabled
        // ones.
        val before = listOf("mEqualizer", "mBassBoost", "mPresetReverb").map { svc.field<AudioEffect>(it) }
        PreferenceUtils.setEqualizerEnabled(app, false)
        svc.addEqualizerForMedia()
        assertFalse(svc.field<Equalizer>("mEqualizer").enabled || svc.field<BassBoost>("mBassBoost").enabled
                || svc.field<PresetReverb>("mPresetReverb").enabled)
        for (effect in before) assertThrows(IllegalStateException::class.java) { effect.enabled }
    }

    /** A second start leaves one control receiver; a previous song that cannot be opened is passed over. */
    @Test
    fun restartAndUnreadablePrevious() {
        val svc = service(Intent().putExtra("type", 1).putExtra("special", song(0).artistId))
        // A second start switches to all songs (type -1) with start id 2.
        svc.onStartCommand(Intent(app, MusicService::class.java).putExtra("path", paths[0]).putExtra("type", -1), 0, 2)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.action.ACTION_CONTROL_NEXT_FROM_UI"))
        idle()
        // One step from paths[0] in all songs by title gives Blue Hours, paths[3]. This shows both
        // that the list switched (the artist list would give paths[1]) and that a single receiver
        // acted.
        svc.assertPlaying(paths[3])
        // From here on, opening paths[0] fails with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(paths[0]), IOException("unreadable"))
        // Sent as a global broadcast limited to the app's package, not through
        // LocalBroadcastManager.
        app.sendBroadcast(Intent("com.action.ACTION_CONTROL_PREV_FROM_UI").setPackage(app.packageName))
        idle()
        // The failed open reaches no test code, and currentPath still moves to paths[0].
        assertEquals(paths[0], svc.field<String>("currentPath"))
    }
}
