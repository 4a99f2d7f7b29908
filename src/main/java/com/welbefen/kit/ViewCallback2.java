package com.welbefen.kit;

import android.view.View;

/**
 * ViewCallback2 is a view callback listener.
 */
public interface ViewCallback2 {
	/**
	 * Called by an address box (AddressBox, AddressBoxSimple) when its addresses change.
	 * @param view the address box.
	 */
    public void onAddressBoxEvent(View view);

}
