/*
 * Plays audio files from a started, foreground Android service that keeps one MediaPlayer, a
 * custom notification with playback buttons, and a play list built from the extras of the start
 * intent. Control arrives as broadcasts. A context receiver registered in onCreate handles the
 * notification buttons, headset plug changes and track completion. A local receiver, registered
 * again on each start command, handles requests from inside the app. Both route into playSong,
 * resumePlay, seekToPosition and pausePlayer, which share currentPath and currentPosition to
 * decide whether to load a new file or restart the current one. onCreate must run before
 * onStartCommand, which builds the notification before the first song plays. Playback state goes
 * back out as ACTION_CONTROL_PLAY, progress, pause and completion broadcasts.
 */
package com.os.musicplayer.os12.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.receivers.MediaButtonIntentReceiver
import com.os.musicplayer.os12.utils.Constants
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils

import java.io.IOException
import java.util.Random

/**
 * Keeps all playback state in instance fields, so one running instance owns the player, its audio
 * effects and the notification.
 */
class MusicService : Service() {

    private lateinit var mEqualizer: Equalizer
    private lateinit var mBassBoost: BassBoost
    private lateinit var mPresetReverb: PresetReverb
    private lateinit var audioManager: AudioManager
    /**
     * Resume point in milliseconds. pausePlayer sets it from the player, the seek action sets it
     * from the request, and a new song or a finished track resets it to 0.
     */
    private var currentPosition = 0
    /**
     * Empty until the first playSong, so the first call always takes the new-song branch. The prev
     * and next handlers may also set it to a song that failed to load.
     */
    private var currentPath = ""
    /**
     * Last headset state seen by the receiver. It starts false, so the first unplug event never
     * pauses playback, and only a plug event that follows an unplug can resume it.
     */
    private var headsetPlug = false
    /**
     * Replaced as a whole by setPlayingType. The next and previous lookups search it by each
     * song's data path.
     */
    private val playingList = ArrayList<Song>()
    private var mPlayingType = Constants.TYPE_ALL
    private var mPlayingSpecial = ""
    private var mNotificationManager: NotificationManager? = null
    private val notificationID = 1
    /**
     * Used both for the builder and for the channel created on Android O and later, so the
     * notification lands in that channel.
     */
    private val notificationChannelId: String = "1001"
    private var mMediaPlayer: MediaPlayer? = null
    private var mBuilder: NotificationCompat.Builder? = null
    /**
     * The actions of these four intents match the cases in mGlobalReceiver. initNotification wraps
     * them in PendingIntents for the notification buttons.
     */
    private val pauseIntent = Intent("com.action.ACTION_PLAY_PAUSE")
    private val prevIntent = Intent("com.action.ACTION_CONTROL_PREV_FROM_UI")
    private val nextIntent = Intent("com.action.ACTION_CONTROL_NEXT_FROM_UI")
    private val stopIntent = Intent("com.action.ACTION_STOP_SERVICE")
    private var notificationLayoutExpanded: RemoteViews? = null
    private lateinit var mContext: Context
    private var playPausePI: PendingIntent? = null
    private var prevPI: PendingIntent? = null
    private var nextPI: PendingIntent? = null
    private var stopPI: PendingIntent? = null
    /**
     * Created in onCreate, so it posts runnableCallback on the thread that created the service.
     */
    private var updateTimeHandler: Handler? = null
    private var runnableCallback: Runnable? = null

    private lateinit var mGlobalReceiver: BroadcastReceiver
    private lateinit var mControlReceiver: BroadcastReceiver
    /**
     * Stays -1 below Lollipop. playSong copies the new player's session id into it only when it is
     * not -1.
     */
    private var mAudioSessionId = -1

    private lateinit var localBroadcastManager: LocalBroadcastManager

