/*
 * Declares a launcher type built from a context and contact parameters.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.contact.ContactsParams;

public class ContactLauncher {

    public ContactLauncher(Context activity, ContactsParams params) {

    }
}
