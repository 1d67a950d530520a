package com.os.musicplayer.os12.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.utils.PreferenceUtils

/**
 * Round knob of the equalizer screen (bass boost, reverb) with its label underneath. Its level runs
 * 0..19 (MAX_LEVEL), the range MusicService scales: 19 is full BassBoost strength (1000) and the
 * last PresetReverb preset (6); 0, the stored default, is off. The knob turns clockwise through
 * 270 degrees, from lower left (0) over the top to lower right (19); a touch sets the level from
 * its angle around the centre. Colours follow the dark mode setting read when the view is made.
 */
class AnalogController(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Told of each level the user turns the knob to; setProgress from code does not call it.
     */
    interface onProgressChangedListener {
        fun onProgressChanged(progress: Int)
    }

    private var mLevel = 0
    private var mLabel = ""
    private var mListener: onProgressChangedListener? = null

    private val density = resources.displayMetrics.density
    private val darkMode = PreferenceUtils.isEnableDarkMode(context)
    private val accentColor = ContextCompat.getColor(context,
            if (darkMode) R.color.colorAccentNight else R.color.colorAccent)

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * density
        strokeCap = Paint.Cap.ROUND
        color = Color.GRAY
    }
    private val levelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * density
        strokeCap = Paint.Cap.ROUND
        color = accentColor
    }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (darkMode) Color.DKGRAY else Color.LTGRAY
    }
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
        color = if (darkMode) Color.WHITE else Color.BLACK
    }
    private val arcRect = RectF()

    fun setLabel(label: String) {
        mLabel = label
        invalidate()
    }

    /**
     * Values outside 0..19 are clamped.
     */
    fun setProgress(progress: Int) {
        mLevel = progress.coerceIn(0, MAX_LEVEL)
        invalidate()
    }

    fun setOnProgressChangedListener(listener: onProgressChangedListener) {
        mListener = listener
    }

    /** Height kept under the knob for the label. */
    private val labelSpace: Float
        get() = labelPaint.textSize * 1.8f

    private val centerX: Float
        get() = width / 2f

    private val centerY: Float
        get() = (height - labelSpace) / 2f

    /** Radius of the level ring; the knob sits inside it. */
    private val ringRadius: Float
        get() = Math.min(width.toFloat(), height - labelSpace) / 2f - levelPaint.strokeWidth * 2

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = ringRadius
        if (radius <= 0) return
        val cx = centerX
        val cy = centerY

        // Canvas arcs count degrees clockwise from 3 o'clock; the knob's 0 is at lower left, 135.
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint)
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * mLevel / MAX_LEVEL, false, levelPaint)

        val knobRadius = radius * 0.75f
        canvas.drawCircle(cx, cy, knobRadius, knobPaint)

        // Indicator dot near the knob's edge, pointing at the current level.
        val angle = Math.toRadians((START_ANGLE + SWEEP_ANGLE * mLevel / MAX_LEVEL).toDouble())
        val dotDistance = knobRadius * 0.7f
        canvas.drawCircle(cx + dotDistance * Math.cos(angle).toFloat(),
                cy + dotDistance * Math.sin(angle).toFloat(), knobRadius * 0.12f, indicatorPaint)

        canvas.drawText(mLabel, cx, height - labelPaint.descent(), labelPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps the pager around the equalizer from taking a sideways turn as a swipe.
                parent?.requestDisallowInterceptTouchEvent(true)
                turnTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> turnTo(event.x, event.y)
        }
        return true
    }

    /**
     * The touch angle is measured clockwise from the knob's 0 at lower left. The gap at the
     * bottom belongs to the nearer end: its left half is 0, its right half 19.
     */
    private fun turnTo(x: Float, y: Float) {
        var degrees = Math.toDegrees(Math.atan2((y - centerY).toDouble(), (x - centerX).toDouble())) - START_ANGLE
        if (degrees < 0) degrees += 360.0
        val level = if (degrees <= SWEEP_ANGLE) {
            Math.round(degrees / SWEEP_ANGLE * MAX_LEVEL).toInt()
        } else if (degrees < (SWEEP_ANGLE + 360) / 2) {
            MAX_LEVEL
        } else {
            0
        }
        if (level != mLevel) {
            mLevel = level
            invalidate()
            mListener?.onProgressChanged(level)
        }
    }

    companion object {
        private const val MAX_LEVEL = 19
        private const val START_ANGLE = 135f
        private const val SWEEP_ANGLE = 270f
    }
}
