/*
 * Shared integer codes and action strings, so that code sending a value and code receiving it
 * compare against the same constant. Repeat modes and list types are small int codes, and every
 * action string carries the "com.action." prefix.
 */
package com.os.musicplayer.os12.utils;

public class Constants {
    /**
     * Repeat modes. PreferenceUtils.getRepeatMode returns REPEAT_NULL when no mode has been saved,
     * so it is also the starting mode.
     */
    public static final int REPEAT_NULL = -1;
    public static final int REPEAT_ORDER = 0;
    public static final int REPEAT_ONE = 1;

    /**
     * List types. TYPE_ALL is -1, which keeps it apart from the concrete types 0 to 4.
     */
    public static final int TYPE_ALL = -1;
    public static final int TYPE_PLAYLIST = 0;
    public static final int TYPE_ARTIST = 1;
    public static final int TYPE_ALBUM = 2;
    public static final int TYPE_FOLDER = 3;
    public static final int TYPE_FAVOURITE = 4;

    /**
     * Actions are matched as exact strings, so changing a value breaks any sender or receiver that
     * still uses the old text.
     */
    public static final String ACTION_COMPLETE_TRACK = "com.action.ACTION_COMPLETE_TRACK";
    public static final String ACTION_MEDIA_PAUSED = "com.action.ACTION_MEDIA_PAUSED";

    //control
    public static final String SERVICE_DESTROY = "com.action.SERVICE_DESTROY";
    /**
     * Control actions. PREV and NEXT each have a _FROM_UI variant with its own string, distinct
     * from ACTION_CONTROL_NEXT.
     */
    public static final String ACTION_CONTROL_PLAY = "com.action.ACTION_CONTROL_PLAY";
    public static final String ACTION_CONTROL_NEXT = "com.action.ACTION_CONTROL_NEXT";
    public static final String ACTION_CONTROL_SEEK = "com.action.ACTION_CONTROL_SEEK";
    public static final String ACTION_CONTROL_PREV_FROM_UI = "com.action.ACTION_CONTROL_PREV_FROM_UI";
    public static final String ACTION_CONTROL_NEXT_FROM_UI = "com.action.ACTION_CONTROL_NEXT_FROM_UI";

    public static final String ACTION_UPDATE_PROGRESS = "com.action.ACTION_UPDATE_PROGRESS";
    public static final String ACTION_REQUEST_SONG = "com.action.ACTION_REQUEST_SONG";
    public static final String ACTION_PLAY_PAUSE = "com.action.ACTION_PLAY_PAUSE";
    public static final String ACTION_GO_TO_ARTIST = "com.action.ACTION_GO_TO_ARTIST";

    /**
     * GO_TO actions, one for each list type, plus variants at song level.
     */
    public static final String ACTION_GO_TO_ALBUM = "com.action.ACTION_GO_TO_ALBUM";
    public static final String ACTION_GO_TO_PLAYLIST = "com.action.ACTION_GO_TO_PLAYLIST";
    public static final String ACTION_GO_TO_FAVOURITE = "com.action.ACTION_GO_TO_FAVOURITE";
    public static final String ACTION_GO_TO_FOLDER = "com.action.ACTION_GO_TO_FOLDER";
    public static final String ACTION_GO_TO_SONG = "com.action.ACTION_GO_TO_SONG";
    public static final String ACTION_GO_TO_SONG_OF_ARTIST = "com.action.ACTION_GO_TO_SONG_OF_ARTIST";
    public static final String ACTION_GO_TO_SONG_OF_PLAYLIST = "com.action.ACTION_GO_TO_SONG_OF_PLAYLIST";
    public static final String ACTION_GO_TO_SONG_OF_FOLDER = "com.action.ACTION_GO_TO_SONG_OF_FOLDER";

    public static final String ACTION_RESTART_APP = "com.action.ACTION_RESTART_APP";
    public static final String ACTION_UPDATE_EQUALIZER = "com.action.ACTION_UPDATE_EQUALIZER";
    public static final String ACTION_STOP_SERVICE = "com.action.ACTION_STOP_SERVICE";
    public static final String ACTION_UPDATE_RECENT = "com.action.ACTION_UPDATE_RECENT";
    public static final String ACTION_UPDATE_PLAYLIST = "com.action.ACTION_UPDATE_PLAYLIST";
    public static final String ACTION_ON_BACK_PRESSED = "com.action.ACTION_ON_BACK_PRESSED";

    public static final String CREATE_NEW_PLAYLIST = "com.action.CREATE_NEW_PLAYLIST";

    public static final int RESULT_CREATE_PLAYLIST = 12;
}
