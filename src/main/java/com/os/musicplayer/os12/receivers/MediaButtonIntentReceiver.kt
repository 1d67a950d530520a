package com.os.musicplayer.os12.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.KeyEvent

class MediaButtonIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_MEDIA_BUTTON != intent.action) return
        // The cast throws if the extra is missing or not a KeyEvent.
        val keyEvent = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
        val keyAction = keyEvent.action
        // Stops lower-priority receivers from getting this ordered broadcast.
        abortBroadcast()
    }
}
