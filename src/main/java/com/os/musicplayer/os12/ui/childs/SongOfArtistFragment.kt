/*
 * Shows one artist's page, with name, song and album counts, artwork and song list, and starts
 * playback of that artist's songs in MusicService. getInstance puts the artist ID in the
 * arguments, onCreate reads it back, onCreateView binds the views and onViewCreated attaches the
 * click listeners. onResume then loads all data through declareUI, and does so again on every
 * resume. A row tap, Play or Shuffle either starts MusicService with type, special and path extras
 * or sends those same extras to the running service as a local broadcast. An artist with no songs
 * makes the fragment request closing through a back-pressed broadcast.
 */
package com.os.musicplayer.os12.ui.childs

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.adapters.SimpleSongAdapter
import com.os.musicplayer.os12.listeners.SongPickerListener
import com.os.musicplayer.os12.loaders.SongLoader
import com.os.musicplayer.os12.objects.ArtistObject
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.utils.Constants
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.CornerImageView
import com.os.musicplayer.os12.widgets.TVCustom
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList
import java.util.Random

class SongOfArtistFragment : Fragment(), View.OnClickListener {
    private lateinit var mContext: Context
    /**
     * Read from the arguments in onCreate; it is 0 when the key is absent.
     */
    private var mArtistID: Long = 0
    private lateinit var layout_back: LinearLayout
    private lateinit var layoutPlay: LinearLayout
    private lateinit var layoutShuffle: LinearLayout
    private lateinit var im_artist: CornerImageView
    private lateinit var tv_artist_name: TVCustom
    private lateinit var tv_album_number: TVCustom
    private lateinit var tv_song_number: TVCustom
    private lateinit var av_progress_view: AVLoadingIndicatorView
    private lateinit var tv_no_song: TVCustom
    private lateinit var rv_songs: RecyclerView
    /**
     * Null until declareUI runs. It stays null when the lookup finds no artist, and then only a
     * toast is shown.
     */
    private var mArtistObj: ArtistObject? = null
    /**
     * This list instance is handed to the adapter, and Play and Shuffle pick their song from it,
     * so both do nothing while it is empty.
     */
    private lateinit var mLst:ArrayList<Song>
    private lateinit var mAdapter: SimpleSongAdapter
    /**
     * Builds a new fragment rather than returning this one. The ID travels in the arguments bundle
     * under "artistID", so onCreate can read it back, including when the system recreates the
     * fragment.
     */
    fun getInstance(mArtistID: Long): SongOfArtistFragment {
        val fragment = SongOfArtistFragment()
        val bundle = Bundle()
        bundle.putLong("artistID", mArtistID)
        fragment.arguments = bundle
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLst= arrayListOf<Song>()
        // The application context outlives the activity and is used for every loader, broadcast
        // and service start below. Each !! throws if the fragment is detached or was created
        // without arguments.
        mContext = activity!!.applicationContext
        mArtistID = arguments!!.getLong("artistID", 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
// Inflate the layout for this fragment
        val v: View = inflater.inflate(R.layout.fragment_song_of_artist, container, false)
        initUI(v)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached only after onCreateView has run initUI; any earlier, the lateinit
        // view fields would still be unset.
        initAction()
    }

    private fun initUI(v: View) {
        layout_back = v.findViewById(R.id.layout_back)
        im_artist = v.findViewById(R.id.im_artist)
        tv_artist_name = v.findViewById(R.id.tv_artist_name)
        tv_album_number = v.findViewById(R.id.tv_album_number)
        tv_song_number = v.findViewById(R.id.tv_song_number)
        av_progress_view = v.findViewById(R.id.av_progress_view)
        tv_no_song = v.findViewById(R.id.tv_no_song)
        rv_songs = v.findViewById(R.id.rv_songs)
        layoutPlay = v.findViewById(R.id.layout_play)
        layoutShuffle = v.findViewById(R.id.layout_shuffle)
    }

    /**
     * Rebuilds the whole screen. Because onResume calls it each time, every resume creates a new
     * adapter and reloads the songs.
     */
    @SuppressLint("SetTextI18n")
    private fun declareUI() {
        val mUtils = Utils()
        mArtistObj = mUtils.getArtistFromArtistID(mContext, mArtistID)
        if (mArtistObj != null) {
            tv_artist_name.text = mArtistObj!!.artistName
            // Counts below 2 use the singular string, so 0 and 1 both get R.string.song, while a
            // count of 3 gets R.string.songs.
            if (mArtistObj!!.songCount < 2) tv_song_number.text =
                mArtistObj!!.songCount.toString() + " " + mContext.getString(
                    R.string.song
                ) else tv_song_number.text =
                mArtistObj!!.songCount.toString() + " " + mContext.getString(R.string.songs)
            // The album count comes from a separate query and follows the same below-2 singular
            // rule.
            val mAlbumCount = Utils().getCountOfAlbumByArtist(mContext, mArtistID)
            if (mAlbumCount < 2) tv_album_number.text =
                mAlbumCount.toString() + " " + mContext.getString(
                    R.string.album
                ) else tv_album_number.text =
                mAlbumCount.toString() + " " + mContext.getString(R.string.albums)
            // Shows the default song icon while loading, clears the view first, fades the image in
            // over 400 ms and keeps results in the memory cache.
            val options =
                DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.ic_default_song)
                    .resetViewBeforeLoading(true).displayer(FadeInBitmapDisplayer(400)).build()
            val imageLoader = ImageLoader.getInstance()
            // The artist picture is the album art for the artist object's albumID; if loading
            // fails, the listener falls back to the default icon.
            imageLoader.displayImage(Utils().getAlbumArtUri(
                mArtistObj!!.albumID
            ).toString(), im_artist, options,
                object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(
                        imageUri: String,
                        view: View?,
                        loadedImage: Bitmap
                    ) {
                        (view as ImageView?)?.setImageBitmap(loadedImage)
                    }

                    override fun onLoadingFailed(
                        imageUri: String,
                        view: View?,
                        failReason: FailReason
                    ) {
                        (view as ImageView?)?.setImageResource(
                            R.drawable.ic_default_song
                        )
                    }
                })
            // A tap plays the chosen song within this artist's songs, and a long press does
            // nothing.
            mAdapter = SimpleSongAdapter(mContext, mLst, object : SongPickerListener {
                override fun onSongClicked(mObj: Song, pos: Int) {
                    val mUtils = Utils()
                    // Start the music service with this artist's songs, or hand the song to the running one
                    if (!mUtils.isMyServiceRunning(mContext, MusicService::class.java)) {
                        val mIntent = Intent(mContext, MusicService::class.java)
                        mIntent.putExtra("type", Constants.TYPE_ARTIST)
                        // TYPE_ARTIST with the artist ID as "special" tells the service which song list
                        // to play from; "path" picks the starting song.
                        mIntent.putExtra("special", mArtistID)
                        mIntent.putExtra("path", mObj.data)
                        mContext.startService(mIntent)
                    } else {
                        // When the service is already running, the song goes to it as a local
                        // broadcast with the same extras as the start intent.
                        val mIntent = Intent("com.action.ACTION_CONTROL_NEXT")
                        mIntent.putExtra("type", Constants.TYPE_ARTIST)
                        mIntent.putExtra("special", mArtistID)
                        mIntent.putExtra("path", mObj.data)
                        mIntent.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent)
                    }
                }

                override fun onSongLongClicked(mObj: Song, pos: Int) {}
            })
            rv_songs.setLayoutManager(
                LinearLayoutManager(
                    mContext,
                    RecyclerView.VERTICAL, false
                )
            )
            rv_songs.setAdapter(mAdapter)
            // The songs are queried on the calling thread, so the progress indicator is hidden
            // only after they have been handed to the adapter.
            mAdapter.updateData(SongLoader.getSongsOfArtist(mContext, mArtistID))
            av_progress_view.hide()
            // With no songs, the fragment asks to be closed with a global broadcast, the same one
            // the back button sends.
            if (mAdapter.itemCount == 0) mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
        } else Toast.makeText(
            mContext,
            getString(R.string.error_when_retrieve_data),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun initAction() {
        layout_back.setOnClickListener(this)
        layoutPlay.setOnClickListener(this)
        layoutShuffle.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // view!! throws on a null view; ids other than the three below fall through with no
        // action.
        when (view!!.id) {
            R.id.layout_back -> mContext.sendBroadcast(Intent("com.action.ACTION_ON_BACK_PRESSED"))
            // Play always starts from the first song in mLst and leaves the random-play preference
            // as it is.
            R.id.layout_play -> if (mLst.size > 0) {
                val mSong = mLst[0]
                val mUtils = Utils()
                // Start the music service with this artist's songs, or hand the song to the running one
                if (!mUtils.isMyServiceRunning(mContext, MusicService::class.java)) {
                    val mIntent = Intent(mContext, MusicService::class.java)
                    mIntent.putExtra("path", mSong.data)
                    mIntent.putExtra("type", Constants.TYPE_ARTIST)
                    mIntent.putExtra("special", mArtistID)
                    mContext.startService(mIntent)
                } else {
                    // Carries the same keys as the start intent, in a different order; only the
                    // keys matter to the receiver.
                    val mIntent = Intent("com.action.ACTION_CONTROL_NEXT")
                    mIntent.putExtra("type", Constants.TYPE_ARTIST)
                    mIntent.putExtra("special", mArtistID)
                    mIntent.putExtra("path", mSong.data)
                    mIntent.setClassName(mContext, MusicService::class.java.name)
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent)
                }
            }
            R.id.layout_shuffle -> {
                // Random play is switched on before a song is chosen, even when the list turns out
                // to be empty.
                PreferenceUtils.setPlayRandom(mContext, true)
                if (mLst.size > 0) {
                    val mRandom = Random()
                    // nextInt(size) returns an index from 0 to size-1, so with five songs the
                    // index is 0 to 4 and any of them can be the starting song.
                    val mSong = mLst[mRandom.nextInt(mLst.size)]
                    val mUtils = Utils()
                    // Start the music service with this artist's songs, or hand the song to the running one
                    if (!mUtils.isMyServiceRunning(mContext, MusicService::class.java)) {
                        val mIntent = Intent(mContext, MusicService::class.java)
                        mIntent.putExtra("type", Constants.TYPE_ARTIST)
                        mIntent.putExtra("special", mArtistID)
                        mIntent.putExtra("path", mSong.data)
                        mContext.startService(mIntent)
                    } else {
                        val mIntent = Intent("com.action.ACTION_CONTROL_NEXT")
                        mIntent.putExtra("type", Constants.TYPE_ARTIST)
                        mIntent.putExtra("special", mArtistID)
                        mIntent.putExtra("path", mSong.data)
                        mIntent.setClassName(mContext, MusicService::class.java.name)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent)
                    }
                }
            }
        }
    }

    override fun onResume() {
        // Exceptions from loading are printed and swallowed so the screen stays up. declareUI runs
        // before super.onResume.
        try {
            declareUI()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onResume()
    }
}
