/*
 * Declares an empty MainMenu class with no members or behavior.
 */
package com.os.musicplayer.os12.ui.menus

class MainMenu
