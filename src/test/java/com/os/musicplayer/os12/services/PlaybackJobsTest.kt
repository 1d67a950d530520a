/*
 * Plays a song found through the search tab, then drives the service through the mini player, the
 * notification's buttons, media button broadcasts and the completion of songs. Each action idles
 * the main looper so the service and screens settle before the checks, and services are destroyed
 * after each test. Next from Copper Sky (paths[1]) reaches Driftwood (paths[4]), and previous
 * returns to it.
 */
package com.os.musicplayer.os12.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.os.musicplayer.os12.Host
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.utils.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED
import org.robolectric.shadows.ShadowMediaPlayer.State.PLAYBACK_COMPLETED
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED

/** Playing a song, and the controls that reach the playing service. */
@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    @After
    fun tearDown() = stopServices()

    private lateinit var paths: List<String>

    @Before
    fun setUp() {
        paths = Host.setUp(null)
    }

    /**
     * single fails unless exactly one notification is posted. The big content view is inflated
     * afresh on each call, so it shows the latest update.
     */
    private fun notificationView(): View = shadowOf(app.getSystemService(NotificationManager::class.java))
            .allNotifications.single().bigContentView.apply(app, FrameLayout(app))

    /** A song tapped in Search plays, gets its notification and shows in the mini player, whose play/pause and next work. */
    @Test
    fun playFromList() {
        val (main, svc) = playFromSearch("Copper")
        svc.assertPlaying(paths[1])
        assertEquals("Copper Sky", notificationView().findViewById<TextView>(R.id.tv_song).text.toString())
        assertEquals(View.VISIBLE, main.layoutControl.visibility)
        assertEquals("Copper Sky", main.tvSongName.text.toString())
        assertEquals("The Lanterns", main.tvArtist.text.toString())
        // im_play toggles playback: the first tap pauses, the second resumes.
        main.layoutControl.tap(R.id.im_play)
        svc.assertPlaying(paths[1], PAUSED)
        main.layoutControl.tap(R.id.im_play)
        svc.assertPlaying(paths[1])
        main.layoutControl.tap(R.id.im_next)
        svc.assertPlaying(paths[4])
        assertEquals("Driftwood", main.tvSongName.text.toString())
    }

    /** The notification's play/pause, next, previous and stop buttons reach the service. */
    @Test
    fun notificationControls() {
        val svc = playFromSearch("Copper").second
        // The framework's internal id under which an inflated button keeps the PendingIntent set
        // for its click; sending it does what tapping the button would.
        val tag = Class.forName("com.android.internal.R\$id").getField("pending_intent_tag").getInt(null)
        fun press(id: Int) = (notificationView().findViewById<View>(id).getTag(tag) as PendingIntent).send().also { idle() }
        press(R.id.im_play_pause)
        svc.assertPlaying(paths[1], PAUSED)
        press(R.id.im_play_pause)
        svc.assertPlaying(paths[1])
        press(R.id.im_next)
        svc.assertPlaying(paths[4])
        assertEquals("Driftwood", notificationView().findViewById<TextView>(R.id.tv_song).text.toString())
        press(R.id.im_prev)
        svc.assertPlaying(paths[1])
        press(R.id.im_stop)
        // Stop makes the service stop itself.
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    /** Media keys, delivered as Android delivers them, toggle and move playback. */
    @Test
    fun mediaButtons() {
        val svc = playFromSearch("Copper").second
        // Sent as an ordered broadcast limited to the app's package, carrying an ACTION_DOWN key
        // event.
        fun key(code: Int) = app.sendOrderedBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code)), null).also { idle() }
        // The headset hook toggles play and pause like the play/pause key.
        key(KeyEvent.KEYCODE_HEADSETHOOK)
        svc.assertPlaying(paths[1], PAUSED)
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        svc.assertPlaying(paths[1])
        key(KeyEvent.KEYCODE_MEDIA_NEXT)
        svc.assertPlaying(paths[4])
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        svc.assertPlaying(paths[1])
    }

    /** When a song runs out, what follows depends on the repeat and shuffle modes. */
    @Test
    fun trackEnd() {
        val svc = playFromSearch("Fern").second
        PreferenceUtils.setRepeatMode(app, 0)
        // After the idle, repeat 0 has moved on from Fern Lane, last in title order, round to
        // paths[0].
        idle(158_500)
        svc.assertPlaying(paths[0])
        PreferenceUtils.setRepeatMode(app, 1)
        // Repeat 1 plays paths[0] again after it ends.
        idle(183_500)
        svc.assertPlaying(paths[0])
        PreferenceUtils.setPlayRandom(app, true)
        idle(183_500)
        // With shuffle the next song is random, so only the player's state is checked.
        assertEquals(STARTED, shadowOf(svc.player).state)
        PreferenceUtils.setPlayRandom(app, false)
        PreferenceUtils.setRepeatMode(app, -1)
        idle(245_500)
        // Repeat -1 without shuffle leaves the player completed and starts nothing.
        assertEquals(PLAYBACK_COMPLETED, shadowOf(svc.player).state)
    }
}
