/*
 * Lists playlists with a thumbnail, a name, a song count and a menu button. A tap on the row and a
 * tap on the menu button go to separate listener methods, each with the Playlist and its current
 * adapter position. Thumbnails load asynchronously through Universal Image Loader. A song
 * placeholder shows while a thumbnail loads, and a playlist image replaces it if loading fails.
 * updateData replaces the backing list in place and dispatches a DiffUtil result, following the
 * same order as the folder list.
 */
package com.os.musicplayer.os12.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.callbacks.diffutils.PlaylistCallbacks
import com.os.musicplayer.os12.listeners.PlaylistAdapterListener
import com.os.musicplayer.os12.objects.Playlist
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.CornerImageView
import com.os.musicplayer.os12.widgets.TVCustom

class PlaylistAdapter(val mContext: Context, internal val mPlaylistLst: ArrayList<Playlist>, val mListener: PlaylistAdapterListener) : RecyclerView.Adapter<PlaylistAdapter.ViewHolder>() {


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val im_playlist: CornerImageView = itemView.findViewById(R.id.im_playlist)
        val im_more: ImageView = itemView.findViewById(R.id.im_more)
        val tv_playlist_name: TVCustom = itemView.findViewById(R.id.tv_playlist_name)
        val tv_song_count: TVCustom = itemView.findViewById(R.id.tv_song_count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false)
        val holder = ViewHolder(view)
        // This listener is attached once per holder at creation, not on every bind, and it
        // resolves the playlist from adapterPosition at tap time.
        holder.itemView.setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Ignore repeated taps for a short moment
            it.isEnabled = false
            Handler().postDelayed({ it.isEnabled = true }, 300)
            val playlist = mPlaylistLst[holder.adapterPosition]
            // The position is read again here. The click runs on the UI thread, so it has the same
            // value used to fetch the playlist on the line above.
            mListener.onPlaylistClicked(playlist, holder.adapterPosition)
        }

        // The menu button turns off the whole row view, not the button, for 300 ms, so row taps
        // are also held off during that time.
        holder.im_more.setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            holder.itemView.isEnabled = false
            Handler().postDelayed({ holder.itemView.isEnabled = true }, 300)
            val playlist = mPlaylistLst[holder.adapterPosition]
            mListener.onPlaylistMenuClicked(playlist, holder.adapterPosition)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return mPlaylistLst.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val playlist = mPlaylistLst[position]
        holder.tv_playlist_name.text = playlist.name
        // 0 and 1 use the singular string. For example, songCount 1 shows "1 " plus R.string.song,
        // and 2 shows "2 " plus R.string.songs.
        if (playlist.songCount <= 1) {
            holder.tv_song_count.text = "${playlist.songCount} " + mContext.getString(R.string.song)
        } else {
            holder.tv_song_count.text = "${playlist.songCount} " + mContext.getString(R.string.songs)
        }

        // The dark-mode preference sets the name color and also tints the menu icon with the
        // matching accent color.
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            holder.tv_playlist_name.setTextColor(Color.WHITE)
            holder.im_more.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentNight))
        } else {
            holder.tv_playlist_name.setTextColor(Color.BLACK)
            holder.im_more.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent))
        }

        // A new options object is built on each bind. resetViewBeforeLoading clears a recycled
        // row's old thumbnail before the placeholder shows. cacheInMemory keeps decoded bitmaps
        // for rows that are bound again. The fade-in lasts 400 ms.
        ImageLoader.getInstance()
                .displayImage(playlist.thumbUri,
                        holder.im_playlist,
                        DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .showImageOnLoading(R.drawable.ic_default_song)
                                .resetViewBeforeLoading(true)
                                .displayer(FadeInBitmapDisplayer(400))
                                .build(),
                        object : SimpleImageLoadingListener() {
                            // The loaded bitmap is set directly on the view. The view may be null,
                            // so the cast and the call are both null-safe.
                            override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                                (view as ImageView?)?.setImageBitmap(loadedImage)
                            }

                            // On failure, the playlist drawable is shown instead of the song
                            // drawable used while loading.
                            override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                                (view as ImageView?)?.setImageResource(R.drawable.ic_default_playlist)
                            }

                        })
    }

    /**
     * The diff is computed against the old contents before they are cleared. The updates are
     * dispatched after the list holds the new items, so the counts agree.
     */
    fun updateData(mNewLst: ArrayList<Playlist>) {
        val diffResult = DiffUtil.calculateDiff(PlaylistCallbacks(mPlaylistLst, mNewLst))
        mPlaylistLst.clear()
        mPlaylistLst.addAll(mNewLst)
        diffResult.dispatchUpdatesTo(this)
    }
}
