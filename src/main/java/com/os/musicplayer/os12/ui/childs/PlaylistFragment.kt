/*
 * Shows the saved playlists in a list and lets the user sort, rename or delete them. After the
 * layout is inflated, the views are bound, colored for dark or light mode and given click
 * handlers, and the list adapter is built in a posted runnable. Each resume then reloads the
 * playlists from DBManager on a background task, sorts them by the chosen sortType and pushes the
 * result into the adapter. Rename, delete and sort choices made in dialogs change the database or
 * sortType and then reload the list the same way. Opening a playlist, going back and creating a
 * playlist are not handled here; they are sent out as broadcast intents.
 */
package com.os.musicplayer.os12.ui.childs

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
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
import android.widget.Toast

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.PlaylistAdapter
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.PlaylistAdapterListener
import com.os.musicplayer.os12.listeners.PlaylistMenuListener
import com.os.musicplayer.os12.listeners.PlaylistRenameDialogListener
import com.os.musicplayer.os12.listeners.PlaylistSortDialogListener
import com.os.musicplayer.os12.objects.Playlist
import com.os.musicplayer.os12.ui.dialogs.PlaylistMenuDialog
import com.os.musicplayer.os12.ui.dialogs.PlaylistRenameDialog
import com.os.musicplayer.os12.ui.dialogs.PlaylistSortDialog
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom
import com.wang.avi.AVLoadingIndicatorView

/**
 * The fragment itself is the one click listener for the three toolbar views wired in initAction,
 * so every toolbar click goes through onClick.
 */
class PlaylistFragment : Fragment(), View.OnClickListener {
    lateinit var mContext: Context
    lateinit var rvPlaylist: RecyclerView
    private lateinit var layoutBack: LinearLayout
    lateinit var mPlaylistAdapter: PlaylistAdapter
    var mPlaylistLst: ArrayList<Playlist> = ArrayList()

    private lateinit var tvSort: TVCustom
    private lateinit var layoutCreateNew: LinearLayout
    private lateinit var tv_back: TVCustom
    private lateinit var im_back: ImageView
    private lateinit var layout_root_playlist: LinearLayout
    private lateinit var av_progress_view: AVLoadingIndicatorView
    private lateinit var tv_toolbar_title: TVCustom
    private lateinit var tv_create_new : TVCustom