    /**
     * Returns null, so clients can only start this service and send it broadcasts; they cannot
     * bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        mContext = baseContext

        localBroadcastManager = LocalBroadcastManager.getInstance(mContext)

        mNotificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        audioManager = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAudioSessionId = audioManager.generateAudioSessionId()
        }

        updateTimeHandler = Handler()
        // Reports progress in a loop. Each run broadcasts the position and schedules itself one
        // second later, but only while the player is playing. Once playback pauses or the player
        // is null the chain ends, and a later post from playSong or resumePlay starts it again.
        runnableCallback = object : Runnable {
            override fun run() {
                if (mMediaPlayer != null)
                    if (mMediaPlayer!!.isPlaying) {
                        val currentPosition = mMediaPlayer!!.currentPosition
                        val intent = Intent("com.action.ACTION_UPDATE_PROGRESS")
                        intent.putExtra("progress", currentPosition)
                        mContext.sendBroadcast(intent)

                        updateTimeHandler!!.postDelayed(this, 1000)
                    }
            }
        }
        // These actions come from the notification buttons, from the completion listener and from
        // the system headset broadcast. They arrive through mContext.sendBroadcast, not through
        // the local manager.
        val filter = IntentFilter("com.action.ACTION_STOP_SERVICE")
        filter.addAction("com.action.ACTION_PLAY_PAUSE")
        filter.addAction("com.action.ACTION_CONTROL_NEXT_FROM_UI")
        filter.addAction("com.action.ACTION_CONTROL_PREV_FROM_UI")
        filter.addAction("com.action.ACTION_COMPLETE_TRACK")
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        mGlobalReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent!!.action
                if (action != null) {
                    when (action) {
                        "com.action.ACTION_STOP_SERVICE" -> {
                            // Announces the shutdown before stopSelf, so listeners hear it while
                            // the service still exists. onDestroy then releases the player.
                            mContext.sendBroadcast(Intent("com.action.SERVICE_DESTROY"))
                            stopSelf()
                        }
                        "com.action.ACTION_COMPLETE_TRACK" -> {
                            try {
                                // Switches the button to the play icon after a track ends. The try
                                // also covers the case where the notification has not been built
                                // yet, because the !! calls throw before initNotification runs.
                                notificationLayoutExpanded!!.setImageViewResource(R.id.im_play_pause, R.drawable.ic_play)
                                mNotificationManager!!.notify(notificationID, mBuilder!!.build())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        AudioManager.ACTION_HEADSET_PLUG -> {
                            // The extra is 0 when the headset is unplugged and 1 when it is
                            // plugged in. The default of -1 matches neither case, so such an event
                            // changes nothing.
                            when (intent.getIntExtra("state", -1)) {
                                0 -> {
                                    if (PreferenceUtils.hasPauseWhenUnplug(mContext))
                                        if (mMediaPlayer != null) {
                                            // Pauses only if playing and a plug-in was seen
                                            // before. It does this by sending PLAY_PAUSE, which
                                            // this same receiver handles by calling pausePlayer.
                                            if (mMediaPlayer!!.isPlaying && headsetPlug) {
                                                this@MusicService.sendBroadcast(Intent("com.action.ACTION_PLAY_PAUSE"))
                                            }
                                        }
                                    headsetPlug = false
                                    Log.e("MusicService", "Headset is unplugged")
                                }
                                1 -> {
                                    if (PreferenceUtils.hasContinueWhenPlug(mContext))
                                        if (mMediaPlayer != null) {
                                            // Resumes only when paused and the last known state
                                            // was unplugged, through the same PLAY_PAUSE toggle.
                                            if (!mMediaPlayer!!.isPlaying && !headsetPlug) {
                                                this@MusicService.sendBroadcast(Intent("com.action.ACTION_PLAY_PAUSE"))
                                            }
                                        }
                                    headsetPlug = true
                                    Log.e("MusicService", "Headset is plugged")
                                }
                            }
                        }
                        "com.action.ACTION_CONTROL_PREV_FROM_UI" -> {
                            // If playSong throws, currentPath still moves to the target song. A
                            // second press then steps on from that song instead of retrying the
                            // same one. For example, in [a, b, c] with b failing, next from a
                            // records b, and the next press goes to c.
                            val toPlay = getPrevSong(mContext, currentPath)
                            if (toPlay != null)
                                try {
                                    playSong(toPlay.data)
                                } catch (e: Exception) {
                                    currentPath = toPlay.data
                                }
                        }
                        "com.action.ACTION_CONTROL_NEXT_FROM_UI" -> {
                            val toPlay = getNextSong(mContext, currentPath)
                            if (toPlay != null)
                                try {
                                    playSong(toPlay.data)
                                } catch (e: Exception) {
                                    currentPath = toPlay.data
                                }
                        }
                        "com.action.ACTION_PLAY_PAUSE" -> {
                            // Toggles play and pause. Before the first song creates a player there
                            // is nothing to toggle, so the broadcast is ignored.
                            if (mMediaPlayer != null) {
                                if (mMediaPlayer!!.isPlaying) {
                                    pausePlayer()
                                } else {
                                    resumePlay(currentPath, currentPosition)
                                }
                            }
                        }
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the receiver is not exported. The notification intents get this
            // package set in initNotification, so they still reach it.
            mContext.registerReceiver(mGlobalReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            mContext.registerReceiver(mGlobalReceiver, filter)
        }
    }

    /**
     * Picks the song to play after mCurrentPath. With shuffle on, it draws a uniform random index
     * from the whole list, which can be the current song. In that case playSong restarts it
     * instead of loading it again. An empty list gives null, and the callers then do nothing. With
     * shuffle off, every mode except REPEAT_ONE steps forward through the list.
     */
    fun getNextSong(mContext: Context, mCurrentPath: String): Song? {
        var toPlay: Song?
        val repeatMode = PreferenceUtils.getRepeatMode(mContext)
        if (PreferenceUtils.hasPlayRandom(mContext)) {
            toPlay = if (playingList.size > 0) {
                val random = Random()
                val pos = random.nextInt(playingList.size)
                playingList.get(pos)
            } else
                null
        } else {
            toPlay = when (repeatMode) {
                Constants.REPEAT_ORDER -> getBelowSongByPath(mCurrentPath)
                // REPEAT_ONE replays the current song. Since its path equals currentPath,
                // playSong restarts it in place instead of reloading it.
                Constants.REPEAT_ONE -> SongLoader.getSongFromPath(mContext, mCurrentPath)
                else -> getBelowSongByPath(mCurrentPath)
            }
        }
        return toPlay
    }

