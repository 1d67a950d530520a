/*
 * Turns media-button broadcasts into the app's own playback broadcasts. A key press is mapped to
 * play/pause, next or previous and sent again only to this app's package, and the original
 * broadcast is then aborted.
 */
package com.os.musicplayer.os12.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.KeyEvent

class MediaButtonIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_MEDIA_BUTTON != intent.action) return
        val keyEvent = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
        val keyAction = keyEvent.action
        // Only the press is handled, so releasing the key doesn't send the same control twice.
        if (keyAction == KeyEvent.ACTION_DOWN) {
            // The service's own control actions, as its notification buttons send them.
            val action = when (keyEvent.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> "com.action.ACTION_PLAY_PAUSE"
                KeyEvent.KEYCODE_MEDIA_NEXT -> "com.action.ACTION_CONTROL_NEXT_FROM_UI"
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "com.action.ACTION_CONTROL_PREV_FROM_UI"
                else -> null
            }
            if (action != null) context.sendBroadcast(Intent(action).setPackage(context.packageName))
        }
        // Runs for key-up and unmapped keys too, so later receivers of an ordered broadcast never
        // get the button.
        abortBroadcast()
    }
}
