/*
 * Helpers shared by the playback tests: they run MusicService under Robolectric and register it as
 * running, drive MainActivity's tabs, lists and buttons, and read the service's private player
 * state by reflection. Nearly every action ends in idle, so work posted to the main looper has run
 * before the next check. Services built by runService stay in a list until stopServices destroys
 * them.
 */
package com.os.musicplayer.os12.services

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Test-side glue for the playback tests: the host's part of running the service, and reads of what it plays. */
internal val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Advances the main looper's clock by ms and runs whatever falls due in that span.
 */
internal fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

private val services = mutableListOf<ServiceController<MusicService>>()

/**
 * Destroys every recorded service, then empties the list.
 */
internal fun stopServices() = services.apply { forEach { it.destroy() } }.clear()

internal fun runService(intent: Intent): MusicService {
    // The service is built, recorded for stopServices, created and started with flags 0 and start
    // id 1.
    val svc = Robolectric.buildService(MusicService::class.java, intent).also { services += it }.create().startCommand(0, 1).get()
    // Reports MusicService as running to ActivityManager queries.
    shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
        service = ComponentName(app, MusicService::class.java)
    }))
    idle()
    return svc
}

/**
 * Runs the next service intent the app asked to start, which Robolectric records instead of
 * starting.
 */
internal fun runStartedService() = runService(shadowOf(app).nextStartedService)

internal fun startMain(): MainActivity {
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

internal fun MainActivity.tab(i: Int) = findViewById<TabLayout>(R.id.tab_layout_main).getTabAt(i)!!.select().also { idle() }

/**
 * The row must be laid out at that position, or the !! fails.
 */
internal fun RecyclerView.tapRow(pos: Int) = findViewHolderForAdapterPosition(pos)!!.itemView.performClick().also { idle() }

internal fun View.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }

/** Taps the first row (or its view [id]) after the list changed and before the next layout, while the row has no position. */
internal fun RecyclerView.tapWhileChanging(id: Int = 0, long: Boolean = false) {
    // After this call, rows keep their views but have no adapter position until the next layout.
    // The view is therefore taken as child 0 rather than by position; an id of 0 means the row
    // itself.
    adapter!!.notifyDataSetChanged()
    val view = getChildAt(0).let { if (id == 0) it else it.findViewById(id) }
    if (long) view.performLongClick() else view.performClick()
    idle()
}

/**
 * Tab 1 holds the search. The text change and the tap each end in idle, and then the service the
 * tap started is run.
 */
internal fun playFromSearch(title: String): Pair<MainActivity, MusicService> {
    val main = startMain()
    main.tab(1)
    main.findViewById<EditText>(R.id.edt_search).setText(title)
    idle()
    main.findViewById<RecyclerView>(R.id.rv_search_song).tapRow(0)
    return main to runStartedService()
}

/**
 * The cast is unchecked, so a wrong T fails where the value is used.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> MusicService.field(name: String): T =
        MusicService::class.java.getDeclaredField(name).run { isAccessible = true; get(this@field) as T }

internal val MusicService.player: MediaPlayer get() = field("mMediaPlayer")

/**
 * Checks the path the service records, the player's data source and its state, which is STARTED
 * unless given.
 */
internal fun MusicService.assertPlaying(path: String, state: ShadowMediaPlayer.State = ShadowMediaPlayer.State.STARTED) {
    assertEquals(path, field<String>("currentPath"))
    assertEquals(DataSource.toDataSource(path), shadowOf(player).dataSource)
    assertEquals(state, shadowOf(player).state)
}
