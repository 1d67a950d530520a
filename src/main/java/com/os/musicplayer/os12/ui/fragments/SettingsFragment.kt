/*
 * Shows a settings screen whose three toggles (dark mode, pause when unplugged, continue when
 * plugged) mirror stored preferences. Setup runs in a fixed order: onCreate keeps the application
 * context, onCreateView inflates the layout and binds its views, and onViewCreated colors the
 * views, loads toggle states and only then attaches listeners. Tapping a row flips its toggle, and
 * every toggle change flows through onCheckedChanged, which writes the matching preference.
 * Switching dark mode also opens a theme dialog at the bottom of the screen.
 */
package com.os.musicplayer.os12.ui.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ToggleButton

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.ui.dialogs.ChangeThemeDialog
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.TVCustom

class SettingsFragment : Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private lateinit var mRootView: View

    /**
     * Application context used for every PreferenceUtils read and write; it is set in onCreate,
     * before any view exists.
     */
    private lateinit var mContext: Context

    private lateinit var layout_root_settings: LinearLayout

    private lateinit var layout_dark: RelativeLayout
    private lateinit var sw_dark: ToggleButton

    private lateinit var layout_pause_when_unplug: RelativeLayout
    private lateinit var sw_pause_when_unplug: ToggleButton

    private lateinit var layout_continue_when_plug: RelativeLayout
    private lateinit var sw_continue_when_plug: ToggleButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the fragment has no activity, which cannot happen during onCreate of an
        // attached fragment.
        mContext = activity!!.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false)
        initUI(mRootView)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // declareUI must run before initAction: loading isChecked from preferences with listeners
        // already attached would fire onCheckedChanged, rewriting preferences and opening the
        // theme dialog on every screen open.
        declareUI()
        initAction()
    }

    private fun initUI(v: View) {
        layout_root_settings = v.findViewById(R.id.layout_root_settings)

        layout_dark = v.findViewById(R.id.layout_dark)
        sw_dark = v.findViewById(R.id.sw_dark)

        layout_pause_when_unplug = v.findViewById(R.id.layout_pause_when_unplug)
        sw_pause_when_unplug = v.findViewById(R.id.sw_pause_when_unplug)

        layout_continue_when_plug = v.findViewById(R.id.layout_continue_when_plug)
        sw_continue_when_plug = v.findViewById(R.id.sw_continue_when_plug)
    }

    private fun declareUI() {
        // Colors come from the stored dark-mode value once, at view creation; flipping the toggle
        // later does not repaint this screen.
        setTheme(layout_root_settings)

        sw_dark.isChecked = PreferenceUtils.isEnableDarkMode(mContext)
        sw_pause_when_unplug.isChecked = PreferenceUtils.hasPauseWhenUnplug(mContext)
        sw_continue_when_plug.isChecked = PreferenceUtils.hasContinueWhenPlug(mContext)
    }

    private fun initAction() {
        sw_dark.setOnCheckedChangeListener(this)
        sw_pause_when_unplug.setOnCheckedChangeListener(this)
        sw_continue_when_plug.setOnCheckedChangeListener(this)

        layout_dark.setOnClickListener(this)
        layout_pause_when_unplug.setOnClickListener(this)
        layout_continue_when_plug.setOnClickListener(this)
    }

    /**
     * Set theme for item view
     * @param pView ViewGroup
     */

    private fun setTheme(pView: ViewGroup) {
        // Walks the tree depth first, e.g. a TVCustom inside a nested RelativeLayout is reached
        // through the recursive call; views matching none of the three checks keep their look, and
        // the preference is read again for each matching child.
        val childCount = pView.childCount
        for (i in 0 until childCount) {
            val child = pView.getChildAt(i)
            if (child is TVCustom) {
                if (PreferenceUtils.isEnableDarkMode(mContext)) {
                    child.setTextColor(Color.WHITE)
                } else {
                    child.setTextColor(Color.BLACK)
                }
            } else if (child is ToggleButton) {
                if (PreferenceUtils.isEnableDarkMode(mContext)) {
                    child.setBackgroundResource(R.drawable.bg_toggle_night)
                } else {
                    child.setBackgroundResource(R.drawable.bg_toggle_light)
                }
            } else if (child is ViewGroup) {
                setTheme(child)
            }
        }
    }

    override fun onClick(v: View?) {
        // A row click only flips its toggle; the resulting check change calls onCheckedChanged,
        // which stores the value. The !! throws on a null view.
        when (v!!.id) {
            R.id.layout_dark -> {
                sw_dark.isChecked = !sw_dark.isChecked
            }

            R.id.layout_pause_when_unplug -> {
                sw_pause_when_unplug.isChecked = !sw_pause_when_unplug.isChecked
            }

            R.id.layout_continue_when_plug -> {
                sw_continue_when_plug.isChecked = !sw_continue_when_plug.isChecked
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView!!.id) {
            R.id.sw_dark -> {
                // Built from the activity rather than mContext, since a dialog needs an activity
                // window; the title feature is removed before show, as Dialog requires.
                val dialog = ChangeThemeDialog(activity!!)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()

                // Once shown, the window is stretched to full width, pinned to the bottom and
                // given a transparent background so the layout's own shape shows.
                val window = dialog.window!!
                dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
                dialog.window!!.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                )
                val lp = window.attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.gravity = Gravity.BOTTOM
                window.attributes = lp

                // Stored right after show returns, without waiting for anything from the dialog.
                PreferenceUtils.setEnableDarkMode(mContext, isChecked)
            }

            R.id.sw_pause_when_unplug -> {
                // Written on each change, both on and off.
                PreferenceUtils.setPauseWhenUnplug(mContext, isChecked)
            }

            R.id.sw_continue_when_plug -> {
                PreferenceUtils.setContinueWhenPlug(mContext, isChecked)
            }
        }
    }
}
