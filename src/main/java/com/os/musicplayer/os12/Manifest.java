/*
 * Holds this app's C2D_MESSAGE permission name, prefixed with its package name.
 */
package com.os.musicplayer.os12;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.os.musicplayer.os12.permission.C2D_MESSAGE";
    }
}
