/*
 * Presents an action menu for a single Playlist, showing its thumbnail, name and song count, with
 * delete, rename and cancel actions. onCreate binds the views, starts an asynchronous thumbnail
 * load through Universal Image Loader and fills in the text. It then registers the dialog itself
 * as the click listener for all three actions. onClick routes each tap by view id and always
 * dismisses first. For delete or rename it then notifies the PlaylistMenuListener, whose callbacks
 * take no playlist argument, so the listener must already know which playlist was shown.
 */
package com.os.musicplayer.os12.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.listeners.PlaylistMenuListener
import com.os.musicplayer.os12.objects.Playlist
import com.os.musicplayer.os12.widgets.CornerImageView
import com.os.musicplayer.os12.widgets.TVCustom

class PlaylistMenuDialog(context: Context, val mPlaylistObject: Playlist, val mListener: PlaylistMenuListener) : Dialog(context), View.OnClickListener {
    private lateinit var im_playlist: CornerImageView
    private lateinit var tv_playlist_name: TVCustom
    private lateinit var tv_song_count: TVCustom
    private lateinit var layout_delete_playlist: RelativeLayout
    private lateinit var layout_rename_playlist: RelativeLayout
    private lateinit var tv_cancel: TVCustom

    /**
     * The suppression covers the song-count text, which joins a number and a string resource with
     * a plain space instead of using a formatted resource.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_playlist_menu)
        im_playlist = findViewById(R.id.im_playlist)
        tv_playlist_name = findViewById(R.id.tv_playlist_name)
        tv_song_count = findViewById(R.id.tv_song_count)
        layout_delete_playlist = findViewById(R.id.layout_delete_playlist)
        layout_rename_playlist = findViewById(R.id.layout_rename_playlist)
        tv_cancel = findViewById(R.id.tv_cancel)

        // Falls back to the default playlist image if the thumbnail can't be loaded
        ImageLoader.getInstance().displayImage(mPlaylistObject.thumbUri, im_playlist, DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_default_song)
                .resetViewBeforeLoading(true)
                .displayer(FadeInBitmapDisplayer(400))
                .build(), object : SimpleImageLoadingListener() {
            // The options cache in memory and reset the view before loading, so an earlier image
            // does not linger while ic_default_song shows. On success the bitmap replaces that
            // placeholder after a 400 ms fade.
            override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                (view as ImageView?)?.setImageBitmap(loadedImage)
            }

            // A failed load shows ic_default_playlist, which is a different drawable from the
            // ic_default_song placeholder shown during loading.
            override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                (view as ImageView?)?.setImageResource(R.drawable.ic_default_playlist)
            }
        })

        tv_playlist_name.text = mPlaylistObject.name
        // Only a count of exactly one takes the singular string: 1 gives "1 song", while 0 gives
        // "0 songs" and 3 gives "3 songs".
        if (mPlaylistObject.songCount == 1) {
            tv_song_count.text = mPlaylistObject.songCount.toString() + " " + context.getString(R.string.song)
        } else {
            tv_song_count.text = mPlaylistObject.songCount.toString() + " " + context.getString(R.string.songs)
        }

        layout_delete_playlist.setOnClickListener(this)
        layout_rename_playlist.setOnClickListener(this)
        tv_cancel.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Dispatches on the clicked view's id, and any id other than the three registered ones
        // does nothing.
        when (v!!.id) {
            R.id.layout_delete_playlist -> {
                // In both actions the dismiss comes before the listener call, so the listener runs
                // after this menu has closed.
                dismiss()
                mListener.onDeletePlaylist()
            }
            R.id.layout_rename_playlist -> {
                dismiss()
                mListener.onRenamePlaylist()
            }
            R.id.tv_cancel -> {
                dismiss()
            }
        }
    }
}
