/*
 * Shows a checkable list of songs: each row has a title, artist, album art and a checkbox tinted
 * for the dark or light theme. Each check change is reported to the SongPickerAlbumListener with
 * the row's position. A tap anywhere on the row toggles the checkbox, so it goes through the same
 * checkbox listener. The rows display the Song.selected flags in the list. A full bind reads them,
 * a rebind with the "SELECT_CHANGE" payload refreshes only the checkbox from them, and
 * getAllItemSelected collects the songs whose flag is set.
 */
package com.os.musicplayer.os12.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.listeners.SongPickerAlbumListener
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.CornerImageView
import com.os.musicplayer.os12.widgets.TVCustom

class SongPickerAdapter(private val mContext: Context, private var mLst: ArrayList<Song>, private val mListener: SongPickerAlbumListener) : RecyclerView.Adapter<SongPickerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_song_picker, parent, false)
        return ViewHolder(v)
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
            // The buttonTintList property needs API 21, so older devices go through
            // CompoundButtonCompat; both branches apply the same accent colour.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CompoundButtonCompat.setButtonTintList(holder.cbSelected, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.colorAccentNight)))
            } else {
                holder.cbSelected.buttonTintList = ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            }
        } else {
            holder.tvSongName.setTextColor(Color.BLACK)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CompoundButtonCompat.setButtonTintList(holder.cbSelected, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.colorAccent)))
            } else {
                holder.cbSelected.buttonTintList = ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.colorAccent))
            }
        }
        // Dropping the listener first keeps the isChecked assignment below from calling
        // onSongSelected, including through a listener left over from the row this holder showed
        // before.
        holder.cbSelected.setOnCheckedChangeListener(null)
        holder.cbSelected.isChecked = song.selected
        // Art is loaded from the album's art URI. resetViewBeforeLoading clears a recycled
        // holder's old image, and the default song icon shows while loading and replaces the image
        // on failure. Loaded images fade in over 400 ms.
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
        // Attached only after isChecked is set, so from here on every toggle, whether from the
        // user or from the row click below, reports the position captured by this bind.
        holder.cbSelected.setOnCheckedChangeListener { _, isChecked -> mListener.onSongSelected(position, isChecked) }
        holder.itemView.setOnClickListener {
            // Briefly disable the row to ignore rapid repeated taps
            holder.itemView.isEnabled = false
            // After 100 ms the row accepts taps again.
            Handler().postDelayed({ holder.itemView.isEnabled = true }, 100)
            // Toggling the checkbox fires the listener set above, so a row tap reaches
            // onSongSelected the same way a direct checkbox tap does.
            holder.cbSelected.isChecked = !holder.cbSelected.isChecked
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // With no payloads the base class falls back to the full two-argument bind above.
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Partial rebind: only refresh the checkbox state
            payloads.forEach {
                // Payload values other than "SELECT_CHANGE" change nothing.
                if (it == "SELECT_CHANGE") {
                    val song = mLst[position]
                    holder.cbSelected.isChecked = song.selected
                }
            }
        }
    }

    /**
     * Looks up the row's views once per inflated item so every later bind reuses them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imArtist: CornerImageView = itemView.findViewById(R.id.im_artist)
        val tvSongName: TVCustom = itemView.findViewById(R.id.tv_song_name)
        val tvArtist: TVCustom = itemView.findViewById(R.id.tv_artist)
        val cbSelected: CheckBox = itemView.findViewById(R.id.cb_picked)
    }

    /**
     * Returns a new list of the songs whose selected flag is set, in adapter order; it is empty
     * when none are selected.
     */
    fun getAllItemSelected(): ArrayList<Song> {
        val lst = ArrayList<Song>()
        mLst.filterTo(lst) { it.selected }
        return lst
    }
}
