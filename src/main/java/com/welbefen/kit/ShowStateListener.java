/*
 * Callback for a popup to report that it was shown or hidden.
 */
package com.welbefen.kit;

public interface ShowStateListener {
    public void onShowChanged(boolean isShow);
}
