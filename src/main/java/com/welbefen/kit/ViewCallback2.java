package com.welbefen.kit;

import android.view.View;

/**
 * ViewCallback2 is a view callback listener.
 */
public interface ViewCallback2 {
	/**
	 * Called with a view that is ready.
	 * @param view the ready view.
	 */
    public void onViewReady(View view);

}
