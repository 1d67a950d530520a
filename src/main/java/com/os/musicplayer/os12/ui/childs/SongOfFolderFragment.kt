/*
 * Shows the songs of one folder and starts or redirects playback of them through MusicService.
 * onCreate reads the folder path argument, onCreateView binds and themes the views, onViewCreated
 * wires the three header buttons, and onResume runs declareUI, which fills the header, builds a
 * fresh SongAdapter over mLst and posts the folder load. Tapping a song, Play or Shuffle either
 * starts the service with type, special and path extras or, when it already runs, sends those
 * extras as a local ACTION_CONTROL_NEXT broadcast. A long press opens a details dialog that can
 * lead to deleting the song and then reloading the screen.
 */
package com.os.musicplayer.os12.ui.childs

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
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
import com.os.musicplayer.os12.adapters.SongAdapter
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.DeleteSongConfirmListener
import com.os.musicplayer.os12.listeners.SongDetailsListener
import com.os.musicplayer.os12.listeners.SongPickerListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.ui.dialogs.DeleteSongConfirmDialog
import com.os.musicplayer.os12.ui.dialogs.SongDetailsDialog
import com.os.musicplayer.os12.utils.Constants
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.TVCustom
import com.wang.avi.AVLoadingIndicatorView

import java.io.File
import java.util.Random

/**
 * Fragment for a single folder's song list; build it through getInstance so the "folderPath"
 * argument that onCreate requires is present.
 */
class SongOfFolderFragment : Fragment(), View.OnClickListener {

    //--- DECLARE PROPERTIES ---//
    lateinit var mContext: Context
    /**
     * Set once in onCreate from the "folderPath" argument; used for the header title, the song
     * count, the folder load and as the "special" extra of every playback request.
     */
    var mFolderPath: String = ""
    /**
     * Handed to every SongAdapter built in declareUI and read by Play and Shuffle; nothing in this
     * class adds to it directly.
     */
    private val mLst = ArrayList<Song>()
    private lateinit var mAdapter: SongAdapter

    //--- VIEW DECLARATION ---//
    private lateinit var layout_root: CoordinatorLayout
    private lateinit var main_app_bar: AppBarLayout
    private lateinit var main_collapsing: CollapsingToolbarLayout
    private lateinit var im_back: ImageView
    private lateinit var tv_back: TVCustom
    private lateinit var tvFolderName: TVCustom
    private lateinit var tvSongNumber: TVCustom
    private lateinit var avProgressView: AVLoadingIndicatorView
    private lateinit var tvNoSong: TVCustom
    private lateinit var rvSongOfFolder: RecyclerView
    private lateinit var layoutBack: LinearLayout
    private lateinit var layoutPlay: LinearLayout
    private lateinit var layoutShuffle: LinearLayout

    //------------------------------------------------------------------//
    //----------------------------BASE-------------------------------//
    //-----------------------------------------------------------------//
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is kept rather than the activity, so the stored reference
        // outlives the fragment's activity without holding it; activity!! throws if the fragment
        // is not yet attached.
        mContext = activity!!.applicationContext
        // arguments!! throws when the fragment was created without a bundle, so a plain
        // constructor call fails here.
        mFolderPath = arguments!!.getString("folderPath", "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_song_of_folder, container, false)
        // Views are bound and themed before the view is returned; click listeners are attached
        // afterwards in onViewCreated.
        initUI(v)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAction()
    }

    private fun initUI(view: View) {
        layout_root = view.findViewById(R.id.layout_root)
        main_app_bar = view.findViewById(R.id.main_app_bar)
        main_collapsing = view.findViewById(R.id.main_collapsing)
        layoutBack = view.findViewById(R.id.layout_back)
        im_back = view.findViewById(R.id.im_back)
        tv_back = view.findViewById(R.id.tv_back)
        tvFolderName = view.findViewById(R.id.tv_folder_name)
        tvSongNumber = view.findViewById(R.id.tv_song_number)
        avProgressView = view.findViewById(R.id.av_progress_view)
        tvNoSong = view.findViewById(R.id.tv_no_song)
        rvSongOfFolder = view.findViewById(R.id.rv_songs)
        layoutPlay = view.findViewById(R.id.layout_play)
        layoutShuffle = view.findViewById(R.id.layout_shuffle)
        
        //--- SET THEME ---//
        setTheme()
    }

