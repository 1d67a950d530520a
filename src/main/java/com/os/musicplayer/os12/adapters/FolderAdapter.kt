/*
 * Lists folders by name and song count, and hands the tapped FolderObject to the listener.
 * mFolderList is the adapter's backing list and is also reachable from the module. updateData
 * rewrites that list in place and lets DiffUtil send the row changes, so the list must only change
 * through it while the adapter is attached.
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
import com.os.musicplayer.os12.callbacks.diffutils.FolderCallbacks
import com.os.musicplayer.os12.listeners.FolderAdapterListener
import com.os.musicplayer.os12.objects.FolderObject
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

class FolderAdapter(private val mContext: Context, internal val mFolderList: ArrayList<FolderObject>, val mListener: FolderAdapterListener) : RecyclerView.Adapter<FolderAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tv_folder_name: TVCustom = itemView.findViewById(R.id.tv_folder_name)
        val tv_count_of_song: TVCustom = itemView.findViewById(R.id.tv_count_of_song)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_folder, parent, false)
        val holder = ViewHolder(view)
        // The listener is attached once per holder. It reads adapterPosition at tap time, so it
        // follows rows that moved after binding.
        holder.itemView.setOnClickListener {
            // A holder that is detached or whose item is pending removal has no position
            // (NO_POSITION, -1), and the tap is dropped.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Ignore repeated taps for a short moment
            it.isEnabled = false
            // Handler() takes the looper of the current thread, which is the UI thread here, so
            // the view is enabled again on that thread after 300 ms.
            Handler().postDelayed({ it.isEnabled = true }, 300)
            val folder = mFolderList[holder.adapterPosition]
            mListener.onItemClicked(folder)
        }

        return holder
    }

    override fun getItemCount(): Int {
        return mFolderList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val folder = mFolderList[position]
        holder.tv_folder_name.text = folder.folderName
        // 0 and 1 take the singular string and larger counts the plural. For example, 1 gives "1 "
        // plus R.string.song, and 3 gives "3 " plus R.string.songs.
        if (folder.numberOfSong < 2) {
            holder.tv_count_of_song.text = "${folder.numberOfSong} " + mContext.getString(R.string.song)
        } else {
            holder.tv_count_of_song.text = "${folder.numberOfSong} " + mContext.getString(R.string.songs)
        }

        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            holder.tv_folder_name.setTextColor(Color.WHITE)
        } else {
            holder.tv_folder_name.setTextColor(Color.BLACK)
        }

    }

    fun updateData(mNewLst: ArrayList<FolderObject>) {
        // The diff is worked out against the old contents before they are cleared. The result is
        // dispatched only after the list holds the new items, so the item count matches the
        // notified changes.
        val diffResult = DiffUtil.calculateDiff(FolderCallbacks(mFolderList, mNewLst))
        mFolderList.clear()
        mFolderList.addAll(mNewLst)
        diffResult.dispatchUpdatesTo(this)
    }

}
