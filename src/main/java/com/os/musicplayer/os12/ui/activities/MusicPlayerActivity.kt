/*
 * Shows a full-screen player for one song and keeps it in step with MusicService through
 * broadcasts. onCreate loads the song named by the "data" extra, finds the views, fills them and
 * registers a receiver for the service's play, pause, progress, completion and shutdown actions.
 * User taps, seek-bar drags and volume changes go out as local broadcasts to the service or
 * straight to AudioManager. Repeat and shuffle state live in PreferenceUtils and are re-read to
 * restyle their buttons after every change. The order of calls matters: the layout must be set
 * before views are looked up, and views must exist before the receiver can touch them.
 */
package com.os.musicplayer.os12.ui.activities

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.databases.DBManager
import com.os.musicplayer.os12.listeners.AudioVolumeObserver
import com.os.musicplayer.os12.listeners.DeleteSongConfirmListener
import com.os.musicplayer.os12.listeners.OnAudioVolumeChangedListener
import com.os.musicplayer.os12.listeners.SongDetailsListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.ui.dialogs.DeleteSongConfirmDialog
import com.os.musicplayer.os12.ui.dialogs.SongDetailsDialog
import com.os.musicplayer.os12.utils.Ads
import com.os.musicplayer.os12.utils.Constants
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.CornerImageView
import com.os.musicplayer.os12.widgets.ProgressSeekbar
import com.os.musicplayer.os12.widgets.SquareImageView
import com.os.musicplayer.os12.widgets.TVCustom
import com.os.musicplayer.os12.widgets.VolumeSeekbar

import java.util.Random

/**
 * Acts as its own listener for volume changes, both seek bars and every control tap, so one
 * onClick and one set of seek callbacks dispatch on view id.
 */
