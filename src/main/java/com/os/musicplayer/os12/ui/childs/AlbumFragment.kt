/*
 * Shows a horizontal strip of the device's albums above a vertical list of the songs in the
 * selected album, and hands playback requests to MusicService. The views are bound in initUI from
 * onCreateView, click and app-bar listeners are attached in onViewCreated, and declareUI then runs
 * on every onResume to re-theme the screen, rebuild both adapters and load the first album's
 * songs. Choosing an album goes through loadAllSongInAlbum, which refills the song adapter.
 * Tapping a song, Play or Shuffle either starts MusicService with type, album id and path extras
 * or, if it is already running, sends the same extras as a local broadcast.
 */
package com.os.musicplayer.os12.ui.childs

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.AlbumAdapter
import com.os.musicplayer.os12.adapters.SongAdapter
import com.os.musicplayer.os12.callbacks.AppBarStateChangeListener
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.AlbumAdapterListener
import com.os.musicplayer.os12.listeners.ArtistSortDialogListener
import com.os.musicplayer.os12.listeners.DeleteSongConfirmListener
import com.os.musicplayer.os12.listeners.SongDetailsListener
import com.os.musicplayer.os12.listeners.SongPickerListener
import com.os.musicplayer.os12.loaders.AlbumLoader
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Album
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.ui.dialogs.ArtistSortDialog
import com.os.musicplayer.os12.ui.dialogs.DeleteSongConfirmDialog
import com.os.musicplayer.os12.ui.dialogs.SongDetailsDialog
import com.os.musicplayer.os12.utils.Constants
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.TVCustom
import com.wang.avi.AVLoadingIndicatorView

import java.util.Random

class AlbumFragment : Fragment(), View.OnClickListener {

    /**
     * Owned by this fragment and handed to AlbumAdapter; sorting reorders it in place before the
     * adapter is told to refresh, and declareUI clears and refills it from AlbumLoader.
     */
    private val mAlbumList = ArrayList<Album>()
    /**
     * Read by the Play and Shuffle handlers, which do nothing while it is empty.
     */
    private val mSongList = ArrayList<Song>()
    private lateinit var mAlbumAdapter: AlbumAdapter
    private lateinit var mSongAdapter: SongAdapter
    /**
     * Holds the application context taken in onCreate, so it outlives the hosting activity;
     * dialogs instead use activity!!, which throws if the fragment is detached.
     */
    lateinit var mContext: Context
    /**
     * Sort choice last made in the sort dialog: 0 for by name, 1 for by song count; it is passed
     * back into the dialog so the current choice can be shown.
     */
    private var sortPos = 0

