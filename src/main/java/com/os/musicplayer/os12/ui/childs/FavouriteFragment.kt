/*
 * Shows the user's favourite songs under a collapsing toolbar, reloads them from the database on
 * every resume, and passes playback to MusicService. initUI binds the views and tints them for
 * dark or light mode. declareUI then builds a SongAdapter over mLst, and initAction wires the
 * click handlers and the app bar listener. Tapping a song, Play or Shuffle either starts
 * MusicService with "type" and "path" extras or, if the service is already running, sends a local
 * ACTION_CONTROL_NEXT broadcast with the same extras. A long press opens a details dialog whose
 * delete path removes the file and its database rows, then rebuilds the adapter.
 */
package com.os.musicplayer.os12.ui.childs

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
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
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.SongAdapter
import com.os.musicplayer.os12.callbacks.AppBarStateChangeListener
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
import java.util.Random

/**
 * Implements View.OnClickListener itself, so the back, Play and Shuffle rows share one onClick
 * that dispatches on view id.
 */
class FavouriteFragment: Fragment(), View.OnClickListener {

    private lateinit var layout_root_favourite: CoordinatorLayout
    private lateinit var favourite_app_bar: AppBarLayout
    private lateinit var main_collapsing: CollapsingToolbarLayout
    private lateinit var tv_toolbar_title: TVCustom
    private lateinit var tv_title: TVCustom
    private lateinit var layout_back: LinearLayout
    private lateinit var im_back: ImageView
    private lateinit var tv_back: TVCustom
    private lateinit var av_progress_view: AVLoadingIndicatorView
    private lateinit var tv_no_favourite: TVCustom
    private lateinit var rv_favourite: RecyclerView
    private lateinit var layoutPlay: LinearLayout
    private lateinit var layoutShuffle: LinearLayout

    /**
     * Application context set in onCreate. Theming, service calls, broadcasts and toasts all go
     * through it rather than through the activity.
     */
    private lateinit var mContext: Context
    /**
     * The same list instance is handed to SongAdapter in declareUI. Play and Shuffle pick songs
     * from it, and a successful delete removes from it before the adapter is rebuilt.
     */
    private var mLst =  ArrayList<Song>()
    
