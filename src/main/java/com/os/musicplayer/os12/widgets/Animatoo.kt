package com.os.musicplayer.os12.widgets

import android.app.Activity
import android.content.Context
import com.os.musicplayer.os12.R

/**
 * Activity transitions. Call right after startActivity; the context must be the Activity that
 * started the new one, otherwise nothing happens.
 */
object Animatoo {

    /**
     * The new screen zooms in while the old one zooms out.
     */
    fun animateZoom(context: Context) {
        (context as? Activity)?.overridePendingTransition(R.anim.animate_zoom_in_enter, R.anim.animate_zoom_out_exit)
    }
}
