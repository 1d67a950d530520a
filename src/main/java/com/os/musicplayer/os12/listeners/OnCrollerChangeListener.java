/*
 * Callbacks from a Croller: touch start, each progress change, and touch end.
 */
package com.os.musicplayer.os12.listeners;

import com.os.musicplayer.os12.widgets.Croller;

public interface OnCrollerChangeListener {

    void onStartTrackingTouch(Croller croller);

    void onProgressChanged(Croller croller, int progress);

    void onStopTrackingTouch(Croller croller);
}
