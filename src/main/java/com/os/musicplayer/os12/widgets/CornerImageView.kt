package com.os.musicplayer.os12.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * ImageView whose picture is drawn with rounded corners, by clipping the canvas to a rounded
 * rectangle the size of the view. The background, if any, is not clipped.
 */
class CornerImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    private val cornerRadius = 8f * resources.displayMetrics.density
    private val clipPath = Path()
    private val clipRect = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipRect.set(0f, 0f, w.toFloat(), h.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        val count = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(count)
    }
}
