/*
 * Tells the user a restart is needed and colors itself for dark or light mode from the stored
 * preference. When the restart text is tapped, it closes and sends a broadcast with a fixed action
 * string. No other view gets a click handler.
 */
package com.os.musicplayer.os12.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

class ChangeThemeDialog(context: Context) : Dialog(context) {
    private lateinit var layout_root_dialog: LinearLayout
    private lateinit var tv_desc: TVCustom
    private lateinit var tv_restart: TVCustom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_change_theme)
        layout_root_dialog = findViewById(R.id.layout_root_dialog)
        tv_desc = findViewById(R.id.tv_desc)
        tv_restart = findViewById(R.id.tv_restart)
        // setTheme must run after the three findViewById calls, because it writes through lateinit
        // fields that would otherwise be unassigned.
        setTheme()
        tv_restart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
                // The broadcast goes out only after dismiss, and what follows depends on whichever
                // receiver handles this action.
                context.sendBroadcast(Intent("com.action.ACTION_RESTART_APP"))
            }
        })
    }

    private fun setTheme() {
        if (PreferenceUtils.isEnableDarkMode(context)) {
            layout_root_dialog.setBackgroundResource(R.drawable.bg_item_dialog_night)
            tv_desc.setTextColor(Color.WHITE)
            tv_restart.setTextColor(ContextCompat.getColor(context, R.color.colorAccentNight))
        } else {
            layout_root_dialog.setBackgroundResource(R.drawable.bg_item_dialog_light)
            tv_desc.setTextColor(Color.BLACK)
            tv_restart.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }
    }
}
