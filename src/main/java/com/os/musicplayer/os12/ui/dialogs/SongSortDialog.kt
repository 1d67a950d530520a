/*
 * Lets the user sort songs either by title or by the artist row, with a tick beside the current
 * choice. The constructor's sortPos decides which row is ticked. The dark-mode preference picks
 * the row backgrounds and the accent colour. A recursive walk over the root layout then tints
 * every TVCustom text and ImageView icon. Choosing a sort row closes the dialog and calls the
 * matching SortOrderListener method, while cancel only closes it.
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
import com.os.musicplayer.os12.listeners.SortOrderListener
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

/**
 * sortPos is read once in onCreate, so the ticks show the order passed in at construction.
 */
class SongSortDialog(context: Context, val sortPos: Int, val mListener: SortOrderListener) : Dialog(context), View.OnClickListener {
    private lateinit var layout_root: LinearLayout
    private lateinit var layout_root_sort: LinearLayout
    private lateinit var layout_sort_by_title: RelativeLayout
    private lateinit var layout_sort_by_artist: RelativeLayout
    private lateinit var layout_cancel: RelativeLayout
    private lateinit var tv_cancel: TVCustom
    private lateinit var im_tick_sort_by_name: ImageView
    private lateinit var im_tick_sort_by_artist: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sort_song)

        layout_root = findViewById(R.id.layout_root)
        layout_root_sort = findViewById(R.id.layout_root_sort)
        layout_sort_by_title = findViewById(R.id.layout_sort_by_title)
        layout_sort_by_artist = findViewById(R.id.layout_sort_by_artist)
        layout_cancel = findViewById(R.id.layout_cancel)
        tv_cancel = findViewById(R.id.tv_cancel)
        im_tick_sort_by_name = findViewById(R.id.im_tick_sort_by_name)
        im_tick_sort_by_artist = findViewById(R.id.im_tick_sort_by_artist)

        // Only 0 ticks the title row; any other value, for example 1 or -1, ticks the artist row,
        // so exactly one tick is ever shown. Passing 0 to setImageResource clears the other icon.
        if (sortPos == 0) {
            im_tick_sort_by_name.setImageResource(R.drawable.ic_ticked)
            im_tick_sort_by_artist.setImageResource(0)
        } else {
            im_tick_sort_by_name.setImageResource(0)
            im_tick_sort_by_artist.setImageResource(R.drawable.ic_ticked)
        }

        // Dark mode swaps only the backgrounds of the sort group and the cancel row here; text and
        // icon colours come from setThemeForLayout below.
        if (PreferenceUtils.isEnableDarkMode(context)) {
            layout_root_sort.setBackgroundResource(R.drawable.bg_item_dialog_night)
            layout_cancel.setBackgroundResource(R.drawable.bg_item_dialog_night)
        } else {
            layout_root_sort.setBackgroundResource(R.drawable.bg_item_dialog_light)
            layout_cancel.setBackgroundResource(R.drawable.bg_item_dialog_light)
        }
        // This runs after the ticks are set. The colour filter then tints whatever drawable each
        // ImageView holds, including the tick, and a cleared ImageView still shows nothing.
        setThemeForLayout(layout_root)
        layout_sort_by_title.setOnClickListener(this)
        layout_sort_by_artist.setOnClickListener(this)
        tv_cancel.setOnClickListener(this)
    }

    // Recursively tints texts and icons with the accent colour of the current theme.
    private fun setThemeForLayout(vg: ViewGroup) {
        if (vg.childCount > 0) {
            for (i in 0 until vg.childCount) {
                // The checks run in the order TVCustom, ImageView, ViewGroup, so each child is
                // either tinted or descended into, never both. Views of any other type are left
                // untouched. The dark-mode preference is read again for every matched child.
                if (vg.getChildAt(i) is TVCustom) {
                    if (PreferenceUtils.isEnableDarkMode(context)) {
                        (vg.getChildAt(i) as TVCustom).setTextColor(ContextCompat.getColor(context,
                            R.color.colorAccentNight))
                    } else {
                        (vg.getChildAt(i) as TVCustom).setTextColor(ContextCompat.getColor(context,
                            R.color.colorAccent))
                    }
                } else if (vg.getChildAt(i) is ImageView) {
                    if (PreferenceUtils.isEnableDarkMode(context)) {
                        (vg.getChildAt(i) as ImageView).setColorFilter(ContextCompat.getColor(context,
                            R.color.colorAccentNight))
                    } else {
                        (vg.getChildAt(i) as ImageView).setColorFilter(ContextCompat.getColor(context,
                            R.color.colorAccent))
                    }
                } else if (vg.getChildAt(i) is ViewGroup) {
                    // This depth-first descent reaches texts and icons nested at any depth under
                    // layout_root.
                    setThemeForLayout(vg.getChildAt(i) as ViewGroup)
                }
            }
        }
    }

    /**
     * The artist row maps to onSortByOther. In both sort branches the dialog is dismissed before
     * the listener runs, and an unmatched id does nothing.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.layout_sort_by_artist -> {
                dismiss()
                mListener.onSortByOther()
            }
            R.id.layout_sort_by_title -> {
                dismiss()
                mListener.onSortByTitle()
            }
            R.id.tv_cancel -> {
                dismiss()
            }
        }
    }
}
