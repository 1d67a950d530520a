/*
 * Lists the device's artists in a vertical list under a collapsing toolbar, colors the screen from
 * a dark-mode preference, and lets the user re-sort by name or by song count. Views are looked up
 * in onCreateView, then themed, given an adapter and given click listeners in onViewCreated, and
 * each onResume reloads the data. A load runs an ArtistLoader on the thread pool after a 300 ms
 * delay; its callbacks show the spinner, sort the result by sortPos, pass it to the adapter and
 * toggle the empty-state text. Artist taps and the back area are turned into broadcasts, while the
 * sort dialog changes sortPos and starts a new load.
 */
package com.os.musicplayer.os12.ui.childs

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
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

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.ArtistAdapter
import com.os.musicplayer.os12.callbacks.AppBarStateChangeListener
import com.os.musicplayer.os12.listeners.ArtistAdapterListener
import com.os.musicplayer.os12.listeners.ArtistLoaderListener
import com.os.musicplayer.os12.listeners.ArtistSortDialogListener
import com.os.musicplayer.os12.loaders.ArtistLoader
import com.os.musicplayer.os12.objects.ArtistObject
import com.os.musicplayer.os12.ui.dialogs.ArtistSortDialog
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom
import com.wang.avi.AVLoadingIndicatorView

class ArtistFragment : Fragment(), View.OnClickListener {

    private lateinit var layout_root_artist: CoordinatorLayout
    private lateinit var main_collapsing: CollapsingToolbarLayout

    private lateinit var rvArtist: RecyclerView
    private lateinit var tvSort: TVCustom
    private lateinit var layoutBack: LinearLayout

    private lateinit var tvToolbarTitle: TVCustom
    private lateinit var tv_title: TVCustom
    private lateinit var tvNoArtist: TVCustom
    private lateinit var artistAppBar: AppBarLayout

    private lateinit var im_back: ImageView
    private lateinit var tv_back: TVCustom

    internal lateinit var avProgressView: AVLoadingIndicatorView

    /**
     * Application context set in onCreate; it is used for color lookups, the adapter and every
     * broadcast sent from this fragment.
     */
    internal lateinit var mContext: Context

    /**
     * Handed to the adapter in declareUI; the empty-state check in onLoaderEnd reads this list,
     * not the loaded list.
     */
    internal val mArtistList = ArrayList<ArtistObject>()
    internal lateinit var mArtistAdapter: ArtistAdapter

