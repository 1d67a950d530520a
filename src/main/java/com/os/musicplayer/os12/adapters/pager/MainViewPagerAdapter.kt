package com.os.musicplayer.os12.adapters.pager

import android.content.Context
import android.content.res.ColorStateList
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.widgets.TVCustom

/**
 * Pages of the main screen, one fragment each, in the order they are added. The list is the
 * caller's own and is filled through addFragment; every page is kept alive once created.
 */
class MainViewPagerAdapter(fragmentManager: FragmentManager, private val mFragmentList: ArrayList<Fragment>) :
        FragmentPagerAdapter(fragmentManager) {

    /**
     * Tells the pager at once, since pages are added after the adapter is attached to it.
     */
    fun addFragment(fragment: Fragment) {
        mFragmentList.add(fragment)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mFragmentList.size

    override fun getItem(position: Int): Fragment = mFragmentList[position]

    /**
     * Custom view of a tab: the icon above the title. The colour list gives the title its selected
     * and unselected colours.
     */
    fun getTabView(context: Context, title: String, icon: Int, colors: ColorStateList): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_tab, null)
        view.findViewById<ImageView>(R.id.im_tab_icon).setImageResource(icon)
        val tvTitle = view.findViewById<TVCustom>(R.id.tv_tab_title)
        tvTitle.text = title
        tvTitle.setTextColor(colors)
        return view
    }
}
