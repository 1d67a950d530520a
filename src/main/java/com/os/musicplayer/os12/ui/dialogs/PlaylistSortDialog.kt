/*
 * Offers three playlist sort orders in a dialog, ticks the one passed in, and reports a tapped
 * choice by closing and then calling the matching listener method. Sort codes are 1 for name, 2
 * for song count, and anything else for creation time, shared by setTicked and the values onClick
 * passes. The dialog is its own click handler for every row and the cancel label. The dark-mode
 * preference sets the backgrounds of the two panels, and a walk of the view tree tints the text
 * and icons.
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
import com.os.musicplayer.os12.listeners.PlaylistSortDialogListener
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

class PlaylistSortDialog(
    context: Context,
    /**
     * Code of the currently active sort. Only 1 and 2 have their own rows, so every other value
     * ticks the time row.
     */
    val sortSelected: Int,
    val mListener: PlaylistSortDialogListener
) : Dialog(context), View.OnClickListener {

    /*Layout*/
    private lateinit var layout_root: LinearLayout
    private lateinit var layout_root_sort: LinearLayout
    private lateinit var layout_sort_by_time: RelativeLayout
    private lateinit var layout_sort_by_name: RelativeLayout
    private lateinit var layout_sort_by_song_number: RelativeLayout
    private lateinit var layout_cancel: RelativeLayout

    /*TextView*/
    private lateinit var tv_cancel: TVCustom

    /*ImageView*/
    private lateinit var im_tick_sort_by_time: ImageView
    private lateinit var im_tick_sort_by_name: ImageView
    private lateinit var im_tick_sort_by_song_number: ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sort_playlist)
        layout_root = findViewById(R.id.layout_root)
        layout_root_sort = findViewById(R.id.layout_root_sort)
        layout_sort_by_time = findViewById(R.id.layout_sort_by_time)
        layout_sort_by_name = findViewById(R.id.layout_sort_by_name)
        layout_sort_by_song_number = findViewById(R.id.layout_sort_by_song_number)
        im_tick_sort_by_time = findViewById(R.id.im_tick_sort_by_time)
        im_tick_sort_by_name = findViewById(R.id.im_tick_sort_by_name)
        im_tick_sort_by_song_number = findViewById(R.id.im_tick_sort_by_song_number)
        layout_cancel = findViewById(R.id.layout_cancel)
        tv_cancel = findViewById(R.id.tv_cancel)
        // The ticks are placed before theming runs. setThemeForLayout then puts an accent colour
        // filter on the tick images.
        setTicked(sortSelected)
        if (PreferenceUtils.isEnableDarkMode(context)) {
            layout_root_sort.setBackgroundResource(R.drawable.bg_item_dialog_night)
            layout_cancel.setBackgroundResource(R.drawable.bg_item_dialog_night)
        } else {
            layout_root_sort.setBackgroundResource(R.drawable.bg_item_dialog_light)
            layout_cancel.setBackgroundResource(R.drawable.bg_item_dialog_light)
        }
        // Starts the recursive tint from the outermost layout, so tv_cancel and every tick image
        // get the accent colour.
        setThemeForLayout(layout_root)
        layout_sort_by_time.setOnClickListener(this)
        layout_sort_by_name.setOnClickListener(this)
        layout_sort_by_song_number.setOnClickListener(this)
        tv_cancel.setOnClickListener(this)
    }

    /**
     * Depth-first walk over direct children. A TVCustom gets accent text colour, an ImageView gets
     * an accent colour filter, and any other ViewGroup is descended into. Plain views are left as
     * they are, and dark mode is reread for each child.
     */
    private fun setThemeForLayout(vg: ViewGroup) {
        if (vg.childCount > 0) {
            for (i in 0 until vg.childCount) {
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
                    // Nested layouts are themed by recursion, so deeper layouts mean deeper calls.
                    setThemeForLayout(vg.getChildAt(i) as ViewGroup)
                }
            }
        }
    }

    /**
     * v is forced non-null. Each sort row ticks its own code, closes the dialog, then notifies the
     * listener; for example, tapping the name row calls setTicked(1) and then onSortByName().
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.layout_sort_by_name -> {
                setTicked(1)
                dismiss()
                mListener.onSortByName()
            }
            R.id.layout_sort_by_song_number -> {
                setTicked(2)
                dismiss()
                mListener.onSortBySongNumber()
            }
            R.id.layout_sort_by_time -> {
                setTicked(0)
                dismiss()
                mListener.onSortByTimeCreated()
            }
            // Cancel closes without calling the listener, so the caller's sort stays as it was.
            R.id.tv_cancel -> dismiss()
        }
    }

    /**
     * Exactly one of the three images shows ic_ticked, and resource id 0 clears the other two. For
     * example, pos 2 ticks the song-number row, while 0, -1 or 7 all fall to else and tick the
     * creation-time row.
     */
    private fun setTicked(pos: Int) {
        when (pos) {
            1 -> {
                im_tick_sort_by_time.setImageResource(0)
                im_tick_sort_by_name.setImageResource(R.drawable.ic_ticked)
                im_tick_sort_by_song_number.setImageResource(0)
            }
            2 -> {
                im_tick_sort_by_time.setImageResource(0)
                im_tick_sort_by_name.setImageResource(0)
                im_tick_sort_by_song_number.setImageResource(R.drawable.ic_ticked)
            }
            else -> {
                im_tick_sort_by_time.setImageResource(R.drawable.ic_ticked)
                im_tick_sort_by_name.setImageResource(0)
                im_tick_sort_by_song_number.setImageResource(0)
            }
        }
    }
}
