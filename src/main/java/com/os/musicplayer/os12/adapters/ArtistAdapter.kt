/*
 * Shows artists as rows with name, song count and cover art, and reports taps to an
 * ArtistAdapterListener. Each bind writes the name, a singular or plural count label and a
 * dark-mode text color, then loads the art of the artist's album through the shared ImageLoader.
 * updateData diffs the current list against a new one with ArtistCallbacks, refills the same list
 * in place and dispatches only the changed positions.
 */
package com.os.musicplayer.os12.adapters

import android.annotation.SuppressLint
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
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.callbacks.diffutils.ArtistCallbacks
import com.os.musicplayer.os12.listeners.ArtistAdapterListener
import com.os.musicplayer.os12.objects.ArtistObject
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.TVCustom

class ArtistAdapter(private val mContext: Context, internal val mArtistList: ArrayList<ArtistObject>, internal val mListener: ArtistAdapterListener) : RecyclerView.Adapter<ArtistAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // params without attaching it yet.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_artist, parent, false)
        val holder = ViewHolder(view)
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                // The listener is called before the row is disabled, so the first tap always goes
                // through and repeats within 300 ms are dropped.
                mListener.onArtistClicked(mArtistList[holder.adapterPosition])

                // Briefly disable the item so repeated taps are ignored
                holder.itemView.isEnabled = false
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        holder.itemView.isEnabled = true
                    }
                }, 300)
            }
        })
        return holder
    }

    override fun getItemCount(): Int {
        return mArtistList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val artistObject = mArtistList[position]

        holder.tvArtistName.text = artistObject.artistName

        // The singular label covers counts below 2: 0 gives "0 song", 1 gives "1 song", and 5
        // gives "5 songs".
        if (artistObject.songCount < 2) {
            holder.tvCountOfSong.text = artistObject.songCount.toString() + " " + mContext.getString(R.string.song)
        } else {
            holder.tvCountOfSong.text = artistObject.songCount.toString() + " " + mContext.getString(R.string.songs)
        }

        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            holder.tvArtistName.setTextColor(Color.WHITE)
        } else {
            holder.tvArtistName.setTextColor(Color.BLACK)
        }

        // The default artist image shows while loading and is also the failure fallback, so the
        // circle is never blank. Resetting clears art from the recycled row.
        val displayOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_default_artist)
                .resetViewBeforeLoading(true)
                .displayer(FadeInBitmapDisplayer(400))
                .build()

        // Art is looked up by the artist's albumID, so an artist shows the cover of that album.
        ImageLoader.getInstance().displayImage(Utils().getAlbumArtUri(artistObject.albumID).toString(), holder.imArtist, displayOptions, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                (view as ImageView?)?.setImageBitmap(loadedImage)
            }

            override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                (view as ImageView?)?.setImageResource(R.drawable.ic_default_artist)
            }
        })

    }

    fun updateData(mNewLst: ArrayList<ArtistObject>) {
        // The diff has to be computed before clear(), because ArtistCallbacks is handed this same
        // list object and would otherwise compare against an emptied list.
        val result = DiffUtil.calculateDiff(ArtistCallbacks(mArtistList, mNewLst))
        mArtistList.clear()
        mArtistList.addAll(mNewLst)
        // Dispatching after the list is refilled means any rebind triggered by the update reads
        // the new items.
        result.dispatchUpdatesTo(this)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imArtist: ImageView
        val tvArtistName: TVCustom
        val tvCountOfSong: TVCustom

        init {
            imArtist = itemView.findViewById(R.id.im_artist)
            tvArtistName = itemView.findViewById(R.id.tv_artist_name)
            tvCountOfSong = itemView.findViewById(R.id.tv_count_of_song)
        }
    }

}
