/*
 * Editable text field that sets its typeface from layout attributes when it is inflated. Each
 * constructor calls init, which reads font_type and is_italic from the TVCustom styleable,
 * recycles the attribute array, and then calls the private applyCustomFont. That method picks an
 * upright or italic weight file through FontCache. Callers can use the public applyCustomFont
 * overload at any time to switch to a second font family by an integer style, and the stored
 * attributes stay as they are.
 */
package com.os.musicplayer.os12.widgets

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.widget.EditText
import com.os.musicplayer.os12.R

class EdtCustom : EditText {

    /**
     * Weight index taken from font_type, and each assignment triggers a redraw. Values outside 0
     * to 4 fall back to the regular file.
     */
    private var fontType = 0
        set(type) {
            field = type
            invalidate()
        }

    /**
     * Any nonzero value, not only 1, selects the italic files through hasItalic.
     */
    private var isItalic = 0
        set(value) {
            field = value
            invalidate()
        }

    private val hasItalic: Boolean
        get() = isItalic != 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {

        // Reads the TVCustom attribute set, the same one TVCustom reads, so both widgets accept
        // the same XML attributes. The two zero arguments apply no default style.
        val array = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.TVCustom, 0, 0
        )
        try {


            // With no attributes given, this yields weight 1 and upright, so the field gets
            // SanFrancisco-Regular.otf.
            fontType = array.getInteger(R.styleable.TVCustom_font_type, 1)
            isItalic = array.getInteger(R.styleable.TVCustom_is_italic, 0)
        } finally {
            // Recycled in finally so the array is released even if a read throws. It must not be
            // used after this point.
            array.recycle()
        }

        applyCustomFont(context)
    }

    // Font type: 0 light, 1 regular, 2 medium, 3 semibold, 4 bold
    private fun applyCustomFont(context: Context) {

        // Example: fontType 3 with isItalic 1 loads SanFrancisco-SemiBoldItalic.otf, and fontType
        // 9 with isItalic 0 loads the regular upright file.
        val customFont: Typeface = if (!hasItalic) {
            when (fontType) {
                0 -> FontCache().getTypeface("SanFrancisco-Light.otf", context)
                1 -> FontCache().getTypeface("SanFrancisco-Regular.otf", context)
                2 -> FontCache().getTypeface("SanFrancisco-Medium.otf", context)
                3 -> FontCache().getTypeface("SanFrancisco-SemiBold.otf", context)
                4 -> FontCache().getTypeface("SanFrancisco-Bold.otf", context)
                else -> FontCache().getTypeface("SanFrancisco-Regular.otf", context)
            }
        } else {
            when (fontType) {
                0 -> FontCache().getTypeface("SanFrancisco-LightItalic.otf", context)
                1 -> FontCache().getTypeface("SanFrancisco-RegularItalic.otf", context)
                2 -> FontCache().getTypeface("SanFrancisco-MediumItalic.otf", context)
                3 -> FontCache().getTypeface("SanFrancisco-SemiBoldItalic.otf", context)
                4 -> FontCache().getTypeface("SanFrancisco-BoldItalic.otf", context)
                else -> FontCache().getTypeface("SanFrancisco-RegularItalic.otf", context)
            }
        }

        typeface = customFont

    }

    /**
     * Replaces the typeface with a Quicksand file: 0 light, 1 regular, 2 medium, 3 bold, and any
     * other value regular. fontType and isItalic are left unchanged.
     */
    fun applyCustomFont(context: Context, textStyle: Int) {
        val customFont: Typeface = when (textStyle) {
            0 -> FontCache().getTypeface("Quicksand-Light.ttf", context)
            1 -> FontCache().getTypeface("Quicksand-Regular.ttf", context)
            2 -> FontCache().getTypeface("Quicksand-Medium.ttf", context)
            3 -> FontCache().getTypeface("Quicksand-Bold.ttf", context)
            else -> FontCache().getTypeface("Quicksand-Regular.ttf", context)
        }

        typeface = customFont
        invalidate()
    }
}
