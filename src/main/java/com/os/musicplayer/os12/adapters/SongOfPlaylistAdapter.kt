/*
 * Lists the songs of a playlist in a RecyclerView, each row with title, artist, album art and a
 * remove button, and reports row taps and remove taps to a SongOfCreatePlaylistAdapterListener by
 * position only. The listener must look the song up itself and carry out the removal. The adapter
 * changes its rows through updateData, which copies a new list into mLst in place and diffs it
 * against the old contents. mContext, mLst and mListener are public properties, so code outside
 * the adapter can reach the same list the rows are drawn from.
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
import com.os.musicplayer.os12.listeners.SongOfCreatePlaylistAdapterListener
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.TVCustom

class SongOfPlaylistAdapter(val mContext: Context, var mLst: ArrayList<Song>, val mListener: SongOfCreatePlaylistAdapterListener) : RecyclerView.Adapter<SongOfPlaylistAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imArtist: ImageView = itemView.findViewById(R.id.im_artist)
        val imRemove: ImageView = itemView.findViewById(R.id.im_remove)
        val tvSongName: TVCustom = itemView.findViewById(R.id.tv_song_name)
        val tvArtist: TVCustom = itemView.findViewById(R.id.tv_artist)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_song_playlist,parent,false))
        // Listeners are attached once when the holder is created, and the position is read at tap
        // time because the holder is reused for other rows.
        holder.itemView.setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Disabling the row for 300 ms keeps a double tap from reporting the same position
            // twice.
            holder.itemView.isEnabled = false
            Handler().postDelayed({ holder.itemView.isEnabled = true }, 300)
            mListener.onSongClicked(holder.adapterPosition)
        }
        holder.imRemove.setOnClickListener {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) while a removal animation runs;
            // the tap is then dropped.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Only the remove icon is disabled, not the whole row, so two quick remove taps on one
            // holder report a single removal while the row itself stays tappable.
            holder.imRemove.isEnabled = false
            Handler().postDelayed({ holder.imRemove.isEnabled = true }, 300)
            mListener.onRemoveClicked(holder.adapterPosition)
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
        // The remove icon is tinted with the accent colour of the current theme. Each branch sets
        // all three colours, since recycled holders keep the colours from their previous bind.
        if (PreferenceUtils.isEnableDarkMode(mContext)){
            holder.tvSongName.setTextColor(Color.WHITE)
            holder.tvArtist.setTextColor(ContextCompat.getColor(mContext,R.color.colorNormalNight))
            holder.imRemove.setColorFilter(ContextCompat.getColor(mContext,R.color.colorAccentNight))
        }else{
            holder.tvSongName.setTextColor(Color.BLACK)
            holder.tvArtist.setTextColor(ContextCompat.getColor(mContext,R.color.colorNormalLight))
            holder.imRemove.setColorFilter(ContextCompat.getColor(mContext,R.color.colorAccent))
        }
        // The default song icon shows while the art loads and again if loading fails.
        // resetViewBeforeLoading first clears any art from the holder's previous song, and a
        // loaded bitmap fades in over 400 ms.
        ImageLoader.getInstance().displayImage(Utils().getAlbumArtUri(song.albumId).toString(),
                holder.imArtist,
                DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .showImageOnLoading(R.drawable.ic_default_song)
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
        // Suppose the old list is [A, B, C] and the new one is [A, C], and SongCallbacks treats A,
        // B and C as distinct items. The diff then holds one removal at position 1. mLst is
        // overwritten in place and the diff is dispatched, so only row 1 animates out.
        val diffResult = DiffUtil.calculateDiff(SongCallbacks(mLst, mNewLst))
        mLst.clear()
        mLst.addAll(mNewLst)
        diffResult.dispatchUpdatesTo(this)
    }



}
