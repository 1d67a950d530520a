/*
 * Shows a dialog for renaming a playlist, with the text field filled in with the playlist's
 * current name. The save label takes the accent colour only while the text is non-empty and
 * differs from that name. A tap on save first asks DBManager.checkPlaylistName about the new name
 * and passes it to the listener only if that check returns false. Cancel just closes the dialog.
 */
package com.os.musicplayer.os12.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.PlaylistRenameDialogListener
import com.os.musicplayer.os12.objects.Playlist
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.EdtCustom
import com.os.musicplayer.os12.widgets.TVCustom

class PlaylistRenameDialog(
    context: Context,
    /**
     * The playlist being renamed; its name is both the starting text and the value a new name
     * must differ from.
     */
    val mObj: Playlist,
    /**
     * Receives the accepted new name through onSaveClicked.
     */
    val mListener: PlaylistRenameDialogListener
) : Dialog(context) {

    /*Layout*/
    private lateinit var layout_root: LinearLayout

    /*TextView*/
    private lateinit var tv_title: TVCustom
    private lateinit var tv_cancel: TVCustom
    private lateinit var tv_save: TVCustom

    /*EditText*/
    private lateinit var edt_name: EdtCustom
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rename_playlist)
        layout_root = findViewById(R.id.layout_root)
        tv_title = findViewById(R.id.tv_title)
        tv_cancel = findViewById(R.id.tv_cancel)
        tv_save = findViewById(R.id.tv_save)
        edt_name = findViewById(R.id.edt_name)
        // Theme colours are read once, when the dialog is created.
        if (PreferenceUtils.isEnableDarkMode(context)) {
            layout_root.setBackgroundResource(R.drawable.bg_item_dialog_night)
            tv_title.setTextColor(Color.WHITE)
            edt_name.setTextColor(Color.WHITE)
        } else {
            layout_root.setBackgroundResource(R.drawable.bg_item_dialog_light)
            tv_title.setTextColor(Color.BLACK)
            edt_name.setTextColor(Color.BLACK)
        }
        // The text is set before the watcher is attached, so the watcher does not run for the
        // starting name and save keeps the colour the layout gives it until the user edits.
        edt_name.setText(mObj.name)
        edt_name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // With current name "Rock", typing "Rock2" turns save to the accent colour, while
                // deleting back to "Rock" or to empty greys it again.
                if (s.toString() != "" && s.toString() != mObj.name) {
                    if (PreferenceUtils.isEnableDarkMode(context)) {
                        tv_save.setTextColor(ContextCompat.getColor(context, R.color.colorAccentNight))
                    } else {
                        tv_save.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    }
                } else {
                    tv_save.setTextColor(ContextCompat.getColor(context, R.color.colorNormalLight))
                }
            }
        })
        tv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        tv_save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This repeats the watcher's rule, so a tap while save is greyed does nothing.
                if (edt_name.text.toString() != "" && edt_name.text.toString() != mObj.name) {
                    // A true result is treated as a name clash: a toast is shown and the dialog
                    // stays open for another try.
                    if (DBManager.checkPlaylistName(edt_name.text.toString())) {
                        Toast.makeText(context, context.getString(R.string.playlist_has_been_exists), Toast.LENGTH_SHORT).show()
                    } else {
                        // The dialog closes before the listener is called.
                        dismiss()
                        mListener.onSaveClicked(edt_name.text.toString())
                    }
                }
            }
        })
    }
}
