/*
 * Shows one playlist's header (name, song count, creation time, thumbnail) above a list of its
 * songs, and lets the user play, shuffle, remove songs, or switch into a picker to add songs. The
 * ID travels through the fragment arguments: onCreate reads it, onCreateView inflates and themes
 * the views, and onViewCreated wires the click handlers. On every onResume, declareUI reads the
 * playlist from DBManager, builds the list adapter and calls reloadList, which fetches the songs
 * on a background thread. Playback requests either start MusicService directly or, if it is
 * already running, reach it by a local ACTION_CONTROL_NEXT broadcast. Leaving the screen is
 * requested by the global ACTION_ON_BACK_PRESSED broadcast.
 */
package com.os.musicplayer.os12.ui.childs

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.SongOfPlaylistAdapter
import com.os.musicplayer.os12.adapters.SongPickerAdapter
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.AddPlaylistListener
import com.os.musicplayer.os12.listeners.PlaylistNullListener
import com.os.musicplayer.os12.listeners.SongOfCreatePlaylistAdapterListener
import com.os.musicplayer.os12.listeners.SongPickerAlbumListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Playlist
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.ui.dialogs.PlaylistNullDialog
import com.os.musicplayer.os12.utils.Constants
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.CornerImageView
import com.os.musicplayer.os12.widgets.TVCustom
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList
import java.util.Random

/**
 * SetTextI18n covers the text built by string concatenation below, and StaticFieldLeak covers the
 * anonymous AsyncTask in reloadList, which holds a reference to this fragment while it runs.
 */
@SuppressLint("SetTextI18n", "StaticFieldLeak")
class SongOfPlaylistFragment : Fragment(), View.OnClickListener {

    /**
     * Creates a new fragment and stores the ID under the key "playlistID", the same key onCreate
     * reads back.
     */
    fun getInstance(playlistID: Long): SongOfPlaylistFragment {
        val fragment = SongOfPlaylistFragment()
        val bundleData = Bundle()
        bundleData.putLong("playlistID", playlistID)
        fragment.arguments = bundleData
        return fragment
    }

    /**
     * The application context, not the activity, is kept here; it is used for resources, service
     * starts and broadcasts, and it stays valid after the views are gone.
     */
    private lateinit var mContext: Context
    /**
     * Stays 0 until onCreate runs, and becomes -1 if the arguments have no "playlistID" entry.
     */
    private var playlistID = 0L
    private lateinit var layoutBack: LinearLayout
    private lateinit var layoutPlay: LinearLayout
    private lateinit var layoutShuffle: LinearLayout
    private lateinit var layout_root: CoordinatorLayout
    private lateinit var main_app_bar: AppBarLayout
    private lateinit var main_collapsing: CollapsingToolbarLayout
    private lateinit var tv_back: TVCustom
    private lateinit var tvAdd: TVCustom
    private lateinit var im_back: ImageView
    private lateinit var im_playlist: CornerImageView
    private lateinit var tv_playlist_name: TVCustom
    private lateinit var tv_time_create: TVCustom
    private lateinit var tv_song_number: TVCustom
    private lateinit var av_progress_view: AVLoadingIndicatorView
    private lateinit var tv_no_song: TVCustom
    private lateinit var rvSong: RecyclerView

    private lateinit var mAdapter: SongOfPlaylistAdapter
    private lateinit var mPickerAdapter: SongPickerAdapter

