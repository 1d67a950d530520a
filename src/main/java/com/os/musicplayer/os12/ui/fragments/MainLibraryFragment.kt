/*
 * Shows the music library home screen: a two-column grid of recently played songs and six category
 * rows that each send a navigation broadcast. initUI binds every view of the inflated layout.
 * declareUI then colours the views for the current day or night preference and builds the
 * recent-songs adapter, whose rows come from DBManager. initAction wires the category clicks and
 * app bar tracking. declareUI runs again on every resume, so the theme and recent list are
 * refreshed whenever the screen returns; picking a song either starts MusicService or sends it a
 * local broadcast.
 */
package com.os.musicplayer.os12.ui.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.RecentlyAdapter
import com.os.musicplayer.os12.callbacks.AppBarStateChangeListener
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.SongPickerListener
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.utils.Constants
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.TVCustom

class MainLibraryFragment : Fragment(), View.OnClickListener {

    private lateinit var mRootView: View
    /**
     * Holds the application context, not the activity, taken once in onCreate; every resource
     * lookup, broadcast and service start in this class goes through it.
     */
    private lateinit var mContext: Context

    private lateinit var mainAppBar: AppBarLayout
    private lateinit var tv_toolbar: TVCustom

    private lateinit var tv_recently: TVCustom
    /**
     * The six arrow icons beside the category rows; their only use here is being tinted in
     * setTheme.
     */
    private lateinit var im_next_0: ImageView
    private lateinit var im_next_1: ImageView
    private lateinit var im_next_2: ImageView
    private lateinit var im_next_3: ImageView
    private lateinit var im_next_4: ImageView
    private lateinit var im_next_5: ImageView

    private lateinit var tv_playlist: TVCustom
    private lateinit var tv_artist: TVCustom
    private lateinit var tv_album: TVCustom
    private lateinit var tv_songs: TVCustom
    private lateinit var tv_folders: TVCustom
    private lateinit var tv_favourites: TVCustom

    private lateinit var rvRecently: RecyclerView

    /**
     * Set by the app bar listener in initAction: true after COLLAPSED, false after EXPANDED, and
     * left unchanged for any other state.
     */
    private var appBarCollapsed: Boolean = false

    private lateinit var layoutPlaylist: RelativeLayout
    private lateinit var layoutArtist: RelativeLayout
    private lateinit var layoutAlbums: RelativeLayout
    private lateinit var layoutSongs: RelativeLayout
    private lateinit var layoutFolders: RelativeLayout
    private lateinit var layoutFavourites: RelativeLayout