    /**
     * Searches the list for the first song whose path equals mPath and returns the song after it,
     * wrapping at the end. For [a, b, c], c gives a. A path missing from the list gives null. With
     * duplicate paths, the first match wins.
     */
    private fun getBelowSongByPath(mPath: String): Song? {
        var nextSong: Song? = null
        val size = playingList.size
        if (size > 0) {
            for (i in 0 until size) {
                if (playingList.get(i).data == mPath) {
                    nextSong = if (i == size - 1)
                        playingList.get(0)
                    else
                        playingList.get(i + 1)
                    break
                }
            }
            return nextSong
        } else return null
    }

    /**
     * Mirrors getBelowSongByPath in the other direction: for [a, b, c], a gives c and c gives b. A
     * path not found gives null.
     */
    private fun getAboveSongByPath(mPath: String): Song? {
        var prevSong: Song? = null
        val size = playingList.size
        if (size > 0) {
            for (i in 0 until size) {
                if (playingList.get(i).data == mPath) {
                    prevSong = if (i == 0)
                        playingList.get(size - 1)
                    else
                        playingList.get(i - 1)
                    break
                }
            }
            return prevSong
        } else return null
    }

    /**
     * Same choice as getNextSong, going backward. Shuffle draws a random song here as well, so
     * previous is not the song played before.
     */
    fun getPrevSong(mContext: Context, mCurrentPath: String): Song? {
        var toPlay: Song?
        val repeatMode = PreferenceUtils.getRepeatMode(mContext)
        if (PreferenceUtils.hasPlayRandom(mContext)) {
            toPlay = if (playingList.size > 0) {
                val random = Random()
                val pos = random.nextInt(playingList.size)
                playingList.get(pos)
            } else
                null
        } else {
            toPlay = when (repeatMode) {
                Constants.REPEAT_ORDER -> getAboveSongByPath(mCurrentPath)
                Constants.REPEAT_ONE -> SongLoader.getSongFromPath(mContext, mCurrentPath)
                else -> getAboveSongByPath(mCurrentPath)
            }
        }
        return toPlay
    }

