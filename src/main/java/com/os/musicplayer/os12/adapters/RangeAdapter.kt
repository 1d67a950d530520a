/*
 * Shows a list of range label strings as tappable text rows and reports the tapped string to the
 * RangeAdapterListener. A click is ignored while the holder has no adapter position. After each
 * tap the row disables itself for 300 ms to swallow repeated taps. Binding also tints the text
 * according to the dark-mode preference.
 */
package com.os.musicplayer.os12.adapters

import android.content.Context
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.listeners.RangeAdapterListener
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

class RangeAdapter(
    val mContext: Context,
    val mLst: ArrayList<String>,
    val mListener: RangeAdapterListener)
    : RecyclerView.Adapter<RangeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_range, parent, false))
        holder.itemView.setOnClickListener {
            // The position is read when the click happens rather than captured when the holder is
            // created, because a recycled holder can show a different item. NO_POSITION is
            // returned while the row is being removed or the data is waiting for a layout.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Block repeated taps for a short moment
            holder.itemView.isEnabled = false
            Handler().postDelayed({
                holder.itemView.isEnabled = true
            }, 300L)
            mListener.onRangeClicked(mLst[holder.adapterPosition])
        }
        return holder
    }

    override fun getItemCount(): Int {
        return mLst.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder.itemView as TVCustom).text = mLst[position]
        if (PreferenceUtils.isEnableDarkMode(mContext)){
            (holder.itemView as TVCustom).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
        }else{
            (holder.itemView as TVCustom).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
