package com.os.musicplayer.os12.widgets

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

/**
 * SeekBar drawn and dragged vertically: 0 at the bottom, max at the top. The horizontal bar is
 * measured with width and height swapped and drawn on a canvas turned a quarter left. The
 * OnSeekBarChangeListener is kept here and told of every change, with fromUser true for drags.
 */
class VerticalSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {

    private var mListener: OnSeekBarChangeListener? = null

    override fun setOnSeekBarChangeListener(l: OnSeekBarChangeListener?) {
        mListener = l
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-90f)
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }

    /**
     * Progress set from code also moves the thumb and tells the listener (fromUser false).
     */
    override fun setProgress(progress: Int) {
        updateProgress(progress, false)
    }

    /**
     * The base class lays the thumb out along getWidth(), which is the bar's thickness here, so
     * the thumb is laid out again with the swapped size.
     */
    private fun updateProgress(progress: Int, fromUser: Boolean) {
        val old = getProgress()
        super.setProgress(progress)
        if (width > 0 && height > 0) onSizeChanged(width, height, 0, 0)
        if (getProgress() != old) mListener?.onProgressChanged(this, getProgress(), fromUser)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
                mListener?.onStartTrackingTouch(this)
                trackTouch(event)
            }
            MotionEvent.ACTION_MOVE -> trackTouch(event)
            MotionEvent.ACTION_UP -> {
                trackTouch(event)
                isPressed = false
                mListener?.onStopTrackingTouch(this)
            }
            MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                mListener?.onStopTrackingTouch(this)
            }
        }
        return true
    }

    /**
     * The track runs from the bottom (0) to the top (max); left and right padding of the bar
     * become bottom and top once turned.
     */
    private fun trackTouch(event: MotionEvent) {
        val available = height - paddingLeft - paddingRight
        if (available <= 0) return
        val fromBottom = height - event.y - paddingLeft
        val scale = (fromBottom / available).coerceIn(0f, 1f)
        updateProgress(Math.round(scale * max), true)
    }
}
