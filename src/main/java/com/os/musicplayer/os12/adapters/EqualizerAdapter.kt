/*
 * Shows equalizer preset names as a list of rows, each with a separator that is hidden on the
 * first row and text tinted by the dark-mode preference. A tap passes the row's position to the
 * listener, together with a flag that is true only for the last row.
 */
package com.os.musicplayer.os12.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.listeners.EqualizerAdapterListener
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

/**
 * The order of mLst decides which row counts as the last one, and so which tap gets the true flag.
 */
class EqualizerAdapter(val mContext: Context, val mLst: ArrayList<String>, val mListener: EqualizerAdapterListener) : RecyclerView.Adapter<EqualizerAdapter.ViewHolder>() {


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view: View = itemView.findViewById(R.id.view)
        val tv_equalizer_name: TVCustom = itemView.findViewById(R.id.tv_equalizer_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EqualizerAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_equalizer, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mLst.size
    }

    override fun onBindViewHolder(holder: EqualizerAdapter.ViewHolder, position: Int) {

        // The first item hides its separator view
        if (position == 0) {
            holder.view.visibility = View.INVISIBLE
        } else {
            holder.view.visibility = View.VISIBLE
        }
        holder.tv_equalizer_name.text = mLst.get(position)
        // The preference is read again on every bind, so rows bound after a theme change pick up
        // the new color.
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            holder.tv_equalizer_name.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
        } else {
            holder.tv_equalizer_name.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
        }
        // Each bind replaces the listener, and the click uses the position captured here. For
        // example, with 5 names, tapping row 4 calls onItemClicked(4, true) and tapping row 2
        // calls onItemClicked(2, false).
        holder.itemView.setOnClickListener {
            mListener.onItemClicked(position, position == mLst.size - 1)
        }

    }

}
