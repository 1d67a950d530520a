/*
 * Shows every song on the device in one scrolling list that can be sorted by title or by artist,
 * with letter section headers, a side column of first letters that jumps the list, and play,
 * shuffle, sort and back controls. onCreateView finds the views and applies light or dark colours,
 * and onViewCreated attaches the click and app-bar listeners. Each onResume posts declareUI, which
 * rebuilds both adapters and calls loadData to fetch songs and derive the letter ranges.
 * mSongList, mRangeList and sortOrder are shared by the adapters, the section decoration and the
 * jump lookup, so all of them read the same sort key. Playback goes to MusicService, either by
 * starting it or, when it already runs, by a local broadcast.
 */
package com.os.musicplayer.os12.ui.childs

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.RangeAdapter
import com.os.musicplayer.os12.adapters.SongAdapter
import com.os.musicplayer.os12.adapters.decorations.RecyclerSectionItemDecoration
import com.os.musicplayer.os12.callbacks.AppBarStateChangeListener
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.DeleteSongConfirmListener
import com.os.musicplayer.os12.listeners.RangeAdapterListener
import com.os.musicplayer.os12.listeners.SongDetailsListener
import com.os.musicplayer.os12.listeners.SongPickerListener
import com.os.musicplayer.os12.listeners.SortOrderListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.ui.dialogs.DeleteSongConfirmDialog
import com.os.musicplayer.os12.ui.dialogs.SongDetailsDialog
import com.os.musicplayer.os12.ui.dialogs.SongSortDialog
import com.os.musicplayer.os12.utils.Constants
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.TVCustom
import com.wang.avi.AVLoadingIndicatorView

import java.util.Random

/**
 * Implements View.OnClickListener itself, so initAction registers this one instance for the sort,
 * back, play and shuffle views and onClick dispatches on the clicked view's id.
 */
class AllSongFragment : Fragment(), View.OnClickListener {

