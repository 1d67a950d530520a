/*
 * Asks the user to confirm deleting a song. On confirmation it closes and calls onDeleteClicked on
 * the listener, while cancel just closes. The views are found first, then the click handlers are
 * attached, then colors are chosen from the dark-mode preference. The deletion itself is left to
 * the listener.
 */
package com.os.musicplayer.os12.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.listeners.DeleteSongConfirmListener
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

class DeleteSongConfirmDialog(context: Context, val mListener: DeleteSongConfirmListener) : Dialog(context) {
    private lateinit var layout_desc: LinearLayout
    private lateinit var tv_delete: TVCustom
    private lateinit var tv_cancel: TVCustom
    private lateinit var tv_desc: TVCustom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm_delete)

        layout_desc = findViewById(R.id.layout_desc)
        tv_delete = findViewById(R.id.tv_delete)
        tv_desc = findViewById(R.id.tv_desc)
        tv_cancel = findViewById(R.id.tv_cancel)

        // Dismiss comes first, so the listener runs after the dialog has closed.
        tv_delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
                mListener.onDeleteClicked()
            }
        })

        // Cancel never calls the listener, so the caller is not told when the user backs out.
        tv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })

        // Only the description area and the cancel text get the dialog background. The delete text
        // keeps its layout background and gets plain white or black text, while cancel uses the
        // accent color.
        if (PreferenceUtils.isEnableDarkMode(context)) {
            layout_desc.setBackgroundResource(R.drawable.bg_item_dialog_night)
            tv_cancel.setBackgroundResource(R.drawable.bg_item_dialog_night)
            tv_desc.setTextColor(ContextCompat.getColor(context, R.color.colorNormalNight))
            tv_delete.setTextColor(Color.WHITE)
            tv_cancel.setTextColor(ContextCompat.getColor(context, R.color.colorAccentNight))
        } else {
            layout_desc.setBackgroundResource(R.drawable.bg_item_dialog_light)
            tv_cancel.setBackgroundResource(R.drawable.bg_item_dialog_light)
            tv_desc.setTextColor(ContextCompat.getColor(context, R.color.colorNormalLight))
            tv_delete.setTextColor(Color.BLACK)
            tv_cancel.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }
    }
}
