/*
 * Presents a song search screen: the fragment inflates its layout, binds its views, colours them
 * from the dark-mode preference and fills a RecyclerView with the result of SongLoader.searchSongs
 * for an empty query. Each edit to the search field runs the search again and passes the new list
 * to the adapter, while an empty field shows an empty list. Tapping a song either starts
 * MusicService with the song's data path or, if the service already runs, sends it a local
 * broadcast with the same extras. The cancel label clears the field, hides the keyboard and
 * empties the list.
 */
package com.os.musicplayer.os12.ui.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.SongSearchAdapter
import com.os.musicplayer.os12.listeners.SongPickerListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.utils.Constants
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.EdtCustom
import com.os.musicplayer.os12.widgets.TVCustom

class SearchFragment : Fragment(), View.OnClickListener {
    private lateinit var tv_title_toolbar:TVCustom
    private lateinit var tvCancelSearch:TVCustom
    private lateinit var layout_edt_search:LinearLayout
    private lateinit var layout_root_search:FrameLayout
    private lateinit var mSongSearchAdapter:SongSearchAdapter
    private lateinit var mRootView:View
    private lateinit var edtSearch:EdtCustom
    private lateinit var im_search:ImageView
    private lateinit var rvSearchSong:RecyclerView
    private lateinit var mContext:Context
    /**
     * Replaced by each non-empty search, so it refers to the latest result list and not to one
     * fixed list.
     */
    private var mSearchSongList = ArrayList<Song>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the application context for later use; activity!! throws if the fragment is not
        // attached when onCreate runs.
        mContext = activity!!.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_search, container, false)
        // initUI must assign every lateinit view before onViewCreated calls declareUI and
        // initAction, which read them.
        initUI(mRootView)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        declareUI()
        initAction()
    }

    private fun initUI(v:View) {
        layout_root_search = v.findViewById(R.id.layout_root_search)
        tv_title_toolbar = v.findViewById(R.id.tv_title_toolbar)
        layout_edt_search = v.findViewById(R.id.layout_edt_search)
        im_search = v.findViewById(R.id.im_search)
        edtSearch = v.findViewById(R.id.edt_search)
        tvCancelSearch = v.findViewById(R.id.tv_cancel_search)
        rvSearchSong = v.findViewById(R.id.rv_search_song)
    }

    private fun declareUI() {
        // Runs after initUI because it colours views that initUI assigns.
        changeTheme()
        rvSearchSong.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        // The initial list comes from an empty query, whose result depends on SongLoader; clearing
        // the field later shows an empty list instead.
        mSearchSongList = SongLoader.searchSongs(mContext, "")
        val mSongPickListener = object : SongPickerListener {
            override fun onSongClicked(mObj: Song, pos: Int) {
                // The service check chooses how the tapped song reaches MusicService: a fresh
                // start carries it in the start intent, and a running service receives it as a
                // broadcast.
                if (!Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                    val mIntent = Intent(mContext, MusicService::class.java)
                    // TYPE_ALL and the path extra travel identically on both branches, so the
                    // service sees the same request either way.
                    mIntent.putExtra("type", Constants.TYPE_ALL)
                    mIntent.putExtra("path", mObj.data)
                    mContext.startService(mIntent)
                } else {
                    val intent = Intent("com.action.ACTION_CONTROL_NEXT")
                    intent.putExtra("type", Constants.TYPE_ALL)
                    intent.putExtra("path", mObj.data)
                    intent.setClassName(mContext, MusicService::class.java.name)
                    // Sent through LocalBroadcastManager, so only receivers registered in this
                    // process for this action get it.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                }
            }

            // Long clicks do nothing.
            override fun onSongLongClicked(mObj: Song, pos: Int) {

            }

        }
        mSongSearchAdapter = SongSearchAdapter(mContext, mSearchSongList, mSongPickListener)
        rvSearchSong.adapter = mSongSearchAdapter
    }

    private fun changeTheme() {
        // Both branches set the same five views, so adding a themed view means updating both.
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            tv_title_toolbar.setTextColor(Color.WHITE)

            tvCancelSearch.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            edtSearch.setHintTextColor(ContextCompat.getColor(mContext, R.color.colorNormalNight))
            edtSearch.setTextColor(Color.WHITE)
            im_search.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalNight))
        } else {
            tv_title_toolbar.setTextColor(Color.BLACK)

            tvCancelSearch.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            edtSearch.setHintTextColor(ContextCompat.getColor(mContext, R.color.colorNormalLight))
            edtSearch.setTextColor(Color.BLACK)
            im_search.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalLight))
        }
    }

    private fun initAction() {

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty text clears the list without querying SongLoader.
                if (s.toString() == "") {
                    mSongSearchAdapter.updateData(ArrayList())
                } else {
                    // Runs a new query on every edit, synchronously inside the text callback, so a
                    // slow loader delays typing.
                    mSearchSongList = SongLoader.searchSongs(mContext, s.toString())
                    mSongSearchAdapter.updateData(mSearchSongList)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        tvCancelSearch.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // v!! throws on a null view; only the cancel label is handled, and other ids fall through
        // to the empty branch.
        when (v!!.id) {
            R.id.tv_cancel_search -> {
                // setText("") fires afterTextChanged, which already gives the adapter a new empty
                // list before the steps below.
                edtSearch.setText("")
                val inputManager = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the keyboard using the clicked label's window token; flag 0 requests no
                // special hide behaviour.
                inputManager.hideSoftInputFromWindow(v.windowToken, 0)
                mSearchSongList.clear()
                mSongSearchAdapter.notifyDataSetChanged()
            }
            else -> {
            }
        }
    }
}
