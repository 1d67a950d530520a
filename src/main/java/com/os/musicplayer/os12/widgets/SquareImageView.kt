package com.os.musicplayer.os12.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * ImageView that is always square: its height is set to the width it was measured with.
 */
class SquareImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
