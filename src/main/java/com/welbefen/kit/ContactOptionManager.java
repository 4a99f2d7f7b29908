/*
 * Builds the sorted list of contact entry options (multi-chat, service, VIP, company and custom)
 * and forwards contact loading, search and sync requests. A lazily created singleton holds one
 * shared ContactApi, and every load, search and sync method forwards to it. Personal-contact reads
 * and deletes go to DBStoreHelper instead. getContactOptions reads the kit configuration, the IM
 * license and the ContactManager's order values, so those must be set up before it is called. The
 * key-to-contact map lives as long as the singleton and is handed out directly.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.api.bean.CustomContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.ui.contacts.ContactManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactOptionManager {

    private static ContactOptionManager instance;

    /**
     * Static, so one ContactApi serves every caller; getInstance creates it on first use.
     */
    private static ContactApi dataService;

    /**
     * LinkedHashMap keeps keys in insertion order; getContactMap returns this same map, so callers
     * share and change it.
     */
    private Map<String, IContact> contactsByKey = new LinkedHashMap<String, IContact>();

    private ContactOptionManager() {

    }

    /**
     * Each of the two statics is created separately and only when null, so a missing dataService
     * is recreated even when the instance already exists.
     */
    public static ContactOptionManager getInstance() {
        if (instance == null) {
            instance = new ContactOptionManager();
        }
        if (dataService == null) {
            dataService = new ContactApi();
        }
        return instance;
    }

    public List<ContactOption> getContactOptions(Context ctx) {
        List<ContactOption> options = new ArrayList<ContactOption>();
        ContactManager contactManager = MXUIEngine.getInstance().getContactManager();

        boolean showOcu = MXKit.getInstance().getKitConfiguration().isContactOcu();
        boolean showCompany = MXKit.getInstance().getKitConfiguration().isContactCompany();
        // With neither service nor company entries enabled, the VIP and multi-chat orders on the
        // shared ContactManager are rewritten to 1 and 3; the change persists for later calls and
        // for anything else reading those orders.
        if (!showOcu && !showCompany) {
            contactManager.setVipOptionOrder(1);
            contactManager.setMultiChatOptionOrder(3);
        }
        // Multi-chat and VIP entries also require the IM license; the service entry needs only its
        // configuration flag.
        if (MXKit.getInstance().getKitConfiguration().isContactMultiChat()) {
            if (ModuleLicenseChecker.getInstance(ctx).isImLicensed()) {
                ContactOption option = new ContactOption(IContact.ContactType.OPTION_MULTICHAT);
                option.setName(ctx.getResources().getString(R.string.mx_multi_chat));
                option.setOrder(contactManager.getMultiChatOptionOrder());
                options.add(option);
            }
        }

        if (MXKit.getInstance().getKitConfiguration().isContactOcu()) {
            ContactOption option = new ContactOption(IContact.ContactType.OPTION_SERVICE);
            option.setName(ctx.getResources().getString(R.string.mx_service_contact));
            option.setOrder(contactManager.getOcuOptionOrder());
            options.add(option);
        }

        if (MXKit.getInstance().getKitConfiguration().isContactVip()) {
            if (ModuleLicenseChecker.getInstance(ctx).isImLicensed()) {
                ContactOption option = new ContactOption(IContact.ContactType.OPTION_VIP);
                option.setName(ctx.getResources().getString(R.string.mx_vip_contact));
                option.setOrder(contactManager.getVipOptionOrder());
                options.add(option);
            }
        }

        // The company entry needs both the configuration flag and the manager's show-contacts
        // switch.
        boolean showContacts = contactManager.isShowContactsEnabled();
        if (MXKit.getInstance().getKitConfiguration().isContactCompany() && showContacts) {
            ContactOption option = new ContactOption(IContact.ContactType.OPTION_COMPANY);
            option.setName(ctx.getResources().getString(R.string.mx_all_person_contact));
            option.setOrder(contactManager.getCompanyOptionOrder());
            options.add(option);
        }

        // Custom entries take name, avatar, key and order from the manager's custom options, so
        // their order values interleave freely with the built-in ones.
        List<CustomContactOption> customContactOptions = contactManager.getCustomOptions();
        if (customContactOptions != null && !customContactOptions.isEmpty()) {
            for (CustomContactOption customContactOption : customContactOptions) {
                ContactOption option = new ContactOption(IContact.ContactType.OPTION_CUSTOM);
                option.setName(customContactOption.getName());
                option.setAvatarUrl(customContactOption.getAvatar());
                option.setCustomKey(customContactOption.getUniqueKey());
                option.setOrder(customContactOption.getOrder());
                options.add(option);
            }
        }

        // Sorts ascending by order; Collections.sort is stable, so equal orders keep insertion
        // order: multi-chat, service, VIP, company, then custom entries. Example: orders 3, 2, 1
        // and 2 for multi-chat, service, VIP and one custom entry give VIP, service, custom,
        // multi-chat.
        Collections.sort(options, new Comparator<ContactOption>() {
            public int compareOrder(ContactOption obj1, ContactOption obj2) {
                return obj1.getOrder() - obj2.getOrder();
            }

            @Override
            public int compare(ContactOption obj1, ContactOption obj2) {
                return compareOrder(obj1, obj2);
            }
        });
        return options;
    }

    /**
     * Builds a lone company entry with no order value and no show-contacts check; it returns null
     * when the company flag is off, so callers must test the result.
     */
    public ContactOption getCompanyOption(Context ctx) {
        if (MXKit.getInstance().getKitConfiguration().isContactCompany()) {
            ContactOption companyOption = new ContactOption(IContact.ContactType.OPTION_COMPANY);
            companyOption.setName(ctx.getResources().getString(R.string.mx_all_person_contact));
            return companyOption;
        }
        return null;
    }

    /**
     * Delegates to DBStoreHelper, keyed by currentUserId.
     */
    public List<ContactPeople> getPersonalContacts(Context ct, int currentUserId) {
        return DBStoreHelper.getInstance(ct).getPersonalContacts(currentUserId);
    }

    public void loadContactList(int parentId, boolean allDept, ToastCallBack callback) {
        // Passes -1 as both cursors, whereas the five-argument form passes the caller's values.
        dataService.getContactList(-1, -1, parentId, allDept, callback);
    }

    public void loadContactList(int lastDeptId, int lastUserId, int parentId, boolean allDept, ToastCallBack callback) {
        dataService.getContactList(lastDeptId, lastUserId, parentId, allDept, callback);
    }

    /**
     * Starts from -1 cursors as the four-argument loadContactList does, and adds the limit string.
     */
    public void loadContactListWithLimit(int parentId, boolean allDept, String limit, ToastCallBack callback) {
        dataService.getContactListWithLimit(-1, -1, parentId, allDept, limit, callback);
    }

    public void syncPersonalContactsFromServer(int networkId, List<String> personIds, boolean isAll, ToastCallBack callback) {
        dataService.syncPersonalContactsFromServer(networkId, personIds, isAll, callback);
    }

    public void syncPersonalContactToServer(boolean isPost, int personId, ToastCallBack callback) {
        dataService.syncPersonalContactToServer(isPost, personId, callback);
    }

    public void syncPersonalDeptToServer(int networkId, int personId, ToastCallBack callback) {
        dataService.syncPersonalDeptToServer(networkId, personId, callback);
    }

    /**
     * Returns DBStoreHelper's integer result for the delete unchanged.
     */
    public int deletePersonalContact(Context ct, int currentUserId, int personId) {
        return DBStoreHelper.getInstance(ct).deletePersonalContact(currentUserId, personId);
    }

    /**
     * Unlike the limit variant, passes the caller's cursors and department codes through.
     */
    public void loadCustomContactList(int lastDeptId, int lastUserId, int parentId, String specificDeptCodes, boolean allDept, boolean withContacts,
            ToastCallBack callback) {
        dataService.getCustomContactList(lastDeptId, lastUserId, parentId, specificDeptCodes, allDept, withContacts, callback);
    }

    public void loadCustomContactListWithLimit(int parentId, String limit, boolean allDept, boolean withContacts,
            ToastCallBack callback) {
        // Uses -1 for both cursors, places limit right after parentId and passes null in the
        // following slot.
        dataService.getCustomContactListWithCodes(-1, -1, parentId, limit, null, allDept, withContacts, callback);
    }

    /**
     * searchContacts scopes by a parent id, while searchContactsInDept adds department codes; both
     * only forward to ContactApi.
     */
    public void searchContacts(String query, int parentId, ToastCallBack callback) {
        dataService.searchContacts(query, parentId, callback);
    }

    public void searchContactsInDept(String query, int fromDeptId, String specificDeptCodes, ToastCallBack callback) {
        dataService.searchContactsInDept(query, fromDeptId, specificDeptCodes, callback);
    }

    /**
     * Returns the live map, not a copy; a write by one caller is seen by every other user of the
     * singleton.
     */
    public Map<String, IContact> getContactMap() {
        return contactsByKey;
    }
}
