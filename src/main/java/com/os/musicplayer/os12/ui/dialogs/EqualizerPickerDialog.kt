/*
 * Shows a list of equalizer preset names in a dialog and reports the tapped row back to the
 * caller. onCreate inflates the layout and wraps the caller's EqualizerAdapterListener in an inner
 * listener that closes the dialog first. It then binds the adapter to a vertical RecyclerView and
 * themes the background and cancel text from the dark-mode preference.
 */
package com.os.musicplayer.os12.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.EqualizerAdapter
import com.os.musicplayer.os12.listeners.EqualizerAdapterListener
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

/**
 * mLst is the adapter's row source, and listener is never handed to the adapter directly: it only
 * receives clicks through the wrapper built in onCreate.
 */
class EqualizerPickerDialog(context: Context, val mLst: ArrayList<String>, val listener: EqualizerAdapterListener) : Dialog(context) {
    private lateinit var layout_root: FrameLayout
    private lateinit var layout_cancel: RelativeLayout
    private lateinit var tv_cancel: TVCustom
    private lateinit var rv_equalizer: RecyclerView
    private lateinit var mAdapter: EqualizerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_equalizer_picker)
        layout_root = findViewById(R.id.layout_root)
        layout_cancel = findViewById(R.id.layout_cancel)
        tv_cancel = findViewById(R.id.tv_cancel)
        rv_equalizer = findViewById(R.id.rv_equalizer)

        // Picking an item closes the dialog before passing the choice on
        mAdapter = EqualizerAdapter(context, mLst, object : EqualizerAdapterListener {
            override fun onItemClicked(pos: Int, isCustom: Boolean) {
                // Because the dialog is dismissed before forwarding, the caller's callback runs
                // after this dialog has closed, and pos and isCustom pass through unchanged.
                dismiss()
                listener.onItemClicked(pos, isCustom)
            }
        })
        rv_equalizer.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // A fixed size lets the RecyclerView skip re-measuring itself when adapter contents
        // change.
        rv_equalizer.setHasFixedSize(true)
        rv_equalizer.adapter = mAdapter

        // The root and the cancel row get the same night or light background, and the cancel text
        // takes the matching accent colour.
        if (PreferenceUtils.isEnableDarkMode(context)) {
            layout_root.setBackgroundResource(R.drawable.bg_item_dialog_night)
            layout_cancel.setBackgroundResource(R.drawable.bg_item_dialog_night)
            tv_cancel.setTextColor(ContextCompat.getColor(context, R.color.colorAccentNight))
        } else {
            layout_root.setBackgroundResource(R.drawable.bg_item_dialog_light)
            layout_cancel.setBackgroundResource(R.drawable.bg_item_dialog_light)
            tv_cancel.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }

        // Cancel only closes the dialog, so the listener receives no call.
        tv_cancel.setOnClickListener { dismiss() }
    }
}
