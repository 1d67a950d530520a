/*
 * Shows a themed two-button message dialog whose cancel button notifies a PlaylistNullListener.
 * onCreate inflates a custom layout into the AlertDialog and colours the description and buttons
 * from the dark-mode preference. It then wires the buttons. Nothing from the caller is displayed,
 * since the text comes from the layout resource.
 */
package com.os.musicplayer.os12.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.LinearLayout

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.listeners.PlaylistNullListener
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

class PlaylistNullDialog(context: Context?, val mListener: PlaylistNullListener) : AlertDialog(context) {
    private lateinit var layout_desc: LinearLayout
    private lateinit var tv_desc: TVCustom
    private lateinit var tv_cancel: TVCustom
    private lateinit var tv_do_it_again: TVCustom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_playlist_null)
        layout_desc = findViewById(R.id.layout_desc)
        tv_desc = findViewById(R.id.tv_desc)
        tv_cancel = findViewById(R.id.tv_cancel)
        tv_do_it_again = findViewById(R.id.tv_do_it_again)

        // The cancel text is plain white or black to contrast with its own dialog-item background.
        // The do-it-again text takes the accent colour and keeps whatever background the layout
        // gives it.
        if (PreferenceUtils.isEnableDarkMode(context)) {
            layout_desc.setBackgroundResource(R.drawable.bg_item_dialog_night)
            tv_cancel.setBackgroundResource(R.drawable.bg_item_dialog_night)
            tv_desc.setTextColor(ContextCompat.getColor(context, R.color.colorNormalNight))
            tv_cancel.setTextColor(Color.WHITE)
            tv_do_it_again.setTextColor(ContextCompat.getColor(context, R.color.colorAccentNight))
        } else {
            layout_desc.setBackgroundResource(R.drawable.bg_item_dialog_light)
            tv_cancel.setBackgroundResource(R.drawable.bg_item_dialog_light)
            tv_desc.setTextColor(ContextCompat.getColor(context, R.color.colorNormalLight))
            tv_cancel.setTextColor(Color.BLACK)
            tv_do_it_again.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }

        // Cancel is the only button that reaches the listener, and it does so after the dialog is
        // closed.
        tv_cancel.setOnClickListener {
            dismiss()
            mListener.onCancelClicked()
        }
        // Do-it-again only dismisses, and the listener gets no call for this button.
        tv_do_it_again.setOnClickListener { dismiss() }
    }
}
