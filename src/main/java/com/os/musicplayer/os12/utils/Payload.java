/*
 * Two string constants, each equal to its own field name.
 */
package com.os.musicplayer.os12.utils;

public class Payload {
    public final static String SELECT_CHANGE = "SELECT_CHANGE";
    public final static String ALBUM_SELECTED = "ALBUM_SELECTED";
}
