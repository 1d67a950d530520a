/*
 * Shows and edits the playback equalizer: five vertical bars for band levels, a preset picker, and
 * two knobs for bass boost and reverb. Every change is written through PreferenceUtils and then
 * announced with a local "com.action.ACTION_UPDATE_EQUALIZER" broadcast, so the stored preferences
 * hold the current settings. The views are bound in onCreateView. After that, declareUI fills them
 * from the preferences, and then initAction attaches the listeners, in that order. The bars accept
 * touch only when the equalizer is on and the "custom" entry is selected, while the knobs accept
 * touch whenever it is on. Locking works by swapping touch listeners, and a listener that returns
 * true swallows every event.
 */
package com.os.musicplayer.os12.ui.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.ToggleButton

import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.listeners.EqualizerAdapterListener
import com.os.musicplayer.os12.services.MusicService
import com.os.musicplayer.os12.ui.dialogs.EqualizerPickerDialog
import com.os.musicplayer.os12.utils.PreferenceUtils
import com.os.musicplayer.os12.widgets.AnalogController
import com.os.musicplayer.os12.widgets.TVCustom
import com.os.musicplayer.os12.widgets.VerticalSeekBar

import java.util.ArrayList

/**
 * The lint check suppressed here concerns the many touch listeners below, none of which call
 * performClick.
 */
