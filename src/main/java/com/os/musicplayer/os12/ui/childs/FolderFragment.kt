/*
 * Shows the device's music folders in a vertical list under a collapsing app bar, coloured for
 * dark or light mode from a stored preference. Views are looked up and themed when the layout is
 * inflated. Once the view exists, declareUI builds the adapter around mFolderList and starts a
 * delayed background FolderLoader, whose result is sorted by name or by song count according to
 * sortPos. Folder taps and the back area send app-wide broadcasts, and the sort dialog triggers a
 * fresh load. declareUI also runs from onResume, so the adapter is rebuilt and the data reloaded
 * every time the fragment resumes, including right after its first onViewCreated.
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
import com.os.musicplayer.os12.adapters.FolderAdapter
import com.os.musicplayer.os12.callbacks.AppBarStateChangeListener
import com.os.musicplayer.os12.listeners.ArtistSortDialogListener
import com.os.musicplayer.os12.listeners.FolderAdapterListener
import com.os.musicplayer.os12.listeners.FolderLoaderListener
import com.os.musicplayer.os12.loaders.FolderLoader
import com.os.musicplayer.os12.objects.FolderObject
import com.os.musicplayer.os12.ui.dialogs.ArtistSortDialog
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom
import com.wang.avi.AVLoadingIndicatorView

class FolderFragment : Fragment(), View.OnClickListener {
    private lateinit var layout_root_folder: CoordinatorLayout
    private lateinit var main_collapsing: CollapsingToolbarLayout
    private lateinit var rvFolder: RecyclerView
    private lateinit var tvSort: TVCustom
    private lateinit var tvToolbarTitle: TVCustom
    private lateinit var folderAppBar: AppBarLayout
    private lateinit var layoutBack : LinearLayout
    private lateinit var im_back : ImageView
    private lateinit var tv_back : TVCustom
    private lateinit var tvNoFolder: TVCustom
    private lateinit var tvTitle: TVCustom
    private lateinit var avProgressView: AVLoadingIndicatorView
    private lateinit var mContext: Context
    private lateinit var mFolderAdapter: FolderAdapter
    /**
     * Handed to FolderAdapter when the adapter is built; after updateData, loadData reads this
     * list's size to decide whether to show the no-folder message.
     */
    val mFolderList = ArrayList<FolderObject>()
    /**
     * 0 sorts by folder name, ignoring case; any other value (the dialog sets 1) sorts by song
     * count. It starts at 0 and is not saved, so a new instance always sorts by name first.
     */
    internal var sortPos: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is used for colours, preferences, the adapter and broadcasts.
        // activity!! throws if the fragment is not attached, which is not the case by onCreate.
        mContext = activity!!.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_folder, container, false)
        // initUI must run here, before onViewCreated, because declareUI and initAction read the
        // lateinit views it assigns; reading one earlier throws
        // UninitializedPropertyAccessException.
        initUI(v)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        declareUI()
        initAction()
    }

    private fun initUI(v: View) {
        layout_root_folder = v.findViewById(R.id.layout_root_folder)
        main_collapsing = v.findViewById(R.id.main_collapsing)
        rvFolder = v.findViewById(R.id.rv_folder)
        tvSort = v.findViewById(R.id.tv_sort)
        tvToolbarTitle = v.findViewById(R.id.tv_toolbar_title)
        tvTitle = v.findViewById(R.id.tv_title)
        folderAppBar = v.findViewById<AppBarLayout>(R.id.folder_app_bar)!!
        layoutBack = v.findViewById(R.id.layout_back)
        im_back = v.findViewById(R.id.im_back)
        tv_back = v.findViewById(R.id.tv_back)
        tvNoFolder = v.findViewById(R.id.tv_no_folder)
        avProgressView = v.findViewById(R.id.av_progress_view)
        // Runs last because it colours every view assigned above.
        setTheme()
    }

    fun declareUI() {
        rvFolder.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        // A new adapter replaces any previous one on each call. A tap does not navigate from here;
        // it broadcasts the folder's path under the "folderPath" extra.
        mFolderAdapter = FolderAdapter(mContext, mFolderList, object : FolderAdapterListener {
            override fun onItemClicked(mObj: FolderObject) {
                val i = Intent("com.action.ACTION_GO_TO_SONG_OF_FOLDER")
                i.putExtra("folderPath", mObj.folderPath)
                mContext.sendBroadcast(i)
            }
        })
        rvFolder.adapter = mFolderAdapter
        loadData()
    }

    private fun setTheme() {
        // The theme is read once per view creation, so a changed preference only shows once the
        // view is inflated again.
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            layout_root_folder.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            folderAppBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tvSort.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tvNoFolder.setTextColor(Color.WHITE)
            tvToolbarTitle.setTextColor(Color.WHITE)
            tvTitle.setTextColor(Color.WHITE)
            avProgressView.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
        }
        else {
            layout_root_folder.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            folderAppBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tvSort.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tvNoFolder.setTextColor(Color.BLACK)
            tvToolbarTitle.setTextColor(Color.BLACK)
            tvTitle.setTextColor(Color.BLACK)
            avProgressView.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccent))
        }
    }

    private fun initAction() {
        tvSort.setOnClickListener(this)
        layoutBack.setOnClickListener(this)
        // The title bar text shows only when the app bar is fully collapsed and hides when it is
        // fully expanded; any other state leaves the last visibility as it was.
        folderAppBar.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                when (state) {
                    AppBarStateChangeListener.State.COLLAPSED -> {
                        tvToolbarTitle.visibility = View.VISIBLE
                    }
                    AppBarStateChangeListener.State.EXPANDED -> {
                        tvToolbarTitle.visibility = View.INVISIBLE
                    }
                    else -> {

                    }
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()
        declareUI()
    }

    private fun loadData() {
        val handler = Handler()
        // The load starts 300 ms later through a Handler on the calling (main) thread's looper.
        // The loader runs on the shared thread pool, so loads started close together can overlap,
        // and each finished load updates the list.
        handler.postDelayed({
            FolderLoader(mContext, object: FolderLoaderListener {
                override fun onLoaderStart() {
                    avProgressView.show()
                }
                override fun onLoaderFinish(mLoadedList: ArrayList<FolderObject>) {
                    // Case-insensitive name order: "Music", "downloads", "Alarms" become Alarms,
                    // downloads, Music. A null folderName throws here.
                    if (sortPos == 0) {
                        mLoadedList.sortWith(Comparator { a, b ->
                            a.folderName!!.lowercase().compareTo(
                                b.folderName!!.lowercase())
                        })
                    }
                    else {
                        // Ascending song count: folders with 12, 3 and 7 songs end up as 3, 7, 12.
                        mLoadedList.sortWith(Comparator { a, b ->
                            a.numberOfSong.compareTo(b.numberOfSong)
                        })
                    }
                    mFolderAdapter.updateData(mLoadedList)
                    // Checked after updateData, so an empty result shows the no-folder message
                    // instead of a blank list.
                    if (mFolderList.size == 0) {
                        tvNoFolder.visibility = View.VISIBLE
                    }
                    else {
                        tvNoFolder.visibility = View.INVISIBLE
                    }
                    // Hides the indicator only if onLoaderStart made it visible.
                    if (avProgressView.isShown) {
                        avProgressView.hide()
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }, 300)
    }

    override fun onClick(view: View?) {
        // view!! throws if the click arrives without a view.
        when (view!!.id) {
            R.id.tv_sort -> {
                // The dialog receives the current sortPos to mark the active choice; picking the
                // option already in use does nothing, and only a real change reloads.
                val dialog = ArtistSortDialog(activity!!, sortPos, object: ArtistSortDialogListener {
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
                // Must come before show(), because a window feature cannot be requested after the
                // dialog's content is set.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.show()
                val w: Window = dialog.window!!
                dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Changed after show() so the dialog spans the full width and sits at the bottom
                // of the screen.
                val wmlp: WindowManager.LayoutParams = w.attributes
                wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
                wmlp.gravity = Gravity.BOTTOM
                w.attributes = wmlp
            }
            R.id.layout_back -> {
                // Back handling is left to whoever receives this broadcast; the fragment does not
                // pop itself.
                mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
            }
        }
    }
}
