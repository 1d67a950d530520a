/*
 * Shows a list of Song rows in a RecyclerView, each with title, artist and album art, and passes
 * taps and long presses to a SongPickerListener with the song and its position. The adapter reads
 * from mLst, which is the same list passed to the constructor. updateData changes that list in
 * place and lets DiffUtil tell the RecyclerView which rows changed. Theme colours are chosen on
 * every bind from the dark-mode preference, so rows bound after that setting changes get the new
 * colours.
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
import com.os.musicplayer.os12.callbacks.diffutils.SongCallbacks
import com.os.musicplayer.os12.listeners.SongPickerListener
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.CornerImageView
import com.os.musicplayer.os12.widgets.TVCustom

class SongAdapter(private val mContext: Context, private var mLst: ArrayList<Song>, private val mListener: SongPickerListener) : RecyclerView.Adapter<SongAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imArtist: CornerImageView = itemView.findViewById(R.id.im_artist)
        val tvSongName: TVCustom = itemView.findViewById(R.id.tv_song_name)
        val tvArtist: TVCustom = itemView.findViewById(R.id.tv_artist)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_song,parent,false))
        // Listeners are set once per holder, not on every bind, so the row is read from
        // adapterPosition when the tap happens. That value is NO_POSITION (-1) while the row is
        // being removed or before layout settles, and the tap is then dropped.
        holder.itemView.setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // The row is disabled for 300 ms so a quick double tap calls onSongClicked only once;
            // the Handler posts to the looper of the thread handling the click.
            holder.itemView.isEnabled = false
            Handler().postDelayed({ holder.itemView.isEnabled = true }, 300)
            mListener.onSongClicked(mLst[holder.adapterPosition], holder.adapterPosition)
        }
        // Returning true marks the long press as handled, including when it is dropped for
        // NO_POSITION, so no ordinary click follows it.
        holder.itemView.setOnLongClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnLongClickListener true
            holder.itemView.isEnabled = false
            Handler().postDelayed({ holder.itemView.isEnabled = true }, 300)
            mListener.onSongLongClicked(mLst[holder.adapterPosition],holder.adapterPosition)
            return@setOnLongClickListener true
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
        // Both branches set every colour because a recycled holder keeps whatever colours its last
        // bind gave it.
        if (PreferenceUtils.isEnableDarkMode(mContext)){
            holder.tvSongName.setTextColor(Color.WHITE)
            holder.tvArtist.setTextColor(ContextCompat.getColor(mContext,R.color.colorNormalNight))
        }else{
            holder.tvSongName.setTextColor(Color.BLACK)
            holder.tvArtist.setTextColor(ContextCompat.getColor(mContext,R.color.colorNormalLight))
        }
        // resetViewBeforeLoading clears art left over from the holder's previous song.
        // cacheInMemory lets rows scrolled back into view reuse decoded bitmaps. A failed load,
        // such as an album with no art, falls back to ic_default_song.
        ImageLoader.getInstance().displayImage(Utils().getAlbumArtUri(song.albumId).toString(),
                holder.imArtist,
                DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .showImageOnLoading(0)
                        .resetViewBeforeLoading(true)
                        .displayer(FadeInBitmapDisplayer(400))
                        .build(),object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                (view as ImageView?)?.setImageBitmap(loadedImage)
            }
            override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                (view as ImageView?)?.setImageResource(R.drawable.ic_default_song)
            }
        })

    }
    fun updateData(mNewLst : ArrayList<Song>){
        // The diff is computed while mLst still holds the old contents, because calculateDiff runs
        // synchronously here and the list is cleared just after.
        val diffResult = DiffUtil.calculateDiff(SongCallbacks(mLst, mNewLst))
        mLst.clear()
        mLst.addAll(mNewLst)
        // Updates are dispatched after the swap, so the notify calls reach a RecyclerView whose
        // getItemCount and onBindViewHolder already see the new list.
        diffResult.dispatchUpdatesTo(this)
    }
}