    /**
     * Re-read from DBManager in declareUI and after every reload; null means the playlist could
     * not be found.
     */
    private var mPlaylistObj: Playlist? = null
    /**
     * The list handed to SongOfPlaylistAdapter; song clicks, removal, play and shuffle all index
     * into it, and checkSongPicked compares against it.
     */
    private var mLst: ArrayList<Song> = ArrayList()
    /**
     * Holds every song from SongLoader, loaded on the first entry into picker mode and reused
     * afterwards; only each song's selected flag is recomputed on later entries.
     */
    private var mPickedLst: ArrayList<Song> = ArrayList()
    /**
     * True while the picker adapter is attached to rvSong; the tv_add click handler toggles
     * between the two modes on this flag.
     */
    private var picked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment has no activity yet.
        mContext = activity!!.applicationContext
        playlistID = arguments!!.getLong("playlistID", -1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.fragment_song_of_playlist, container, false)
        // The lateinit views must be assigned here before initAction (onViewCreated) and declareUI
        // (onResume) touch them.
        initUI(v)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initAction()
    }

    private fun initUI(v: View) {
        layout_root = v.findViewById(R.id.layout_root)
        main_app_bar = v.findViewById(R.id.main_app_bar)
        main_collapsing = v.findViewById(R.id.main_collapsing)
        layoutBack = v.findViewById(R.id.layout_back)
        im_back = v.findViewById(R.id.im_back)
        tv_back = v.findViewById(R.id.tv_back)
        tvAdd = v.findViewById(R.id.tv_add)
        im_playlist = v.findViewById(R.id.im_playlist)
        tv_playlist_name = v.findViewById(R.id.tv_playlist_name)
        tv_time_create = v.findViewById(R.id.tv_time_create)
        tv_song_number = v.findViewById(R.id.tv_song_number)
        av_progress_view = v.findViewById(R.id.av_progress_view)
        tv_no_song = v.findViewById(R.id.tv_no_song)
        rvSong = v.findViewById(R.id.rv_songs)
        layoutPlay = v.findViewById(R.id.layout_play)
        layoutShuffle = v.findViewById(R.id.layout_shuffle)

        // Runs after every lookup above, because it writes colours into those views.
        setTheme()
    }

    private fun setTheme() {
        // The dark-mode preference is read only when the view is created, so a change takes effect
        // the next time the view is built.
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            mContext.apply {
                layout_root.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundNight))
                main_app_bar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundNight))
                main_collapsing.setContentScrimColor(ContextCompat.getColor(this, R.color.colorBackgroundNight))
                im_back.setColorFilter(ContextCompat.getColor(this, R.color.colorAccentNight))
                tv_back.setTextColor(ContextCompat.getColor(this, R.color.colorAccentNight))
                tvAdd.setTextColor(ContextCompat.getColor(this, R.color.colorAccentNight))
                tv_playlist_name.setTextColor(Color.WHITE)
                tv_song_number.setTextColor(ContextCompat.getColor(this, R.color.colorAccentNight))
                tv_time_create.setTextColor(ContextCompat.getColor(this, R.color.colorNormalNight))
                av_progress_view.setIndicatorColor(ContextCompat.getColor(this, R.color.colorAccentNight))
            }
        } else {
            mContext.apply {
                layout_root.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundLight))
                main_app_bar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundLight))
                main_collapsing.setContentScrimColor(ContextCompat.getColor(this, R.color.colorBackgroundLight))
                im_back.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
                tv_back.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                tvAdd.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                tv_playlist_name.setTextColor(Color.BLACK)
                tv_song_number.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                tv_time_create.setTextColor(ContextCompat.getColor(this, R.color.colorNormalLight))
                av_progress_view.setIndicatorColor(ContextCompat.getColor(this, R.color.colorAccent))
            }
        }
        // The play and shuffle buttons are coloured child by child rather than as single views.
        setThemeForLayout(layoutPlay)
        setThemeForLayout(layoutShuffle)
    }

    private fun setThemeForLayout(layout: ViewGroup) {
        // Only direct children are visited, so a text or image view nested in an inner group keeps
        // its default colour. The two type checks are separate ifs, so a child matching both types
        // gets both treatments.
        if (layout.childCount > 0) {
            for (i in 0 until layout.childCount) {
                if (layout.getChildAt(i) is TVCustom) {
                    if (PreferenceUtils.isEnableDarkMode(mContext)) {
                        (layout.getChildAt(i) as TVCustom).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                    } else {
                        (layout.getChildAt(i) as TVCustom).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                    }
                }
                if (layout.getChildAt(i) is ImageView) {
                    if (PreferenceUtils.isEnableDarkMode(mContext)) {
                        (layout.getChildAt(i) as ImageView).setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                    } else {
                        (layout.getChildAt(i) as ImageView).setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
                    }
                }
            }
        }
    }

    /**
     * Called from onResume, so the header, the adapter and the song list are rebuilt each time the
     * screen comes back to the foreground.
     */
    private fun declareUI() {
        mPlaylistObj = DBManager.getPlaylist(playlistID)
        mPlaylistObj?.also { playlist ->
            tv_playlist_name.text = playlist.name
            // Counts below 2 take the singular string: 0 gives "0 song" and 1 gives "1 song",
            // while 5 gives "5 songs", with the wording taken from the string resources.
            if (playlist.songCount < 2) tv_song_number.text = "${playlist.songCount} ${getString(R.string.song)}"
            else tv_song_number.text = "${playlist.songCount} ${getString(R.string.songs)}"
            val timeCreated = DBManager.getTimeCreatedOfPlaylist(playlist.id)
            // The stored creation time is a long, formatted by Utils with the pattern shown, and
            // is prefixed with the localized "date created" label.
            tv_time_create.text = "${getString(R.string.date_created)}: " + Utils().convertLongToDate("hh:mm:ss, dd MMM yyyy", timeCreated)
            // The thumbnail is cached in memory, the view is cleared before loading, a default
            // icon is shown while loading, and the image fades in over 400 ms. The listener sets
            // the bitmap itself, and on failure puts back the default icon.
            ImageLoader.getInstance().displayImage(playlist.thumbUri, im_playlist, DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_default_song)
                .resetViewBeforeLoading(true)
                .displayer(FadeInBitmapDisplayer(400)).build(), object : SimpleImageLoadingListener() {
                override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                    (view as ImageView?)?.setImageBitmap(loadedImage)
                }

                override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                    (view as ImageView?)?.setImageResource(R.drawable.ic_default_song)
                }
            })

            // Handles row taps and remove taps from SongOfPlaylistAdapter, with positions into
            // mLst.
            val listener = object : SongOfCreatePlaylistAdapterListener {
                override fun onSongClicked(pos: Int) {
                    // If the service is not running, it is started with the playlist type, the
                    // playlist ID as "special" and the song path. Otherwise the same extras go by
                    // local broadcast to the service class that is already running.
                    if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                        val songSenderIntent = Intent(mContext, MusicService::class.java)
                        songSenderIntent.putExtra("type", Constants.TYPE_PLAYLIST)
                        songSenderIntent.putExtra("special", playlistID)
                        songSenderIntent.putExtra("path", mLst[pos].data)
                        mContext.startService(songSenderIntent)
                    } else {
                        val nextIntent = Intent("com.action.ACTION_CONTROL_NEXT")
                        nextIntent.putExtra("type", Constants.TYPE_PLAYLIST)
                        nextIntent.putExtra("special", playlistID)
                        nextIntent.putExtra("path", mLst[pos].data)
                        nextIntent.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(nextIntent)
                    }
                }

                override fun onRemoveClicked(pos: Int) {
                    // The song is removed by playlist ID and song ID. The list reloads only when
                    // the database reports at least one affected row, so a failed delete leaves
                    // the screen as it was.
                    if (DBManager.removeSongOfPlaylist(mPlaylistObj!!.id, mLst[pos].id) > 0) reloadList()
                }
            }
            mAdapter = SongOfPlaylistAdapter(mContext, mLst, listener)
            rvSong.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
            rvSong.setHasFixedSize(false)
            rvSong.adapter = mAdapter

            // The loading indicator stays visible until this asynchronous load finishes.
            reloadList()
        } ?: run {
            mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
            Toast.makeText(mContext, getString(R.string.error_when_retrieve_data), Toast.LENGTH_SHORT).show()
        }
    }

    private fun initAction() {
        layoutBack.setOnClickListener(this)
        tvAdd.setOnClickListener(this)
        layoutPlay.setOnClickListener(this)
        layoutShuffle.setOnClickListener(this)
    }

    /**
     * Loads the playlist's songs off the main thread on the shared thread pool, then, on the main
     * thread, refreshes the adapter, the progress view and the song count.
     */
    private fun reloadList() {
        object : AsyncTask<Void, Void, ArrayList<Song>>() {
            /**
             * Runs on a worker thread, so it touches only the database and none of the views.
             */
            override fun doInBackground(vararg params: Void?): ArrayList<Song> = DBManager.getSongOfPlaylist(mContext, playlistID)

            override fun onPostExecute(result: ArrayList<Song>?) {
                super.onPostExecute(result)

                // doInBackground's return type is a non-null list, so the !! only bridges the
                // nullable parameter type.
                mAdapter.updateData(result!!)
                av_progress_view.hide()
                // A global broadcast, so other screens can refresh their playlist data after a
                // change here.
                mContext.sendBroadcast(Intent("com.action.ACTION_UPDATE_PLAYLIST"))
                // Re-reading the playlist keeps the count current after additions or removals. If
                // the playlist has disappeared meanwhile, the screen asks to go back.
                mPlaylistObj = DBManager.getPlaylist(playlistID)
                mPlaylistObj?.also { playlist ->
                    if (playlist.songCount < 2) tv_song_number.text = "${playlist.songCount} ${mContext.getString(R.string.song)}"
                    else tv_song_number.text = "${playlist.songCount} ${mContext.getString(R.string.songs)}"
                } ?: run {
                    mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onClick(v: View?) {
        // Every view registered in initAction has one of the IDs below; any other ID falls through
        // with no action.
        when (v!!.id) {
            R.id.layout_back -> {
                val backIntent = Intent("com.action.ACTION_ON_BACK_PRESSED")
                mContext.sendBroadcast(backIntent)
            }
            R.id.layout_play -> {
                // With an empty list, Play does nothing; otherwise it starts from the first song
                // in mLst.
                if (mLst.size > 0) {
                    val song = mLst[0]
                    if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                        val songSenderIntent = Intent(mContext, MusicService::class.java)
                        songSenderIntent.putExtra("type", Constants.TYPE_PLAYLIST)
                        songSenderIntent.putExtra("special", playlistID)
                        songSenderIntent.putExtra("path", song.data)
                        mContext.startService(songSenderIntent)
                    } else {
                        val nextIntent = Intent("com.action.ACTION_CONTROL_NEXT")
                        nextIntent.putExtra("type", Constants.TYPE_PLAYLIST)
                        nextIntent.putExtra("special", playlistID)
                        nextIntent.putExtra("path", song.data)
                        nextIntent.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(nextIntent)
                    }
                }
            }
            R.id.layout_shuffle -> {
                if (mLst.size > 0) {
                    // Random play is saved as a lasting preference before the request is sent, not
                    // just for this one request.
                    PreferenceUtils.setPlayRandom(mContext, true)
                    // nextInt(size) yields 0 to size-1; with 4 songs, any of indices 0, 1, 2 or 3
                    // may start.
                    val song = mLst[Random().nextInt(mLst.size)]
                    if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                        val songSenderIntent = Intent(mContext, MusicService::class.java)
                        songSenderIntent.putExtra("type", Constants.TYPE_PLAYLIST)
                        songSenderIntent.putExtra("special", playlistID)
                        songSenderIntent.putExtra("path", song.data)
                        mContext.startService(songSenderIntent)
                    } else {
                        val nextIntent = Intent("com.action.ACTION_CONTROL_NEXT")
                        nextIntent.putExtra("type", Constants.TYPE_PLAYLIST)
                        nextIntent.putExtra("special", playlistID)
                        nextIntent.putExtra("path", song.data)
                        nextIntent.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(nextIntent)
                    }
                }
            }
            R.id.tv_add -> {
                // First tap: the button becomes "done" and the list switches to the picker over
                // all songs.
                if (!picked) {
                    tvAdd.text = getString(R.string.done)
                    picked = true
                    // All songs are loaded only the first time; later entries reuse mPickedLst.
                    if (mPickedLst.size == 0)
                        mPickedLst.addAll(SongLoader.getAllSongsByTitle(mContext))
                    // Songs already in the playlist start out checked. Matching is by file path,
                    // not by ID.
                    for (song in mPickedLst) {
                        song.selected = checkSongPicked(song.data, mLst)
                    }
                    val listener = object : SongPickerAlbumListener {
                        override fun onSongSelected(pos: Int, isChecked: Boolean) {
                            mPickedLst[pos].selected = isChecked
                            // The "SELECT_CHANGE" payload lets the adapter update only the checked
                            // state of that row instead of rebinding it fully.
                            mPickerAdapter.notifyItemChanged(pos, "SELECT_CHANGE")
                        }
                    }
                    mPickerAdapter = SongPickerAdapter(mContext, mPickedLst, listener)
                    rvSong.adapter = mPickerAdapter
                } else {
                    // Second tap: the checked songs are saved, or the empty-playlist dialog is
                    // shown if none are checked.
                    val listPicked = mPickerAdapter.getAllItemSelected()
                    if (listPicked.size > 0) {
                        // The picked list is passed with the playlist's current name and
                        // thumbnail. Only onCreateSuccess reloads the list; onPlaylistExists does
                        // nothing.
                        DBManager.updateSongOfPlaylist(mPlaylistObj!!.id, mPlaylistObj!!.name, mPlaylistObj!!.thumbUri, listPicked, object : AddPlaylistListener {
                            override fun onCreateSuccess() {
                                reloadList()
                            }

                            override fun onPlaylistExists() {
                            }
                        })

                        // The button and the list return to their add state right away, without
                        // waiting for the save callback.
                        picked = false
                        tvAdd.text = getString(R.string.add_song)
                        rvSong.adapter = mAdapter
                    } else {
                        // With nothing checked, cancelling the dialog deletes the whole playlist.
                        // In every case it then asks to go back, whether or not the delete
                        // succeeded.
                        val dialog = PlaylistNullDialog(activity!!, object : PlaylistNullListener {
                            override fun onCancelClicked() {
                                // A positive return means at least one row was deleted; only then
                                // do other screens get told that playlists changed.
                                if (DBManager.deletePlaylist(mPlaylistObj!!.id) > 0) {
                                    mContext.sendBroadcast(Intent("com.action.ACTION_UPDATE_PLAYLIST"))
                                } else {
                                    Toast.makeText(mContext, getString(R.string.error_when_retrieve_data), Toast.LENGTH_SHORT).show()
                                }
                                mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
                            }
                        })
                        // The no-title feature is requested before show, because a window feature
                        // must be set before the dialog's content is created.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.show()
                        val window = dialog.window
                        // The animation, transparent background and size are applied after show,
                        // through the dialog's window, centring it at its content width.
                        window!!.setWindowAnimations(R.style.DialogAnimation)
                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val wlp = window.attributes
                        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT
                        wlp.gravity = Gravity.CENTER
                        window.attributes = wlp
                    }
                }
            }
        }
    }

    /**
     * Returns true if any song in the given list has the same file path. It is called once per
     * picker song, so 500 device songs against a 20-song playlist take up to 10,000 comparisons.
     */
    private fun checkSongPicked(data: String, mLst: ArrayList<Song>): Boolean {
        if (mLst.size > 0) {
            for (song in mLst) {
                if (song.data == data) return true
            }
        }
        return false
    }

    /**
     * Loading in onResume rather than onViewCreated means the data is re-read whenever the user
     * returns, picking up changes made on other screens.
     */
    override fun onResume() {
        super.onResume()
        declareUI()
    }
}
