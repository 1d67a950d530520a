/*
 * A single Robolectric test plays "Copper" through playFromSearch and opens the now playing screen
 * by clicking the mini player. It then drives that screen's controls one after another. Results
 * are checked against the service through assertPlaying and its player, against stored
 * preferences, and against the AudioManager music stream. tearDown calls stopServices after the
 * test.
 */
package com.os.musicplayer.os12.ui

import android.media.AudioManager
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.SeekBar
import android.widget.TextView
import com.os.musicplayer.os12.Host
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.services.app
import com.os.musicplayer.os12.services.assertPlaying
import com.os.musicplayer.os12.services.idle
import com.os.musicplayer.os12.services.playFromSearch
import com.os.musicplayer.os12.services.stopServices
import com.os.musicplayer.os12.services.player
import com.os.musicplayer.os12.services.tap
import com.os.musicplayer.os12.ui.activities.MusicPlayerActivity
import com.os.musicplayer.os12.utils.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED

/** The now playing screen opened from the mini player. */
@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    @After
    fun tearDown() = stopServices()

    /** Song shown, play/pause, next, previous, seek, repeat and shuffle, volume bar, details menu. */
    @Test
    fun nowPlaying() {
        val paths = Host.setUp(null)
        val (main, svc) = playFromSearch("Copper")
        main.layoutControl.performClick()
        // Pops started activities until it finds a MusicPlayerActivity. generateSequence ends when
        // nextStartedActivity returns null, so first throws if no such activity was started.
        val open = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component!!.className == MusicPlayerActivity::class.java.name }
        val screen = Robolectric.buildActivity(MusicPlayerActivity::class.java, open).setup().get().window.decorView
        idle()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Copper Sky", "The Lanterns", "03:21"), listOf(text(R.id.tv_title), text(R.id.tv_artist), text(R.id.tv_duration)))

        // Play/pause toggles, so the first tap pauses and the second resumes before next is tried.
        screen.tap(R.id.im_play_pause)
        svc.assertPlaying(paths[1], PAUSED)
        screen.tap(R.id.im_play_pause)
        screen.tap(R.id.im_next_track)
        // Next moves from paths[1] to paths[4], and previous returns to paths[1].
        svc.assertPlaying(paths[4])
        assertEquals("Driftwood", text(R.id.tv_title))
        screen.tap(R.id.im_prev_track)
        svc.assertPlaying(paths[1])
        assertEquals("Copper Sky", text(R.id.tv_title))

        val bar = screen.findViewById<SeekBar>(R.id.sb_progress)
        // A down and then an up at the centre of the progress bar.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, bar.width / 2f, bar.height / 2f, 0))
        idle()
        // The centre touch must put progress between 80_000 and 120_000. The player's position
        // must then follow the bar to within 1000.
        assertTrue(bar.progress in 80_000..120_000)
        assertTrue(Math.abs(svc.player.currentPosition - bar.progress) < 1000)

        screen.tap(R.id.layout_shuffle)
        assertTrue(PreferenceUtils.hasPlayRandom(app))
        // Taps on repeat advance the stored mode from 0 to 1 to -1. The first tap also clears the
        // shuffle flag set just before.
        screen.tap(R.id.layout_repeat)
        assertFalse(PreferenceUtils.hasPlayRandom(app))
        assertEquals(0, PreferenceUtils.getRepeatMode(app))
        screen.tap(R.id.layout_repeat)
        assertEquals(1, PreferenceUtils.getRepeatMode(app))
        screen.tap(R.id.layout_repeat)
        assertEquals(-1, PreferenceUtils.getRepeatMode(app))

        val audio = app.getSystemService(AudioManager::class.java)
        val volume = screen.findViewById<SeekBar>(R.id.sb_volume)
        for (level in listOf(3, 0)) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
            // Setting the stream volume alone does not notify anyone, so the change is announced
            // on the music volume settings URI. Observers of that URI run on the idle that
            // follows.
            app.contentResolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null)
            idle()
            assertEquals(level, volume.progress)
        }
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.max)
        // A DPAD_RIGHT key press moves the bar up one step from 0, and the stream volume must
        // follow to 1.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        screen.tap(R.id.im_menu)
        val details = ShadowDialog.getLatestDialog()
        assertEquals("Copper Sky", details.findViewById<TextView>(R.id.tv_song_name).text.toString())
        assertEquals("Night Lines", details.findViewById<TextView>(R.id.tv_album).text.toString())
    }
}
