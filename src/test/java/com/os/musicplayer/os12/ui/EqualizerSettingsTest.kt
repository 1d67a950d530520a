/*
 * Robolectric tests drive the Equalizer and Settings tabs through touches and taps on the main
 * window. They then check the results by reading effect objects out of the playing service by
 * field name, and by reading app preferences. Both tests begin with Host.setUp(null) and
 * playFromSearch("Copper"), which return the main activity and the service, and tearDown calls
 * stopServices after each test. The equalizer test relies on the RockEqualizer and
 * StrengthBassBoost shadows listed in Config. The settings test follows the restart through the
 * alarm it schedules into a freshly built MainActivity, then sends headset plug broadcasts.
 */
package com.os.musicplayer.os12.ui

import android.app.AlarmManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.os.musicplayer.os12.Host
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.services.RockEqualizer
import com.os.musicplayer.os12.services.StrengthBassBoost
import com.os.musicplayer.os12.services.app
import com.os.musicplayer.os12.services.assertPlaying
import com.os.musicplayer.os12.services.field
import com.os.musicplayer.os12.services.idle
import com.os.musicplayer.os12.services.playFromSearch
import com.os.musicplayer.os12.services.stopServices
import com.os.musicplayer.os12.services.tab
import com.os.musicplayer.os12.services.tap
import com.os.musicplayer.os12.services.tapRow
import com.os.musicplayer.os12.ui.activities.MainActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED

/** The Equalizer and Settings tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RockEqualizer::class, StrengthBassBoost::class])
class EqualizerSettingsTest {
    @After
    fun tearDown() = stopServices()

    /**
     * Sends a down and then an up at the same view-local point, both stamped with the current
     * uptime. It idles once afterwards so that work posted by the touch listeners has run before
     * the caller asserts.
     */
    private fun View.touchAt(x: Float, y: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, x, y, 0))
    }.also { idle() }

    /** Switch on, preset or Custom, a band bar (kept over a preset's pick) and both knobs reach the effects on what plays; switch off disables them. */
    @Test
    fun equalizer() {
        Host.setUp(null)
        val (main, svc) = playFromSearch("Copper")
        main.tab(2)
        val screen = main.window.decorView
        // Reads bands 0 to 4 from the service's equalizer on every call, so each assert sees the
        // current levels rather than an earlier snapshot.
        fun levels() = svc.field<Equalizer>("mEqualizer").let { eq -> (0..4).map { eq.getBandLevel(it.toShort()) } }
        // The first tap turns the switch on, and the asserts expect the Rock preset to be named
        // and applied to all five bands.
        screen.tap(R.id.sw_equalizer)
        assertTrue(svc.field<Equalizer>("mEqualizer").enabled)
        assertEquals("Rock", screen.findViewById<TextView>(R.id.tv_equalizer_name).text.toString())
        assertEquals(RockEqualizer.ROCK, levels())

        screen.tap(R.id.layout_equalizer_picker)
        // Row 1 of the picker dialog is the entry that the next assert sees named Custom.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_equalizer).tapRow(1)
        assertEquals("Custom", screen.findViewById<TextView>(R.id.tv_equalizer_name).text.toString())
        // A touch at x=1, y=0 on band 0's bar must leave the five levels as 1500, 0, 0, 0, 0.
        screen.findViewById<View>(R.id.sb_equalizer_0).touchAt(1f, 0f)
        assertEquals(listOf<Short>(1500, 0, 0, 0, 0), levels())
        // Picks row 0 and then row 1 again. The unchanged levels afterwards show that the band
        // value set by hand survives a detour through a preset.
        for (row in listOf(0, 1)) {
            screen.tap(R.id.layout_equalizer_picker)
            ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_equalizer).tapRow(row)
        }
        assertEquals(listOf<Short>(1500, 0, 0, 0, 0), levels())

        // Each knob is touched at the middle of its top edge, and the asserts read the resulting
        // bass strength and reverb preset from the service.
        for (knob in listOf(R.id.croller_bass, R.id.croller_3d)) screen.findViewById<View>(knob).run { touchAt(width / 2f, 0f) }
        assertEquals(526.toShort(), svc.field<BassBoost>("mBassBoost").roundedStrength)
        assertEquals(3.toShort(), svc.field<PresetReverb>("mPresetReverb").preset)

        // The second tap turns the switch off, and both the equalizer and the reverb must report
        // disabled.
        screen.tap(R.id.sw_equalizer)
        assertFalse(svc.field<Equalizer>("mEqualizer").enabled)
        assertFalse(svc.field<PresetReverb>("mPresetReverb").enabled)
    }

    /** Dark mode restarts the app dark; unplugging headphones pauses, plugging resumes, and the unplug setting turns it off. */
    @Test
    fun settings() {
        // paths comes back in Host order; paths[1] is the song that playFromSearch("Copper")
        // starts, as the plug checks below assert.
        val paths = Host.setUp(null)
        val (main, svc) = playFromSearch("Copper")
        main.tab(3)
        main.window.decorView.tap(R.id.layout_dark)
        assertTrue(PreferenceUtils.isEnableDarkMode(app))
        // Restart finishes the main activity and schedules an alarm. The alarm's operation holds
        // the intent used to build the relaunched activity, and the !! fails the test if no alarm
        // was set.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_restart).performClick()
        idle()
        assertTrue(main.isFinishing)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val again = Robolectric.buildActivity(MainActivity::class.java, shadowOf(alarm.operation).savedIntent).setup().get()
        idle()
        assertEquals(ContextCompat.getColor(app, R.color.colorBackgroundNight),
                (again.findViewById<View>(R.id.layout_root_main).background as ColorDrawable).color)

        // Broadcasts ACTION_HEADSET_PLUG with state 1 (plugged) or 0 (unplugged) and idles so the
        // service's receiver has reacted before the next assert.
        fun plug(state: Int) = app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)).also { idle() }
        plug(1)
        svc.assertPlaying(paths[1])
        plug(0)
        svc.assertPlaying(paths[1], PAUSED)
        plug(1)
        svc.assertPlaying(paths[1])
        // Pause-when-unplugged is switched off on the relaunched activity, so the final unplug
        // must leave paths[1] playing.
        again.tab(3)
        again.window.decorView.tap(R.id.layout_pause_when_unplug)
        assertFalse(PreferenceUtils.hasPauseWhenUnplug(app))
        plug(0)
        svc.assertPlaying(paths[1])
    }
}
