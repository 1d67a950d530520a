/*
 * Shows albums as rows with a title and round cover art, and reports taps to an
 * AlbumAdapterListener. Binding colors each title by whether its position equals
 * albumSelectedPosition and by the dark-mode preference, then loads cover art asynchronously
 * through the shared ImageLoader. A partial bind carrying the "ALBUM_SELECTED" payload redoes only
 * that coloring, so the cover is not reloaded. updateDataSet swaps the backing list and redraws
 * every row.
 */
package com.os.musicplayer.os12.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.support.v4.content.ContextCompat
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
import com.os.musicplayer.os12.listeners.AlbumAdapterListener
import com.os.musicplayer.os12.objects.Album
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.TVCustom
import de.hdodenhof.circleimageview.CircleImageView

class AlbumAdapter(private val mContext: Context, internal var arraylist: ArrayList<Album>?, internal val mListener: AlbumAdapterListener) : RecyclerView.Adapter<AlbumAdapter.ItemHolder>() {
    /**
     * Position whose title is drawn in the accent color; it starts at 0, so the first row is
     * highlighted until it is changed. Assigning it does not redraw anything by itself.
     */
    var albumSelectedPosition = 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_album, null)
        val holder = ItemHolder(view)
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A holder being removed or not yet laid out reports NO_POSITION (-1), and
                // returning here avoids indexing the list with it.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                // Briefly disable the item so repeated taps are ignored
                holder.itemView.isEnabled = false
                // The Handler is created on the thread running onCreateViewHolder, which is the
                // main thread, so the re-enable 300 ms later also runs on the UI thread.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        holder.itemView.isEnabled = true
                    }
                }, 300)
                // The position is read at click time rather than bind time, so the listener gets
                // the right album even after rows have moved.
                mListener.onAlbumClicked(arraylist!![holder.adapterPosition], holder.adapterPosition)
            }
        })
        return holder
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val album = arraylist!![position]

        holder.tvAlbumName.text = album.title

        // Four cases: a selected row gets the night or day accent, and other rows get white or
        // black. The payload bind below repeats the same choice, so both places must change
        // together.
        if (position == albumSelectedPosition) {

            if (PreferenceUtils.isEnableDarkMode(mContext)) {
                holder.tvAlbumName.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            } else {
                holder.tvAlbumName.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            }
        } else {
            if (PreferenceUtils.isEnableDarkMode(mContext)) {
                holder.tvAlbumName.setTextColor(Color.WHITE)
            } else {
                holder.tvAlbumName.setTextColor(Color.BLACK)
            }
        }

        // resetViewBeforeLoading clears art left in a recycled row, so the previous album's cover
        // doesn't show before the new one fades in over 200 ms.
        val displayOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .displayer(FadeInBitmapDisplayer(200))
                .build()

        ImageLoader.getInstance().displayImage(Utils().getAlbumArtUri(album.id).toString(), holder.albumArt, displayOptions, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                (view as ImageView?)?.setImageBitmap(loadedImage)
            }

            // Albums with no art at that URI fall back to the bundled default image.
            override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
                (view as ImageView?)?.setImageResource(R.drawable.ic_default_album)
            }
        })

    }

    /**
     * An empty payload list means a full rebind. Otherwise only "ALBUM_SELECTED" is acted on,
     * recoloring the title while keeping the already-loaded cover, and any other payload leaves
     * the row as it is.
     */
    override fun onBindViewHolder(holder: ItemHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            for (o in payloads) {
                if (o == "ALBUM_SELECTED") {
                    if (position == albumSelectedPosition) {
                        if (PreferenceUtils.isEnableDarkMode(mContext)) {
                            holder.tvAlbumName.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
                        } else {
                            holder.tvAlbumName.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                        }
                    } else {
                        if (PreferenceUtils.isEnableDarkMode(mContext)) {
                            holder.tvAlbumName.setTextColor(Color.WHITE)
                        } else {
                            holder.tvAlbumName.setTextColor(Color.BLACK)
                        }
                    }
                }
            }
        }

    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so the adapter can be shown before any data arrives.
        return if (arraylist != null) arraylist!!.size else 0
    }

    /**
     * Swaps the reference and redraws every row.
     */
    fun updateDataSet(pLst: ArrayList<Album>) {
        // The caller's list is kept by reference, so later edits to pLst are seen on the next
        // bind, and notifyDataSetChanged redraws every row without item animations.
        arraylist = pLst
        notifyDataSetChanged()
    }

    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvAlbumName: TVCustom
        var albumArt: CircleImageView

        init {
            tvAlbumName = view.findViewById(R.id.tv_album_name)
            albumArt = view.findViewById(R.id.im_artist)
        }
    }

}
