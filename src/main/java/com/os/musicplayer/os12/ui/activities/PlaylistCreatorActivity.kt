/*
 * Lets the user name a new playlist, pick an optional cover image from the device gallery, and
 * tick songs from the whole library before saving it. onCreate inflates the layout, then initUI
 * binds the views and applies the dark or light colors, declareUI fills mLst and attaches
 * SongPickerAdapter, and initAction wires the clicks. That order matters because each later step
 * reads views bound earlier. Which songs are ticked is stored on each Song in mLst, a list the
 * adapter shares. The chosen image Uri is kept in pictureUri until Done hands both to
 * DBManager.addPlaylist.
 */
package com.os.musicplayer.os12.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.SongPickerAdapter
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.AddPlaylistListener
import com.os.musicplayer.os12.listeners.SongPickerAlbumListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.utils.Ads
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.EdtCustom
import com.os.musicplayer.os12.widgets.TVCustom

import java.util.Random

class PlaylistCreatorActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var mContext: Context

    /**
     * Backing list that mAdapter holds by reference; the isSelected flag on each Song is the only
     * record of which songs are ticked.
     */
    private var mLst: ArrayList<Song> = ArrayList()
    private lateinit var mAdapter: SongPickerAdapter

    private lateinit var layout_root_create: CoordinatorLayout
    private lateinit var main_app_bar: AppBarLayout
    private lateinit var main_collapsing: CollapsingToolbarLayout
    private lateinit var tv_song_added: TVCustom
    private lateinit var im_playlist: ImageView
    private lateinit var edt_playlist_name: EdtCustom
    private lateinit var tv_toolbar_title: TVCustom
    private lateinit var tv_cancel: TVCustom
    private lateinit var rv_playlist: RecyclerView
    private lateinit var tv_song_number: TVCustom
    private lateinit var tv_done: TVCustom

    /**
     * Request code passed to startActivityForResult for the gallery pick and checked again in
     * onActivityResult.
     */
    val REQUEST_LOAD_IMAGE = 10
    /**
     * Uri of the chosen cover image; it stays null until the gallery returns one.
     */
    var pictureUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        setContentView(R.layout.activity_create_playlist)
        // Ads.loadInterstitial is called on about half of launches, decided by a fresh coin flip each time
        // onCreate runs.
        if (Random().nextBoolean()) {
            Ads.loadInterstitial(mContext)
        }
        // initUI must run before declareUI and initAction because both use lateinit views it
        // assigns; reading one of those views earlier would throw
        // UninitializedPropertyAccessException.
        initUI()
        declareUI()
        initAction()
    }

    private fun initUI() {
        layout_root_create = findViewById(R.id.layout_root_create)
        main_app_bar = findViewById(R.id.main_app_bar)
        main_collapsing = findViewById(R.id.main_collapsing)
        tv_song_added = findViewById(R.id.tv_song_added)
        im_playlist = findViewById(R.id.im_playlist)
        edt_playlist_name = findViewById(R.id.edt_playlist_name)
        tv_toolbar_title = findViewById(R.id.tv_toolbar_title)
        tv_cancel = findViewById(R.id.tv_cancel)
        rv_playlist = findViewById(R.id.rv_playlist)
        tv_song_number = findViewById(R.id.tv_song_number)
        tv_done = findViewById(R.id.tv_done)
        // Called only after every view above is bound, since setTheme colors all of them.
        setTheme()
    }

    /**
     * Chooses one of two color sets from the dark-mode preference. The root, the app bar and the
     * collapsed scrim share one background color, accents use the matching accent color, and the
     * plain text is white at night and black in light mode.
     */
    private fun setTheme() {
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            layout_root_create.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            main_app_bar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            tv_done.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_cancel.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_song_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            edt_playlist_name.setTextColor(Color.WHITE)
            tv_toolbar_title.setTextColor(Color.WHITE)
            tv_song_added.setTextColor(Color.WHITE)
        } else {
            layout_root_create.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            main_app_bar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            tv_done.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_cancel.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_song_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            edt_playlist_name.setTextColor(Color.BLACK)
            tv_toolbar_title.setTextColor(Color.BLACK)
            tv_song_added.setTextColor(Color.BLACK)
        }
    }

    private fun declareUI() {
        rv_playlist.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        // Loads songs only when the list is empty, so running declareUI again does not duplicate
        // entries.
        if (mLst.size == 0) {
            mLst.addAll(SongLoader.getAllSongsByTitle(mContext))
        }
        val listener = object : SongPickerAlbumListener {
            // Writes the tick onto the Song itself, then refreshes only that row, tagging the
            // change with the SELECT_CHANGE payload. It then recounts the selection from the
            // adapter. For example, ticking a third song gives size 3 and the label "3 " plus the
            // plural string. One song uses the singular string, and none clears the label.
            override fun onSongSelected(pos: Int, isChecked: Boolean) {
                mLst[pos].selected = isChecked
                mAdapter.notifyItemChanged(pos, "SELECT_CHANGE")
                val size = mAdapter.getAllItemSelected().size
                if (size <= 0) {
                    tv_song_number.text = ""
                } else if (size == 1) {
                    tv_song_number.text = "1 " + mContext.getString(R.string.song)
                } else {
                    tv_song_number.text = size.toString() + " " + mContext.getString(R.string.songs)
                }
            }
        }
        mAdapter = SongPickerAdapter(mContext, mLst, listener)
        rv_playlist.adapter = mAdapter
    }

    private fun initAction() {
        im_playlist.setOnClickListener(this)
        tv_cancel.setOnClickListener(this)
        tv_done.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // Only the three views registered in initAction send clicks here; view!! throws if a null
        // view is ever passed.
        when (view!!.id) {
            R.id.im_playlist -> {
                // Opens a picker over external images; the chosen image comes back to
                // onActivityResult under REQUEST_LOAD_IMAGE.
                val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(i, REQUEST_LOAD_IMAGE)
            }

            R.id.tv_cancel -> {
                // Cancel and back both report RESULT_CANCELED with an empty Intent, so the caller
                // gets the same outcome either way.
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
                // The transition is overridden right after finish so that the exit uses the fade
                // and zoom animations instead of the default.
                overridePendingTransition(R.anim.fade_in, R.anim.animate_zoom_in_exit)
            }

            // Checks run in order: an empty name is rejected first, then an empty selection. The
            // database is reached only when both pass.
            R.id.tv_done -> if (edt_playlist_name.text.toString() == "") {
                Toast.makeText(mContext, getString(R.string.please_enter_playlist_name), Toast.LENGTH_SHORT).show()
            } else {
                if (mAdapter.getAllItemSelected().size == 0) {
                    Toast.makeText(mContext, getString(R.string.no_song_added_to_playlist), Toast.LENGTH_SHORT).show()
                } else {
                    // Passes the typed name, pictureUri as text, the current time in milliseconds
                    // as a string, and the ticked songs. DBManager answers through the listener.
                    // If the playlist already exists, the screen stays open so another name can be
                    // entered. On success, the screen closes with RESULT_OK.
                    DBManager.addPlaylist(null, edt_playlist_name.text.toString(), pictureUri.toString(), System.currentTimeMillis().toString(), mAdapter.getAllItemSelected(), object : AddPlaylistListener {
                        override fun onPlaylistExists() {
                            Toast.makeText(mContext, getString(R.string.playlist_has_been_exists), Toast.LENGTH_SHORT).show()
                        }

                        override fun onCreateSuccess() {
                            Toast.makeText(mContext, getString(R.string.create_new_playlist_success), Toast.LENGTH_SHORT).show()
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                            overridePendingTransition(R.anim.fade_in, R.anim.animate_zoom_in_exit)
                        }
                    })
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the gallery request is handled here, and other request codes go to the superclass.
        // A cancelled pick or missing data leaves pictureUri and the image unchanged.
        if (requestCode == REQUEST_LOAD_IMAGE) {
            if (resultCode == Activity.RESULT_OK && null != data) {
                pictureUri = data.data
                // Shows the picked image with memory caching. The view is reset first, a default
                // song icon shows while the image loads, and a 400 ms fade-in follows; if loading
                // fails, the default playlist icon is shown instead.
                ImageLoader.getInstance().displayImage(pictureUri.toString(), im_playlist, DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.ic_default_song).resetViewBeforeLoading(true).displayer(FadeInBitmapDisplayer(400)).build(), object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                        (view as ImageView?)?.setImageBitmap(loadedImage)
                    }

                    override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                        (view as ImageView?)?.setImageResource(R.drawable.ic_default_playlist)
                    }
                })
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, because a result set
        // after finishing does not reach the caller.
        setResult(Activity.RESULT_CANCELED, Intent())
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.animate_zoom_in_exit)
    }

}
