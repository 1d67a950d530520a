/*
 * Reads and writes individual player settings in the app's default SharedPreferences, with one key
 * per setting. Every setter calls apply(), which updates the in-memory values at once and writes
 * to disk in the background, so a getter called right afterwards sees the new value. Every getter
 * supplies a default for a missing key, so callers never need to check whether a setting was ever
 * saved.
 */
package com.os.musicplayer.os12.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    /**
     * Each key's text equals its field name. Changing a value leaves previously saved data
     * unreachable under the new key.
     */
    private static final String repeatMode = "repeatMode";
    private static final String sessionID = "sessionID";
    private static final String equalizer_enabled = "equalizer_enabled";
    private static final String equalizer_pos = "equalizer_pos";
    private static final String bassBoost = "bassBoost";
    private static final String reverb = "reverb";
    private static final String band_1 = "band_1";
    private static final String band_2 = "band_2";
    private static final String band_3 = "band_3";
    private static final String band_4 = "band_4";
    private static final String band_5 = "band_5";
    private static final String playRandom = "playRandom";
    private static final String enableDarkMode = "enableDarkMode";
    private static final String currentPlaying = "currentPlaying";
    private static final String pauseWhenUnplug = "pauseWhenUnplug";
    private static final String continueWhenPlug = "continueWhenPlug";

    public static int getRepeatMode(Context context) {
        // Returns REPEAT_NULL when nothing has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(repeatMode, Constants.REPEAT_NULL);
    }

    /**
     * Stores the int as given; nothing here checks it against the Constants.REPEAT_* values.
     */
    public static void setRepeatMode(Context context, int repeat) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(repeatMode, repeat).apply();
    }

    public static void saveSessionID(Context context, int sessionId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(sessionID, sessionId).apply();
    }

    /**
     * Returns -1 when no session id has been saved.
     */
    public static int getSessionID(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(sessionID, -1);
    }

    public static void setEqualizerEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(equalizer_enabled, enabled).apply();
    }

    public static boolean getEqualizerEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(equalizer_enabled, false);
    }

    public static void setEqualizerPos(Context context, int pos) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(equalizer_pos, pos).apply();
    }

    public static int getEqualizerPos(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(equalizer_pos, 0);
    }

    /**
     * The short is widened to int for storage, since SharedPreferences has no short type.
     */
    public static void setBassBoostLevel(Context context, short level) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(bassBoost, level).apply();
    }

    /**
     * Cast back to short. The round trip is exact because only setBassBoostLevel, which takes a
     * short, writes this key here. An int beyond the short range would wrap, so 40000 would become
     * -25536.
     */
    public static short getBassBoostLevel(Context context) {
        return (short) PreferenceManager.getDefaultSharedPreferences(context).getInt(bassBoost, 0);
    }

    public static void setReverbLevel(Context context, short level) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(reverb, level).apply();
    }

    /**
     * Same short round trip as the bass boost level, with a default of 0.
     */
    public static short getReverbLevel(Context context) {
        return (short) PreferenceManager.getDefaultSharedPreferences(context).getInt(reverb, 0);
    }

    /**
     * The five bands use five separate keys, band_1 to band_5; each getter below returns 0 when
     * its band was never saved.
     */
    public static void setBand1(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(band_1, value).apply();
    }

    public static void setBand2(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(band_2, value).apply();
    }

    public static void setBand3(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(band_3, value).apply();
    }

    public static void setBand4(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(band_4, value).apply();
    }

    public static void setBand5(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(band_5, value).apply();
    }

    public static int getBand1(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(band_1, 0);
    }

    public static int getBand2(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(band_2, 0);
    }

    public static int getBand3(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(band_3, 0);
    }

    public static int getBand4(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(band_4, 0);
    }

    public static int getBand5(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(band_5, 0);
    }

    /**
     * Random play is off until it is set.
     */
    public static boolean hasPlayRandom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(playRandom, false);
    }

    public static void setPlayRandom(Context context, boolean isRandom) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(playRandom, isRandom).apply();
    }

    public static void setEnableDarkMode(Context context, boolean isEnable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(enableDarkMode, isEnable).apply();
    }

    /**
     * Off until set. RecyclerSectionItemDecoration reads this on every draw, so a change shows at
     * the next redraw of its list.
     */
    public static boolean isEnableDarkMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(enableDarkMode, false);
    }

    /**
     * SharedPreferences treats a null path as removing the key, after which getCurrentPlaying
     * returns its default.
     */
    public static void setCurrentPlaying(Context context, String songPath) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(currentPlaying, songPath).apply();
    }

    /**
     * Returns an empty string rather than null when nothing has been saved.
     */
    public static String getCurrentPlaying(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(currentPlaying, "");
    }

    public static void setPauseWhenUnplug(Context context, boolean isTrue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(pauseWhenUnplug, isTrue).apply();
    }

    /**
     * Unlike the other flags, this defaults to true, so pausing on unplug is on until it is turned
     * off.
     */
    public static boolean hasPauseWhenUnplug(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pauseWhenUnplug, true);
    }

    public static void setContinueWhenPlug(Context context, boolean isTrue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(continueWhenPlug, isTrue).apply();
    }

    /**
     * Also defaults to true, like the unplug setting.
     */
    public static boolean hasContinueWhenPlug(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(continueWhenPlug, true);
    }
}