    /**
     * Current ordering, one of the three constants below. It starts at sortByTime and lives only
     * in this instance, so a new fragment shows the database order again.
     */
    private var sortType = 0
    private val sortByTime = 0
    private val sortByName = 1
    private val sortBySongNumber = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context outlives the fragment and is used for colors, toasts and
        // broadcasts. The dialogs take activity!! instead, because a dialog window needs an
        // activity context.
        mContext = activity!!.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mView = inflater.inflate(R.layout.fragment_playlist, container, false)
        initUI(mView)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUI already ran in onCreateView, so every lateinit view is bound before changeTheme
        // colors it here.
        declareUI()
        initAction()
    }

    private fun initUI(v: View) {
        layout_root_playlist = v.findViewById(R.id.layout_root_playlist)
        layoutBack = v.findViewById(R.id.layout_back)
        tvSort = v.findViewById(R.id.tv_sort)
        tv_toolbar_title = v.findViewById(R.id.tv_toolbar_title)
        tv_create_new= v.findViewById(R.id.tv_create_new)
        av_progress_view = v.findViewById(R.id.av_progress_view)
        layoutCreateNew = v.findViewById(R.id.layout_create_new_playlist)
        rvPlaylist = v.findViewById(R.id.rv_playlist)
        im_back = v.findViewById(R.id.im_back)
        tv_back = v.findViewById(R.id.tv_back)
    }

    fun declareUI() {
        changeTheme()
        // The adapter is assigned in a runnable posted to the main queue during onViewCreated.
        // onResume starts loadPlaylist later, so its onPostExecute is queued behind this runnable
        // and finds mPlaylistAdapter already set.
        Handler().post {
            rvPlaylist.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
            rvPlaylist.setHasFixedSize(false)
            mPlaylistAdapter = PlaylistAdapter(mContext, mPlaylistLst, object : PlaylistAdapterListener {
                override fun onPlaylistClicked(mObj: Playlist, pos: Int) {
                    // The fragment does not change screens itself. It only broadcasts the request,
                    // with the clicked playlist's id under the extra "playlistID".
                    val detailsIntent = Intent("com.action.ACTION_GO_TO_SONG_OF_PLAYLIST")
                    detailsIntent.putExtra("playlistID", mObj.id)
                    mContext.sendBroadcast(detailsIntent)
                }

                override fun onPlaylistMenuClicked(mObj: Playlist, pos: Int) {
                    // The menu's two callbacks reuse the fragment's rename and delete paths, and
                    // both of those paths reload the list on success.
                    PlaylistMenuDialog(activity!!, mObj, object : PlaylistMenuListener {
                        override fun onRenamePlaylist() {
                            showRenameDialog(mObj)
                        }

                        override fun onDeletePlaylist() {
                            deletePlaylist(mObj.id)
                        }
                    }).apply {
                        // The no-title feature has to be requested before show(), because show()
                        // builds the dialog's content and the feature can't be added after that.
                        // Editing lp alone does not change the window; assigning it back to
                        // attributes applies the full width and bottom gravity.
                        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        this.show()
                        this.window!!.setWindowAnimations(R.style.DialogAnimation)
                        this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val lp = this.window!!.attributes
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT
                        lp.gravity = Gravity.BOTTOM
                        this.window!!.attributes = lp
                    }
                }
            })
            rvPlaylist.adapter = mPlaylistAdapter
        }
    }

    private fun changeTheme(){
        // The preference is read only here, once per view creation. A later change to dark mode
        // shows only when the view is built again.
        if(PreferenceUtils.isEnableDarkMode(mContext)){
            layout_root_playlist.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tvSort.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            av_progress_view.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_toolbar_title.setTextColor(Color.WHITE)
            tv_create_new.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
        }else{
            layout_root_playlist.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            im_back.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_back.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tvSort.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            av_progress_view.setIndicatorColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_toolbar_title.setTextColor(Color.BLACK)
            tv_create_new.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
        }
    }

    fun showRenameDialog(mObj: Playlist) {
        PlaylistRenameDialog(activity!!, mObj, object : PlaylistRenameDialogListener {
            override fun onSaveClicked(mNewName: String) {
                // The list is reloaded only when the database reports at least one changed row.
                // With 0 rows the dialog's save does nothing visible and shows no message.
                if (DBManager.changeNameOfPlaylistByID(mObj.id, mNewName) > 0) loadPlaylist()
            }
        }).apply {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.show()
            this.window!!.setWindowAnimations(R.style.DialogAnimation)
            this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Asks for the soft keyboard to show as soon as the dialog opens, so the new name can
            // be typed right away.
            this.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            val lp = this.window!!.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.CENTER
            this.window!!.attributes = lp
        }
    }

    fun deletePlaylist(id: Long) {
        // A positive row count means the playlist was removed, so a success toast is shown and the
        // list is reloaded. With 0 the list is left as it is and an error toast is shown.
        if (DBManager.deletePlaylist(id) > 0) {
            Toast.makeText(mContext, getString(R.string.playlist_has_been_delete), Toast.LENGTH_SHORT).show()
            loadPlaylist()
        } else Toast.makeText(mContext, getString(R.string.error), Toast.LENGTH_SHORT).show()
    }

    /**
     * sortSelected receives the current sortType (0, 1 or 2). Each of the three choices stores its
     * constant and reloads, because the sort itself happens only inside loadPlaylist.
     */
    private fun showSortDialog(sortSelected: Int) {
        PlaylistSortDialog(activity!!, sortSelected, object : PlaylistSortDialogListener {
            override fun onSortByTimeCreated() {
                sortType = sortByTime
                loadPlaylist()
            }

            override fun onSortByName() {
                sortType = sortByName
                loadPlaylist()
            }

            override fun onSortBySongNumber() {
                sortType = sortBySongNumber
                loadPlaylist()
            }
        }).apply {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.show()
            this.window!!.setWindowAnimations(R.style.DialogAnimation)
            this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lp = this.window!!.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.BOTTOM
            this.window!!.attributes = lp
        }
    }

    @SuppressLint("StaticFieldLeak")
    fun loadPlaylist() {
        // A new task is started on every call. The tasks run one at a time in call order, so the
        // last call's result is the one left in the adapter.
        object : AsyncTask<Void, Void, ArrayList<Playlist>>() {
            override fun onPreExecute() {
                super.onPreExecute()
                av_progress_view.show()
                // INVISIBLE rather than GONE keeps the list's space in the layout while the
                // progress indicator shows.
                rvPlaylist.visibility = View.INVISIBLE
            }

            override fun doInBackground(vararg params: Void?): ArrayList<Playlist> {
                val playlists = DBManager.getPlaylists()
                // sortByTime has no branch, so that mode keeps whatever order getPlaylists
                // returns. The other two sort the returned list in place.
                when (sortType) {
                    // String.compareTo is case-sensitive and compares character codes, so "Zoo"
                    // sorts before "apple" because 'Z' (90) is below 'a' (97).
                    sortByName -> playlists.sortWith(Comparator { o1, o2 -> o1.name.compareTo(o2.name) })
                    // This sorts in ascending order, so a playlist with 3 songs comes before one
                    // with 10. The sort is stable, so playlists with equal counts keep their
                    // database order.
                    sortBySongNumber -> playlists.sortWith(Comparator { o1, o2 -> o1.songCount.compareTo(o2.songCount) })
                }
                return playlists
            }

            override fun onPostExecute(result: ArrayList<Playlist>?) {
                super.onPostExecute(result)
                av_progress_view.hide()
                rvPlaylist.visibility = View.VISIBLE
                // The result replaces the adapter's data, and the list becomes visible again only
                // after that.
                mPlaylistAdapter.updateData(result!!)
            }
        }.execute()
    }

    private fun initAction() {
        layoutBack.setOnClickListener(this)
        tvSort.setOnClickListener(this)
        layoutCreateNew.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Clicks from any other id fall through the when and are ignored.
        when (v!!.id) {
            R.id.layout_back -> {
                mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
            }
            R.id.tv_sort -> {
                showSortDialog(sortType)
            }
            R.id.layout_create_new_playlist -> {
                mContext.sendBroadcast(Intent("com.action.CREATE_NEW_PLAYLIST"))
            }
        }
    }

    /**
     * The list is reloaded on every resume, so renames, deletes or new playlists made while the
     * fragment was paused show up. Only an exception thrown while starting the task is caught
     * here, and it is printed.
     */
    override fun onResume() {
        super.onResume()
        try {
            loadPlaylist()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