    /**
     * Picks night or light colors from the dark mode preference for the background, app bar scrim,
     * back button, title, count and loading indicator, then tints the Play and Shuffle rows the
     * same accent.
     */
    private fun setTheme() {
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            layout_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            main_app_bar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tvFolderName.setTextColor(Color.WHITE)
            tvSongNumber.setTextColor(ContextCompat.getColor(mContext, R.color.colorNormalNight))
            avProgressView.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
        } else {
            layout_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            main_app_bar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tvFolderName.setTextColor(Color.BLACK)
            tvSongNumber.setTextColor(ContextCompat.getColor(mContext, R.color.colorNormalLight))
            avProgressView.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccent))
        }
        setThemeForLayout(layoutPlay)
        setThemeForLayout(layoutShuffle)
    }
    
    /**
     * Walks only the direct children of the given layout, so nested views are not tinted; TVCustom
     * children get accent text color and ImageView children an accent color filter.
     */
    private fun setThemeForLayout(vg: ViewGroup) {
        if (vg.childCount > 0) {
            for (i in 0 until vg.childCount) {
                if (vg.getChildAt(i) is TVCustom) {
                    if (PreferenceUtils.isEnableDarkMode(mContext)) (vg.getChildAt(i) as TVCustom).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                    else (vg.getChildAt(i) as TVCustom).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                }
                if (vg.getChildAt(i) is ImageView) {
                    if (PreferenceUtils.isEnableDarkMode(mContext)) (vg.getChildAt(i) as ImageView).setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                    else (vg.getChildAt(i) as ImageView).setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
                }
            }
        }
    }

    /**
     * Called from onResume and again after a successful delete. Each call replaces the adapter
     * with a new one, so listeners and data from the earlier adapter are dropped. The count uses
     * the singular string below 2: 0 or 1 gives "1 song"-style text, while 2 gives the plural
     * string.
     */
    @SuppressLint("SetTextI18n")
    fun declareUI() {
        tvFolderName.text = File(mFolderPath).name
        // The header count comes from its own query, apart from the list loaded further down.
        val songNumber = Utils().getCountOfSongByFolder(mContext, mFolderPath)
        when (songNumber < 2) {
            true -> tvSongNumber.text = "$songNumber ${mContext.getString(R.string.song)}"
            false -> tvSongNumber.text = "$songNumber ${mContext.getString(R.string.songs)}"
        }
        //--- INIT ADAPTER ---//
        mAdapter = SongAdapter(mContext, mLst, object : SongPickerListener {
            override fun onSongLongClicked(mObj: Song, pos: Int) {
                // Long press opens the details dialog for this song; pos is not used.
                val mSongDetailsDialog = SongDetailsDialog(activity!!, mObj, object : SongDetailsListener {
                    override fun onDeleteClicked() {
                        val mDeleteDialog = DeleteSongConfirmDialog(activity!!, object : DeleteSongConfirmListener {
                            override fun onDeleteClicked() {
                                // deleteSong's return value is treated as a count of removed rows,
                                // so any value above zero counts as success.
                                if (SongLoader.deleteSong(mContext, mObj) > 0) {
                                    // Recent songs are keyed by file path, while playlists and
                                    // favourites are keyed by song id, so both fields of the
                                    // deleted song are needed.
                                    DBManager.removeRecentSong(mContext, mObj.data)
                                    DBManager.removeSongOfPlaylist(mObj.id)
                                    DBManager.removeFavourite(mObj.id)
                                    Toast.makeText(mContext, getString(R.string.delete_song_success), Toast.LENGTH_SHORT).show()
                                    // When the deleted file is the one currently playing,
                                    // comparing by path, the service is stopped and a global
                                    // SERVICE_DESTROY broadcast is sent so other listeners can
                                    // react.
                                    if (mObj.data == PreferenceUtils.getCurrentPlaying(mContext)) {
                                        mContext.stopService(Intent(mContext, MusicService::class.java))
                                        mContext.sendBroadcast(Intent("com.action.SERVICE_DESTROY"))
                                    }
                                    // Rebuilds the header count and list; if the folder is now
                                    // empty, the posted load below sends the back broadcast.
                                    declareUI()

                                } else {
                                    Toast.makeText(mContext, getString(R.string.delete_song_failure), Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                        //--- SHOW AS FULL-WIDTH BOTTOM DIALOG ---//
                        mDeleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        // The window is styled only after show(): width MATCH_PARENT and bottom
                        // gravity turn the dialog into a full-width sheet sliding in with
                        // DialogAnimation.
                        mDeleteDialog.show()
                        val window = mDeleteDialog.window!!
                        window.setWindowAnimations(R.style.DialogAnimation)
                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val attributes = window.attributes
                        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
                        attributes.gravity = Gravity.BOTTOM
                        window.attributes = attributes
                    }

                    override fun onShareClicked() {
                        Utils().shareAudio(mContext, mObj.data)
                    }

                })
                //--- SHOW AS FULL-WIDTH BOTTOM DIALOG ---//
                mSongDetailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                // Same bottom-sheet styling as the delete dialog; the title feature is requested
                // before show(), as Android requires.
                mSongDetailsDialog.show()
                val window = mSongDetailsDialog.window!!
                window.setWindowAnimations(R.style.DialogAnimation)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val attributes = window.attributes
                attributes.width = WindowManager.LayoutParams.MATCH_PARENT
                attributes.gravity = Gravity.BOTTOM
                window.attributes = attributes
            }

            // Playback is chosen by the song's file path; pos is not used.
            override fun onSongClicked(mObj: Song, pos: Int) {
                // If the service is not running it is started with the folder context and the
                // chosen path; otherwise the same three extras go out as a local
                // ACTION_CONTROL_NEXT broadcast instead of a new start command.
                if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                    val iMusic = Intent(mContext, MusicService::class.java)
                    iMusic.putExtra("type", Constants.TYPE_FOLDER)
                    iMusic.putExtra("special", mFolderPath)
                    iMusic.putExtra("path", mObj.data)
                    mContext.startService(iMusic)
                } else {
                    val iControlNext = Intent("com.action.ACTION_CONTROL_NEXT")
                    iControlNext.putExtra("type", Constants.TYPE_FOLDER)
                    iControlNext.putExtra("special", mFolderPath)
                    iControlNext.putExtra("path", mObj.data)
                    iControlNext.setClassName(mContext, MusicService::class.java.name)
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(iControlNext)
                }
            }

        })
        rvSongOfFolder.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        rvSongOfFolder.adapter = mAdapter
        // Posting defers the load until the current main-thread work ends, so the view and
        // progress indicator are laid out first; the load itself still runs on the main thread.
        Handler().post {
            //--- ADD DATA ---//
            mAdapter.updateData(SongLoader.getSongInFolder(mContext, mFolderPath))

            //--- GONE PROGRESS ---//
            avProgressView.hide()

            // The view cache is sized to the item count, so every row view, once created, is kept
            // instead of recycled.
            rvSongOfFolder.setItemViewCacheSize(mAdapter.itemCount)
            rvSongOfFolder.isDrawingCacheEnabled = true
            // An empty folder, for example after deleting its last song, sends the back broadcast
            // and leaves this screen.
            if (mAdapter.itemCount == 0) mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
        }
    }

    /**
     * All three header rows share this fragment's onClick, which tells them apart by view id.
     */
    private fun initAction() {
        layoutBack.setOnClickListener(this)
        layoutPlay.setOnClickListener(this)
        layoutShuffle.setOnClickListener(this)
    }

    //------------------------------------------------------------------//
    //----------------------------LISTENER-----------------------------//
    //-----------------------------------------------------------------//
    override fun onClick(view: View?) {
        // view!! throws on a null view; ids other than the three wired rows are ignored.
        when (view!!.id) {
            R.id.layout_back -> mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
            R.id.layout_play -> {
                // Play always starts from the first entry of mLst and does nothing while the list
                // is empty.
                if (mLst.size > 0) {
                    val song = mLst[0]
                    //PLAY
                    if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                        val iMusic = Intent(mContext, MusicService::class.java)
                        iMusic.putExtra("type", Constants.TYPE_FOLDER)
                        iMusic.putExtra("special", mFolderPath)
                        iMusic.putExtra("path", song.data)
                        mContext.startService(iMusic)
                    } else {
                        val iControlNext = Intent("com.action.ACTION_CONTROL_NEXT")
                        iControlNext.putExtra("type", Constants.TYPE_FOLDER)
                        iControlNext.putExtra("special", mFolderPath)
                        iControlNext.putExtra("path", song.data)
                        iControlNext.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(iControlNext)
                    }
                }
            }
            R.id.layout_shuffle -> {
                // Random play is switched on in preferences even when the list is empty and
                // nothing starts.
                PreferenceUtils.setPlayRandom(mContext, true)
                if (mLst.size > 0) {
                    // nextInt(size) gives an index from 0 to size-1, so with 5 songs any of
                    // indexes 0 to 4 can start playback.
                    val song = mLst[Random().nextInt(mLst.size)]

                    //PLAY
                    if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                        val iMusic = Intent(mContext, MusicService::class.java)
                        iMusic.putExtra("type", Constants.TYPE_FOLDER)
                        iMusic.putExtra("special", mFolderPath)
                        iMusic.putExtra("path", song.data)
                        mContext.startService(iMusic)
                    } else {
                        val iControlNext = Intent("com.action.ACTION_CONTROL_NEXT")
                        iControlNext.putExtra("type", Constants.TYPE_FOLDER)
                        iControlNext.putExtra("special", mFolderPath)
                        iControlNext.putExtra("path", song.data)
                        iControlNext.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(iControlNext)
                    }
                }
            }
        }
    }

    /**
     * Any exception from declareUI, such as a failed !! or an unbound view, is printed and
     * swallowed so resuming continues; super.onResume runs after the refresh.
     */
    override fun onResume() {
        try {
            declareUI()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onResume()
    }

    //------------------------------------------------------------------//
    //----------------------------INSTANCE-----------------------------//
    //-----------------------------------------------------------------//
    fun getInstance(mFolderPath: String): SongOfFolderFragment {
        // Called on an existing instance; it builds a new fragment whose bundle carries the path
        // under "folderPath", the key onCreate reads.
        val mFragment = SongOfFolderFragment()
        val bundle = Bundle()
        bundle.putString("folderPath", mFolderPath)
        mFragment.arguments = bundle
        return mFragment
    }

}
