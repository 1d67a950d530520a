package com.os.musicplayer.os12.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

/**
 * Playback position bar of the now playing screen; a plain SeekBar whose max is the song duration.
 */
class ProgressSeekbar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs)
