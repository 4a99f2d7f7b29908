/*
 * Turns the mode in contact parameters into a new contact view, through one lazily created shared
 * factory.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.contact.view.BaseContactView;
import com.welbefen.kit.internal.contact.view.MultiChoiceContactView;
import com.welbefen.kit.internal.contact.view.NormalContactView;
import com.welbefen.kit.internal.contact.view.SingleChoiceContactView;

public class ContactViewFactory {

    private static ContactViewFactory instance;

    private ContactsParams params;

    private ContactViewFactory() {

    }

    /**
     * Creates the factory on the first call; later calls return that same object.
     */
    public static ContactViewFactory getInstance() {
        if (instance == null) {
            instance = new ContactViewFactory();
        }
        return instance;
    }

    // mode 100: normal, 101: multi choice, 102: single choice
    public BaseContactView createContactView(Context context, ContactsParams params) {
        // Each call builds a fresh view from the context alone; any other mode value gives null,
        // so callers must check the result before adding it.
        if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE) {
            return new NormalContactView(context);
        } else if (params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
            return new MultiChoiceContactView(context);
        } else if (params.getMode() == ContactsParams.CONTACT_SINGLE_CHOICE_MODE) {
            return new SingleChoiceContactView(context);
        }
        return null;
    }
}
