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

/**
 * Builds the sorted list of contact entry options from the kit configuration and sends contact
 * loads to one shared ContactApi.
 */
public class ContactOptionManager {

    private static ContactOptionManager instance;

    private static ContactApi dataService;

    /**
     * Insertion-ordered map that getContactMap returns as is, so callers share and change this
     * same map.
     */
    private Map<String, IContact> contactsByKey = new LinkedHashMap<String, IContact>();

    private ContactOptionManager() {

    }

    /**
     * Also creates the static dataService. Every load method uses dataService, so getInstance must
     * run before them.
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
        // When neither service nor company options are shown, VIP and multi-chat orders are
        // changed to 1 and 3. The change is made on the shared ContactManager, not only on this
        // list.
        if (!showOcu && !showCompany) {
            contactManager.setVipOptionOrder(1);
            contactManager.setMultiChatOptionOrder(3);
        }
        if (MXKit.getInstance().getKitConfiguration().isContactMultiChat()) {
            // Multi-chat and VIP also need the IM license, while service and company entries do
            // not.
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

        boolean showContacts = contactManager.isShowContactsEnabled();
        // The company entry needs both the configuration flag and the manager's show-contacts
        // switch.
        if (MXKit.getInstance().getKitConfiguration().isContactCompany() && showContacts) {
            ContactOption option = new ContactOption(IContact.ContactType.OPTION_COMPANY);
            option.setName(ctx.getResources().getString(R.string.mx_all_person_contact));
            option.setOrder(contactManager.getCompanyOptionOrder());
            options.add(option);
        }

        List<CustomContactOption> customContactOptions = contactManager.getCustomOptions();
        if (customContactOptions != null && !customContactOptions.isEmpty()) {
            // Each custom option keeps its own order value, which may be equal to a built-in
            // entry's order.
            for (CustomContactOption customContactOption : customContactOptions) {
                ContactOption option = new ContactOption(IContact.ContactType.OPTION_CUSTOM);
                option.setName(customContactOption.getName());
                option.setAvatarUrl(customContactOption.getAvatar());
                option.setCustomKey(customContactOption.getUniqueKey());
                option.setOrder(customContactOption.getOrder());
                options.add(option);
            }
        }

        // Sorted by ascending order. Collections.sort is stable, so equal orders keep the order
        // they were added in: multi-chat, service, VIP, company, then custom options.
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
     * Unlike getContactOptions, this ignores the show-contacts switch and sets no order. It
     * returns null when company contacts are disabled.
     */
    public ContactOption getCompanyOption(Context ctx) {
        if (MXKit.getInstance().getKitConfiguration().isContactCompany()) {
            ContactOption companyOption = new ContactOption(IContact.ContactType.OPTION_COMPANY);
            companyOption.setName(ctx.getResources().getString(R.string.mx_all_person_contact));
            return companyOption;
        }
        return null;
    }

    public List<ContactPeople> getContactPeopleList(Context ct, int accountId) {
        return DBStoreHelper.getInstance(ct).getPersonalContacts(accountId);
    }

    public void loadContactsByType(int type, boolean bo, ToastCallBack callback) {
        // Passes -1 as both start and limit, whereas loadContactsByRange passes the caller's
        // values.
        dataService.getContactList(-1, -1, type, bo, callback);
    }

    public void loadContactsByRange(int start, int limit, int type, boolean bo, ToastCallBack callback) {
        dataService.getContactList(start, limit, type, bo, callback);
    }

    public void loadContactsByKeyword(int type, boolean bo, String names, ToastCallBack callback) {
        dataService.getContactListWithLimit(-1, -1, type, bo, names, callback);
    }

    public void loadContactsByIds(int startIdx, List<String> ids, boolean bo, ToastCallBack callback) {
        dataService.syncPersonalContactsFromServer(startIdx, ids, bo, callback);
    }

    public void loadContactsByFlag(boolean gn, int accountId, ToastCallBack callback) {
        dataService.syncPersonalContactToServer(gn, accountId, callback);
    }

    public void loadContactsByPair(int accountId, int limit, ToastCallBack callback) {
        dataService.syncPersonalDeptToServer(accountId, limit, callback);
    }

    public int countContacts(Context ct, int index, int role) {
        // This calls deletePersonalContact, not a counting query; the int it returns comes
        // straight from that call.
        return DBStoreHelper.getInstance(ct).deletePersonalContact(index, role);
    }

    public void loadContactsByQuery(int ids, int detailedType, int limit, String query, boolean bo, boolean gn,
            ToastCallBack callback) {
        dataService.getCustomContactList(ids, detailedType, limit, query, bo, gn, callback);
    }

    public void loadContactsByName(int type, String names, boolean bo, boolean gn,
            ToastCallBack callback) {
        dataService.getCustomContactListWithCodes(-1, -1, type, names, null, bo, gn, callback);
    }

    public void loadContactsByCode(String code, int limit, ToastCallBack callback) {
        dataService.searchContacts(code, limit, callback);
    }

    public void loadContactsByCodeAndName(String code, int limit, String names, ToastCallBack callback) {
        dataService.searchContactsInDept(code, limit, names, callback);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, IContact> getContactMap() {
        return contactsByKey;
    }
}
