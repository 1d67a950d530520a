/*
 * Lists songs as numbered title rows and reports a tapped song with its position to the
 * SongPickerListener. A click is dropped while the holder has no adapter position, and after each
 * tap the row is disabled for 300 ms to absorb repeats. updateData diffs the new list against the
 * current one and copies it into mLst. It then rebinds every row so the numbers stay in sequence.
 */
package com.os.musicplayer.os12.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.callbacks.diffutils.SongCallbacks
import com.os.musicplayer.os12.listeners.SongPickerListener
import com.os.musicplayer.os12.objects.Song
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

class SimpleSongAdapter(private val mContext: Context,
                        private var mLst: ArrayList<Song>,
                        private val mListener: SongPickerListener)
    : RecyclerView.Adapter<SimpleSongAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_song_simple, parent, false))
        holder.itemView.setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Block repeated taps for a short moment
            holder.itemView.isEnabled = false
            Handler().postDelayed({
                holder.itemView.isEnabled = true
            }, 300L)
            // The song is looked up in mLst when the click happens, so after updateData the
            // listener receives the item now at that position.
            mListener.onSongClicked(mLst[holder.adapterPosition], holder.adapterPosition)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return mLst.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val song = mLst[position]
        // Both the title and the number follow the dark-mode preference, which is read again on
        // each bind.
        if (PreferenceUtils.isEnableDarkMode(mContext)){
            holder.tvSongName.setTextColor(Color.WHITE)
            holder.tvPosition.setTextColor(Color.WHITE)
        }else{
            holder.tvSongName.setTextColor(Color.BLACK)
            holder.tvPosition.setTextColor(Color.BLACK)
        }
        holder.tvSongName.text = song.title
        // Example: position 0 shows "1". The number comes from position, so updateData rebinds
        // every row after the diff.
        holder.tvPosition.text = (position + 1).toString()
    }

    fun updateData(mNewLst: ArrayList<Song>){
        val diffResult = DiffUtil.calculateDiff(SongCallbacks(mLst, mNewLst))
        mLst.clear()
        mLst.addAll(mNewLst)
        diffResult.dispatchUpdatesTo(this)
        // With an empty new list the range covers zero items, so only the diff's removals are
        // applied.
        notifyItemRangeChanged(0, mLst.size)
    }

    /**
     * Views are looked up once per holder, so binding does not search the layout again.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val tvSongName: TVCustom = itemView.findViewById(R.id.tv_song_name)
        val tvPosition: TVCustom = itemView.findViewById(R.id.tv_position)
    }
}