    /**
     * Runs on every start command. It rebuilds the button intents, the remote views and the
     * builder, then calls startForeground with a notification that has no song details yet.
     * playSong fills those in through updateNotification.
     */
    private fun initNotification() {
        // Makes the button broadcasts explicit to this package, which the receiver registered as
        // not exported on API 33 and later requires.
        pauseIntent.setPackage(packageName)
        prevIntent.setPackage(packageName)
        nextIntent.setPackage(packageName)
        stopIntent.setPackage(packageName)
        // The request codes 1, 3, 4 and 5 differ, as do the actions, so the four PendingIntents
        // stay distinct and none replaces another.
        playPausePI = PendingIntent.getBroadcast(mContext, 1, pauseIntent, PendingIntent.FLAG_IMMUTABLE)
        prevPI = PendingIntent.getBroadcast(mContext, 3, prevIntent, PendingIntent.FLAG_IMMUTABLE)
        nextPI = PendingIntent.getBroadcast(mContext, 4, nextIntent, PendingIntent.FLAG_IMMUTABLE)
        stopPI = PendingIntent.getBroadcast(mContext, 5, stopIntent, PendingIntent.FLAG_IMMUTABLE)
        notificationLayoutExpanded = RemoteViews(packageName, R.layout.notification_big_layout)
        notificationLayoutExpanded!!.setOnClickPendingIntent(R.id.im_stop, stopPI)
        notificationLayoutExpanded!!.setOnClickPendingIntent(R.id.im_play_pause, playPausePI)
        notificationLayoutExpanded!!.setOnClickPendingIntent(R.id.im_next, nextPI)
        notificationLayoutExpanded!!.setOnClickPendingIntent(R.id.im_prev, prevPI)
        mBuilder = NotificationCompat.Builder(mContext, notificationChannelId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Minimum importance and no sound keep the channel quiet. Calling this again with the
            // same id does not create a second channel.
            val channel = NotificationChannel(notificationChannelId, "Music Notify", NotificationManager.IMPORTANCE_MIN)
            channel.setSound(null, null)
            mNotificationManager!!.createNotificationChannel(channel)
        }
        mBuilder!!.setSmallIcon(R.drawable.ic_small_icon)
                .setAutoCancel(false)
                .setCustomBigContentView(notificationLayoutExpanded)
        mBuilder!!.priority = NotificationCompat.PRIORITY_MIN
        // Must use the same notificationID as the later notify calls, so updates replace this
        // foreground notification instead of adding new ones.
        startForeground(notificationID,
                mBuilder!!.build())
    }

    /**
     * Reads the list type and its "special" key from an intent, then reloads playingList from
     * them. If no string extra is present, the !! throws and the key falls back to the long extra
     * as text, so a missing key becomes "-1". A missing type resets to TYPE_ALL. A null intent
     * keeps the current list.
     */
    fun setPlayingType(mIntent: Intent?) {
        if (mIntent != null) {
            mPlayingType = mIntent.getIntExtra("type", Constants.TYPE_ALL)
            try {
                mPlayingSpecial = mIntent.getStringExtra("special")!!
            } catch (e: Exception) {
                mPlayingSpecial = mIntent.getLongExtra("special", -1).toString()
            }
            playingList.clear()
            playingList.addAll(SongGetter.getPlayingList(mContext, mPlayingType, mPlayingSpecial))
        }
    }