@SuppressLint("ClickableViewAccessibility")
class EqualizerFragment : Fragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Holds the application context, so the preference and broadcast calls never depend on the
     * activity instance.
     */
    private lateinit var mContext: Context
    private lateinit var sw_equalizer: ToggleButton
    private lateinit var layout_equalizer_picker: RelativeLayout
    private lateinit var tv_equalizer_name: TVCustom
    private lateinit var tv_title_toolbar: TVCustom
    private lateinit var layout_bass: LinearLayout

    private lateinit var tv_top: TVCustom
    private lateinit var tv_middle: TVCustom
    private lateinit var tv_bottom: TVCustom
    private lateinit var im_drop_down: ImageView
    private lateinit var tv_band_0: TVCustom
    private lateinit var tv_band_1: TVCustom
    private lateinit var tv_band_2: TVCustom
    private lateinit var tv_band_3: TVCustom
    private lateinit var tv_band_4: TVCustom
    private lateinit var sb_equalizer_0: VerticalSeekBar
    private lateinit var sb_equalizer_1: VerticalSeekBar
    private lateinit var sb_equalizer_2: VerticalSeekBar
    private lateinit var sb_equalizer_3: VerticalSeekBar
    private lateinit var sb_equalizer_4: VerticalSeekBar

    private lateinit var croller_bass: AnalogController
    private lateinit var croller_3d: AnalogController
    private lateinit var localBroadcastManager: LocalBroadcastManager
    private lateinit var mRootView: View

    /**
     * Holds the device preset names followed by one "custom" entry. An index into this list is the
     * stored equalizer position, and the same list instance is handed to the picker dialog, so the
     * positions it reports match these indexes.
     */
    val mPresetNames = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment has no host, and by onCreate it has one.
        mContext = activity!!.applicationContext
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_equalizer, container,
                false)
        // initUI runs before the view is returned, so every lateinit view field is bound before
        // onViewCreated reads it.
        initUI(mRootView)
        return mRootView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // declareUI runs before initAction, so the bars and knobs are filled while no change
        // listeners are attached yet, and filling them neither writes preferences nor broadcasts.
        declareUI()
        initAction()
    }

    fun initUI(v: View) {
        sw_equalizer = v.findViewById(R.id.sw_equalizer)
        layout_equalizer_picker = v.findViewById(R.id.layout_equalizer_picker)
        tv_equalizer_name = v.findViewById(R.id.tv_equalizer_name)
        tv_title_toolbar = v.findViewById<TVCustom>(R.id.tv_title_toolbar)!!
        layout_bass = v.findViewById(R.id.layout_bass)

        tv_top = v.findViewById(R.id.tv_top)
        tv_middle = v.findViewById(R.id.tv_middle)
        tv_bottom = v.findViewById(R.id.tv_bottom)
        im_drop_down = v.findViewById(R.id.im_drop_down)
        tv_band_0 = v.findViewById(R.id.tv_band_0)
        tv_band_1 = v.findViewById(R.id.tv_band_1)
        tv_band_2 = v.findViewById(R.id.tv_band_2)
        tv_band_3 = v.findViewById(R.id.tv_band_3)
        tv_band_4 = v.findViewById(R.id.tv_band_4)

        sb_equalizer_0 = v.findViewById<VerticalSeekBar>(R.id.sb_equalizer_0)!!
        sb_equalizer_1 = v.findViewById<VerticalSeekBar>(R.id.sb_equalizer_1)!!
        sb_equalizer_2 = v.findViewById<VerticalSeekBar>(R.id.sb_equalizer_2)!!
        sb_equalizer_3 = v.findViewById<VerticalSeekBar>(R.id.sb_equalizer_3)!!
        sb_equalizer_4 = v.findViewById<VerticalSeekBar>(R.id.sb_equalizer_4)!!
        croller_bass = v.findViewById<AnalogController>(R.id.croller_bass)
        croller_3d = v.findViewById<AnalogController>(R.id.croller_3d)
    }

    fun declareUI() {
        changeTheme()
        sw_equalizer.isChecked = PreferenceUtils.getEqualizerEnabled(mContext)

        // A temporary Equalizer on session 0 is used only to read the preset list, and it is
        // released right after the loop.
        val eq = Equalizer(0, 0)
        val numberPresets = eq.numberOfPresets

        // mPresetNames is filled anew each time declareUI runs, such as after the view is
        // recreated, so the stored position keeps indexing the same names.
        mPresetNames.clear()
        for (i in 0 until numberPresets) {
            mPresetNames.add(eq.getPresetName(i.toShort()))
        }
        eq.release()

        // "custom" is appended last, so its index equals numberPresets. For example, with 5 device
        // presets, custom is position 5.
        mPresetNames.add(getString(R.string.custom))
        // The stored position must lie within 0..numberPresets, or this lookup throws
        // IndexOutOfBoundsException.
        tv_equalizer_name.text = mPresetNames[PreferenceUtils.getEqualizerPos(mContext)]


        val bandLevels: ArrayList<Short> = getLevelBandByPreset(PreferenceUtils.getEqualizerPos(mContext));

        // Band levels from -1500 to 1500 are shifted onto the 0..3000 seek bar range
        sb_equalizer_0.max = 3000;

        // max is assigned before progress so the value isn't clamped by the bar's previous
        // maximum. For example, a level of 300 gives progress 1800, and a level of -1500 gives 0.
        sb_equalizer_0.progress = 1500 + bandLevels[0]

        sb_equalizer_1.max = 3000;
        sb_equalizer_1.progress = 1500 + bandLevels[1]

        sb_equalizer_2.max = 3000;
        sb_equalizer_2.progress = 1500 + bandLevels[2]

        sb_equalizer_3.max = 3000;
        sb_equalizer_3.progress = 1500 + bandLevels[3]

        sb_equalizer_4.max = 3000;
        sb_equalizer_4.progress = 1500 + bandLevels[4]

        // A touch listener returning true consumes the touch and locks the control
        if (tv_equalizer_name.text.toString() == getString(R.string.custom) && PreferenceUtils.getEqualizerEnabled(mContext)) {

            // Returning false lets the bar handle drags normally, which only happens for the
            // custom entry while the equalizer is on.
            sb_equalizer_0.setOnTouchListener { _, _ -> false }

            sb_equalizer_1.setOnTouchListener { _, _ -> false }

            sb_equalizer_2.setOnTouchListener { _, _ -> false }

            sb_equalizer_3.setOnTouchListener { _, _ -> false }

            sb_equalizer_4.setOnTouchListener { _, _ -> false }

        } else {
            // A preset is selected or the equalizer is off, so the bars show the levels but ignore
            // touches.
            sb_equalizer_0.setOnTouchListener { _, _ -> true }

            sb_equalizer_1.setOnTouchListener { _, _ -> true }

            sb_equalizer_2.setOnTouchListener { _, _ -> true }

            sb_equalizer_3.setOnTouchListener { _, _ -> true }

            sb_equalizer_4.setOnTouchListener { _, _ -> true }

        }


        croller_bass.setLabel(getString(R.string.bassboost))
        croller_3d.setLabel(getString(R.string.reverb))

        // The knob values come back from the preferences. The knob listeners are attached later in
        // initAction, so this step sends no broadcast.
        croller_bass.setProgress(PreferenceUtils.getBassBoostLevel(mContext).toInt())
        croller_3d.setProgress(PreferenceUtils.getReverbLevel(mContext).toInt())

        // The knobs follow only the on/off flag, and the selected preset has no effect on them.
        if (PreferenceUtils.getEqualizerEnabled(mContext)) {
            croller_bass.setOnTouchListener { _, _ -> false }
            croller_3d.setOnTouchListener { _, _ -> false }
        } else {
            croller_bass.setOnTouchListener { _, _ -> true }
            croller_3d.setOnTouchListener { _, _ -> true }
        };

        // A BassBoost on session 0 probes strength support and is released inside run before the
        // result is used. If strength is not supported, the whole bass layout is hidden.
        if (BassBoost(0, 0).run { getStrengthSupported().also { release() } }) {
            layout_bass.visibility = View.VISIBLE
        } else {
            layout_bass.visibility = View.GONE
        }
    }

    /**
     * Picks white text and night drawables in dark mode, and black text and light drawables
     * otherwise. It is called only from declareUI, so a mode change shows up only when the view is
     * set up again.
     */
    private fun changeTheme() {
        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            tv_title_toolbar.setTextColor(Color.WHITE)
            tv_band_0.setTextColor(Color.WHITE)
            tv_band_1.setTextColor(Color.WHITE)
            tv_band_2.setTextColor(Color.WHITE)
            tv_band_3.setTextColor(Color.WHITE)
            tv_band_4.setTextColor(Color.WHITE)

            tv_equalizer_name.setTextColor(Color.WHITE)
            im_drop_down.setColorFilter(Color.WHITE)

            sw_equalizer.setBackgroundResource(R.drawable.bg_toggle_night)

            sb_equalizer_0.progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.progress_night)
            sb_equalizer_1.progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.progress_night)
            sb_equalizer_2.progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.progress_night)
            sb_equalizer_3.progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.progress_night)
            sb_equalizer_4.progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.progress_night)

            tv_top.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_middle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))
            tv_bottom.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentNight))

        } else {
            tv_title_toolbar.setTextColor(Color.BLACK)

            tv_band_0.setTextColor(Color.BLACK)
            tv_band_1.setTextColor(Color.BLACK)
            tv_band_2.setTextColor(Color.BLACK)
            tv_band_3.setTextColor(Color.BLACK)
            tv_band_4.setTextColor(Color.BLACK)

            tv_equalizer_name.setTextColor(Color.BLACK)
            im_drop_down.setColorFilter(Color.BLACK)
            sw_equalizer.setBackgroundResource(R.drawable.bg_toggle_light)
            sb_equalizer_0.progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.progress_light)
            sb_equalizer_1.progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.progress_light)
            sb_equalizer_2.progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.progress_light)
            sb_equalizer_3.progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.progress_light)
            sb_equalizer_4.progressDrawable = ContextCompat.getDrawable(mContext, R.drawable.progress_light)

            tv_top.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_middle.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tv_bottom.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
        }
    }

    fun initAction() {
        sw_equalizer.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, ischecked: Boolean) {
                if (ischecked) {
                    // The flag is saved before the broadcast, so anything handling the broadcast
                    // reads the new value.
                    PreferenceUtils.setEqualizerEnabled(mContext, true)
                    localBroadcastManager.sendBroadcast(Intent("com.action.ACTION_UPDATE_EQUALIZER"))
                    croller_bass.setOnTouchListener { _, _ -> false }
                    croller_3d.setOnTouchListener { _, _ -> false }

                    // Whether the bars unlock depends on the label text, so they unlock only while
                    // "custom" is shown.
                    if (tv_equalizer_name.text.toString() != mContext.getString(R.string.custom)) {
                        sb_equalizer_0.setOnTouchListener { _, _ -> true }

                        sb_equalizer_1.setOnTouchListener { _, _ -> true }

                        sb_equalizer_2.setOnTouchListener { _, _ -> true }

                        sb_equalizer_3.setOnTouchListener { _, _ -> true }

                        sb_equalizer_4.setOnTouchListener { _, _ -> true }

                    } else {
                        sb_equalizer_0.setOnTouchListener { _, _ -> false }

                        sb_equalizer_1.setOnTouchListener { _, _ -> false }

                        sb_equalizer_2.setOnTouchListener { _, _ -> false }

                        sb_equalizer_3.setOnTouchListener { _, _ -> false }

                        sb_equalizer_4.setOnTouchListener { _, _ -> false }

                    }


                } else {
                    // Turning the equalizer off saves the flag, broadcasts, and then locks both
                    // knobs and all five bars, whatever preset is selected.
                    PreferenceUtils.setEqualizerEnabled(mContext, false)
                    localBroadcastManager.sendBroadcast(Intent("com.action.ACTION_UPDATE_EQUALIZER"))
                    croller_bass.setOnTouchListener { _, _ -> true }

                    croller_3d.setOnTouchListener { _, _ -> true }


                    sb_equalizer_0.setOnTouchListener { _, _ -> true }

                    sb_equalizer_1.setOnTouchListener { _, _ -> true }

                    sb_equalizer_2.setOnTouchListener { _, _ -> true }

                    sb_equalizer_3.setOnTouchListener { _, _ -> true }

                    sb_equalizer_4.setOnTouchListener { _, _ -> true }

                }
            }
        })

        // One listener, this fragment, serves all five bars, and onProgressChanged tells them
        // apart by view id.
        sb_equalizer_0.setOnSeekBarChangeListener(this);
        sb_equalizer_1.setOnSeekBarChangeListener(this);
        sb_equalizer_2.setOnSeekBarChangeListener(this);
        sb_equalizer_3.setOnSeekBarChangeListener(this);
        sb_equalizer_4.setOnSeekBarChangeListener(this);
        // Clicks reach showEqualizerChoose, which does nothing while the equalizer is off.
        layout_equalizer_picker.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showEqualizerChoose()
            }
        })
        croller_bass.setOnProgressChangedListener(object : AnalogController.onProgressChangedListener {
            override fun onProgressChanged(progress: Int) {
                // Each reported knob progress is stored as a Short and broadcast at once, so a
                // drag sends one broadcast per change.
                PreferenceUtils.setBassBoostLevel(mContext, progress.toShort())
                localBroadcastManager.sendBroadcast(Intent("com.action.ACTION_UPDATE_EQUALIZER"))
            }

        })

        croller_3d.setOnProgressChangedListener(object : AnalogController.onProgressChangedListener {
            override fun onProgressChanged(progress: Int) {
                PreferenceUtils.setReverbLevel(mContext, progress.toShort())
                localBroadcastManager.sendBroadcast(Intent("com.action.ACTION_UPDATE_EQUALIZER"))
            }

        })

    }

    /**
     * Maps the moved bar to its band and stores progress minus 1500 as that band's level. It then
     * broadcasts so the service reapplies the settings. Only a user's move is stored: picking a
     * preset or filling the bars in declareUI sets progress in code and keeps the stored bands.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        val changeEqualizerIntent = Intent("com.action.ACTION_UPDATE_EQUALIZER")
        changeEqualizerIntent.setClassName(mContext, MusicService::class.java.name)
        // Bar 0 is stored as Band1, up to bar 4 as Band5. getLevelBandByPreset reads Band1..Band5
        // back into indexes 0..4. For example, progress 1800 on bar 2 stores 300 in Band3.
        when (seekBar!!.id) {
            // Handler() binds to the looper of the calling thread, so the write and the broadcast
            // run after this callback returns. The lambda captures the progress value from the
            // moment of the call.
            R.id.sb_equalizer_0 -> Handler().post(object : Runnable {
                override fun run() {
                    PreferenceUtils.setBand1(mContext, progress - 1500)
                    localBroadcastManager.sendBroadcast(changeEqualizerIntent)
                }
            })

            R.id.sb_equalizer_1 -> Handler().post(object : Runnable {
                override fun run() {
                    PreferenceUtils.setBand2(mContext, progress - 1500)
                    localBroadcastManager.sendBroadcast(changeEqualizerIntent)
                }
            })

            R.id.sb_equalizer_2 -> Handler().post(object : Runnable {
                override fun run() {
                    PreferenceUtils.setBand3(mContext, progress - 1500)
                    localBroadcastManager.sendBroadcast(changeEqualizerIntent)
                }
            })

            R.id.sb_equalizer_3 -> Handler().post(object : Runnable {
                override fun run() {
                    PreferenceUtils.setBand4(mContext, progress - 1500)
                    localBroadcastManager.sendBroadcast(changeEqualizerIntent)
                }
            })

            R.id.sb_equalizer_4 -> Handler().post(object : Runnable {
                override fun run() {
                    PreferenceUtils.setBand5(mContext, progress - 1500)
                    localBroadcastManager.sendBroadcast(changeEqualizerIntent)
                }
            })

        }
    }

    /**
     * This callback is empty, and only onProgressChanged stores values.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }


    /**
     * Opens the preset picker only while the equalizer is enabled. A chosen position is stored,
     * shown, broadcast, and then loaded into the bars.
     */
    private fun showEqualizerChoose() {
        if (PreferenceUtils.getEqualizerEnabled(mContext)) {
            val equalizerDialog = EqualizerPickerDialog(activity!!, mPresetNames, object : EqualizerAdapterListener {
                override fun onItemClicked(pos: Int, isCustom: Boolean) {
                    // The position is stored first, and the label is then read back through the
                    // stored value, so the label always matches the preferences.
                    PreferenceUtils.setEqualizerPos(mContext, pos)
                    tv_equalizer_name.text = mPresetNames.get(PreferenceUtils.getEqualizerPos(mContext))
                    val intent = Intent("com.action.ACTION_UPDATE_EQUALIZER")
                    intent.setClassName(mContext, MusicService::class.java.name)
                    localBroadcastManager.sendBroadcast(intent)

                    // Setting progress here fires onProgressChanged for each bar, which leaves
                    // the stored custom bands as they are.
                    var value: ArrayList<Short> = getLevelBandByPreset(PreferenceUtils.getEqualizerPos(mContext));

                    sb_equalizer_0.progress = 1500 + value[0]
                    sb_equalizer_1.progress = 1500 + value[1]
                    sb_equalizer_2.progress = 1500 + value[2]
                    sb_equalizer_3.progress = 1500 + value[3]
                    sb_equalizer_4.progress = 1500 + value[4]

                    // The lock here follows the dialog's isCustom flag rather than a comparison
                    // with the label text, as used elsewhere.
                    if (isCustom) {
                        sb_equalizer_0.setOnTouchListener { _, _ -> false }


                        sb_equalizer_1.setOnTouchListener { _, _ -> false }


                        sb_equalizer_2.setOnTouchListener { _, _ -> false }


                        sb_equalizer_3.setOnTouchListener { _, _ -> false }

                        sb_equalizer_4.setOnTouchListener { _, _ -> false }


                    } else {
                        sb_equalizer_0.setOnTouchListener { _, _ -> true }

                        sb_equalizer_1.setOnTouchListener { _, _ -> true }


                        sb_equalizer_2.setOnTouchListener { _, _ -> true }


                        sb_equalizer_3.setOnTouchListener { _, _ -> true }

                        sb_equalizer_4.setOnTouchListener { _, _ -> true }


                    }
                }

            });

            // Window features have to be requested before the dialog is shown, so this call must
            // stay ahead of show().
            equalizerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            equalizerDialog!!.show()
            equalizerDialog.window!!.setWindowAnimations(R.style.DialogAnimation)
            equalizerDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window attributes are read, edited, and assigned back so the dialog spans the
            // full width and sits at the bottom of the screen.
            val params = equalizerDialog.window!!.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.gravity = Gravity.BOTTOM
            equalizerDialog.window!!.attributes = params
        }

    }

    /**
     * Builds an Equalizer on the stored session id, sets its enabled flag, and applies the five
     * levels for the stored position. That is a device preset's levels, or the stored custom
     * bands. Band indexes 0..4 require the device equalizer to report at least five bands.
     */
    fun setEqualizer() {
        val sessionId = PreferenceUtils.getSessionID(mContext)
        val equalizer = Equalizer(0, sessionId)
        equalizer.enabled = PreferenceUtils.getEqualizerEnabled(mContext)
        val value: ArrayList<Short> = getLevelBandByPreset(PreferenceUtils.getEqualizerPos(mContext));

        equalizer.setBandLevel(0, value[0])
        equalizer.setBandLevel(1, value[1])
        equalizer.setBandLevel(2, value[2])
        equalizer.setBandLevel(3, value[3])
        equalizer.setBandLevel(4, value[4])
    }


    /**
     * Reads the five band levels of preset pos from a throwaway Equalizer on session 0. The
     * "custom" entry sits one past the last real preset, so usePreset throws for it and the catch
     * falls back to the five stored band values. The result then always holds five entries. Any
     * other failure inside the try also lands in the catch, which drops levels already added.
     */
    private fun getLevelBandByPreset(pos: Int): ArrayList<Short> {
        val value = ArrayList<Short>();
        var eq: Equalizer? = null
        try {
            eq = Equalizer(0, 0)
            eq!!.usePreset(pos.toShort())
            for (i in 0..4) {
                value.add(eq.getBandLevel(i.toShort()))
            }
        } catch (e: Exception) {
            value.clear()
            value.add(PreferenceUtils.getBand1(mContext).toShort())
            value.add(PreferenceUtils.getBand2(mContext).toShort())
            value.add(PreferenceUtils.getBand3(mContext).toShort())
            value.add(PreferenceUtils.getBand4(mContext).toShort())
            value.add(PreferenceUtils.getBand5(mContext).toShort())
        }
        // The release runs after both the normal path and the catch path. If the constructor
        // itself threw, eq is still null and nothing is released.
        eq?.release()

        return value
    }


}