    /**
     * 0 sorts by artistName and any other value by songCount; the sort dialog only ever sets 0 or
     * 1.
     */
    internal var sortPos = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // activity!! throws if the fragment has no activity at this point.
        mContext = activity!!.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_artist, container, false)

        // Must run before onViewCreated, because declareUI and initAction read these lateinit
        // views and would throw if they were still unset.
        initUI(v)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // declareUI runs first because its changeTheme call styles the views that initUI found.
        declareUI()
        initAction()
    }

    private fun initUI(v: View) {
        layout_root_artist = v.findViewById(R.id.layout_root_artist)
        main_collapsing = v.findViewById(R.id.main_collapsing)

        rvArtist = v.findViewById(R.id.rv_artist)
        tvSort = v.findViewById(R.id.tv_sort)
        tvToolbarTitle = v.findViewById(R.id.tv_toolbar_title)
        tv_title = v.findViewById(R.id.tv_title)
        artistAppBar = v.findViewById(R.id.artist_app_bar)
        layoutBack = v.findViewById(R.id.layout_back)
        im_back = v.findViewById(R.id.im_back)
        tv_back = v.findViewById(R.id.tv_back)

        tvNoArtist = v.findViewById(R.id.tv_no_artist)

        avProgressView = v.findViewById(R.id.av_progress_view)
    }

    private fun declareUI() {
        changeTheme()

        rvArtist.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        // The item count changes with every load, so the size is not declared fixed.
        rvArtist.setHasFixedSize(false)

        val mIArtistAdapterListener = object : ArtistAdapterListener {
            override fun onArtistClicked(mArtistObject: ArtistObject) {
                // This fragment does not open the artist's songs itself; it only broadcasts the
                // action with the artist's ID as an extra.
                val mIntent = Intent("com.action.ACTION_GO_TO_SONG_OF_ARTIST")
                mIntent.putExtra("artistID", mArtistObject.artistID)
                mContext.sendBroadcast(mIntent)
            }
        }

        mArtistAdapter = ArtistAdapter(mContext, mArtistList, mIArtistAdapterListener)
        rvArtist.adapter = mArtistAdapter
    }

    /**
     * Both branches style the same nine views. Dark mode uses the night background and night
     * accent with white titles, and light mode uses the light colors with black titles.
     */
    private fun changeTheme() {
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            layout_root_artist.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            artistAppBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            // Gives the collapsed toolbar's scrim the same color as the page background.
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))

            tvSort.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))

            avProgressView.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))

            tvToolbarTitle.setTextColor(Color.WHITE)
            tv_title.setTextColor(Color.WHITE)
        } else {
            layout_root_artist.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            artistAppBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))

            tvSort.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))

            avProgressView.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccent))

            tvToolbarTitle.setTextColor(Color.BLACK)
            tv_title.setTextColor(Color.BLACK)
        }
    }

    private fun initAction() {
        tvSort.setOnClickListener(this)
        layoutBack.setOnClickListener(this)
        artistAppBar.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                // The title appears only when the bar is fully collapsed and becomes INVISIBLE,
                // keeping its space, when the bar is fully expanded; any other state leaves it as
                // it was.
                if (state == State.COLLAPSED)
                    tvToolbarTitle.visibility = View.VISIBLE

                if (state == State.EXPANDED)
                    tvToolbarTitle.visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, which covers the first display as well as returning to the
        // screen.
        loadData()

    }

    fun loadData() {
        // Handler() uses the calling thread's looper, which is the main thread when called from
        // onResume or the dialog callbacks. Each call posts its own delayed load.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // The loader runs on AsyncTask.THREAD_POOL_EXECUTOR rather than the serial
                // default, so two loads started close together can run at the same time.
                ArtistLoader(mContext, object : ArtistLoaderListener {
                    override fun onLoaderStart() {
                        avProgressView.show()
                    }

                    override fun onLoaderEnd(mLoadedList: ArrayList<ArtistObject>) {

                        when (sortPos) {
                            // String.compareTo is case-sensitive, so "Zed" sorts before "abba".
                            // The other branch is ascending, so an artist with 2 songs comes
                            // before one with 10.
                            0 -> mLoadedList.sortWith(Comparator { lhs, rhs -> lhs.artistName.compareTo(rhs.artistName) })
                            else -> mLoadedList.sortWith(Comparator { lhs, rhs -> lhs.songCount.compareTo(rhs.songCount) })
                        }

                        mArtistAdapter.updateData(mLoadedList)

                        // Read after updateData, so the text reflects the list that the adapter
                        // now holds.
                        if (mArtistList.size == 0)
                            tvNoArtist.visibility = View.VISIBLE
                        else
                            tvNoArtist.visibility = View.INVISIBLE

                        // Hides the spinner only if it is still showing.
                        if (avProgressView.isShown)
                            avProgressView.hide()
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }, 300)
    }

    override fun onClick(v: View?) {
        // v!! throws on a null view; IDs other than the two below are ignored.
        when (v!!.id) {
            R.id.tv_sort -> ShowSortDialog()
            R.id.layout_back -> mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
        }
    }

    private fun ShowSortDialog() {
        // The dialog receives the current sortPos. Each callback reloads only when the choice
        // differs, so choosing the order already in use does nothing.
        val mDialog = ArtistSortDialog(activity!!, sortPos,
                object : ArtistSortDialogListener {
                    override fun onSortByName() {
                        if (sortPos != 0) {
                            sortPos = 0
                            loadData()
                        }
                    }

                    override fun onSortBySongNumber() {
                        if (sortPos != 1) {
                            sortPos = 1
                            loadData()
                        }
                    }
                })

        // Window features must be requested before the dialog's content is set, so this call has
        // to come before show().
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.show()
        // The window is styled after show(), and assigning the attributes back is what applies the
        // new width and gravity.
        val window = mDialog.window
        window!!.setWindowAnimations(R.style.DialogAnimation)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Full-width dialog anchored to the bottom of the screen
        val wlp = window.attributes
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.gravity = Gravity.BOTTOM
        window.attributes = wlp
    }
}