    /**
     * Requires a "path" string extra and throws without one. The order matters: the list must be
     * loaded before next and previous can find songs, and the notification must exist before
     * playSong, because updateNotification dereferences the views and the builder.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val pathToPlay = intent!!.getStringExtra("path")!!
        setPlayingType(intent)
        initNotification()

        playSong(pathToPlay)

        // Most of these actions come only through the local broadcast manager: explicit song
        // choice, state request, seek and equalizer update. Prev, next and play/pause appear here
        // as well as in the context receiver.
        val filter = IntentFilter()
        filter.addAction("com.action.ACTION_PLAY_PAUSE")
        filter.addAction("com.action.ACTION_CONTROL_NEXT")
        filter.addAction("com.action.ACTION_REQUEST_SONG")
        filter.addAction("com.action.ACTION_CONTROL_NEXT_FROM_UI")
        filter.addAction("com.action.ACTION_CONTROL_PREV_FROM_UI")
        filter.addAction("com.action.ACTION_CONTROL_SEEK")
        filter.addAction("com.action.ACTION_UPDATE_EQUALIZER")

        // A later start command replaces the receiver of the one before.
        if (::mControlReceiver.isInitialized) localBroadcastManager.unregisterReceiver(mControlReceiver)
        mControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent!!.action
                if (action != null) {
                    when (action) {
                        "com.action.ACTION_CONTROL_NEXT" -> {
                            // Replaces the play list with the one described by this intent, then
                            // plays the chosen path. If the path is null or empty, only the list
                            // changes.
                            setPlayingType(intent)
                            val pathToPlay = intent.getStringExtra("path")
                            if (pathToPlay != null && pathToPlay != "") {
                                try {
                                    playSong(pathToPlay)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    Toast.makeText(mContext, "Couldn't play this song", Toast.LENGTH_SHORT).show()
                                }

                            }
                        }
                        "com.action.ACTION_CONTROL_PREV_FROM_UI" -> {
                            val toPlay = getPrevSong(mContext, currentPath)
                            if (toPlay != null)
                                try {
                                    playSong(toPlay.data)
                                } catch (e: Exception) {
                                    currentPath = toPlay.data
                                }
                        }
                        "com.action.ACTION_CONTROL_NEXT_FROM_UI" -> {
                            val toPlay = getNextSong(mContext, currentPath)
                            if (toPlay != null)
                                try {
                                    playSong(toPlay.data)
                                } catch (e: Exception) {
                                    currentPath = toPlay.data
                                }
                        }
                        "com.action.ACTION_PLAY_PAUSE" -> {
                            if (mMediaPlayer != null) {
                                if (mMediaPlayer!!.isPlaying) {
                                    pausePlayer()
                                } else {
                                    resumePlay(currentPath, currentPosition)
                                }
                            }
                        }
                        "com.action.ACTION_REQUEST_SONG" -> {
                            // Answers a query about the current state with the same
                            // ACTION_CONTROL_PLAY broadcast that playback changes send. It reports
                            // false when no player exists.
                            val playState = Intent("com.action.ACTION_CONTROL_PLAY")
                            playState.putExtra("songPath", currentPath)
                            if (mMediaPlayer != null)
                                playState.putExtra("isPlaying", mMediaPlayer!!.isPlaying)
                            else
                                playState.putExtra("isPlaying", false)
                            mContext.sendBroadcast(playState)
                        }
                        "com.action.ACTION_CONTROL_SEEK" -> {
                            // Because the path is unchanged, playSong takes its same-song branch.
                            // A playing track reloads at the new position through seekToPosition,
                            // and a paused one resumes there through resumePlay, so seeking while
                            // paused also starts playback. For example, progress 30000 restarts at
                            // 30 s.
                            val progress = intent.getIntExtra("progress", -1)
                            if (progress != -1) {
                                currentPosition = progress
                                playSong(currentPath)
                            }
                        }
                        "com.action.ACTION_UPDATE_EQUALIZER" -> {
                            // Applies the current equalizer preferences to the live player right
                            // away.
                            addEqualizerForMedia()
                        }
                    }
                }
            }
        }

        localBroadcastManager.registerReceiver(mControlReceiver, filter)

        // Media keys reach the manifest's MediaButtonIntentReceiver, which Android names as this app's receiver.
        audioManager.registerMediaButtonEventReceiver(ComponentName(mContext, MediaButtonIntentReceiver::class.java))
        // The service is not recreated after the system kills it, so playback does not start again
        // without a new start intent with a path.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        try {
            // The try also absorbs the error from touching mControlReceiver when the service is
            // destroyed before any start command initialized it.
            mContext.unregisterReceiver(mGlobalReceiver)
            localBroadcastManager.unregisterReceiver(mControlReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Effects are released only together with an existing player, and the field is then nulled
        // so later null checks see that no player exists.
        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
            releaseEffects()
            mMediaPlayer = null
        }
        super.onDestroy()
    }

    /**
     * Shows the pause icon, meaning the track is playing, along with the title, artist and album
     * art. uriToBitmap is given a default drawable for missing art. Notifying under the same id
     * updates the foreground notification in place.
     */
    private fun updateNotification(mObj: Song) {
        notificationLayoutExpanded!!.setImageViewResource(R.id.im_play_pause, R.drawable.ic_pause)
        notificationLayoutExpanded!!.setTextViewText(R.id.tv_song, mObj.title)
        notificationLayoutExpanded!!.setTextViewText(R.id.tv_artist, mObj.artistName)
        val u = Utils()
        val bmURI = u.getAlbumArtUri(mObj.albumId)
        val bitmap = u.uriToBitmap(mContext, bmURI, R.drawable.ic_default_song)
        notificationLayoutExpanded!!.setImageViewBitmap(R.id.im_album, bitmap)
        mNotificationManager!!.notify(notificationID, mBuilder!!.build())
    }