    //UI
    private lateinit var layout_root_album: CoordinatorLayout
    private lateinit var album_app_bar: AppBarLayout
    private lateinit var main_collapsing: CollapsingToolbarLayout
    private lateinit var layoutPlay: LinearLayout
    private lateinit var im_play: ImageView
    private lateinit var tv_play: TVCustom
    private lateinit var layoutShuffle: LinearLayout
    private lateinit var im_shuffle: ImageView
    private lateinit var tv_shuffle: TVCustom
    private lateinit var rvAlbum: RecyclerView
    private lateinit var rvSongOfAlbum: RecyclerView
    private lateinit var tv_title: TVCustom
    private lateinit var tvSort: TVCustom
    private lateinit var tvToolbarTitle: TVCustom
    private lateinit var albumAppBar: AppBarLayout
    private lateinit var layoutBack: LinearLayout
    private lateinit var im_back: ImageView
    private lateinit var tv_back: TVCustom
    private lateinit var tvNoAlbum: TVCustom
    private lateinit var avProgressView: AVLoadingIndicatorView
    private lateinit var avProgressViewSong: AVLoadingIndicatorView
    private lateinit var layout_songs: LinearLayout
    private lateinit var tv_song: TVCustom
    private lateinit var tv_song_number: TVCustom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the fragment to be attached already; activity!! throws otherwise.
        mContext = activity!!.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root is not attached here (false); the container attaches it.
        val v = inflater.inflate(R.layout.fragment_album, container, false)
        // All lateinit views are bound here, before onViewCreated and onResume use them.
        initUI(v)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after initUI, so every view the listeners touch is already bound.
        initAction()
    }

    private fun initUI(v: View) {
        layout_root_album = v.findViewById(R.id.layout_root_album)
        album_app_bar = v.findViewById(R.id.album_app_bar)
        main_collapsing = v.findViewById(R.id.main_collapsing)
        im_play = v.findViewById(R.id.im_play)
        tv_play = v.findViewById(R.id.tv_play)
        im_shuffle = v.findViewById(R.id.im_shuffle)
        tv_shuffle = v.findViewById(R.id.tv_shuffle)
        rvAlbum = v.findViewById(R.id.rv_album)
        rvSongOfAlbum = v.findViewById(R.id.rv_song_of_album)
        tvSort = v.findViewById(R.id.tv_sort)
        tv_title = v.findViewById(R.id.tv_title)
        tvToolbarTitle = v.findViewById(R.id.tv_toolbar_title)
        // Finds the same view as album_app_bar; the listeners use this field, while the theme code
        // uses the other.
        albumAppBar = v.findViewById(R.id.album_app_bar)
        layoutBack = v.findViewById(R.id.layout_back)
        im_back = v.findViewById(R.id.im_back)
        tv_back = v.findViewById(R.id.tv_back)
        tvNoAlbum = v.findViewById(R.id.tv_no_album)
        avProgressView = v.findViewById(R.id.av_progress_view)
        avProgressViewSong = v.findViewById(R.id.av_progress_view_song)
        layout_songs = v.findViewById(R.id.layout_songs)
        tv_song = v.findViewById(R.id.tv_song)
        tv_song_number = v.findViewById(R.id.tv_song_number)
        layoutPlay = v.findViewById(R.id.layout_play)
        layoutShuffle = v.findViewById(R.id.layout_shuffle)
    }


    @SuppressLint("SetTextI18n")
    fun declareUI() {
        setTheme()
        rvSongOfAlbum.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        rvSongOfAlbum.setHasFixedSize(false)
        val songListener = object : SongPickerListener {
            override fun onSongLongClicked(mObj: Song, pos: Int) {
                // Long-press opens a details dialog; its Delete action opens a second confirmation
                // dialog, and only the confirmation actually deletes.
                val dialog = SongDetailsDialog(activity!!, mObj, object : SongDetailsListener {
                    override fun onShareClicked() {
                        Utils().shareAudio(mContext, mObj.data)
                    }

                    override fun onDeleteClicked() {
                        val deleteDialog = DeleteSongConfirmDialog(activity!!, object : DeleteSongConfirmListener {
                            override fun onDeleteClicked() {
                                // A positive result is treated as success; zero or less shows the
                                // failure toast and changes nothing.
                                val deleteSong = SongLoader.deleteSong(mContext, mObj)
                                if (deleteSong > 0) {
                                    // Clears the song from stored recents (by file path),
                                    // playlists and favourites (by id), so no saved list keeps
                                    // pointing at the deleted file.
                                    DBManager.removeRecentSong(mContext, mObj.data)
                                    DBManager.removeSongOfPlaylist(mObj.id)
                                    DBManager.removeFavourite(mObj.id)
                                    Toast.makeText(mContext, getString(R.string.delete_song_success), Toast.LENGTH_SHORT).show()
                                    // If the deleted file is the one now playing (compared by
                                    // path), the service is stopped and a global broadcast tells
                                    // listeners it is gone.
                                    if (mObj.data == PreferenceUtils.getCurrentPlaying(mContext)) {
                                        mContext.stopService(Intent(mContext, MusicService::class.java))
                                        mContext.sendBroadcast(Intent("com.action.SERVICE_DESTROY"))
                                    }
                                    // Rebuilds the lists so the deleted song disappears; this also
                                    // jumps back to the first album.
                                    declareUI()
                                } else {
                                    Toast.makeText(mContext, getString(R.string.delete_song_failure), Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                        // Must come before show(), since Android rejects window feature requests
                        // after the content is set.
                        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        deleteDialog.show()
                        // Styling happens after show() so the window already exists: full width,
                        // anchored to the bottom, with a transparent background so only the dialog
                        // layout's own shape is drawn.
                        val window = deleteDialog.window!!
                        window.setWindowAnimations(R.style.DialogAnimation)
                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val wlp = window.attributes
                        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
                        wlp.gravity = Gravity.BOTTOM
                        window.attributes = wlp
                    }
                })
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.show()
                val window = dialog.window!!
                window.setWindowAnimations(R.style.DialogAnimation)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val wlp = window.attributes
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT
                wlp.gravity = Gravity.BOTTOM
                window.attributes = wlp
            }

            override fun onSongClicked(mObj: Song, pos: Int) {
                val utils = Utils()
                // Branches on whether MusicService is already running: a stopped service gets a
                // start intent, a running one gets a local broadcast with the same three extras.
                if (!utils.isMyServiceRunning(mContext, MusicService::class.java)) {
                    val iStart = Intent(mContext, MusicService::class.java)
                    // TYPE_ALBUM with the album id in "special" asks the service to play within this
                    // album, beginning at the given path.
                    iStart.putExtra("type", Constants.TYPE_ALBUM)
                    iStart.putExtra("special", mObj.albumId)
                    iStart.putExtra("path", mObj.data)
                    mContext.startService(iStart)
                } else {
                    // Targets MusicService by class name and carries the same extras as the start
                    // intent, so a running service switches to the chosen song inside this album.
                    val iControlNext = Intent("com.action.ACTION_CONTROL_NEXT")
                    iControlNext.putExtra("type", Constants.TYPE_ALBUM)
                    iControlNext.putExtra("special", mObj.albumId)
                    iControlNext.putExtra("path", mObj.data)
                    iControlNext.setClassName(mContext, MusicService::class.java.name)
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(iControlNext)
                }
            }
        }
        mSongAdapter = SongAdapter(mContext, mSongList, songListener)
        rvSongOfAlbum.adapter = mSongAdapter

        rvAlbum.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        rvAlbum.setHasFixedSize(false)
        // Cleared first so repeated calls do not duplicate albums.
        mAlbumList.clear()
        mAlbumList.addAll(AlbumLoader.getAllAlbums(mContext))

        val albumListener = object : AlbumAdapterListener {
            // Moves the highlight: the old and new rows are rebound with the "ALBUM_SELECTED"
            // payload, so only those two items refresh. For example, going from row 0 to row 3
            // rebinds rows 0 and 3; clicking the selected row rebinds it twice.
            override fun onAlbumClicked(mAlbumObj: Album, pos: Int) {
                val oldPos = mAlbumAdapter.albumSelectedPosition
                mAlbumAdapter.albumSelectedPosition = pos
                mAlbumAdapter.notifyItemChanged(oldPos, "ALBUM_SELECTED")
                mAlbumAdapter.notifyItemChanged(pos, "ALBUM_SELECTED")
                loadAllSongInAlbum(mAlbumObj.id)
            }

        }
        mAlbumAdapter = AlbumAdapter(mContext, mAlbumList, albumListener)
        rvAlbum.adapter = mAlbumAdapter
        // Albums load synchronously above, so the album indicator is hidden as soon as the adapter
        // is set.
        avProgressView.hide()
        // With no albums the song list is never loaded, and layout_songs keeps whatever visibility
        // the layout gives it.
        if (mAlbumList.size > 0) {
            loadAllSongInAlbum(mAlbumList[0].id)
        }
    }

    /**
     * Colors every themed view from the dark-mode preference: a night background with night accent
     * and white text, or a light background with the normal accent and black text. Views not
     * listed here keep their layout colors.
     */
    private fun setTheme() {
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            layout_root_album.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            album_app_bar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tvSort.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tvToolbarTitle.setTextColor(Color.WHITE)
            tv_title.setTextColor(Color.WHITE)
            im_play.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_play.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            im_shuffle.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_shuffle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_song.setTextColor(Color.WHITE)
            tv_song_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            avProgressView.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            avProgressViewSong.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
        } else {
            layout_root_album.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            album_app_bar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            tvSort.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tvToolbarTitle.setTextColor(Color.BLACK)
            tv_title.setTextColor(Color.BLACK)
            im_play.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_play.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            im_shuffle.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_shuffle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_song.setTextColor(Color.BLACK)
            tv_song_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            avProgressView.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            avProgressViewSong.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccent))
        }
    }

    private fun initAction() {
        tvSort.setOnClickListener(this)
        layoutBack.setOnClickListener(this)
        layoutPlay.setOnClickListener(this)
        layoutShuffle.setOnClickListener(this)
        // Shows the toolbar title only while the app bar is collapsed, so the title is not drawn
        // twice when the expanded header is visible; any other state leaves visibility as it is.
        albumAppBar.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                when (state) {
                    State.EXPANDED -> tvToolbarTitle.visibility = View.INVISIBLE
                    State.COLLAPSED -> tvToolbarTitle.visibility = View.VISIBLE
                    else -> {
                    }
                }
            }

        })
    }

    /**
     * Loads the album's songs on the calling thread and pushes them to the song adapter, then
     * reveals the songs section if it is still invisible.
     */
    fun loadAllSongInAlbum(albumID: Long) {
        avProgressViewSong.show()
        val mSongOfAlbum = SongLoader.getSongsOfAlbum(mContext, albumID)
        mSongAdapter.updateData(mSongOfAlbum)
        avProgressViewSong.hide()
        // Only INVISIBLE is switched; a section set to GONE elsewhere stays hidden.
        if (layout_songs.visibility == View.INVISIBLE) {
            layout_songs.visibility = View.VISIBLE
        }
        // Picks singular or plural from the adapter count: 1 gives "1 " plus the song string,
        // while 0 or 5 give "0 " or "5 " plus the songs string.
        when (mSongAdapter.itemCount == 1) {
            true -> tv_song_number.text = "1 ${mContext.getString(R.string.song)}"
            else -> tv_song_number.text = "${mSongAdapter.itemCount} ${mContext.getString(R.string.songs)}"
        }
    }

    override fun onClick(v: View?) {
        // v!! throws on a null view; each branch matches one of the four views registered in
        // initAction.
        when (v!!.id) {
            R.id.layout_back -> {
                // Sent as a global broadcast, not through LocalBroadcastManager, and the receiver
                // is expected to handle the back action.
                mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
            }
            R.id.layout_play -> {
                // Play starts from the first song in mSongList, using the same start-or-broadcast
                // choice as a song tap.
                if (mSongList.size > 0) {
                    val mObj = mSongList[0]
                    val utils = Utils()
                    if (!utils.isMyServiceRunning(mContext, MusicService::class.java)) {
                        val iStart = Intent(mContext, MusicService::class.java)
                        iStart.putExtra("type", Constants.TYPE_ALBUM)
                        iStart.putExtra("special", mObj.albumId)
                        iStart.putExtra("path", mObj.data)
                        mContext.startService(iStart)
                    } else {
                        val iControlNext = Intent("com.action.ACTION_CONTROL_NEXT")
                        iControlNext.putExtra("type", Constants.TYPE_ALBUM)
                        iControlNext.putExtra("special", mObj.albumId)
                        iControlNext.putExtra("path", mObj.data)
                        iControlNext.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(iControlNext)
                    }
                }
            }
            R.id.tv_sort -> {
                // The current sortPos is passed in, and each sort callback records its choice.
                val dialog = ArtistSortDialog(activity!!, sortPos, object : ArtistSortDialogListener {
                    override fun onSortByName() {
                        sortPos = 0
                        mAlbumList.sortWith(kotlin.Comparator { o1, o2 ->
                            o1.title.compareTo(o2.title)
                        })
                        mAlbumAdapter.updateDataSet(mAlbumList)
                    }

                    override fun onSortBySongNumber() {
                        sortPos = 1
                        mAlbumList.sortWith(kotlin.Comparator { o1, o2 ->
                            o1.songCount.compareTo(o2.songCount)
                        })
                        mAlbumAdapter.updateDataSet(mAlbumList)
                    }
                })
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.show()
                val window = dialog.window!!
                dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val wlp = window.attributes
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT
                wlp.gravity = Gravity.BOTTOM
                window.attributes = wlp
            }
            R.id.layout_shuffle -> {
                if (mSongList.size > 0) {
                    // Random play is stored in preferences before the start request goes out, so
                    // the service can read it when it begins.
                    PreferenceUtils.setPlayRandom(mContext, true)
                    // Picks a uniform index in [0, size); with 4 songs that is 0 to 3, and the
                    // chosen song is the starting point.
                    val mObj = mSongList[Random().nextInt(mSongList.size)]
                    val utils = Utils()
                    if (!utils.isMyServiceRunning(mContext, MusicService::class.java)) {
                        val iStart = Intent(mContext, MusicService::class.java)
                        iStart.putExtra("type", Constants.TYPE_ALBUM)
                        iStart.putExtra("special", mObj.albumId)
                        iStart.putExtra("path", mObj.data)
                        mContext.startService(iStart)
                    } else {
                        val iControlNext = Intent("com.action.ACTION_CONTROL_NEXT")
                        iControlNext.putExtra("type", Constants.TYPE_ALBUM)
                        iControlNext.putExtra("special", mObj.albumId)
                        iControlNext.putExtra("path", mObj.data)
                        iControlNext.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(iControlNext)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onViewCreated, so the views and listeners exist; coming back to the fragment
        // re-reads the theme and reloads all data.
        declareUI()
    }
}
