/*
 * Shows songs as rows of title, artist and album art, with the title coloured for the dark or
 * light theme. A tapped song and its position are passed to the SongPickerListener. The click
 * listener is set once per holder in onCreateViewHolder and reads the holder's current adapter
 * position at tap time, so it stays correct after updateData moves rows. updateData replaces the
 * list contents and lets DiffUtil, through SongCallbacks, send only the row changes.
 */
package com.os.musicplayer.os12.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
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
import com.os.musicplayer.os12.callbacks.diffutils.SongCallbacks
import com.os.musicplayer.os12.listeners.SongPickerListener
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.CornerImageView
import com.os.musicplayer.os12.widgets.TVCustom

class SongSearchAdapter(private val mContext: Context, private var mLst: ArrayList<Song>, private val mListener: SongPickerListener) : RecyclerView.Adapter<SongSearchAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false)
        val holder = ViewHolder(v)
        holder.itemView.setOnClickListener {
            // NO_POSITION means the holder is not currently tied to a row, for example while its
            // row is being removed, so the tap is dropped instead of indexing mLst.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Briefly disable the row to ignore rapid repeated taps
            holder.itemView.isEnabled = false
            // The row stays disabled for 300 ms before it accepts taps again.
            Handler().postDelayed({ holder.itemView.isEnabled = true }, 300)
            mListener.onSongClicked(mLst[holder.adapterPosition], holder.adapterPosition)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return mLst.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val song = mLst[position]
        holder.tvSongName.text = song.title
        holder.tvArtist.text = song.artistName
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            holder.tvSongName.setTextColor(Color.WHITE)
        } else {
            holder.tvSongName.setTextColor(Color.BLACK)
        }
        // The recycled image is cleared, the default icon shows while loading and on failure, and
        // the loaded art fades in over 400 ms.
        ImageLoader.getInstance().displayImage(Utils().getAlbumArtUri(song.albumId).toString(), holder.imArtist, DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_default_song).resetViewBeforeLoading(true)
                .displayer(FadeInBitmapDisplayer(400)).build(), object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                (view as ImageView?)?.setImageBitmap(loadedImage)
            }

            override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                (view as ImageView?)?.setImageResource(R.drawable.ic_default_song)
            }
        })
    }

    /**
     * Finds the row's views once per inflated item so binds reuse them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imArtist: CornerImageView = itemView.findViewById(R.id.im_artist)
        val tvSongName: TVCustom = itemView.findViewById(R.id.tv_song_name)
        val tvArtist: TVCustom = itemView.findViewById(R.id.tv_artist)
    }

    fun updateData(mNewLst: ArrayList<Song>) {
        val callback = SongCallbacks(mLst,mNewLst)
        // The diff is calculated while mLst still holds the old songs, before the clear below.
        val result = DiffUtil.calculateDiff(callback)
        // mLst is the list object passed to the constructor, so the caller's list is changed in
        // place rather than replaced.
        mLst.clear()
        mLst.addAll(mNewLst)
        // Dispatching after the swap lets the notified rows bind from the new contents.
        result.dispatchUpdatesTo(this)
    }
}