    /**
     * Backing list handed to the adapter when it is built; it starts empty and the rows come from
     * updateRV.
     */
    private val mRecentList = ArrayList<Song>()
    private lateinit var mRecentAdapter: RecentlyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment is not attached, but onCreate runs after attach, so
        // the application context can be taken here.
        mContext = activity!!.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mRootView = inflater.inflate(R.layout.fragment_main, container, false)
        initUI(mRootView)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The recent grid is built here only when checkPermissions returns 0; otherwise the
        // adapter stays unassigned until onResume calls declareUI. Click and app bar listeners are
        // wired either way.
        if (Utils().checkPermissions(Utils().appPermissions, mContext) == 0)
            declareUI()
        initAction()
    }

    /**
     * Must run before declareUI, setTheme and initAction, which all read these lateinit fields;
     * reading one earlier throws UninitializedPropertyAccessException.
     */
    private fun initUI(v: View) {
        mainAppBar = v.findViewById(R.id.main_app_bar)
        tv_toolbar = v.findViewById(R.id.tv_toolbar)

        tv_recently = v.findViewById(R.id.tv_recently)
        im_next_0 = v.findViewById(R.id.im_next_0)
        im_next_1 = v.findViewById(R.id.im_next_1)
        im_next_2 = v.findViewById(R.id.im_next_2)
        im_next_3 = v.findViewById(R.id.im_next_3)
        im_next_4 = v.findViewById(R.id.im_next_4)
        im_next_5 = v.findViewById(R.id.im_next_5)

        tv_playlist = v.findViewById(R.id.tv_playlist)
        tv_artist = v.findViewById(R.id.tv_artist)
        tv_album = v.findViewById(R.id.tv_album)
        tv_songs = v.findViewById(R.id.tv_songs)
        tv_folders = v.findViewById(R.id.tv_folders)
        tv_favourites = v.findViewById(R.id.tv_favourites)

        rvRecently = v.findViewById(R.id.rv_recently)

        layoutPlaylist = v.findViewById(R.id.layout_playlist)
        layoutArtist = v.findViewById(R.id.layout_artist)
        layoutAlbums = v.findViewById(R.id.layout_albums)
        layoutSongs = v.findViewById(R.id.layout_songs)
        layoutFolders = v.findViewById(R.id.layout_folders)
        layoutFavourites = v.findViewById(R.id.layout_favourites)
    }

    /**
     * Runs from onViewCreated when permissions pass and from every onResume, so on first display
     * with permissions it runs twice. Each run reapplies the theme, replaces the layout manager
     * and adapter, and reloads the recent songs.
     */
    private fun declareUI() {

        setTheme()

        // Two columns filled row by row, so five recent songs take three rows, with the last row
        // half full.
        rvRecently.layoutManager = GridLayoutManager(mContext, 2, GridLayoutManager.VERTICAL, false)
        mRecentAdapter = RecentlyAdapter(mContext, mRecentList, object : SongPickerListener {
            override fun onSongClicked(mObj: Song, pos: Int) {
                // mContext is a non-null lateinit, so let only gives it the short name it; the
                // block always runs.
                mContext.let {
                    // If the service is not running, it is started with the song path in the
                    // Intent. If it is running, the same extras go through a local broadcast. Both
                    // paths carry TYPE_ALL and the chosen path, so the service sees one request
                    // shape.
                    if (!Utils().isMyServiceRunning(it, MusicService::class.java)) {
                        val intent = Intent(it, MusicService::class.java)
                        intent.putExtra("type", Constants.TYPE_ALL)
                        intent.putExtra("path", mObj.data)
                        it.startService(intent)
                    } else {
                        val intent = Intent("com.action.ACTION_CONTROL_NEXT")
                        intent.putExtra("type", Constants.TYPE_ALL)
                        intent.putExtra("path", mObj.data)
                        intent.setClassName(it, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                    }
                    // Update Recently List
                    if (pos == 0) mRecentAdapter.notifyItemChanged(0)
                }
            }

            override fun onSongLongClicked(mObj: Song, pos: Int) {

            }
        })
        rvRecently.adapter = mRecentAdapter
        // Loading after the adapter is attached lets updateData fill the adapter the grid is
        // already showing.
        updateRV()
    }

    /**
     * Public, so other code can ask for a refresh. The catch covers failures from DBManager and
     * also the exception thrown when mRecentAdapter was never assigned because declareUI has not
     * run; in both cases the stack trace is printed and nothing else happens.
     */
    fun updateRV() {
        try {
            mRecentAdapter.updateData(DBManager.getAllRecentSong(mContext))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the dark mode preference on each call. Dark mode uses the night colour resources with
     * white text, and light mode uses the day resources with black text. Because declareUI runs on
     * every resume, a changed preference shows when the screen comes back.
     */
    private fun setTheme() {
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            mainAppBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            tv_toolbar.setTextColor(Color.WHITE)

            tv_recently.setTextColor(Color.WHITE)

            tv_playlist.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_artist.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_album.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_songs.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_folders.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_favourites.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))

            im_next_0.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalNight))
            im_next_1.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalNight))
            im_next_2.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalNight))
            im_next_3.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalNight))
            im_next_4.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalNight))
            im_next_5.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalNight))

        } else {

            mainAppBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            tv_toolbar.setTextColor(Color.BLACK)

            tv_recently.setTextColor(Color.BLACK)

            tv_playlist.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_artist.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_album.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_songs.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_folders.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_favourites.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))

            im_next_0.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalLight))
            im_next_1.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalLight))
            im_next_2.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalLight))
            im_next_3.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalLight))
            im_next_4.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalLight))
            im_next_5.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalLight))

        }
    }

    /**
     * Called only from onViewCreated, so each new view gets its click and offset listeners once,
     * unlike declareUI, which repeats on resume.
     */
    private fun initAction() {
        layoutPlaylist.setOnClickListener(this)
        layoutArtist.setOnClickListener(this)
        layoutAlbums.setOnClickListener(this)
        layoutSongs.setOnClickListener(this)
        layoutFolders.setOnClickListener(this)
        layoutFavourites.setOnClickListener(this)

        mainAppBar.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                when (state) {
                    State.COLLAPSED -> appBarCollapsed = true
                    State.EXPANDED -> appBarCollapsed = false
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Each category row sends a global broadcast, not a local one, whose action names the target
     * list, and no extras are attached. Any other id falls through and does nothing; v!! throws on
     * a null view.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {

            R.id.layout_playlist -> {
                mContext.sendBroadcast(Intent("com.action.ACTION_GO_TO_PLAYLIST"))
            }

            R.id.layout_artist -> {
                mContext.sendBroadcast(Intent("com.action.ACTION_GO_TO_ARTIST"))
            }

            R.id.layout_albums -> {
                mContext.sendBroadcast(Intent("com.action.ACTION_GO_TO_ALBUM"))
            }

            R.id.layout_songs -> {
                mContext.sendBroadcast(Intent("com.action.ACTION_GO_TO_SONG"))
            }

            R.id.layout_folders -> {
                mContext.sendBroadcast(Intent("com.action.ACTION_GO_TO_FOLDER"))
            }

            R.id.layout_favourites -> {
                mContext.sendBroadcast(Intent("com.action.ACTION_GO_TO_FAVOURITE"))
            }
        }
    }

    /**
     * Rebuilds the theme and the recent grid each time the fragment resumes, without the
     * permission check used in onViewCreated.
     */
    override fun onResume() {
        super.onResume()
        declareUI()
    }

}
