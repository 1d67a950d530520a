/*
 * Shows a song's album artwork, title, artist and album name in a dialog, with share, delete and
 * cancel actions. onCreate inflates the layout, then binds the views, fills them from mObj and
 * wires the click handlers. That order matters because the lateinit view fields must be assigned
 * before declareUI or initAction reads them. Share and delete close the dialog and then hand off
 * to mListener, while cancel only closes it.
 */
package com.os.musicplayer.os12.ui.dialogs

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
import com.os.musicplayer.os12.listeners.SongDetailsListener
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.CornerImageView
import com.os.musicplayer.os12.widgets.TVCustom

class SongDetailsDialog(context: Context, val mObj: Song, val mListener: SongDetailsListener) :
    Dialog(context), View.OnClickListener {
    /**
     * Holds the album artwork that declareUI loads asynchronously.
     */
    private lateinit var im_playlist: CornerImageView
    private lateinit var tv_song_name: TVCustom
    private lateinit var tv_artist: TVCustom
    private lateinit var tv_album: TVCustom
    private lateinit var layout_delete_song: RelativeLayout
    private lateinit var layout_share_song: RelativeLayout
    private lateinit var tv_cancel: TVCustom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_song_details)

        initUI()
        declareUI()
        initAction()
    }

    private fun initUI() {
        im_playlist = findViewById(R.id.im_playlist)
        tv_song_name = findViewById(R.id.tv_song_name)
        tv_artist = findViewById(R.id.tv_artist)
        tv_album = findViewById(R.id.tv_album)
        layout_delete_song = findViewById(R.id.layout_delete_song)
        layout_share_song = findViewById(R.id.layout_share_song)
        tv_cancel = findViewById(R.id.tv_cancel)
    }

    private fun declareUI() {
        val imageLoader: ImageLoader = ImageLoader.getInstance()

        // The artwork URI is built only from the song's album id, so every song on the same album
        // resolves to the same image URI.
        val mArtworkUri = Utils().getAlbumArtUri(mObj.albumId)
        // The default song icon shows while the image loads. resetViewBeforeLoading clears any
        // earlier bitmap first, and a loaded image fades in over 400 ms.
        imageLoader.displayImage(mArtworkUri.toString(),
            im_playlist,
            DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_default_song).resetViewBeforeLoading(true)
                .displayer(FadeInBitmapDisplayer(400)).build(),
            object : SimpleImageLoadingListener() {
                // The loader passes back the target view, which is im_playlist, so the bitmap is
                // set on it directly.
                override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                    (view as ImageView?)?.setImageBitmap(loadedImage)
                }

                // If the album has no artwork or the load fails, the view keeps the same default
                // icon used as the loading placeholder.
                override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                    (view as ImageView?)?.setImageResource(R.drawable.ic_default_song)
                }
            })

        // The text fields are filled synchronously, so they appear before the artwork finishes
        // loading.
        tv_song_name.text = mObj.title
        tv_artist.text = mObj.artistName
        tv_album.text = mObj.albumName
    }

    private fun initAction() {
        layout_delete_song.setOnClickListener(this)
        layout_share_song.setOnClickListener(this)
        tv_cancel.setOnClickListener(this)
    }

    /**
     * Both action branches dismiss the dialog before notifying the listener, so the callback
     * always runs with the dialog already closed. Ids other than the three registered ones match
     * no branch and do nothing.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.layout_share_song -> {
                dismiss()
                mListener.onShareClicked()
            }
            R.id.layout_delete_song -> {
                dismiss()
                mListener.onDeleteClicked()
            }
            R.id.tv_cancel -> {
                dismiss()
            }
        }
    }

}
