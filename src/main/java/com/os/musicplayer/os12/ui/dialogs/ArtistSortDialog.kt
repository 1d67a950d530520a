/*
 * Shows a sort-choice dialog for artists, marks the current choice with a tick and reports a new
 * choice to the listener passed in. onCreate inflates the layout and finds every view into the
 * lateinit fields. It then sets the tick from sortPos, applies dark or light backgrounds and tints
 * the whole view tree with the accent color. Only after that does it wire click handling. The
 * dialog itself listens to both sort rows and the cancel text, so onClick tells them apart by view
 * id.
 */
package com.os.musicplayer.os12.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.listeners.ArtistSortDialogListener
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

class ArtistSortDialog(context: Context, private val sortPos: Int, private val mListener: ArtistSortDialogListener) : Dialog(context), View.OnClickListener {
    private lateinit var layout_cancel: RelativeLayout
    private lateinit var tv_cancel: TVCustom
    private lateinit var layout_root: LinearLayout
    private lateinit var layout_root_sort: LinearLayout
    private lateinit var layout_sort_by_name: RelativeLayout
    private lateinit var layout_sort_by_song_count: RelativeLayout
    private lateinit var im_tick_sort_by_name: ImageView
    private lateinit var im_tick_sort_by_song_number: ImageView

    /**
     * Every lateinit field is assigned here, and reading one before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sort_artist)
        layout_root = findViewById(R.id.layout_root)
        layout_root_sort = findViewById(R.id.layout_root_sort)
        layout_sort_by_name = findViewById(R.id.layout_sort_by_name)
        layout_sort_by_song_count = findViewById(R.id.layout_sort_by_song_count)
        im_tick_sort_by_name = findViewById(R.id.im_tick_sort_by_name)
        im_tick_sort_by_song_number = findViewById(R.id.im_tick_sort_by_song_number)
        layout_cancel = findViewById(R.id.layout_cancel)
        tv_cancel = findViewById(R.id.tv_cancel)

        // Only 0 ticks the name row. Any other value, for example 1 or -1, ticks the song-count
        // row, and resource 0 clears the other image.
        if (sortPos == 0) {
            im_tick_sort_by_name.setImageResource(R.drawable.ic_ticked)
            im_tick_sort_by_song_number.setImageResource(0)
        } else {
            im_tick_sort_by_name.setImageResource(0)
            im_tick_sort_by_song_number.setImageResource(R.drawable.ic_ticked)
        }

        if (PreferenceUtils.isEnableDarkMode(context)) {
            layout_root_sort.setBackgroundResource(R.drawable.bg_item_dialog_night)
            layout_cancel.setBackgroundResource(R.drawable.bg_item_dialog_night)
        } else {
            layout_root_sort.setBackgroundResource(R.drawable.bg_item_dialog_light)
            layout_cancel.setBackgroundResource(R.drawable.bg_item_dialog_light)
        }
        // This runs after the ticks are set, so the tick ImageViews also get the accent color
        // filter, like every other ImageView in the tree.
        setThemeForLayout(layout_root)

        layout_sort_by_name.setOnClickListener(this)
        layout_sort_by_song_count.setOnClickListener(this)
        tv_cancel.setOnClickListener(this)
    }

    // Recursively tints all text and image views with the accent color of the current theme
    private fun setThemeForLayout(vg: ViewGroup) {
        // A TVCustom child gets a text color and an ImageView gets a color filter. Only another
        // ViewGroup is descended into, and any other view is left as it is. An empty group does
        // nothing.
        if (vg.childCount > 0) {
            val childCount = vg.childCount
            for (i in 0 until childCount) {
                if (vg.getChildAt(i) is TVCustom) {
                    if (PreferenceUtils.isEnableDarkMode(context)) {
                        (vg.getChildAt(i) as TVCustom).setTextColor(ContextCompat.getColor(context, R.color.colorAccentNight))
                    } else {
                        (vg.getChildAt(i) as TVCustom).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    }
                } else if (vg.getChildAt(i) is ImageView) {
                    if (PreferenceUtils.isEnableDarkMode(context)) {
                        (vg.getChildAt(i) as ImageView).setColorFilter(ContextCompat.getColor(context, R.color.colorAccentNight))
                    } else {
                        (vg.getChildAt(i) as ImageView).setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
                    }
                } else if (vg.getChildAt(i) is ViewGroup) {
                    setThemeForLayout(vg.getChildAt(i) as ViewGroup)
                }
            }
        }
    }

    /**
     * Each sort choice dismisses before calling the listener, so the callback runs with the dialog
     * already closed. Cancel only dismisses and tells the listener nothing, and clicks with any
     * other id have no effect.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.layout_sort_by_name -> {
                dismiss()
                mListener.onSortByName()
            }
            R.id.layout_sort_by_song_count -> {
                dismiss()
                mListener.onSortBySongNumber()
            }
            R.id.tv_cancel -> dismiss()
        }
    }
}
