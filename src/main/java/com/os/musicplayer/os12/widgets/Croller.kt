package com.os.musicplayer.os12.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Knob view named by OnCrollerChangeListener. Nothing creates or draws one; the equalizer's
 * knobs are AnalogController.
 */
class Croller(context: Context, attrs: AttributeSet?) : View(context, attrs)
