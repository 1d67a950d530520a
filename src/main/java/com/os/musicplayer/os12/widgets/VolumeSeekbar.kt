package com.os.musicplayer.os12.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

/**
 * Music stream volume bar of the now playing screen; a plain SeekBar whose max is the stream's
 * maximum volume.
 */
class VolumeSeekbar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs)