    /**
     * Application context taken in onCreate and used for loading, preferences, toasts and service
     * calls; dialogs are built on activity!! instead, because a dialog window needs an activity
     * context.
     */
    private lateinit var mContext: Context
    private lateinit var mainAppbar: AppBarLayout
    private lateinit var main_collapsing: CollapsingToolbarLayout
    private lateinit var avProgressView: AVLoadingIndicatorView
    private lateinit var rvSongs: RecyclerView
    private lateinit var rvRange: RecyclerView
    private lateinit var im_back: ImageView
    private lateinit var tvSort: TVCustom
    private lateinit var tvToolbarTitle: TVCustom
    private lateinit var tv_title: TVCustom
    private lateinit var tv_back: TVCustom
    private lateinit var tvNoSong: TVCustom
    private lateinit var layoutBack: LinearLayout
    private lateinit var layoutPlay: LinearLayout
    private lateinit var layoutShuffle: LinearLayout
    private lateinit var layout_root_song: FrameLayout
    /**
     * Song list handed to SongAdapter and read by the section decoration, the range builder and
     * the play, shuffle and jump actions; it is never reassigned, so all of them keep the same
     * list object.
     */
    private val mSongList = arrayListOf<Song>()
    /**
     * Letters shown in the side column; loadData refills it in place because RangeAdapter holds
     * this same list.
     */
    private val mRangeList = arrayListOf<String>()
    private lateinit var mSongAdapter: SongAdapter
    private lateinit var mRangeAdapter: RangeAdapter
    /**
     * 0 sorts and groups by title; any other value, set to 1 by the sort dialog, sorts and groups
     * by artist name.
     */
    private var sortOrder = 0
    private var sectionItemDecoration: RecyclerSectionItemDecoration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment has no activity; onCreate runs after the fragment is
        // attached, so the application context is available here.
        mContext = activity!!.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.fragment_song, container, false)
        // Views are looked up and themed before the root is returned, so every lateinit view field
        // is set by the time onViewCreated and the delayed declareUI run.
        initUI(root)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAction()
    }

    private fun initUI(v: View) {
        layout_root_song = v.findViewById(R.id.layout_root_song)
        rvSongs = v.findViewById(R.id.rv_songs)
        rvRange = v.findViewById(R.id.rv_range)
        tvSort = v.findViewById(R.id.tv_sort)
        tvToolbarTitle = v.findViewById(R.id.tv_toolbar_title)
        tv_title = v.findViewById(R.id.tv_title)
        mainAppbar = v.findViewById(R.id.main_app_bar)
        main_collapsing = v.findViewById(R.id.main_collapsing)
        layoutBack = v.findViewById(R.id.layout_back)
        im_back = v.findViewById(R.id.im_back)
        tv_back = v.findViewById(R.id.tv_back)
        avProgressView = v.findViewById(R.id.av_progress_view)
        tvNoSong = v.findViewById(R.id.tv_no_song)
        layoutPlay = v.findViewById(R.id.layout_play)
        layoutShuffle = v.findViewById(R.id.layout_shuffle)
        // Colours are applied once per created view, so a later change of the dark-mode preference
        // shows only after the view is built again.
        setTheme()
    }

    /**
     * Each call makes a new layout manager and new adapters, then loadData fills them; it is the
     * single refresh path for resume, re-sort and post-delete reloads.
     */
    fun declareUI() {
        rvSongs.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)

        mSongAdapter = SongAdapter(mContext, mSongList, object : SongPickerListener {
            // A long press opens the details sheet; its delete action opens a second confirmation
            // sheet before anything is removed.
            override fun onSongLongClicked(mObj: Song, pos: Int) {
                SongDetailsDialog(activity!!, mObj, object : SongDetailsListener {
                    override fun onDeleteClicked() {
                        DeleteSongConfirmDialog(activity!!, object : DeleteSongConfirmListener {
                            override fun onDeleteClicked() {
                                // A result above zero counts as a successful delete; only then are
                                // the recent, playlist and favourite records cleared, the recent
                                // entry by file path and the other two by song id.
                                if (SongLoader.deleteSong(mContext, mObj) > 0) {
                                    DBManager.removeRecentSong(mContext, mObj.data)
                                    DBManager.removeSongOfPlaylist(mObj.id)
                                    DBManager.removeFavourite(mObj.id)
                                    Toast.makeText(mContext, mContext.getString(R.string.delete_song_success), Toast.LENGTH_SHORT).show()
                                    // When the deleted file is the one stored as currently
                                    // playing, the service is stopped and SERVICE_DESTROY is sent
                                    // through the context's global broadcast.
                                    if (mObj.data == PreferenceUtils.getCurrentPlaying(mContext)) {
                                        mContext.stopService(Intent(mContext, MusicService::class.java))
                                        mContext.sendBroadcast(Intent("com.action.SERVICE_DESTROY"))
                                    }
                                    // Reloads the list so the deleted song disappears, and its
                                    // letter too if it was the last song under it.
                                    declareUI()
                                } else {
                                    Toast.makeText(mContext, mContext.getString(R.string.delete_song_failure), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }).apply {
                            // The no-title feature must be requested before show(), because show
                            // builds the dialog's content and window features cannot be requested
                            // after that.
                            requestWindowFeature(Window.FEATURE_NO_TITLE)
                            show()
                            window!!.apply {
                                setWindowAnimations(R.style.DialogAnimation)
                                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            }.attributes = window!!.attributes.apply {
                                width = WindowManager.LayoutParams.MATCH_PARENT
                                gravity = Gravity.BOTTOM
                            }
                        }
                    }

                    override fun onShareClicked() {
                        Utils().shareAudio(mContext, mObj.data)
                    }
                }).apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    show()
                    window!!.apply {
                        setWindowAnimations(R.style.DialogAnimation)
                        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    }.attributes = window!!.attributes.apply {
                        width = WindowManager.LayoutParams.MATCH_PARENT
                        gravity = Gravity.BOTTOM
                    }
                }
            }

            override fun onSongClicked(mObj: Song, pos: Int) {
                // Every song tap goes through playSong with TYPE_ALL, the same value the play-all
                // and shuffle buttons send.
                playSong(mObj, Constants.TYPE_ALL)
            }
        })
        rvSongs.adapter = mSongAdapter
        // The decoration is added once to each RecyclerView, although declareUI runs on every
        // resume and every re-sort. Its callback reads mSongList and sortOrder when it draws, so it
        // follows later reloads, and adding it again would stack a second set of headers.
        if (rvSongs.itemDecorationCount == 0) {
            val sectionCallback: RecyclerSectionItemDecoration.SectionCallback = getSectionCallback(mSongList)
            sectionItemDecoration = RecyclerSectionItemDecoration(
                    mContext,
                    80,
                    true,
                    sectionCallback
            )
            rvSongs.addItemDecoration(sectionItemDecoration!!)
        }

        rvRange.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        mRangeAdapter = RangeAdapter(mContext, mRangeList, object : RangeAdapterListener {
            override fun onRangeClicked(rangeStr: String) {
                // Scrolls only when some song starts with the tapped letter; a -1 result leaves
                // the list where it is.
                if (getPositionOfItemByRange(rangeStr, mSongList) != -1)
                    rvSongs.scrollToPosition(getPositionOfItemByRange(rangeStr, mSongList))
            }
        })
        rvRange.adapter = mRangeAdapter
        loadData()
    }

    /**
     * isSection is true at position 0 and wherever the first character differs from the previous
     * row's, ignoring case; titles Apple, avocado, Banana start sections at positions 0 and 2.
     */
    private fun getSectionCallback(list: ArrayList<Song>): RecyclerSectionItemDecoration.SectionCallback = object : RecyclerSectionItemDecoration.SectionCallback {
        override fun isSection(position: Int): Boolean =
                position == 0 || position > 0 && when (sortOrder) {
                    0 -> Character.toLowerCase(list[position].title[0]) != Character.toLowerCase(list[position - 1].title[0])
                    else -> Character.toLowerCase(list[position].artistName[0]) != Character.toLowerCase(list[position - 1].artistName[0])
                }

        // The header is the upper-cased first character, the same key getRangesOfSong builds, so
        // for Apple, avocado, Banana the headers read A and B, matching the side column.
        override fun getSectionHeader(position: Int): CharSequence = if (sortOrder == 0) list[position].title.uppercase().subSequence(0, 1)
        else list[position].artistName.uppercase().subSequence(0, 1)
    }

    /**
     * Picks night or light colours from the dark-mode preference for backgrounds, the collapsing
     * scrim, accent views and text, then themes the children of the play and shuffle rows.
     */
    private fun setTheme() {
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            layout_root_song.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            mainAppbar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tvSort.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tvNoSong.setTextColor(Color.WHITE)
            tvToolbarTitle.setTextColor(Color.WHITE)
            tv_title.setTextColor(Color.WHITE)
            avProgressView.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
        } else {
            layout_root_song.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            mainAppbar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tvSort.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tvNoSong.setTextColor(Color.BLACK)
            tvToolbarTitle.setTextColor(Color.BLACK)
            tv_title.setTextColor(Color.BLACK)
            avProgressView.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccent))
        }
        setThemeForLayout(layoutPlay)
        setThemeForLayout(layoutShuffle)
    }

    /**
     * Only direct children are tinted: TVCustom text and ImageView tint take the accent colour,
     * while views nested deeper keep their layout colours.
     */
    private fun setThemeForLayout(vg: ViewGroup) {
        if (vg.childCount > 0)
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

    private fun initAction() {
        tvSort.setOnClickListener(this)
        layoutBack.setOnClickListener(this)
        layoutPlay.setOnClickListener(this)
        layoutShuffle.setOnClickListener(this)
        // The toolbar title shows only when the app bar is fully collapsed; INVISIBLE when
        // expanded keeps its layout space, and intermediate states leave it as it was.
        mainAppbar.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                when (state) {
                    State.COLLAPSED -> tvToolbarTitle.visibility = View.VISIBLE
                    State.EXPANDED -> tvToolbarTitle.visibility = View.INVISIBLE
                    else -> {}
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // v is assumed non-null; an id other than the four registered ones matches no branch and
        // does nothing.
        when (v!!.id) {
            R.id.tv_sort -> {
                SongSortDialog(activity!!, sortOrder, object : SortOrderListener {
                    override fun onSortByTitle() {
                        // Reloads only when the order actually changes, so picking the current
                        // order again does nothing.
                        if (sortOrder != 0) {
                            sortOrder = 0
                            declareUI()
                        }
                    }

                    override fun onSortByOther() {
                        if (sortOrder != 1) {
                            sortOrder = 1
                            declareUI()
                        }
                    }
                }).apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    show()
                    window!!.apply {
                        setWindowAnimations(R.style.DialogAnimation)
                        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    }.attributes = window!!.attributes.apply {
                        width = WindowManager.LayoutParams.MATCH_PARENT
                        gravity = Gravity.BOTTOM
                    }
                }

            }
            // Back goes out through the context's global sendBroadcast, not LocalBroadcastManager,
            // so only receivers registered with a context see it.
            R.id.layout_back -> mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
            // Plays the first song in the current sort order and does nothing on an empty list.
            R.id.layout_play -> if (mSongList.size > 0) playSong(mSongList[0], Constants.TYPE_ALL)
            R.id.layout_shuffle -> {
                // The random-play preference is set before the empty check, so it is turned on
                // even when there is nothing to play.
                PreferenceUtils.setPlayRandom(mContext, true)
                if (mSongList.size > 0) {
                    if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                        val intent = Intent(mContext, MusicService::class.java).apply {
                            putExtra("type", Constants.TYPE_ALL)
                            // nextInt(size) returns 0 to size-1, so with 5 songs the starting song
                            // is any index from 0 to 4.
                            putExtra("path", mSongList[Random().nextInt(mSongList.size)].data)
                        }
                        mContext.startService(intent)
                    } else {
                        // When the service already runs, the random pick is sent as
                        // ACTION_CONTROL_NEXT over LocalBroadcastManager instead of starting the
                        // service again, the same split playSong uses.
                        val intent = Intent("com.action.ACTION_CONTROL_NEXT").apply {
                            putExtra("type", Constants.TYPE_ALL)
                            putExtra("path", mSongList[Random().nextInt(mSongList.size)].data)
                            setClassName(mContext, MusicService::class.java.name)
                        }
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                    }
                }
            }
        }
    }

    private fun loadData() {
        // Songs are fetched on the calling thread, so the indicator is shown and hidden within
        // this one call.
        avProgressView.show()
        // sortOrder picks the loader query: by title for 0, by artist otherwise.
        val lstSong = when (sortOrder) {
            0 -> SongLoader.getAllSongsByTitle(mContext)
            else -> SongLoader.getAllSongsByArtist(mContext)
        }
        mSongAdapter.updateData(lstSong)
        // The cache size equals the song count, so RecyclerView keeps that many off-screen row
        // views instead of rebinding them.
        rvSongs.setItemViewCacheSize(mSongAdapter.itemCount)
        rvSongs.isDrawingCacheEnabled = true
        if (avProgressView.isShown) avProgressView.hide()
        // INVISIBLE rather than GONE keeps the empty-state text's space in the layout.
        if (mSongAdapter.itemCount == 0) tvNoSong.visibility = View.VISIBLE else tvNoSong.visibility = View.INVISIBLE
        mRangeList.clear()
        // Ranges are built from mSongList, the list shared with SongAdapter, not from lstSong.
        mRangeList.addAll(getRangesOfSong(mSongList))
        mRangeAdapter.notifyDataSetChanged()
    }

    /**
     * Collects the distinct upper-cased first characters in list order under the current sort key;
     * titles apple, Avocado, banana give [A, B], and each letter is checked against all earlier
     * ones before it is added.
     */
    private fun getRangesOfSong(mLst: ArrayList<Song>): ArrayList<String> {
        val lst = arrayListOf<String>()
        for (song in mLst) {
            when (sortOrder) {
                0 -> {
                    val str = song.title.uppercase().substring(0, 1)
                    if (lst.size == 0 || !checkRangeExists(str, lst)) lst.add(str)
                }
                else -> {
                    val str = song.artistName.uppercase().substring(0, 1)
                    if (lst.size == 0 || !checkRangeExists(str, lst)) lst.add(str)
                }
            }
        }
        return lst
    }

    /**
     * Linear scan with string equality; an empty list gives false.
     */
    private fun checkRangeExists(range: String, mLst: ArrayList<String>): Boolean {
        for (str in mLst) {
            if (str == range) return true
        }
        return false
    }

    /**
     * Returns the index of the first song whose upper-cased first character equals str under the
     * current sort key, or -1 for an empty list or no match; titles Apple, Banana, bean with str B
     * give 1.
     */
    fun getPositionOfItemByRange(str: String, mLst: ArrayList<Song>): Int {
        if (mLst.size > 0)
            when (sortOrder) {
                0 -> {
                    for (i in mLst.indices) {
                        val currentStr = mLst[i].title.uppercase().substring(0, 1)
                        if (str == currentStr) return i
                    }
                }
                else -> {
                    for (i in mLst.indices) {
                        val currentStr = mLst[i].artistName.uppercase().substring(0, 1)
                        if (str == currentStr) return i
                    }
                }
            }
        return -1
    }

    /**
     * Starts MusicService with the type and file path when Utils reports it is not running;
     * otherwise sends ACTION_CONTROL_NEXT with the same extras through LocalBroadcastManager, so a
     * running service is not started a second time.
     */
    private fun playSong(song: Song, type: Int) {
        val utils = Utils()
        if (!utils.isMyServiceRunning(mContext, MusicService::class.java)) {
            val intent = Intent(mContext, MusicService::class.java).apply {
                putExtra("type", type)
                putExtra("path", song.data)
            }
            mContext.startService(intent)
        } else {
            val intent = Intent("com.action.ACTION_CONTROL_NEXT").apply {
                putExtra("type", type)
                putExtra("path", song.data)
                setClassName(mContext, MusicService::class.java.name)
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
        }
    }

    /**
     * declareUI runs 300 ms after every resume on the main thread's Handler, so the list is
     * reloaded each time the fragment returns and picks up deletions or sort changes made
     * meanwhile.
     */
    override fun onResume() {
        super.onResume()
        // Only the posting is guarded; an exception thrown later inside declareUI is not caught
        // here.
        try {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    declareUI()
                }
            }, 300)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