    /**
     * For a new path, it rebuilds the player: it updates the notification, resets the position to
     * 0, stops and releases the old player, prepares the new file synchronously, starts playback
     * and attaches listeners. For the current path, it reuses the loaded song. In every case it
     * finishes by broadcasting the state and posting the progress loop.
     */
    private fun playSong(songPath: String) {
        if (currentPath != songPath) {
            updateNotification(SongLoader.getSongFromPath(mContext, songPath))
            //new song chosen, start from the beginning
            currentPosition = 0
            if (mMediaPlayer != null) {
                if (mMediaPlayer!!.isPlaying)
                    mMediaPlayer!!.stop()
                mMediaPlayer!!.release()
            }
            mMediaPlayer = MediaPlayer()
            // Stores the new player's session id, so other parts of the app can read the session
            // that is currently active.
            PreferenceUtils.saveSessionID(mContext, mMediaPlayer!!.audioSessionId)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mAudioSessionId != -1) {
                    mAudioSessionId = mMediaPlayer!!.audioSessionId
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val attributes = AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()
                mMediaPlayer!!.setAudioAttributes(attributes)
            } else {
                mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }

            // setDataSource and prepare can throw. In that case currentPath is not updated, and
            // the exception reaches the caller.
            mMediaPlayer!!.setDataSource(songPath)
            mMediaPlayer!!.prepare()
            mMediaPlayer!!.seekTo(currentPosition)
            mMediaPlayer!!.start()

            mMediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    currentPosition = 0
                    // REPEAT_NULL with shuffle off stops at the end of the track. Any
                    // other mode, or shuffle, asks for the next song through the local receiver.
                    if (PreferenceUtils.getRepeatMode(mContext) != Constants.REPEAT_NULL || PreferenceUtils.hasPlayRandom(mContext))
                        localBroadcastManager.sendBroadcast(Intent("com.action.ACTION_CONTROL_NEXT_FROM_UI"))
                    mContext.sendBroadcast(Intent("com.action.ACTION_COMPLETE_TRACK"))
                }
            })

            mMediaPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer) {
                    PreferenceUtils.setCurrentPlaying(mContext, songPath)
                    addEqualizerForMedia()
                }
            })

            // Set only after the player has started, so a failed load keeps the previous path here
            // unless the caller sets it.
            currentPath = songPath
        } else {
            // After a track ends, currentPosition is 0 and the player has stopped, so this branch
            // calls resumePlay and replays from the start. While playing, seekToPosition reloads
            // and jumps to currentPosition.
            if (mMediaPlayer!!.isPlaying) {
                try {
                    seekToPosition(currentPath)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                try {
                    resumePlay(currentPath, currentPosition)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        val playState = Intent("com.action.ACTION_CONTROL_PLAY")
        if (mMediaPlayer != null)
            playState.putExtra("isPlaying", mMediaPlayer!!.isPlaying)
        else
            playState.putExtra("isPlaying", false)
        playState.putExtra("songPath", currentPath)
        mContext.sendBroadcast(playState)
        // Restarts the progress loop. The runnable sends updates only while the player reports
        // isPlaying.
        updateTimeHandler!!.post(runnableCallback!!)
    }

    /**
     * Resets the existing player to idle, then reloads, synchronously prepares, seeks to
     * mCurrentPosition and starts it. Listeners are attached again because this reuses the same
     * player object. An IOException is printed and swallowed, yet the notification still shows the
     * pause icon, and the broadcast reports the player's real isPlaying value.
     */
    private fun resumePlay(mSongPath: String, mCurrentPosition: Int) {
        mMediaPlayer!!.reset()
        try {
            mMediaPlayer!!.setDataSource(mSongPath)
            mMediaPlayer!!.prepare()
            mMediaPlayer!!.seekTo(mCurrentPosition)
            mMediaPlayer!!.start()
            mMediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    currentPosition = 0
                    if (PreferenceUtils.getRepeatMode(mContext) != Constants.REPEAT_NULL || PreferenceUtils.hasPlayRandom(mContext))
                        localBroadcastManager.sendBroadcast(Intent("com.action.ACTION_CONTROL_NEXT_FROM_UI"))
                    mContext.sendBroadcast(Intent("com.action.ACTION_COMPLETE_TRACK"))
                }
            })

            // add equalizer
            mMediaPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer) {
                    PreferenceUtils.setCurrentPlaying(mContext, mSongPath)
                    addEqualizerForMedia()
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            notificationLayoutExpanded!!.setImageViewResource(R.id.im_play_pause, R.drawable.ic_pause)
            mNotificationManager!!.notify(notificationID, mBuilder!!.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val playState = Intent("com.action.ACTION_CONTROL_PLAY")

        playState.putExtra("songPath", mSongPath)
        if (mMediaPlayer != null)
            playState.putExtra("isPlaying", mMediaPlayer!!.isPlaying)
        else
            playState.putExtra("isPlaying", false)
        mContext.sendBroadcast(playState)
        updateTimeHandler!!.post(runnableCallback!!)
    }

    /**
     * Restarts the current file at the currentPosition field, not at a parameter, through pause,
     * reset, reload and prepare. It posts no progress update itself: playSong, its only caller,
     * posts one afterwards.
     */
    private fun seekToPosition(mSongPath: String) {
        mMediaPlayer!!.pause()
        mMediaPlayer!!.reset()
        try {
            mMediaPlayer!!.setDataSource(mSongPath)
            mMediaPlayer!!.prepare()
            mMediaPlayer!!.seekTo(currentPosition)
            mMediaPlayer!!.start()
            mMediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    currentPosition = 0
                    if (PreferenceUtils.getRepeatMode(mContext) != Constants.REPEAT_NULL || PreferenceUtils.hasPlayRandom(mContext))
                        localBroadcastManager.sendBroadcast(Intent("com.action.ACTION_CONTROL_NEXT_FROM_UI"))
                    mContext.sendBroadcast(Intent("com.action.ACTION_COMPLETE_TRACK"))
                }
            })
            mMediaPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer) {
                    PreferenceUtils.setCurrentPlaying(mContext, mSongPath)
                    addEqualizerForMedia()
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            notificationLayoutExpanded!!.setImageViewResource(R.id.im_play_pause, R.drawable.ic_pause)
            mNotificationManager!!.notify(notificationID, mBuilder!!.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val playState = Intent("com.action.ACTION_CONTROL_PLAY")
        if (mMediaPlayer != null)
            playState.putExtra("isPlaying", mMediaPlayer!!.isPlaying)
        else
            playState.putExtra("isPlaying", false)
        playState.putExtra("songPath", mSongPath)
        mContext.sendBroadcast(playState)
    }

    /**
     * Saves the position before pausing, so resumePlay can later restart from that point. The !!
     * on pause relies on callers checking for a player first, which both receivers do. Removing
     * the callback stops any pending progress tick.
     */
    fun pausePlayer() {
        if (mMediaPlayer != null)
            currentPosition = mMediaPlayer!!.currentPosition
        mContext.sendBroadcast(Intent("com.action.ACTION_MEDIA_PAUSED"))
        mMediaPlayer!!.pause()
        try {
            notificationLayoutExpanded!!.setImageViewResource(R.id.im_play_pause, R.drawable.ic_play)
            mNotificationManager!!.notify(notificationID, mBuilder!!.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        updateTimeHandler!!.removeCallbacks(runnableCallback!!)
    }

    /**
     * Releases the effects that addEqualizerForMedia made, if it made any.
     */
    private fun releaseEffects() {
        if (::mEqualizer.isInitialized) mEqualizer.release()
        if (::mBassBoost.isInitialized) mBassBoost.release()
        if (::mPresetReverb.isInitialized) mPresetReverb.release()
    }

    /**
     * Called by the UPDATE_EQUALIZER action and by the prepared listeners. In the enabled branch,
     * each effect has its own try, so a failure in one does not keep the others from being set up.
     */
    fun addEqualizerForMedia() {
        // When the equalizer preference is off, the three effects are still created on the current
        // session but disabled, so effects from earlier settings do not stay active. The effects
        // of the call before are released first.
        releaseEffects()
        if (PreferenceUtils.getEqualizerEnabled(mContext)) {
            try {
                var audioSessionId = mMediaPlayer!!.audioSessionId
                mEqualizer = Equalizer(0, audioSessionId)
                mEqualizer.setEnabled(true)
                val levels = getLevelBandByPreset(PreferenceUtils.getEqualizerPos(mContext))
                // Sets exactly five bands with the levels from getLevelBandByPreset. On a device
                // with fewer bands, setBandLevel throws, and the catch leaves the equalizer
                // enabled with only the earlier bands changed.
                for (i in 0..4)
                    mEqualizer.setBandLevel(i.toShort(), levels[i])

            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                var audioSessionId = mMediaPlayer!!.audioSessionId
                mBassBoost = BassBoost(0, audioSessionId)
                // Strength is changed only when the device supports it. Otherwise the boost is
                // created but left as it comes.
                if (mBassBoost.strengthSupported) {
                    mBassBoost.setEnabled(true)
                    if (PreferenceUtils.getEqualizerEnabled(mContext)) {
                        val level = PreferenceUtils.getBassBoostLevel(mContext)
                        // Builds the settings from the current properties string, so only the
                        // strength changes. For example, level 10 gives 10 × 52.63158 = 526.3,
                        // which truncates to 526.
                        val bassboostSetting = BassBoost.Settings(mBassBoost.properties.toString())
                        bassboostSetting.strength = (level * 52.63158f).toInt().toShort()
                        mBassBoost.properties = bassboostSetting
                    } else {
                        val bassboostSetting = BassBoost.Settings(mBassBoost.properties.toString())
                        bassboostSetting.strength = 0
                        mBassBoost.properties = bassboostSetting
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Read outside the try, so a failure while creating the reverb does not affect reading
            // this preference.
            val level = PreferenceUtils.getReverbLevel(mContext)
            try {
                var audioSessionId = mMediaPlayer!!.audioSessionId
                mPresetReverb = PresetReverb(0, audioSessionId)
                mPresetReverb.setEnabled(true)
                if (PreferenceUtils.getEqualizerEnabled(mContext)) {
                    // Integer division scales the level down to a preset number. Level 10 gives 60
                    // / 19 = 3, and level 19 gives 6.
                    mPresetReverb.preset = (level * 6 / 19).toShort()
                } else {
                    mPresetReverb.preset = PresetReverb.PRESET_NONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            // A single try covers all three effects here, so if one constructor throws, the
            // effects after it are not created.
            try {
                var audioSessionId = mMediaPlayer!!.audioSessionId
                mEqualizer = Equalizer(0, audioSessionId)
                mEqualizer.setEnabled(false)

                audioSessionId = mMediaPlayer!!.audioSessionId
                mBassBoost = BassBoost(0, audioSessionId)
                if (mBassBoost.strengthSupported) {
                    mBassBoost.setEnabled(false)
                }

                audioSessionId = mMediaPlayer!!.audioSessionId
                mPresetReverb = PresetReverb(0, audioSessionId)
                mPresetReverb.setEnabled(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    /**
     * Reads five band levels by applying preset pos to a temporary equalizer. If anything throws,
     * such as an invalid preset number, it discards any partial result and returns the five saved
     * band preferences instead. Both paths return five entries. The temporary equalizer is
     * released either way, and the null-safe call skips release when the constructor itself
     * failed.
     */
    private fun getLevelBandByPreset(pos: Int): ArrayList<Short> {
        val tmpList = ArrayList<Short>()
        var tmpEqualizer: Equalizer? = null
        try {
            tmpEqualizer = Equalizer(0, 0)
            tmpEqualizer.usePreset(pos.toShort())
            for (i in 0..4) {
                tmpList.add(tmpEqualizer.getBandLevel(i.toShort()))
            }
        } catch (e: Exception) {
            tmpList.clear()
            tmpList.add((PreferenceUtils.getBand1(mContext)).toShort())
            tmpList.add((PreferenceUtils.getBand2(mContext)).toShort())
            tmpList.add((PreferenceUtils.getBand3(mContext)).toShort())
            tmpList.add((PreferenceUtils.getBand4(mContext)).toShort())
            tmpList.add((PreferenceUtils.getBand5(mContext)).toShort())

        }
        tmpEqualizer?.release()

        return tmpList
    }
}
