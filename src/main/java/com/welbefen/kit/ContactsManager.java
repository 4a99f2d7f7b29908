/*
 * Reads the device's contacts into LocalContact beans and writes new contacts into the system
 * contacts provider. Reading walks the Contacts table and, for each contact that reports a phone
 * number, runs a second query against the Phone table for its first number. Writing goes from
 * addContact through pushInBatches and partition to pushToContacts, where each chunk of contacts
 * becomes one applyBatch call. One lazily created instance is shared, and loading is serialized
 * both by the method's monitor and by syncLock.
 */
package com.welbefen.kit;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.kit.internal.common.bean.LocalContact;

import java.util.ArrayList;
import java.util.List;

public class ContactsManager {

    /**
     * Set by the first getInstance call and returned by every later one.
     */
    private static ContactsManager instance;

    private ArrayList<LocalContact> contactList = new ArrayList<LocalContact>();

    private Object syncLock = new Object();

    private ContactsManager() {
    }

    public static ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager();
        }

        return instance;
    }

    /**
     * Returns a new list on each call, one LocalContact per contacts row in provider order. Any
     * exception while reading ends the walk, and the contacts gathered so far are returned. Each
     * contact's phone is its first Phone row with spaces removed, or the empty string when
     * HAS_PHONE_NUMBER is 0.
     */
    public synchronized List<LocalContact> loadLocalContacts(Context context) {
        synchronized (syncLock) {
            contactList.clear();
            List<LocalContact> ls = new ArrayList<LocalContact>();
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            Log.e("TAG", cursor.getCount() + "");
            try {
                if (cursor.isBeforeFirst()) {
                    LocalContact contact = null;
                    int id = 0;
                    while (cursor.moveToNext()) {
                        contact = new LocalContact();
                        // The running counter is only a placeholder; a few lines later the id is
                        // overwritten with the contact's _ID column.
                        contact.setId(String.valueOf(id));
                        String name = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        contact.setName(name);
                        String contactId = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts._ID));
                        contact.setId(contactId);
                        Log.e("name", name + "");
                        int phoneCount = cursor
                                .getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        Log.e("phoneCount", phoneCount + "");
                        String phoneNumber;
                        if (phoneCount > 0) {
                            Log.e("TAG", "number is not null");
                            // The contact's numeric _ID is joined straight into the selection
                            // text. The phones cursor is closed in its own finally, so it is
                            // released even when reading a number fails.
                            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                                    null, null);
                            try {
                                Log.e("cursor", phones.getCount() + "");
                                while (phones.moveToNext()) {
                                    phoneNumber = phones.getString(phones
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    contact.setPhone(normalizePhone(phoneNumber));
                                    Log.e("num", phoneNumber + "");
                                    // Only the first number is kept, so a contact with several
                                    // numbers still gets one phone.
                                    break;
                                }
                            } finally {
                                if (phones != null) {
                                    phones.close();
                                }
                            }
                        } else {
                            // Contacts that report no number get an empty string rather than null.
                            contact.setPhone("");
                            Log.e("TAG", "number is null");
                        }
                        ls.add(contact);
                        id++;
                    }
                }
            } catch (Exception e) {
                // Caught here so that a bad row ends loading with a partial list instead of
                // throwing to the caller.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ls;
        }
    }

    /**
     * Trims the number and, if anything remains, strips every inner space, e.g. " 138 0013 8000 "
     * becomes "13800138000"; whitespace-only input returns "". The number must be non-null, since
     * trim runs before any check.
     */
    private String normalizePhone(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber.trim())) {
            return phoneNumber.trim();
        } else {
            return phoneNumber.trim().replaceAll(" ", "");
        }
    }

    /**
     * Each contact adds three operations: a raw contact with a null account type and name, then a
     * name row and a phone row that point back to it.
     */
    private void pushToContacts(Context ctx, List<LocalContact> contacts) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation op;
        int rawContactInsertIndex;
        for (LocalContact contact : contacts) {
            // Captured before the raw-contact insert is added, so it is that insert's index in ops
            // and the two data rows use it as their back reference. For example, the second
            // contact's raw contact sits at index 3 and its rows at 4 and 5.
            rawContactInsertIndex = ops.size();
            op = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null)
                    .withYieldAllowed(true).build();
            ops.add(op);
            op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, contact.getName())
                    .withYieldAllowed(true).build();
            ops.add(op);
            op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, contact.getPhone())
                    .withValue(Phone.TYPE, contact.getPhoneType())
                    .withValue(Phone.LABEL, "")
                    .withYieldAllowed(true).build();
            ops.add(op);
        }

        if (ops != null) {
            // 交由系统去执行
            ContentProviderResult[] cpres;
            try {
                // Back references resolve only within one applyBatch call, so each contact's three
                // operations must stay in the same batch. A RemoteException or
                // OperationApplicationException is printed, and nothing is reported to the caller.
                cpres = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                for (ContentProviderResult cpre : cpres) {
                    Log.i("UpdateToDB", cpre.toString());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Chunks of 200 contacts keep each applyBatch at 600 operations or fewer.
     */
    private void pushInBatches(Context ctx, List<LocalContact> contacts) {
        List<List<LocalContact>> subsets = partition(contacts, 200);
        for (List<LocalContact> subset : subsets) {
            pushToContacts(ctx, subset);
        }
    }

    /**
     * Splits the list into consecutive sublists of offset items, plus one shorter tail when the
     * size is not a multiple of offset. For example, 450 items with offset 200 give sizes 200, 200
     * and 50, and an empty list yields no sublists. Order is preserved.
     */
    private List<List<LocalContact>> partition(List<LocalContact> sets, int offset) {
        List<List<LocalContact>> setsList = new ArrayList<List<LocalContact>>();
        int value = sets.size() / offset;
        int last = sets.size() % offset;

        for (int i = 0; i < value; i++) {
            List setList = new ArrayList();
            for (int j = 0; j < offset; j++) {
                setList.add(sets.get((i * offset) + j));
            }
            setsList.add(setList);
        }

        List setList = new ArrayList();
        for (int i = 0; i < last; i++) {
            setList.add(sets.get((value * offset) + i));
        }

        // The tail is added only when it is non-empty, so 400 items give exactly two sublists.
        if (!setList.isEmpty())
            setsList.add(setList);

        return setsList;
    }

    /**
     * Writes one contact that holds a single phone. If both numbers are non-empty, companyTel and
     * TYPE_HOME replace home and TYPE_MOBILE. If neither is given, the contact keeps
     * LocalContact's default phone and type.
     */
    public void addContact(Context context, String name, String home, String companyTel) {
        List<LocalContact> contacts = new ArrayList<LocalContact>();
        LocalContact con = new LocalContact();
        con.setName(name);
        if (home != null && !"".equals(home)) {
            con.setPhoneType(Phone.TYPE_MOBILE);
            con.setPhone(home);
        }

        if (companyTel != null && !"".equals(companyTel)) {
            con.setPhoneType(Phone.TYPE_HOME);
            con.setPhone(companyTel);
        }


        contacts.add(con);

        pushInBatches(context, contacts);
    }

}
