package com.welbefen.kit.api.callback;

import com.welbefen.kit.api.bean.AddressContact;

import java.util.List;

/**
 * Receives the contacts picked from the phone's address book.
 */
public interface AddressContactsCallback extends MXApiCallback {

	public void onResult(List<AddressContact> addressContacts);
}