    private lateinit var mAdapter: SongAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment is not attached. This must run before onCreateView,
        // because setTheme, which initUI calls, reads mContext.
        mContext = activity!!.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_favourite, container, false)
        // Every lateinit view is bound here, before onViewCreated runs declareUI and initAction.
        // Touching any of them earlier throws UninitializedPropertyAccessException.
        initUI(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        declareUI()
        initAction()
    }

    private fun initUI(v: View) {
        layout_root_favourite = v.findViewById(R.id.layout_root_favourite)
        favourite_app_bar = v.findViewById(R.id.favourite_app_bar)

        main_collapsing = v.findViewById(R.id.main_collapsing)
        tv_toolbar_title = v.findViewById(R.id.tv_toolbar_title)
        tv_title = v.findViewById(R.id.tv_title)

        layout_back = v.findViewById(R.id.layout_back)
        im_back = v.findViewById(R.id.im_back)
        tv_back = v.findViewById(R.id.tv_back)

        av_progress_view = v.findViewById(R.id.av_progress_view)
        tv_no_favourite = v.findViewById(R.id.tv_no_favourite)

        rv_favourite = v.findViewById(R.id.rv_favourite)

        layoutPlay = v.findViewById(R.id.layout_play)
        layoutShuffle = v.findViewById(R.id.layout_shuffle)
        // Runs last because it touches nearly every view bound above.
        setTheme()
    }

    private fun setTheme() {
        // The root, the app bar and the collapsing scrim get the same background colour, so the
        // collapsed toolbar blends into the page in either mode.
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            layout_root_favourite.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            favourite_app_bar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))

            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_no_favourite.setTextColor(Color.WHITE)
            tv_toolbar_title.setTextColor(Color.WHITE)
            tv_title.setTextColor(Color.WHITE)
            av_progress_view.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
        } else {
            layout_root_favourite.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            favourite_app_bar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))

            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_no_favourite.setTextColor(Color.BLACK)
            tv_toolbar_title.setTextColor(Color.BLACK)
            tv_title.setTextColor(Color.BLACK)
            av_progress_view.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccent))
        }

        setThemeForLayout(layoutPlay)
        setThemeForLayout(layoutShuffle)
    }

    /**
     * Tints only the direct children of the Play and Shuffle rows, so nested views keep their
     * colours. The dark-mode preference is read again for each matching child.
     */
    private fun setThemeForLayout(vg: ViewGroup) {
        if (vg.childCount > 0) {
            for (i in 0 until vg.childCount) {
                if (vg.getChildAt(i) is TVCustom) {
                    if (PreferenceUtils.isEnableDarkMode(mContext))
                        (vg.getChildAt(i) as TVCustom).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                    else
                        (vg.getChildAt(i) as TVCustom).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                }

                if (vg.getChildAt(i) is ImageView) {
                    if (PreferenceUtils.isEnableDarkMode(mContext))
                        (vg.getChildAt(i) as ImageView).setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                    else
                        (vg.getChildAt(i) as ImageView).setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
                }
            }
        }


    }

    internal fun declareUI() {
        // Vertical, non-reversed list. Because declareUI is rerun after a delete, the layout
        // manager and the adapter are both replaced each time.
        rv_favourite.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        // false because the list height changes as favourites are loaded or removed.
        rv_favourite.setHasFixedSize(false)
        mAdapter = SongAdapter(mContext, mLst, object : SongPickerListener{
            override fun onSongLongClicked(mObj: Song, pos: Int) {
                // The dialog is created with the activity rather than mContext, since a dialog
                // needs an activity window to attach to.
                val songDetailsDialog = SongDetailsDialog(activity!!, mObj, object : SongDetailsListener{
                    override fun onDeleteClicked() {
                        val deleteSongConfirmDialog = DeleteSongConfirmDialog(activity!!, object : DeleteSongConfirmListener{
                            override fun onDeleteClicked() {
                                // deleteSong returns a count, and only a value above 0 counts as
                                // success. For example, 0 shows the failure toast and leaves mLst
                                // and the database untouched.
                                if (SongLoader.deleteSong(mContext, mObj) > 0) {
                                    // Recent songs are removed by file path (data), while playlist
                                    // and favourite rows are removed by song id.
                                    DBManager.removeRecentSong(mContext, mObj.data)
                                    DBManager.removeSongOfPlaylist(mObj.id)
                                    DBManager.removeFavourite(mObj.id)
                                    Toast.makeText(mContext, getString(R.string.delete_song_success), Toast.LENGTH_SHORT).show()

                                    // When the deleted file is the one saved as currently playing,
                                    // the service is stopped and SERVICE_DESTROY is broadcast so
                                    // that other receivers can react.
                                    if (mObj.data == PreferenceUtils.getCurrentPlaying(mContext)) {
                                        mContext.stopService(Intent(mContext, MusicService::class.java))
                                        mContext.sendBroadcast(Intent("com.action.SERVICE_DESTROY"))
                                    }

                                    // Rebuilding the adapter here resets it to mLst, from which
                                    // the deleted song is taken first.
                                    mLst.remove(mObj)
                                    declareUI()
                                } else {
                                    Toast.makeText(mContext, getString(R.string.delete_song_failure), Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                        // Window features must be requested before show(); once the dialog's
                        // content exists, the request can no longer be made.
                        deleteSongConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        deleteSongConfirmDialog.show()
                        deleteSongConfirmDialog.window!!.setWindowAnimations(R.style.DialogAnimation)
                        deleteSongConfirmDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                        // After show(), the window attributes are read, widened to full width,
                        // anchored to the bottom and assigned back, so the dialog sits along the
                        // bottom edge.
                        val lp = deleteSongConfirmDialog.window!!.attributes
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT
                        lp.gravity = Gravity.BOTTOM
                        deleteSongConfirmDialog.window!!.attributes = lp
                    }

                    override fun onShareClicked() {
                        // Shares the song by its file path in data.
                        Utils().shareAudio(mContext, mObj.data)
                    }
                })

                songDetailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                songDetailsDialog.show()
                songDetailsDialog.window!!.setWindowAnimations(R.style.DialogAnimation)
                songDetailsDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                val lp = songDetailsDialog.window!!.attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.gravity = Gravity.BOTTOM
                songDetailsDialog.window!!.attributes = lp
            }

            override fun onSongClicked(mObj: Song, pos: Int) {
                // When the service is not running, the start intent's extras are the only way it
                // receives the type and path. The else branch sends the same extras to the running
                // service instead.
                if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                    val i = Intent(mContext, MusicService::class.java)
                    i.putExtra("type", Constants.TYPE_FAVOURITE)
                    i.putExtra("path", mObj.data)
                    mContext.startService(i)
                } else {
                    val i = Intent("com.action.ACTION_CONTROL_NEXT")
                    i.putExtra("type", Constants.TYPE_FAVOURITE)
                    i.putExtra("path", mObj.data)
                    // The class name is set on the intent; LocalBroadcastManager delivers it by action.
                    i.setClassName(mContext, MusicService::class.java.name)
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i)
                }
            }

        })
        // Set last, so the RecyclerView only ever sees a fully built adapter.
        rv_favourite.adapter = mAdapter
    }

    private fun initAction() {
        layout_back.setOnClickListener(this)
        layoutPlay.setOnClickListener(this)
        layoutShuffle.setOnClickListener(this)

        // Shows the small toolbar title only when the app bar is fully collapsed, so it never
        // duplicates the large tv_title while that is visible.
        favourite_app_bar.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                when (state) {
                    State.COLLAPSED -> {
                        tv_toolbar_title.visibility = View.VISIBLE
                    }

                    State.EXPANDED -> {
                        tv_toolbar_title.visibility = View.INVISIBLE
                    }
                    else -> {}
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // v!! assumes the framework always passes the clicked view. Only the three ids registered
        // in initAction reach this method.
        when (v!!.id) {
            R.id.layout_back -> {
                // Sent as a global broadcast through the context, unlike the song-control intents,
                // which go through LocalBroadcastManager.
                mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
            }

            R.id.layout_play -> {
                // With an empty mLst, Play does nothing. Otherwise it always plays the first entry
                // of mLst.
                if (mLst.size > 0) {
                    val song = mLst[0]
                    if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                        val i = Intent(mContext, MusicService::class.java)
                        i.putExtra("type", Constants.TYPE_FAVOURITE)
                        i.putExtra("path", song.data)
                        mContext.startService(i)
                    } else {
                        val i = Intent("com.action.ACTION_CONTROL_NEXT")
                        i.putExtra("type", Constants.TYPE_FAVOURITE)
                        i.putExtra("path", song.data)
                        i.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i)
                    }
                }
            }

            R.id.layout_shuffle -> {
                if (mLst.size > 0) {
                    // Turns on random play in preferences before the request is sent. Nothing in
                    // this fragment turns it off again.
                    PreferenceUtils.setPlayRandom(mContext, true)
                    // nextInt(size) returns an index from 0 to size - 1. For example, with 4 songs
                    // it picks 0, 1, 2 or 3, so it can't overflow the list.
                    val song = mLst[Random().nextInt(mLst.size)]

                    if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                        val i = Intent(mContext, MusicService::class.java)
                        i.putExtra("type", Constants.TYPE_FAVOURITE)
                        i.putExtra("path", song.data)
                        mContext.startService(i)
                    } else {
                        val i = Intent("com.action.ACTION_CONTROL_NEXT")
                        i.putExtra("type", Constants.TYPE_FAVOURITE)
                        i.putExtra("path", song.data)
                        i.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i)
                    }
                }
            }
        }
    }

    /**
     * Suppresses the lint warning about the anonymous AsyncTask holding a reference to this
     * fragment while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    override fun onResume() {
        super.onResume()
        // The try only covers creating and starting the task. Anything thrown inside
        // doInBackground happens on another thread and is not caught here.
        try {
            object : AsyncTask<Void, Void, ArrayList<Song>>() {
                override fun doInBackground(vararg params: Void?): ArrayList<Song> {
                    // Runs on a background thread, so the database read stays off the main thread
                    // each time the fragment resumes.
                    val lst = DBManager.getFavourites(mContext)
                    // String.compareTo compares by character code and is case-sensitive. For
                    // example, "Zebra" sorts before "apple" because 'Z' (90) is lower than 'a'
                    // (97).
                    lst.sortWith(Comparator { o1, o2 ->
                        o1.title.compareTo(o2.title)
                    })
                    return lst
                }

                override fun onPostExecute(result: ArrayList<Song>?) {
                    super.onPostExecute(result)
                    // Runs on the main thread once loading finishes, handing the sorted list to
                    // the adapter.
                    mAdapter.updateData(result!!)

                    // The spinner is hidden once the first load completes. An empty result then
                    // shows the "no favourite" text in place of the list.
                    av_progress_view.hide()
                    if (result.size == 0) {
                        tv_no_favourite.visibility = View.VISIBLE
                    } else {
                        tv_no_favourite.visibility = View.INVISIBLE
                    }
                }
            }.execute()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
