/*
 * Hosts the player's main screen: a four-page ViewPager (library, search, equalizer, settings)
 * tied to a TabLayout, a mini playback bar, and a bottom banner ad area. Moving into sub-screens
 * such as artists, albums, folders and playlists is driven by broadcasts. One receiver registered
 * in onCreate maps each action name to a fragment added over the pager with a back-stack entry.
 * Playback broadcasts update the mini bar through showControlView and hideControlView. Taps on the
 * bar's buttons go back to MusicService as local broadcasts, and tapping the bar opens
 * MusicPlayerActivity. onCreate must run initView before declareUI and initAction, and onDestroy
 * unregisters the receiver.
 */
package com.os.musicplayer.os12.ui.activities

import android.app.Activity
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.pager.MainViewPagerAdapter
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.ui.childs.AlbumFragment
import com.os.musicplayer.os12.ui.childs.AllSongFragment
import com.os.musicplayer.os12.ui.childs.ArtistFragment
import com.os.musicplayer.os12.ui.childs.FavouriteFragment
import com.os.musicplayer.os12.ui.childs.FolderFragment
import com.os.musicplayer.os12.ui.childs.PlaylistFragment
import com.os.musicplayer.os12.ui.childs.SongOfArtistFragment
import com.os.musicplayer.os12.ui.childs.SongOfFolderFragment
import com.os.musicplayer.os12.ui.childs.SongOfPlaylistFragment
import com.os.musicplayer.os12.ui.fragments.EqualizerFragment
import com.os.musicplayer.os12.ui.fragments.MainLibraryFragment
import com.os.musicplayer.os12.ui.fragments.SearchFragment
import com.os.musicplayer.os12.ui.fragments.SettingsFragment
import com.os.musicplayer.os12.utils.Ads
import com.os.musicplayer.os12.utils.Constants
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.Animatoo
import com.os.musicplayer.os12.widgets.TVCustom
import com.zer.android.newsdk.ZAndroidSDK

