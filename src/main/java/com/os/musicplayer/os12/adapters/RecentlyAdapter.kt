/*
 * Lists songs with title, artist and album art, and passes the tapped song and its position to the
 * SongPickerListener. The artwork view and the whole row each have a click listener, and both
 * report the same song and position and disable the row for 300 ms. Album art is loaded
 * asynchronously through Universal Image Loader from the media store's album-art URI. updateData
 * swaps in a new list and lets DiffUtil animate only the rows that differ.
 */
package com.os.musicplayer.os12.adapters

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.callbacks.diffutils.RecentlyCallback
import com.os.musicplayer.os12.listeners.SongPickerListener
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.CornerImageView
import com.os.musicplayer.os12.widgets.TVCustom

class RecentlyAdapter(val mContext: Context, val mLst: ArrayList<Song>,
                     val mListener: SongPickerListener)
    : RecyclerView.Adapter<RecentlyAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recently, parent, false))
        // Artwork taps are reported here as well as row taps, so either area selects the song.
        holder.imBackground.setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Block repeated taps for a short moment
            holder.itemView.isEnabled = false
            Handler().postDelayed({
                holder.itemView.isEnabled = true
            }, 300L)
            mListener.onSongClicked(mLst[holder.adapterPosition], holder.adapterPosition)
        }
        holder.itemView.setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            holder.itemView.isEnabled = false
            Handler().postDelayed({
                holder.itemView.isEnabled = true
            }, 300L)
            mListener.onSongClicked(mLst[holder.adapterPosition], holder.adapterPosition)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return mLst.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val song = mLst[position]
        // The dark-mode preference is read on every bind, so rows bound after it changes pick up
        // the new text color.
        if (PreferenceUtils.isEnableDarkMode(mContext)){
            holder.tvSongName.setTextColor(Color.WHITE)
        }else{
            holder.tvSongName.setTextColor(Color.BLACK)
        }
        holder.tvSongName.text = song.title
        holder.tvArtist.text = song.artistName
        val sArtworkUri = Uri.parse("content://media/external/audio/albumart")
        val albumArtUri = ContentUris.withAppendedId(sArtworkUri, song.albumId)
        // resetViewBeforeLoading clears a recycled view, so it does not keep the previous song's
        // artwork while the placeholder shows. The 400 ms fade runs when the bitmap arrives.
        ImageLoader.getInstance().displayImage(
            albumArtUri.toString(),
            holder.imBackground,
            DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_default_song)
                .resetViewBeforeLoading(true)
                .displayer(FadeInBitmapDisplayer(400))
                .build(),
            object : SimpleImageLoadingListener() {
                override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                    (view as ImageView?)?.setImageBitmap(loadedImage)
                }

                // On any load failure the view falls back to the default song drawable that also
                // serves as the loading placeholder.
                override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                    (view as ImageView?)?.setImageResource(R.drawable.ic_default_song)
                }
            })
    }

    fun updateData(mNewLst: ArrayList<Song>){
        // The diff is computed before mLst is cleared, because the callback compares the old
        // contents with mNewLst. Dispatching comes after the swap, so rows that the adapter
        // rebinds read the new items.
        val diffResult = DiffUtil.calculateDiff(RecentlyCallback(mLst, mNewLst))
        mLst.clear()
        mLst.addAll(mNewLst)
        diffResult.dispatchUpdatesTo(this)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val imBackground: CornerImageView = itemView.findViewById(R.id.im_background)
        val tvSongName: TVCustom = itemView.findViewById(R.id.tv_song_name)
        val tvArtist: TVCustom = itemView.findViewById(R.id.tv_artist)
    }
}