class MusicPlayerActivity : AppCompatActivity(), OnAudioVolumeChangedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * The song on screen; it becomes null when SongLoader cannot resolve the path, and it is
     * replaced whenever the service reports a different track.
     */
    internal var mObj: Song? = null
    internal lateinit var mContext: Context
    private lateinit var mAudioManager: AudioManager
    /**
     * Created lazily on first resume and kept for the activity's life, so registering and
     * unregistering it can repeat across resume and pause.
     */
    private var mAudioVolumeObserver : AudioVolumeObserver? = null
    /**
     * True only while the user's finger is on the progress bar; it stops service progress updates
     * from moving the thumb under the finger.
     */
    private var progressTracking: Boolean = false
    private lateinit var mReceiver : BroadcastReceiver
    /**
     * Path of the song on screen; ACTION_CONTROL_PLAY broadcasts are compared against it to tell a
     * track change from a plain play or pause change.
     */
    private var mCurrentPath : String = ""

    // View
    private lateinit var layout_root_player: LinearLayout
    private lateinit var main_app_bar: AppBarLayout
    private lateinit var main_collapsing: CollapsingToolbarLayout
    private lateinit var imArtist: CornerImageView
    private lateinit var layoutProgress: LinearLayout
    private lateinit var sbProgress: ProgressSeekbar
    private lateinit var tvProgress: TVCustom
    private lateinit var tvDuration: TVCustom
    private lateinit var layoutTitle: LinearLayout
    private lateinit var tvTitle: TVCustom
    private lateinit var tvArtist: TVCustom
    private lateinit var imPrevTrack: SquareImageView
    private lateinit var imPlayPause: SquareImageView
    private lateinit var imNextTrack: SquareImageView
    private lateinit var sbVolume: VolumeSeekbar
    private lateinit var imLike: ImageView
    private lateinit var imMenu: ImageView
    private lateinit var layoutShuffle: LinearLayout
    private lateinit var imShuffle: ImageView
    private lateinit var tvShuffle: TVCustom
    private lateinit var layoutRepeat: LinearLayout
    private lateinit var imRepeat: ImageView
    private lateinit var tvRepeat: TVCustom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The "data" extra is required: if it is missing, the !! throws and the activity never
        // starts.
        mCurrentPath = intent.getStringExtra("data")!!
        mObj = SongLoader.getSongFromPath(mContext, mCurrentPath)
        setContentView(R.layout.activity_music_player)
        // Random().nextBoolean() makes this call happen on about half of the times the activity is
        // created.
        if (Random().nextBoolean()) {
            Ads.loadInterstitial(this@MusicPlayerActivity)
        }
        // initUI must run before declareUI and initAction, because both read lateinit view fields
        // that would otherwise throw.
        initUI()
        declareUI()
        initAction()

        // The filter is built and the receiver registered only after the views are ready, so no
        // broadcast can reach a view that is not yet bound.
        var ifilter = IntentFilter("com.action.ACTION_CONTROL_PLAY").apply {
            addAction("com.action.ACTION_UPDATE_PROGRESS")
            addAction("com.action.ACTION_MEDIA_PAUSED")
            addAction("com.action.ACTION_COMPLETE_TRACK")
            addAction("com.action.SERVICE_DESTROY")
        }
        // Turns service broadcasts into UI updates. Only ACTION_CONTROL_PLAY can swap the song on
        // screen; the other actions just adjust the button, the progress or the activity's
        // lifetime.
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent!!.action) {
                    "com.action.ACTION_COMPLETE_TRACK" -> {
                        // At track completion the view resets to a stopped state: play icon, bar
                        // at zero and the time label back to 00:00.
                        imPlayPause.setImageResource(R.drawable.ic_play)
                        sbProgress.progress = 0
                        tvProgress.text = "00:00"
                    }

                    "com.action.ACTION_UPDATE_PROGRESS" -> {
                        // -1 is the fallback for a missing extra, so a progress broadcast without
                        // a value changes nothing.
                        val progress = intent.getIntExtra("progress", -1)
                        if (progress != -1)
                            // Updates are dropped while the user drags, so the thumb stays where
                            // the finger puts it until onStopTrackingTouch sends the seek.
                            if (!progressTracking)
                                sbProgress.progress = progress
                    }

                    "com.action.SERVICE_DESTROY" -> {
                        finish()
                        overridePendingTransition(R.anim.fade_in, R.anim.exit_ttb)
                    }

                    "com.action.ACTION_MEDIA_PAUSED" -> {
                        imPlayPause.setImageResource(R.drawable.ic_play)
                    }

                    "com.action.ACTION_CONTROL_PLAY" -> {
                        // A changed path means the service moved to another track. The song is
                        // reloaded and declareUI redraws everything, including title, art,
                        // duration and a progress reset. With the same path, only the play/pause
                        // icon follows isPlaying.
                        val songPath = intent.getStringExtra("songPath")
                        val isPlaying = intent.getBooleanExtra("isPlaying", false)
                        if (songPath != mCurrentPath) {
                            mCurrentPath = songPath!!
                            mObj = SongLoader.getSongFromPath(mContext, mCurrentPath)
                            this@MusicPlayerActivity.intent.putExtra("playing", isPlaying)
                            declareUI()
                        } else {
                            if (isPlaying)
                                imPlayPause.setImageResource(R.drawable.ic_pause)
                            else
                                imPlayPause.setImageResource(R.drawable.ic_play)
                        }
                    }
                }
            }
        }
        // Registered with the context here and unregistered in onDestroy, so the screen hears the
        // service for as long as the activity exists, not just while it is visible.
        registerReceiver(mReceiver, ifilter)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Uses the same fade-in and top-to-bottom exit animation as every other way this screen
        // closes.
        overridePendingTransition(R.anim.fade_in, R.anim.exit_ttb)
    }

    override fun onResume() {
        super.onResume()
        // The observer is only active between onResume and onPause. Both bar values are re-read
        // here, so a volume change made while the screen was hidden still shows up.
        if (mAudioVolumeObserver == null) mAudioVolumeObserver = AudioVolumeObserver(mContext)
        mAudioVolumeObserver!!.register(AudioManager.STREAM_MUSIC, this)
        // The bar's range matches the music stream's steps; for example, a stream with 15 steps
        // gives a bar of 0..15 whose progress is set straight to the current step.
        sbVolume.max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        sbVolume.progress = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering on pause means onAudioVolumeChanged is never called while the activity is
        // in the background.
        if (mAudioVolumeObserver != null) mAudioVolumeObserver!!.unregister()
    }

    override fun onDestroy() {
        // The receiver is removed before super.onDestroy, so no broadcast can reach views of an
        // activity that is being torn down.
        unregisterReceiver(mReceiver)
        super.onDestroy()
    }

    /**
     * Binds every view field from activity_music_player; it must run after setContentView, or
     * findViewById returns nothing to bind.
     */
    private fun initUI() {
        layout_root_player = findViewById(R.id.layout_root_player)
        main_app_bar = findViewById(R.id.main_app_bar)
        main_collapsing = findViewById(R.id.main_collapsing)
        imArtist = findViewById(R.id.im_artist)
        layoutProgress = findViewById(R.id.layout_progress)
        sbProgress = findViewById(R.id.sb_progress)
        tvProgress = findViewById(R.id.tv_progress)
        tvDuration = findViewById(R.id.tv_duration)
        layoutTitle = findViewById(R.id.layout_title)
        tvTitle = findViewById(R.id.tv_title)
        tvArtist = findViewById(R.id.tv_artist)
        imPrevTrack = findViewById(R.id.im_prev_track)
        imPlayPause = findViewById(R.id.im_play_pause)
        imNextTrack = findViewById(R.id.im_next_track)
        sbVolume = findViewById(R.id.sb_volume)
        imLike = findViewById(R.id.im_like)
        imMenu = findViewById(R.id.im_menu)
        layoutShuffle = findViewById(R.id.layout_shuffle)
        imShuffle = findViewById(R.id.im_shuffle)
        tvShuffle = findViewById(R.id.tv_shuffle)
        layoutRepeat = findViewById(R.id.layout_repeat)
        imRepeat = findViewById(R.id.im_repeat)
        tvRepeat = findViewById(R.id.tv_repeat)
    }

    /**
     * Fills the screen from mObj and can be called again when the track changes. Colours are
     * applied first, then the song data; when mObj is null, the activity shows an error toast and
     * closes instead.
     */
    private fun declareUI() {

        setTheme()

        if (mObj != null) {

            val artWork = Uri.parse("content://media/external/audio/albumart")
            val uri = ContentUris.withAppendedId(artWork, mObj!!.albumId)
            // Art is cached in memory and faded in over 400 ms. The old image is not cleared
            // before loading, so on a track change the previous art stays visible until the new
            // art arrives.
            val options = DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .resetViewBeforeLoading(false)
                    .displayer(FadeInBitmapDisplayer(400))
                    .build()
            ImageLoader.getInstance().displayImage(uri.toString(), imArtist, options, object : SimpleImageLoadingListener() {
                override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                    (view as ImageView?)?.setImageBitmap(loadedImage)
                }

                // Songs with no album art, or art that fails to load, fall back to the default
                // song drawable.
                override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                    (view as ImageView?)?.setImageResource(R.drawable.ic_default_song)
                }
            })
            tvProgress.text = "00:00"
            // The duration and the progress bar share one millisecond scale: the label is
            // formatted from duration, and the bar's maximum below is set to the same value.
            tvDuration.text = Utils().convertMillisecond(mObj!!.duration.toLong())
            tvTitle.text = mObj!!.title
            tvArtist.text = mObj!!.artistName

            // This reads the "playing" extra of the intent that launched the activity, which a
            // track change from the service updates.
            if (intent.getBooleanExtra("playing", false))
                imPlayPause.setImageResource(R.drawable.ic_pause)
            else
                imPlayPause.setImageResource(R.drawable.ic_play)

            // The heart icon reflects the favourite's current state in DBManager each time the
            // screen is filled.
            if (DBManager.checkFavourite(mObj!!.id))
                imLike.setImageResource(R.drawable.ic_liked)
            else
                imLike.setImageResource(R.drawable.ic_like)

            sbProgress.max = mObj!!.duration
            sbProgress.progress = 0

            // Repeat and shuffle buttons are restyled last, after the theme colours set above.
            setRepeatMode()

        } else {
            Toast.makeText(mContext, getString(R.string.error_when_load_song), Toast.LENGTH_SHORT).show()
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.exit_ttb)
        }
    }

    /**
     * Picks dark or light colours from the dark-mode preference for the backgrounds, text,
     * transport icons and collapsing-toolbar scrim. The mute and volume icons have no fields, so
     * they are looked up on each call.
     */
    private fun setTheme() {

        if (PreferenceUtils.isEnableDarkMode(mContext)) {

            layout_root_player.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            main_app_bar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tvArtist.setTextColor(Color.WHITE)
            tvDuration.setTextColor(Color.WHITE)
            tvProgress.setTextColor(Color.WHITE)
            imLike.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            imMenu.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            imPrevTrack.setColorFilter(Color.WHITE)
            imPlayPause.setColorFilter(Color.WHITE)
            imNextTrack.setColorFilter(Color.WHITE)
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight))
            val imMute = findViewById<ImageView>(R.id.im_mute)
            imMute.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalNight))
            val imVolume = findViewById<ImageView>(R.id.im_volume)
            imVolume.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalNight))

        } else {

            layout_root_player.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            main_app_bar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tvArtist.setTextColor(Color.BLACK)
            tvDuration.setTextColor(Color.BLACK)
            tvProgress.setTextColor(Color.BLACK)
            imLike.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            imMenu.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
            imPrevTrack.setColorFilter(Color.BLACK)
            imPlayPause.setColorFilter(Color.BLACK)
            imNextTrack.setColorFilter(Color.BLACK)
            main_collapsing.setContentScrimColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight))
            val imMute = findViewById<ImageView>(R.id.im_mute)
            imMute.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalLight))
            val imVolume = findViewById<ImageView>(R.id.im_volume)
            imVolume.setColorFilter(ContextCompat.getColor(mContext, R.color.colorNormalLight))
        }
    }

    /**
     * All taps and both seek bars route to this activity's onClick and seek callbacks, which tell
     * them apart by view id.
     */
    private fun initAction() {
        sbVolume.setOnSeekBarChangeListener(this)
        sbProgress.setOnSeekBarChangeListener(this)
        imPrevTrack.setOnClickListener(this)
        imPlayPause.setOnClickListener(this)
        imNextTrack.setOnClickListener(this)
        imMenu.setOnClickListener(this)
        imLike.setOnClickListener(this)
        layoutRepeat.setOnClickListener(this)
        layoutShuffle.setOnClickListener(this)
    }

    /**
     * Styles the shuffle and repeat buttons from the stored preferences. Shuffle on gives a filled
     * shuffle button and an outlined repeat button, whatever the repeat mode. Shuffle off gives an
     * outlined shuffle button, with repeat filled for REPEAT_ORDER (repeat icon) and REPEAT_ONE
     * (repeat-one icon), and outlined for any other value.
     */
    private fun setRepeatMode() {
        val repeatMode = PreferenceUtils.getRepeatMode(mContext)
        // When shuffle is on, the repeat mode is not shown at all; the repeat button always gets
        // the plain repeat icon in outline style.
        if (PreferenceUtils.hasPlayRandom(mContext)) {
            imShuffle.setColorFilter(Color.WHITE)
            imShuffle.setImageResource(R.drawable.ic_shuffle_white)
            tvShuffle.setTextColor(Color.WHITE)
            if (PreferenceUtils.isEnableDarkMode(mContext)) {
                layoutShuffle.setBackgroundResource(R.drawable.bg_button_night)
                layoutRepeat.setBackgroundResource(R.drawable.bg_button_stroke_night)
                imRepeat.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                imRepeat.setImageResource(R.drawable.ic_repeat_white)
                tvRepeat.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            } else {
                layoutShuffle.setBackgroundResource(R.drawable.bg_button_light)
                layoutRepeat.setBackgroundResource(R.drawable.bg_button_stroke_light)
                imRepeat.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
                imRepeat.setImageResource(R.drawable.ic_repeat_white)
                tvRepeat.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            }
        } else {
            if (PreferenceUtils.isEnableDarkMode(mContext)) {
                layoutShuffle.setBackgroundResource(R.drawable.bg_button_stroke_night)
                imShuffle.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                imShuffle.setImageResource(R.drawable.ic_shuffle_white)
                tvShuffle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            } else {
                layoutShuffle.setBackgroundResource(R.drawable.bg_button_stroke_light)
                imShuffle.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
                imShuffle.setImageResource(R.drawable.ic_shuffle_white)
                tvShuffle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            }
            // Filled styling uses a white icon and white text on the solid background. Outlined
            // styling tints the icon and text with the accent colour for the current theme.
            when (repeatMode) {
                Constants.REPEAT_ORDER -> {
                    if (PreferenceUtils.isEnableDarkMode(mContext)) {
                        layoutRepeat.setBackgroundResource(R.drawable.bg_button_night)
                        imRepeat.setColorFilter(Color.WHITE)
                        imRepeat.setImageResource(R.drawable.ic_repeat_white)
                        tvRepeat.setTextColor(Color.WHITE)
                    } else {
                        layoutRepeat.setBackgroundResource(R.drawable.bg_button_light)
                        imRepeat.setColorFilter(Color.WHITE)
                        imRepeat.setImageResource(R.drawable.ic_repeat_white)
                        tvRepeat.setTextColor(Color.WHITE)
                    }
                }
                Constants.REPEAT_ONE -> {
                    if (PreferenceUtils.isEnableDarkMode(mContext)) {
                        layoutRepeat.setBackgroundResource(R.drawable.bg_button_night)
                        imRepeat.setColorFilter(Color.WHITE)
                        imRepeat.setImageResource(R.drawable.ic_repeat_one_white)
                        tvRepeat.setTextColor(Color.WHITE)
                    } else {
                        layoutRepeat.setBackgroundResource(R.drawable.bg_button_light)
                        imRepeat.setColorFilter(Color.WHITE)
                        imRepeat.setImageResource(R.drawable.ic_repeat_one_white)
                        tvRepeat.setTextColor(Color.WHITE)
                    }
                }
                else -> {
                    if (PreferenceUtils.isEnableDarkMode(mContext)) {
                        layoutRepeat.setBackgroundResource(R.drawable.bg_button_stroke_night)
                        imRepeat.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                        imRepeat.setImageResource(R.drawable.ic_repeat_white)
                        tvRepeat.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                    } else {
                        layoutRepeat.setBackgroundResource(R.drawable.bg_button_stroke_light)
                        imRepeat.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
                        imRepeat.setImageResource(R.drawable.ic_repeat_white)
                        tvRepeat.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                    }
                }
            }
        }
    }

    /**
     * Called by AudioVolumeObserver when the system volume changes. Exceptions are caught and
     * printed, so a failure here cannot crash the activity.
     */
    override fun onAudioVolumeChanged(currentVolume: Int, maxVolume: Int) {
        try {
            sbVolume.max = maxVolume
            // Setting progress in code calls onProgressChanged with fromUser false, so this does
            // not write the volume back to AudioManager.
            sbVolume.progress = currentVolume
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.im_like -> {
                // The favourite state is read again at tap time, not taken from the icon. The icon
                // only changes when the DB call reports at least one affected row, so a failed
                // write leaves it as it was.
                if (DBManager.checkFavourite(mObj!!.id)) {
                    if (DBManager.removeFavourite(mObj!!.id) > 0)
                        imLike.setImageResource(R.drawable.ic_like)
                } else {
                    if (DBManager.addFavourite(mObj!!) > 0)
                        imLike.setImageResource(R.drawable.ic_liked)
                }
            }

            R.id.im_menu -> {
                // Opens the song details dialog. Its delete action opens a second confirmation
                // dialog, and its share action passes the song's file path to Utils().shareAudio.
                val detailsDialog = SongDetailsDialog(mContext, mObj as Song, object : SongDetailsListener {
                    override fun onDeleteClicked() {
                        val deleteDialog = DeleteSongConfirmDialog(mContext, object : DeleteSongConfirmListener{
                            override fun onDeleteClicked() {
                                // Related records are removed only after SongLoader reports the
                                // song was deleted: recent entries by path, then playlist entries
                                // and the favourite by id. The service is then stopped,
                                // SERVICE_DESTROY is broadcast and the screen closes.
                                if (SongLoader.deleteSong(mContext, mObj!!) > 0) {
                                    DBManager.removeRecentSong(mContext, mObj!!.data)
                                    DBManager.removeSongOfPlaylist(mObj!!.id)
                                    DBManager.removeFavourite(mObj!!.id)
                                    Toast.makeText(mContext, "Delete song success", Toast.LENGTH_SHORT).show()
                                    stopService(Intent(mContext, MusicService::class.java))
                                    mContext.sendBroadcast(Intent("com.action.SERVICE_DESTROY"))
                                    finish()
                                    overridePendingTransition(R.anim.fade_in, R.anim.exit_ttb)
                                } else  Toast.makeText(mContext, "Delete song failure", Toast.LENGTH_SHORT).show()
                            }
                        })
                        // requestWindowFeature must come before show(), while the window
                        // attributes can only be changed once show() has created the window. The
                        // result is a full-width dialog pinned to the bottom, with a transparent
                        // frame.
                        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        deleteDialog.show()
                        val deleteDialogWindow = deleteDialog.window
                        deleteDialogWindow!!.setWindowAnimations(R.style.DialogAnimation)
                        deleteDialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val lpDelete = deleteDialogWindow.attributes
                        lpDelete.width = ViewGroup.LayoutParams.MATCH_PARENT
                        lpDelete.gravity = Gravity.BOTTOM
                        deleteDialogWindow.attributes = lpDelete
                    }

                    override fun onShareClicked() {
                        Utils().shareAudio(mContext, mObj!!.data)
                    }
                })
                detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                detailsDialog.show()
                val detailsDialogWindow = detailsDialog.window
                detailsDialogWindow!!.setWindowAnimations(R.style.DialogAnimation)
                detailsDialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val lp = detailsDialogWindow.attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.gravity = Gravity.BOTTOM
                detailsDialogWindow.attributes = lp
            }

            R.id.im_next_track -> {
                // The button is disabled for 200 ms after a tap, so a quick double tap sends only
                // one skip command.
                imNextTrack.isEnabled = false
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        imNextTrack.isEnabled = true
                    }
                }, 200)
                val intent = Intent("com.action.ACTION_CONTROL_NEXT_FROM_UI")
                intent.setClass(mContext, MusicService::class.java)
                // The next-track command is sent whether or not the service is running, unlike
                // play/pause below.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }

            R.id.im_play_pause -> {
                imPlayPause.isEnabled = false
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        imPlayPause.isEnabled = true
                    }
                }, 200)
                // Play/pause is sent only while MusicService is running; with no service, the tap
                // does nothing apart from the 200 ms disable.
                if (Utils().isMyServiceRunning(mContext, MusicService::class.java)) {
                    val intent = Intent("com.action.ACTION_PLAY_PAUSE")
                    intent.setClassName(mContext, MusicService::class.java.name)
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                }
            }

            R.id.im_prev_track -> {
                imPrevTrack.isEnabled = false
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        imPrevTrack.isEnabled = true
                    }
                }, 200)
                val intent = Intent("com.action.ACTION_CONTROL_PREV_FROM_UI")
                intent.setClass(mContext, MusicService::class.java)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }

            R.id.layout_repeat -> {
                // Picking a repeat mode always turns shuffle off, so the two buttons are never
                // both active after this tap.
                PreferenceUtils.setPlayRandom(mContext, false)
                // Each tap moves the mode one step through the cycle REPEAT_ORDER → REPEAT_ONE →
                // REPEAT_NULL → REPEAT_ORDER. Any other stored value goes back to REPEAT_ORDER.
                when(PreferenceUtils.getRepeatMode(mContext)) {
                    Constants.REPEAT_ORDER -> {   // Repeat all
                        PreferenceUtils.setRepeatMode(mContext, Constants.REPEAT_ONE)
                    }
                    Constants.REPEAT_ONE -> {   // Repeat once
                        PreferenceUtils.setRepeatMode(mContext, Constants.REPEAT_NULL)
                    }
                    else -> { // No repeat
                        PreferenceUtils.setRepeatMode(mContext, Constants.REPEAT_ORDER)
                    }
                }
                setRepeatMode()
            }

            R.id.layout_shuffle -> {
                // Toggles the stored shuffle flag and leaves the repeat mode as it is, so that
                // mode reappears when shuffle is turned off again.
                PreferenceUtils.setPlayRandom(mContext, !PreferenceUtils.hasPlayRandom(mContext))
                setRepeatMode()
            }
        }
    }

    /**
     * Both bars report here. Progress changes, whether from the user or from a service update,
     * always refresh the time label. Volume changes reach AudioManager only when they come from
     * the user.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (seekBar!!.id) {
            R.id.sb_progress -> {
                tvProgress.text = Utils().convertMillisecond(progress.toLong())
            }

            R.id.sb_volume -> {
                // Flag 0 changes the volume without showing the system volume panel. The fromUser
                // check stops values set in code from looping back into AudioManager.
                if (fromUser) mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }
        }
    }

    /**
     * Only the progress bar pauses incoming updates; dragging the volume bar leaves
     * progressTracking as it is.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        if (seekBar!!.id == R.id.sb_progress) {
            progressTracking = true
        }
    }

    /**
     * The service gets one seek per drag, sent on release with the bar's final position in
     * milliseconds, after incoming progress updates are allowed again.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (seekBar!!.id == R.id.sb_progress) {
            progressTracking = false
            val intent = Intent("com.action.ACTION_CONTROL_SEEK")
            intent.setClassName(mContext, MusicService::class.java.name)
            intent.putExtra("progress", sbProgress.progress)
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
        }
    }
}