/**
 * The activity is its own View.OnClickListener, so the bar, play and next views share one onClick
 * that dispatches on view id.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned to this activity as the first step of onCreate; every later view lookup, intent and
     * preference read goes through it, so nothing may use it before that line.
     */
    lateinit var mContext: Context
    private lateinit var mFragmentManager: FragmentManager
    private lateinit var viewPagerMain: ViewPager
    private lateinit var tabLayoutMain: TabLayout
    private lateinit var layout_root_main: RelativeLayout
    private lateinit var mViewPagerAdapter: MainViewPagerAdapter
    /**
     * Each page fragment is created once in onCreate and then handed to the pager adapter in
     * declareUI; the tab listener identifies these four by type and never removes them.
     */
    private lateinit var mMainLibraryFragment: MainLibraryFragment
    private lateinit var mSearchFragment: SearchFragment
    private lateinit var mSettingsFragment: SettingsFragment
    private lateinit var mEqualizerFragment: EqualizerFragment
    /**
     * mPlaylistFragment and mFolderFragment are kept as single instances rather than recreated per
     * navigation, so refresh broadcasts and onActivityResult can call loadPlaylist and declareUI
     * on the same instance that was shown.
     */
    private lateinit var mPlaylistFragment: PlaylistFragment
    private lateinit var mFolderFragment: FolderFragment
    /**
     * Passed to MainViewPagerAdapter in declareUI, which receives the four pages through
     * addFragment in tab order.
     */
    private val mFragmentList = ArrayList<Fragment>()
    /**
     * Index-aligned with the pages and tab titles: 0 library, 1 search, 2 equalizer, 3 settings.
     * The tab loop in declareUI reads them by tab index, so each array needs at least tabCount
     * entries; mNightIcons is the dark-mode counterpart.
     */
    private val mLightIcons = intArrayOf(R.drawable.ic_light_library, R.drawable.ic_light_search, R.drawable.ic_light_equalizer, R.drawable.ic_light_settings)
    private val mNightIcons = intArrayOf(R.drawable.ic_night_library, R.drawable.ic_night_search, R.drawable.ic_night_equalizer, R.drawable.ic_night_settings)
    private lateinit var mReceiver: BroadcastReceiver
    /**
     * The mini-bar views are filled by showControlView, and layoutControl's visibility (GONE or
     * not) decides whether showing or hiding animates.
     */
    lateinit var layoutControl: RelativeLayout
    lateinit var imArtist: ImageView
    lateinit var imPlay: ImageView
    private lateinit var imNext: ImageView
    lateinit var tvSongName: TVCustom
    lateinit var tvArtist: TVCustom
    /**
     * Last known play state: set by showControlView, cleared by ACTION_MEDIA_PAUSED and
     * ACTION_COMPLETE_TRACK, and passed as the "playing" extra when the bar is tapped.
     */
    var musicPlaying = false
    /**
     * Path from the latest ACTION_CONTROL_PLAY; it stays empty until one arrives and is sent as
     * the "data" extra to MusicPlayerActivity.
     */
    private var mSongPath = ""
    /**
     * Tab index seen last, starting at 0 to match the library page shown first; overlay cleanup in
     * the tab listener only runs when the selected index differs from it.
     */
    private var oldPosition = 0

    /**
     * The steps run in this order: create the fragments, handle permissions, bind and set up
     * views, register the broadcast receiver, then load ads. declareUI and the receiver both use
     * the fragments created below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this@MainActivity
        mFragmentManager = supportFragmentManager
        setContentView(R.layout.activity_main)
        mMainLibraryFragment = MainLibraryFragment()
        mSearchFragment = SearchFragment()
        mEqualizerFragment = EqualizerFragment()
        mSettingsFragment = SettingsFragment()
        mPlaylistFragment = PlaylistFragment()
        mFolderFragment = FolderFragment()
        // The splash shows over the launcher while the storage permission is confirmed.
        if (savedInstanceState == null) startActivityForResult(Intent(mContext, SplashActivity::class.java), 11)
        //INIT & REQUEST FOR PERMISSION
        val utils = Utils()
        // A non-zero result from checkPermissions leads to a runtime request, which exists only
        // from API 23. There the SDK init waits for a grant in onRequestPermissionsResult. A zero
        // result initializes the SDK at once. Below API 23 a non-zero result does neither.
        if(utils.checkPermissions(Utils().appPermissions, mContext) != 0){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(Utils().appPermissions, Utils().permissionRequestCode)
            }
        }else{
            ZAndroidSDK.init(this@MainActivity)
            ZAndroidSDK.onPermissionGranted(this@MainActivity)
        }
        // initView binds the lateinit views that declareUI (through setTheme and the tab setup)
        // and initAction then use, so these three calls cannot be reordered.
        initView()
        declareUI()
        initAction()
        // This filter lists every action the when block below handles; an action handled below but
        // missing here is never delivered.
        val intentFilter = IntentFilter("com.action.ACTION_GO_TO_ARTIST")
        intentFilter.addAction("com.action.ACTION_ON_BACK_PRESSED")
        intentFilter.addAction("com.action.ACTION_GO_TO_SONG")
        intentFilter.addAction("com.action.ACTION_GO_TO_ALBUM")
        intentFilter.addAction("com.action.ACTION_GO_TO_FOLDER")
        intentFilter.addAction("com.action.ACTION_GO_TO_FAVOURITE")
        intentFilter.addAction("com.action.ACTION_GO_TO_SONG_OF_ARTIST")
        intentFilter.addAction("com.action.ACTION_GO_TO_SONG_OF_FOLDER")
        intentFilter.addAction("com.action.ACTION_GO_TO_SONG_OF_PLAYLIST")
        intentFilter.addAction("com.action.ACTION_CONTROL_PLAY")
        intentFilter.addAction("com.action.ACTION_MEDIA_PAUSED")
        intentFilter.addAction("com.action.ACTION_GO_TO_PLAYLIST")
        intentFilter.addAction("com.action.SERVICE_DESTROY")
        intentFilter.addAction("com.action.CREATE_NEW_PLAYLIST")
        intentFilter.addAction("com.action.ACTION_UPDATE_PLAYLIST")
        intentFilter.addAction("com.action.ACTION_COMPLETE_TRACK")
        intentFilter.addAction("com.action.ACTION_UPDATE_RECENT")
        intentFilter.addAction("com.action.ACTION_RESTART_APP")
        // Each navigation branch adds a fragment on top of layout_root_container rather than
        // replacing it. Forward uses enter_rtl/fade_out, popping uses fade_in/exit_ltr, and the
        // back-stack entry has the same name as the tag, so Back pops the fragment. The other
        // branches update the mini bar, refresh lists or restart the app.
        mReceiver = object : BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent) {
                when(intent.action){
                    "com.action.ACTION_ON_BACK_PRESSED" -> onBackPressed()
                    "com.action.ACTION_GO_TO_ARTIST" -> {
                        mFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.enter_rtl, R.anim.fade_out, R.anim.fade_in, R.anim.exit_ltr)
                                .add(R.id.layout_root_container, ArtistFragment(), "artist")
                                .addToBackStack("artist")
                                .commit()
                    }
                    "com.action.ACTION_GO_TO_ALBUM" -> {
                        mFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.enter_rtl, R.anim.fade_out, R.anim.fade_in, R.anim.exit_ltr)
                                .add(R.id.layout_root_container, AlbumFragment(), "album")
                                .addToBackStack("album")
                                .commit()
                    }
                    "com.action.ACTION_GO_TO_FOLDER" -> {
                        // Adds the retained mFolderFragment, the instance ACTION_UPDATE_RECENT
                        // later refreshes through declareUI.
                        mFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.enter_rtl, R.anim.fade_out, R.anim.fade_in, R.anim.exit_ltr)
                                .add(R.id.layout_root_container, mFolderFragment, "folder")
                                .addToBackStack("folder")
                                .commit()
                    }
                    "com.action.ACTION_GO_TO_FAVOURITE" -> {
                        mFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.enter_rtl, R.anim.fade_out, R.anim.fade_in, R.anim.exit_ltr)
                                .add(R.id.layout_root_container, FavouriteFragment(), "favourite")
                                .addToBackStack("favourite")
                                .commit()
                    }
                    "com.action.ACTION_GO_TO_SONG_OF_ARTIST" -> {
                        // A missing extra yields the default 0, and only positive IDs open the
                        // screen. For example, artistID 42 opens SongOfArtistFragment for 42,
                        // while 0 or a negative value does nothing.
                        val artistID = intent.getLongExtra("artistID", 0)
                        if(artistID > 0){
                            val instanceFragment = SongOfArtistFragment().getInstance(artistID)
                            mFragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.enter_rtl, R.anim.fade_out, R.anim.fade_in, R.anim.exit_ltr)
                                    .add(R.id.layout_root_container, instanceFragment, "songOfArtist")
                                    .addToBackStack("songOfArtist")
                                    .commit()
                        }
                    }
                    "com.action.ACTION_GO_TO_SONG" -> {
                        mFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.enter_rtl, R.anim.fade_out, R.anim.fade_in, R.anim.exit_ltr)
                                .add(R.id.layout_root_container, AllSongFragment(), "song")
                                .addToBackStack("song")
                                .commit()
                    }
                    "com.action.ACTION_GO_TO_SONG_OF_FOLDER" -> {
                        // The folderPath extra is asserted non-null before use, so senders must
                        // always include it.
                        val folderPath = intent.getStringExtra("folderPath")
                        if(folderPath != ""){
                            val instanceFragment = SongOfFolderFragment().getInstance(folderPath!!)
                            mFragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.enter_rtl, R.anim.fade_out, R.anim.fade_in, R.anim.exit_ltr)
                                    .add(R.id.layout_root_container, instanceFragment, "songOfFolder")
                                    .addToBackStack("songOfFolder")
                                    .commit()
                        }
                    }
                    "com.action.ACTION_GO_TO_SONG_OF_PLAYLIST" -> {
                        // -1 is the "no playlist" default, and any other value, including 0, opens
                        // SongOfPlaylistFragment for that ID.
                        val playlistID = intent.getLongExtra("playlistID", -1)
                        if(playlistID != -1L) {
                            val instanceFragment = SongOfPlaylistFragment().getInstance(playlistID)
                            mFragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.enter_rtl, R.anim.fade_out, R.anim.fade_in, R.anim.exit_ltr)
                                    .add(R.id.layout_root_container, instanceFragment, "songOfPlaylist")
                                    .addToBackStack("songOfPlaylist")
                                    .commit()
                        }
                    }
                    "com.action.ACTION_CONTROL_PLAY" -> {
                        // The songPath extra must be present because of the non-null assertion,
                        // and it is kept in mSongPath for the bar's tap. A non-empty path loads
                        // the Song, shows or refreshes the bar, and records the song as recent.
                        mSongPath = intent.getStringExtra("songPath")!!
                        val isPlaying = intent.getBooleanExtra("isPlaying", false)
                        if(mSongPath != ""){
                            val song = SongLoader.getSongFromPath(mContext, mSongPath)
                            showControlView(song, isPlaying)

                            // Only a positive result from addRecentSong refreshes the library's
                            // recent list. For example, a result of 5 calls updateRV, while 0 or
                            // -1 leaves the list as it is.
                            val addressRecent = DBManager.addRecentSong(mSongPath)
                            if(addressRecent > 0){
                                mMainLibraryFragment.updateRV()
                            }
                        }
                    }
                    "com.action.ACTION_MEDIA_PAUSED" -> {
                        // Pausing only switches the icon and flag; the bar stays visible until
                        // SERVICE_DESTROY hides it.
                        imPlay.setImageResource(R.drawable.ic_play)
                        musicPlaying = false
                    }
                    "com.action.ACTION_GO_TO_PLAYLIST" -> {
                        mFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.enter_rtl, R.anim.fade_out, R.anim.fade_in, R.anim.exit_ltr)
                                .add(R.id.layout_root_container, mPlaylistFragment, "playlist")
                                .addToBackStack("playlist")
                                .commit()
                    }
                    "com.action.SERVICE_DESTROY" -> {
                        // When the service is destroyed, the mini bar slides out; the next
                        // ACTION_CONTROL_PLAY slides it back in.
                        hideControlView()
                    }
                    "com.action.CREATE_NEW_PLAYLIST" -> {
                        // Opens PlaylistCreatorActivity with a zoom transition; its result comes
                        // back through onActivityResult under Constants.RESULT_CREATE_PLAYLIST.
                        val bndlAnimation = ActivityOptions.makeCustomAnimation(
                                mContext,
                                R.anim.animate_zoom_in_enter,
                                R.anim.animate_zoom_out_exit).toBundle()
                        val intentPlayListCreator = Intent(mContext, PlaylistCreatorActivity::class.java)
                        startActivityForResult(intentPlayListCreator, Constants.RESULT_CREATE_PLAYLIST, bndlAnimation)
                    }
                    "com.action.ACTION_UPDATE_PLAYLIST" -> {
                        // Any exception from loadPlaylist is printed and swallowed, so a failed
                        // refresh leaves the activity running.
                        try {
                            mPlaylistFragment.loadPlaylist()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    "com.action.ACTION_COMPLETE_TRACK" -> {
                        imPlay.setImageResource(R.drawable.ic_play)
                        musicPlaying = false
                    }
                    "com.action.ACTION_UPDATE_RECENT" -> {
                        //UPDATE RECENT
                        try {
                            // The recent list and the folder list are refreshed in separate try
                            // blocks, so a failure in the first does not skip the second.
                            mMainLibraryFragment.updateRV()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        //update folders
                        try {
                            mFolderFragment.declareUI()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    "com.action.ACTION_RESTART_APP" -> {
                                    // restart app
                        val restartIntent = Intent(mContext, MainActivity::class.java)
                        // Schedules a PendingIntent that relaunches MainActivity about 1000 ms
                        // from now, then finishes this instance. FLAG_CANCEL_CURRENT replaces any
                        // earlier PendingIntent with the same request code. The RTC alarm type
                        // does not wake a sleeping device, so the relaunch can come later than one
                        // second.
                        val pendingIntent = PendingIntent.getActivity(mContext, 123456, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                        val alarmManager = mContext.getSystemService(ALARM_SERVICE) as AlarmManager
                        alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent)
                        finish()
                    }
                }
            }
        }
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it takes no
        // broadcasts from other apps; older versions register without that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mReceiver, intentFilter)
        }
        // The interstitial is only preloaded here. The banner container's visibility follows the
        // ad callbacks: it is shown when an ad loads or opens and removed from layout on error.
        val relativeLayout: RelativeLayout = findViewById(R.id.layout_ads)
        Ads.loadInterstitial(mContext)
        Ads.showBannerBottom(this, relativeLayout, object: Ads.OnAdsListener {
            override fun onAdLoaded() {
                relativeLayout.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                relativeLayout.visibility = View.VISIBLE
            }

            override fun onError() {
                relativeLayout.visibility = View.GONE
            }
        })
    }

    /**
     * Back on any page other than the library first returns to page 0. Only when page 0 is showing
     * does the default handling run, popping an added fragment or finishing the activity.
     * ACTION_ON_BACK_PRESSED routes here too.
     */
    override fun onBackPressed() {
        when {
            viewPagerMain.currentItem != 0 -> viewPagerMain.currentItem = 0
            else -> super.onBackPressed()
        }
    }

    /**
     * Binds every lateinit view the rest of the activity uses; an access before this call throws
     * UninitializedPropertyAccessException.
     */
    private fun initView(){
        layout_root_main    =   findViewById(R.id.layout_root_main)
        tabLayoutMain       =   findViewById(R.id.tab_layout_main)
        viewPagerMain       =   findViewById(R.id.view_pager_main)
        layoutControl       =   findViewById(R.id.layout_control)
        imArtist            =   findViewById(R.id.im_artist)
        imPlay              =   findViewById(R.id.im_play)
        imNext              =   findViewById(R.id.im_next)
        tvSongName          =   findViewById(R.id.tv_song_name)
        tvArtist            =   findViewById(R.id.tv_artist)
    }

    /**
     * The theme is applied before the pager is filled. The adapter is attached, then the four
     * pages are added in the order the icon and title arrays expect, and only then are tabs linked
     * and given custom views.
     */
    private fun declareUI(){
        setTheme()
        mViewPagerAdapter = MainViewPagerAdapter(mFragmentManager, mFragmentList)
        viewPagerMain.adapter = mViewPagerAdapter
        mViewPagerAdapter.addFragment(mMainLibraryFragment)     //ADD MAIN LIBRARY FRAGMENT
        mViewPagerAdapter.addFragment(mSearchFragment)          //ADD SEARCH FRAGMENT
        mViewPagerAdapter.addFragment(mEqualizerFragment)       //ADD EQUALIZER FRAGMENT
        mViewPagerAdapter.addFragment(mSettingsFragment)        //ADD SETTINGS FRAGMENT
        // Keeps every page but the current one alive off-screen, so pages keep their state. With 4
        // pages the limit is 4 - 1 = 3.
        viewPagerMain.offscreenPageLimit = mViewPagerAdapter.count - 1
        tabLayoutMain.setupWithViewPager(viewPagerMain)
        val textTabMain = arrayOf(getString(R.string.library),
                getString(R.string.search),
                getString(R.string.equalizer),
                getString(R.string.settings))
        // Each tab gets a custom view from the adapter using title i and icon i. The dark-mode
        // preference picks both the icon array and the title color state list.
        for (i in 0 until tabLayoutMain.tabCount) {
            val tab = tabLayoutMain.getTabAt(i)!!
            if(PreferenceUtils.isEnableDarkMode(mContext)) tab.customView = mViewPagerAdapter.getTabView(mContext, textTabMain[i], mNightIcons[i], ContextCompat.getColorStateList(mContext, R.color.tab_title_color_night)!!)
            else tab.customView = mViewPagerAdapter.getTabView(mContext, textTabMain[i], mLightIcons[i], ContextCompat.getColorStateList(mContext, R.color.tab_title_color_light)!!)
        }
        // Every tab selection hides the soft keyboard, which the search page may have opened, then
        // shows the selected page with a smooth scroll.
        tabLayoutMain.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                //HIDE KEYBOARD
                val imm = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(tabLayoutMain.windowToken, 0)
                // When moving to a different tab other than the library, every fragment that is
                // not one of the four pages is removed, so screens opened from the library do not
                // stay over other tabs. Returning to the library keeps them.
                if(oldPosition != tab.position){
                    // CHECK AND KILL OLD FRAGMENT & BACK STACK
                    if(tab.position != 0){
                        val listFragment = mFragmentManager.fragments
                        for (fragment in listFragment) {
                            if(fragment !is MainLibraryFragment && fragment !is SearchFragment
                                    && fragment !is EqualizerFragment && fragment !is SettingsFragment){
                                if (fragment != null) {
                                    // commit only schedules the removal; popBackStackImmediate
                                    // then pops one back-stack entry at once for each fragment
                                    // removed.
                                    mFragmentManager.beginTransaction().remove(fragment).commit()
                                    mFragmentManager.popBackStackImmediate()
                                }
                            }
                        }
                    }
                    oldPosition = tab.position
                }
                viewPagerMain.setCurrentItem(tab.position, true)
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        // If MusicService is already running, for example when the activity is recreated during
        // playback, ACTION_REQUEST_SONG is sent through LocalBroadcastManager; nothing is sent
        // otherwise.
        if(Utils().isMyServiceRunning(mContext, MusicService::class.java)){
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(Intent("com.action.ACTION_REQUEST_SONG"))
        }
    }

    /**
     * The dark-mode preference picks the root background, the mini-bar text colors and the
     * play/next icon tints. It must run after initView, since it writes to those views.
     */
    private fun setTheme(){
        if(PreferenceUtils.isEnableDarkMode(mContext)){
            layout_root_main.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            tvSongName.setTextColor(Color.WHITE)
            tvArtist.setTextColor(ContextCompat.getColor(mContext, R.color.colorNormalNight))
            imPlay.setColorFilter(Color.WHITE)
            imNext.setColorFilter(Color.WHITE)
        }else{
            layout_root_main.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            tvSongName.setTextColor(Color.BLACK)
            tvArtist.setTextColor(ContextCompat.getColor(mContext, R.color.colorNormalLight))
            imPlay.setColorFilter(Color.BLACK)
            imNext.setColorFilter(Color.BLACK)
        }
    }

    /**
     * All three listeners are this activity, and onClick tells the views apart by id.
     */
    private fun initAction(){
        imPlay.setOnClickListener(this@MainActivity)
        imNext.setOnClickListener(this@MainActivity)
        layoutControl.setOnClickListener(this@MainActivity)
    }

    /*
     - when play new music -> show control
    */
    fun showControlView(songObj: Song, isPlaying: Boolean) {
        // A hidden bar slides in with enter_rtl over 300 ms and is filled in onAnimationStart, so
        // its content appears as the slide begins. A visible bar is refilled at once without
        // animation. Both paths load album art by albumId, show ic_default_song while loading and
        // on failure, then set title, artist, the play/pause icon and musicPlaying. runOnUiThread
        // lets the animated path be started from any thread.
        if (layoutControl.visibility == View.GONE) {
            runOnUiThread {
                val animation = AnimationUtils.loadAnimation(mContext, R.anim.enter_rtl)
                animation.duration = 300
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(anim: Animation?) {
                        layoutControl.visibility = View.VISIBLE
                        //DISPLAY IMAGE VIEW
                        ImageLoader.getInstance().displayImage(Utils().getAlbumArtUri(songObj.albumId).toString(), imArtist, DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .showImageOnLoading(R.drawable.ic_default_song)
                                .resetViewBeforeLoading(true)
                                .displayer(FadeInBitmapDisplayer(400))
                                .build(),
                                object : SimpleImageLoadingListener() {
                                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                                        (view as ImageView?)?.setImageBitmap(loadedImage)
                                    }
                                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                                        (view as ImageView?)?.setImageResource(R.drawable.ic_default_song)
                                    }
                                }
                        )
                        //DISPLAY TEXT
                        tvSongName.text = songObj.title
                        // getArtistFromArtistID must return an artist for songObj.artistId, since
                        // the result is asserted non-null.
                        tvArtist.text = Utils().getArtistFromArtistID(mContext, songObj.artistId)!!.artistName
                        if(isPlaying) imPlay.setImageResource(R.drawable.ic_pause)
                        else imPlay.setImageResource(R.drawable.ic_play)
                        musicPlaying = isPlaying
                    }

                    override fun onAnimationEnd(anim: Animation?) {}

                    override fun onAnimationRepeat(anim: Animation?) {}
                })
                layoutControl.startAnimation(animation)
            }
        }else {
            //DISPLAY IMAGE VIEW
            ImageLoader.getInstance().displayImage(Utils().getAlbumArtUri(songObj.albumId).toString(), imArtist, DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .showImageOnLoading(R.drawable.ic_default_song)
                    .resetViewBeforeLoading(true)
                    .displayer(FadeInBitmapDisplayer(400))
                    .build(),
                    object : SimpleImageLoadingListener() {
                        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                            (view as ImageView?)?.setImageBitmap(loadedImage)
                        }
                        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                            (view as ImageView?)?.setImageResource(R.drawable.ic_default_song)
                        }
                    }
            )
            //DISPLAY TEXT
            tvSongName.text = songObj.title
            // Same artist lookup and non-null requirement as the animated path; musicPlaying is
            // updated with the icon so a bar tap passes the state just shown.
            tvArtist.text = Utils().getArtistFromArtistID(mContext, songObj.artistId)!!.artistName
            if(isPlaying) imPlay.setImageResource(R.drawable.ic_pause)
            else imPlay.setImageResource(R.drawable.ic_play)
            musicPlaying = isPlaying
        }
    }

    /**
     * Does nothing when the bar is already GONE. Otherwise it posts an exit_ltr slide of 300 ms
     * and sets GONE only in onAnimationEnd, so the bar stays in layout while it slides. Handler()
     * binds to the calling thread's looper, so callers must be on a looper thread.
     */
    fun hideControlView() {
        if (layoutControl.visibility != View.GONE) {
            Handler().post {
                val animation = AnimationUtils.loadAnimation(mContext, R.anim.exit_ltr)
                animation.duration = 300
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(anim: Animation?) {}

                    override fun onAnimationEnd(anim: Animation?) {
                        layoutControl.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(anim: Animation?) {}
                })
                layoutControl.startAnimation(animation)
            }
        }
    }

    /**
     * The view is asserted non-null. Tapping the bar opens MusicPlayerActivity in a new task with
     * mSongPath as "data" and musicPlaying as "playing", then plays a zoom transition.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.layout_control -> {
                val intentMusic = Intent(mContext, MusicPlayerActivity::class.java)
                intentMusic.putExtra("data", mSongPath)
                intentMusic.putExtra("playing", musicPlaying)
                intentMusic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intentMusic)
                Animatoo.animateZoom(mContext)
            }
            R.id.im_play -> {
                // The button is disabled for 200 ms so a quick double tap sends a single
                // play/pause broadcast.
                imPlay.isEnabled = false
                Handler().postDelayed({ imPlay.isEnabled = true}, 200)
                val intent = Intent("com.action.ACTION_PLAY_PAUSE")
                intent.setClassName(mContext, MusicService::class.java.name)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }
            R.id.im_next -> {
                // Same 200 ms lock as the play button, so rapid taps do not skip several tracks.
                imNext.isEnabled = false
                Handler().postDelayed({ imNext.isEnabled = true}, 200)
                val intent = Intent("com.action.ACTION_CONTROL_NEXT_FROM_UI")
                intent.setClass(mContext, MusicService::class.java)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }
        }
    }

    /**
     * Only this activity's permission request code is handled here; only grantResults[0] is
     * checked. A denial may be followed by another request. A grant, or an empty result array,
     * goes to SDK init, so a cancelled request with no results also reaches the init.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == Utils().permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Asked again only while Android would still show the request.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permissions[0])) {
                    requestPermissions(Utils().appPermissions, Utils().permissionRequestCode)
                }
            }else{
                ZAndroidSDK.init(this@MainActivity)
                ZAndroidSDK.onPermissionGranted(this@MainActivity)
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Only the playlist-creation request code is handled here. RESULT_OK reloads the retained
     * PlaylistFragment, any other result just logs, and every other request code, including the
     * splash one, goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            Constants.RESULT_CREATE_PLAYLIST -> if (resultCode == Activity.RESULT_OK) {
                Log.e("createPlaylist", "OK")
                try {
                    mPlaylistFragment.loadPlaylist()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else Log.e("createPlaylist", "failure")
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Unregisters the receiver registered in onCreate before the activity is torn down, so no
     * broadcast reaches this activity after destruction.
     */
    override fun onDestroy() {
        unregisterReceiver(mReceiver)
        super.onDestroy()
    }
}
