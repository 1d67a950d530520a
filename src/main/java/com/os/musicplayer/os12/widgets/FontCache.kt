/*
 * Builds a Typeface from the file named fontName under the assets fonts folder, keeping no state
 * of its own.
 */
package com.os.musicplayer.os12.widgets

import android.content.Context
import android.graphics.Typeface

class FontCache {
    fun getTypeface(fontName: String, context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/" + fontName)
    }
}
