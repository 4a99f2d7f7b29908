/*
 * Binds a mixed list of IContact items (people, departments and fixed option entries) into Android
 * list rows, reusing recycled views through a ViewHolder kept in each row's tag. getItemViewType
 * maps each contact type to one of eight view types, and getView inflates and then fills the
 * layout for that type. Person rows combine the adapter's mode, personInfo and startDeptId with a
 * permission bitmask on each person to decide which text line, checkbox and quick-action buttons
 * appear; the buttons hand off to showDialOptions, showMailOptions, showSmsOptions or a
 * conversation screen. Checkbox state is read from ContactOptionManager's shared contact map, and
 * department checkbox taps are reported through the SelectionListener.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.contact.view.MultiChoiceContactView;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.mx.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for a contact list that mixes people, departments and fixed option rows. mode,
 * personInfo and startDeptId decide which controls each person row shows.
 */
public class ContactListAdapter extends BaseAdapter {

    /**
     * Backing list, which may be null (getCount then reports 0); setContacts only swaps the
     * reference, so callers refresh the list view themselves.
     */
    private List<IContact> contacts;
    private Context mContext;
    private int mode;
    /**
     * Holder of the row currently being bound; getView assigns it and updateIndexLabel reads it,
     * so updateIndexLabel only works while getView is running.
     */
    private ViewHolder holder;
    /**
     * Receives select and deselect calls from department checkbox taps; getView's try block does
     * not cover these taps, so it must be set before one happens.
     */
    private MultiChoiceContactView.SelectionListener selectionListener;
    /**
     * Compared with ContactsParams.DEFLAUT_START_DEPT_ID to decide whether person rows get
     * quick-action buttons.
     */
    private int startDeptId;

    public void setContacts(List<IContact> contacts) {
        this.contacts = contacts;
    }

    /**
     * Id of the identity that was current at construction; used to block selecting oneself and to
     * hide quick buttons on one's own row.
     */
    private int currentUserID;
    /**
     * Together with multi-choice mode, replaces the department row's arrow with a checkbox.
     */
    private boolean showDeptSelect;
    /**
     * Picks the person row's second line: phone, mail or department, matched against
     * ContactsParams constants.
     */
    private int personInfo;

    public void setSelectionListener(MultiChoiceContactView.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Person ids as strings; in multi-choice mode matching rows get the disabled checkbox
     * drawable.
     */
    private List<String> excludedIds;
    /**
     * getView reads the permission-judging and allow-self switches from this in multi-choice mode,
     * and updateOnlineStatus may read isNeedSearch, so it is set before those rows are bound.
     */
    private ContactsParams params;

    public void setParams(ContactsParams params) {
        this.params = params;
    }

    /**
     * Stores the display settings, reads the current identity id, and evicts the department icon's
     * drawable URI from the image loader's disk cache, so the cached copy is not reused.
     */
    public ContactListAdapter(List<IContact> contacts, Context c, int mode, int personInfo,
            boolean showDeptSelect, int startDeptId, List<String> excludedIds) {
        this.mContext = c;
        this.contacts = contacts;
        this.mode = mode;
        this.personInfo = personInfo;
        this.showDeptSelect = showDeptSelect;
        this.startDeptId = startDeptId;
        this.excludedIds = excludedIds;

        // Read once here; the quick-button code below reads the identity again on every bind.
        currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        DiskCacheUtils.removeFromCache(Scheme.DRAWABLE.wrap(R.drawable.mx_icon_department + ""),
                ImageLoader.getInstance().getDiskCache());
    }

    /**
     * The returned value must lie in 0..getViewTypeCount()-1, because ListView only hands getView
     * a recycled view of the same type. For example, a DEPARTMENT item gives 1, so it never gets a
     * recycled person layout. Unknown types fall back to 0, the same type as PEOPLE.
     */
    @Override
    public int getItemViewType(int position) {
        IContact item = contacts.get(position);
        switch (item.getContactType()) {
            case PEOPLE:
                return 0;
            case DEPARTMENT:
                return 1;
            case OPTION_COMPANY:
                return 2;
            case OPTION_RECENT:
                return 3;
            case OPTION_MULTICHAT:
                return 4;
            case OPTION_SERVICE:
                return 5;
            case OPTION_VIP:
                return 6;
            case OPTION_CUSTOM:
                return 7;
            default:
                return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return (0 to 7); a new
        // contact type needs its own number and a larger count.
        return 8;
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids follow row order rather than the contact.
        return i;
    }

    /**
     * Inflates a layout for the item's type when no recycled view is given, otherwise reuses the
     * holder stored in the view's tag, then fills the row in a second switch. Any error is caught,
     * so the returned view may be only partly bound.
     */
    @Override
    public View getView(final int i, View view, final ViewGroup parent) {
        try {
            IContact item = contacts.get(i);
            // A recycled view always has the same type as this item, so the holder in its tag has
            // the fields this type's layout needs.
            if (view == null) {
                holder = new ViewHolder();
                switch (item.getContactType()) {
                    case PEOPLE:
                        view = LayoutInflater.from(mContext).inflate(R.layout.mx_cmcontact_person_item, null);
                        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                        holder.selectIcon = (ImageView) view.findViewById(R.id.selectIcon);
                        holder.emailButton = (ImageView) view.findViewById(R.id.email_icon);
                        holder.smsButton = (ImageView) view.findViewById(R.id.sms_icon);
                        holder.callButton = (ImageView) view.findViewById(R.id.call_icon);
                        holder.chatButton = (ImageView) view.findViewById(R.id.chat_icon);
                        holder.cellNumView = (TextView) view.findViewById(R.id.cell_num);
                        holder.nameView = (TextView) view.findViewById(R.id.name);
                        holder.indexLabel = (TextView) view.findViewById(R.id.index_label);
                        holder.departmentView = (TextView) view.findViewById(R.id.department);
                        holder.mailAddressView = (TextView) view.findViewById(R.id.mail_address);
                        holder.avatarCover = view.findViewById(R.id.mx_contacts_avatar_cover);
                        holder.onlineStatusIcon = (ImageView) view.findViewById(R.id.mx_contacts_status_icon);
                        view.setTag(holder);
                        break;
                    case DEPARTMENT:
                        view = LayoutInflater.from(mContext).inflate(R.layout.mx_cmcontact_dept_item, null);
                        holder.nameView = (TextView) view.findViewById(R.id.name);
                        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                        holder.arrowRight = (ImageView) view.findViewById(R.id.arrow_right);
                        holder.selectIcon = (ImageView) view.findViewById(R.id.selectIcon);
                        // Each select icon carries its starting drawable id as its tag.
                        holder.selectIcon.setTag(R.drawable.mx_icon_checkbox_normal);
                        holder.selectIconSingle = (ImageView) view.findViewById(R.id.selectIconSingle);
                        holder.selectIconSingle.setTag(R.drawable.mx_radio_button_unchecked);
                        view.setTag(holder);
                        break;
                    case OPTION_COMPANY:
                    case OPTION_RECENT:
                    case OPTION_MULTICHAT:
                    case OPTION_SERVICE:
                    case OPTION_VIP:
                    case OPTION_CUSTOM:
                        // All six option types share this layout and fill only nameView and
                        // avatar, but each still has its own view type number.
                        view = LayoutInflater.from(mContext).inflate(R.layout.mx_cmcontact_option_item, null);
                        holder.nameView = (TextView) view.findViewById(R.id.option_name);
                        holder.avatar = (ImageView) view.findViewById(R.id.option_icon);
                        view.setTag(holder);
                        break;
                    default:
                        break;
                }
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ImageLoader imageLoader = ImageLoader.getInstance();
            // The second switch fills the row for whichever item now sits at this position,
            // whether the view is new or recycled.
            switch (contacts.get(i).getContactType()) {
                case PEOPLE:
                    final ContactPeople person = (ContactPeople) contacts.get(i);
                    holder.nameView.setText(person.getPerson_name());
                    if (person.getAvatar_url() != null) {
                        imageLoader.displayImage(person.getAvatar_url(),
                                holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions(),
                                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    } else {
                        imageLoader.displayImage(
                                Scheme.DRAWABLE.wrap("" + R.drawable.mx_default_icon_avatar),
                                holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions(),
                                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    }
                    final String cell = person.getCall_phones();
                    String mail = person.getEmail();
                    final String mail_exts = person.getEmail_exts();

                    // When the configuration hides phones, the cell line is hidden whatever
                    // personInfo says, and the phone branch below is skipped.
                    if (MXKit.getInstance().getKitConfiguration().isHiddenPhoneState()) {
                        holder.cellNumView.setVisibility(View.GONE);
                    }

                    // Shows the mobile number if it is non-blank after trimming, otherwise the
                    // first entry of the ';'-separated call_phones, masked by
                    // UiHelper.maskCellphone. For example, a blank mobile and call_phones "A;B"
                    // show masked "A".
                    if (personInfo == ContactsParams.CONTACT_PERSON_PHONE && !MXKit.getInstance().getKitConfiguration().isHiddenPhoneState()) {
                        holder.cellNumView.setVisibility(View.VISIBLE);
                        holder.departmentView.setVisibility(View.GONE);
                        holder.mailAddressView.setVisibility(View.GONE);

                        String mobileNum = person.getMobile_number();
                        String cellNum = "";
                        if (mobileNum != null && !"".equals(mobileNum.trim())) {
                            cellNum = mobileNum;
                        } else {
                            if (cell != null && !"".equals(cell)) {
                                // The length check matters: ";".split(";") yields an empty array,
                                // so cellNum stays empty and the cell line is hidden.
                                String cells[] = cell.split(";");
                                if (cells.length > 0) {
                                    cellNum = cells[0];
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(cellNum)) {
                            holder.cellNumView.setText(UiHelper.maskCellphone(cellNum));
                        } else {
                            holder.cellNumView.setVisibility(View.GONE);
                        }
                    } else if (personInfo == ContactsParams.CONTACT_PERSON_MALL) {
                        holder.cellNumView.setVisibility(View.GONE);
                        holder.departmentView.setVisibility(View.GONE);
                        holder.mailAddressView.setVisibility(View.VISIBLE);
                        // An empty email hides the line rather than showing a blank one.
                        if (TextUtils.isEmpty(person.getEmail())) {
                            holder.mailAddressView.setVisibility(View.GONE);
                        } else {
                            holder.mailAddressView.setText(person.getEmail());
                        }
                    } else if (personInfo == ContactsParams.CONTACT_PERSON_DEPART) {
                        holder.cellNumView.setVisibility(View.GONE);
                        holder.departmentView.setVisibility(View.VISIBLE);
                        holder.mailAddressView.setVisibility(View.GONE);
                        holder.departmentView.setText(person.getDept_name());
                    }

                    // The checkbox state comes from the shared map key "user" plus the person id;
                    // for example, person 42 is checked when the key "user42" is present.
                    if (mode == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
                        holder.selectIcon.setVisibility(View.VISIBLE);
                        Map map = ContactOptionManager.getInstance().getContactMap();
                        if (!map.keySet().contains("user" + String.valueOf(person.getPerson_id()))) {
                            holder.selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                        } else {
                            holder.selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                        }

                        // When permission is being judged, bit 2 of the person's permission is
                        // needed for the checkbox to show; the mail check below does the same with
                        // bit 4. Either failing check hides it.
                        if (params.isJudgeImPermission() && ((person.getPermission() & 2) != 2)) {
                            holder.selectIcon.setVisibility(View.GONE);
                        }
                        if (params.isJudgeMailPermission() && ((person.getPermission() & 4) != 4)) {
                            holder.selectIcon.setVisibility(View.GONE);
                        }

                        // Only the drawable changes here; visibility stays as set above, and this
                        // class sets no click listener on the person checkbox.
                        if (excludedIds != null && !excludedIds.isEmpty() && !isNotExcluded(person)) {
                            holder.selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_disable);
                        }

                        // 不能选择当前登录人自己
                        if (!params.isAllowSelectSelf() && person.getPerson_id() == currentUserID) {
                            holder.selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_disable);
                        }

                    } else {
                        holder.selectIcon.setVisibility(View.GONE);
                    }

                    // Quick-action buttons appear only in mode 100 with startDeptId == -1. Each
                    // button also needs its ContactManager switch, and mail and chat also need a
                    // module license.
                    if (mode == ContactsParams.CONTACT_NORMAL_MODE
                            && startDeptId == ContactsParams.DEFLAUT_START_DEPT_ID) {
                        // Captured by the chat listener below as the creator and current user of a
                        // new conversation.
                        final int currentIdentityId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
                        // Leaves the buttons' visibility unchanged on one's own row; the final
                        // check of the PEOPLE case hides them.
                        if (person.getPerson_id() != currentIdentityId) {
                            if (MXUIEngine.getInstance().getContactManager().isQuickBtnMailEnable() && ModuleLicenseChecker.getInstance(mContext).isMailLicensed()) {
                                holder.emailButton.setVisibility(View.VISIBLE);
                                // Each bind sets new listeners that capture this person and
                                // parent, so a tap on a recycled row acts on the contact it now
                                // shows.
                                holder.emailButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showMailOptions(person, parent);
                                    }
                                });
                            } else {
                                holder.emailButton.setVisibility(View.GONE);
                            }
                            if (MXUIEngine.getInstance().getContactManager().isQuickBtnSMSEnable()) {
                                holder.smsButton.setVisibility(View.VISIBLE);
                                holder.smsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showSmsOptions(person, parent);
                                    }
                                });
                            } else {
                                holder.smsButton.setVisibility(View.GONE);
                            }
                            if (MXUIEngine.getInstance().getContactManager().isQuickBtnCallEnable()) {
                                holder.callButton.setVisibility(View.VISIBLE);
                                holder.callButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showDialOptions(person, parent);
                                    }
                                });
                            } else {
                                holder.callButton.setVisibility(View.GONE);
                            }
                            if (MXUIEngine.getInstance().getContactManager().isQuickBtnChatEnable() && ModuleLicenseChecker.getInstance(mContext).isImLicensed()) {
                                holder.chatButton.setVisibility(View.VISIBLE);
                                holder.chatButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Opens the stored conversation between this person and
                                        // the current identity if there is one, calling
                                        // UiHelper.onConversationOpened first. Otherwise it caches
                                        // the person and starts a new single-user draft
                                        // conversation. Both paths set conversation_back before
                                        // starting ConversationActivity.
                                        Intent intent = new Intent(mContext, ConversationActivity.class);
                                        Conversation conversation = DBStoreHelper.getInstance(mContext).getConversationByGraphId(person.getPerson_id(), currentIdentityId, null);
                                        if (conversation != null) {
                                            intent.putExtra("conversation_object", conversation);
                                            UiHelper.onConversationOpened(mContext, conversation, intent);
                                        } else {
                                            PersonCacheManager.getInstance(mContext).saveContactPeople(person);
                                            Conversation conversation2 = new Conversation();
                                            conversation2.setMulti_user("false");
                                            conversation2.setInterlocutor_user_ids(String.valueOf(person.getPerson_id()));
                                            conversation2.setCreator_id(currentIdentityId);
                                            conversation2.setUpdate_at(String.valueOf(System.currentTimeMillis()));
                                            conversation2.setDraft("true");
                                            conversation2.setTop_at("");
                                            conversation2.setCurrent_user_id(currentIdentityId);
                                            // With no stored conversation there is no id yet, so
                                            // it is taken from the new object's hashCode after its
                                            // fields are set.
                                            conversation2.setConversation_id(conversation2.hashCode());
                                            intent.putExtra("conversation_object", conversation2);
                                        }
                                        intent.putExtra("conversation_back", true);
                                        mContext.startActivity(intent);
                                    }
                                });
                            } else {
                                holder.chatButton.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        holder.emailButton.setVisibility(View.GONE);
                        holder.smsButton.setVisibility(View.GONE);
                        holder.callButton.setVisibility(View.GONE);
                        holder.chatButton.setVisibility(View.GONE);
                    }

                    holder.emailButton.setEnabled(false);
                    // Without bit 4 the mail address line is also cleared and hidden, overriding
                    // the personInfo mail branch.
                    if ((person.getPermission() & 4) != 4) {
                        holder.emailButton.setEnabled(false);
                        holder.mailAddressView.setText("");
                        holder.mailAddressView.setVisibility(View.GONE);
                    } else {
                        if (TextUtils.isEmpty(mail_exts)) {
                            if (!TextUtils.isEmpty(mail) && StringUtils.isEmail(mail)) {
                                holder.emailButton.setEnabled(true);
                            }
                        } else {
                            String mails[] = mail_exts.split(";");
                            if (mails.length > 0) {
                                for (int j = 0; j < mails.length; j++) {
                                    if (StringUtils.isEmail(mails[j])) {
                                        holder.emailButton.setEnabled(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Without bit 1 the cell number is cleared and hidden. This overrides anything
                    // the personInfo == ContactsParams.CONTACT_PERSON_PHONE branch showed above.
                    if ((person.getPermission() & 1) != 1) {
                        holder.smsButton.setEnabled(false);
                        holder.callButton.setEnabled(false);
                        holder.cellNumView.setText("");
                        holder.cellNumView.setVisibility(View.GONE);
                    } else {
                        // The SMS and call buttons look only at call_phones, not mobile_number. So
                        // a row can show a mobile number while both buttons stay disabled because
                        // call_phones is empty.
                        if (TextUtils.isEmpty(cell)) {
                            holder.smsButton.setEnabled(false);
                            holder.callButton.setEnabled(false);
                        } else {
                            holder.smsButton.setEnabled(true);
                            holder.callButton.setEnabled(true);
                        }
                    }

                    // Bit 2 decides whether the chat button can be tapped, whether or not it is
                    // visible.
                    if ((person.getPermission() & 2) != 2) {
                        holder.chatButton.setEnabled(false);
                    } else {
                        holder.chatButton.setEnabled(true);
                    }

                    // Reads the adapter's holder field, which was set for this row at the top of
                    // getView.
                    updateIndexLabel(person, i);
                    updateOnlineStatus(holder.avatarCover, holder.onlineStatusIcon, person);
                    // Runs after all the steps above, so one's own row never shows quick buttons
                    // in any mode.
                    if (currentUserID == person.getPerson_id()) {
                        holder.emailButton.setVisibility(View.GONE);
                        holder.smsButton.setVisibility(View.GONE);
                        holder.callButton.setVisibility(View.GONE);
                        holder.chatButton.setVisibility(View.GONE);
                    }
                    break;
                case DEPARTMENT:
                    final ContactDepartment department = (ContactDepartment) contacts.get(i);
                    holder.nameView.setText(department.getShort_name());
                    imageLoader.displayImage(Scheme.DRAWABLE.wrap(R.drawable.mx_icon_department + ""),
                            holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions(),
                            Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    // In multi-choice mode with department selection on, the checkbox takes the
                    // arrow's place; otherwise the arrow shows and the row is only for navigation.
                    if (mode == ContactsParams.CONTACT_MULTI_COHICE_MODE && showDeptSelect) {
                        holder.selectIcon.setVisibility(View.VISIBLE);
                        holder.arrowRight.setVisibility(View.GONE);
                        // The tap handler checks the same map at tap time under the key
                        // "department" plus the id. A second tap toggles back only if the
                        // listener's select or deselect has changed that map.
                        final Map deptMap = ContactOptionManager.getInstance().getContactMap();
                        if (!deptMap.keySet().contains("department" + String.valueOf(department.getDept_id()))) {
                            holder.selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                        } else {
                            holder.selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                        }
                        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!deptMap.keySet().contains("department" + department.getDept_id())) {
                                    v.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                                    selectionListener.select(department);
                                } else {
                                    v.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                                    selectionListener.deselect(department);
                                }
                            }
                        });
                    } else {
                        holder.selectIcon.setVisibility(View.GONE);
                        holder.arrowRight.setVisibility(View.VISIBLE);
                    }
                    break;
                // Each option row evicts its icon's URI from the disk cache before loading it, as
                // the constructor does for the department icon.
                case OPTION_COMPANY:
                    ContactOption contactCompany1 = (ContactOption) contacts.get(i);
                    holder.nameView.setText(contactCompany1.getName());
                    String iconUri = Scheme.DRAWABLE.wrap(R.drawable.mx_icon_colleague_directory + "");
                    DiskCacheUtils.removeFromCache(iconUri, ImageLoader.getInstance().getDiskCache());
                    imageLoader.displayImage(iconUri, holder.avatar,
                            MXKit.getInstance().getAvatarDisplayImageOptions(),
                            Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    break;
                case OPTION_RECENT:
                    ContactOption contactRecent = (ContactOption) contacts.get(i);
                    holder.nameView.setText(contactRecent.getName());
                    iconUri = Scheme.DRAWABLE.wrap("" + R.drawable.mx_contact_recent_icon);
                    DiskCacheUtils.removeFromCache(iconUri, ImageLoader.getInstance().getDiskCache());
                    imageLoader.displayImage(iconUri, holder.avatar,
                            MXKit.getInstance().getAvatarDisplayImageOptions(),
                            Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    break;
                case OPTION_MULTICHAT:
                    ContactOption contactOption = (ContactOption) contacts.get(i);
                    holder.nameView.setText(contactOption.getName());
                    iconUri = Scheme.DRAWABLE.wrap("" + R.drawable.mx_icon_group_chat);
                    DiskCacheUtils.removeFromCache(iconUri, ImageLoader.getInstance().getDiskCache());
                    imageLoader.displayImage(iconUri, holder.avatar,
                            MXKit.getInstance().getAvatarDisplayImageOptions(),
                            Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    break;
                case OPTION_SERVICE:
                    ContactOption contactService = (ContactOption) contacts.get(i);
                    holder.nameView.setText(contactService.getName());
                    iconUri = "drawable://" + String.valueOf(R.drawable.mx_icon_contact_public_accounts);
                    DiskCacheUtils.removeFromCache(iconUri, ImageLoader.getInstance().getDiskCache());
                    imageLoader.displayImage(iconUri, holder.avatar,
                            MXKit.getInstance().getAvatarDisplayImageOptions(),
                            Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    break;
                case OPTION_VIP:
                    ContactOption contactVIP = (ContactOption) contacts.get(i);
                    holder.nameView.setText(contactVIP.getName());
                    iconUri = Scheme.DRAWABLE.wrap("" + R.drawable.mx_icon_vip_contact);
                    DiskCacheUtils.removeFromCache(iconUri, ImageLoader.getInstance().getDiskCache());
                    imageLoader.displayImage(iconUri, holder.avatar,
                            MXKit.getInstance().getAvatarDisplayImageOptions(),
                            Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    break;
                case OPTION_CUSTOM:
                    ContactOption custom = (ContactOption) contacts.get(i);
                    holder.nameView.setText(custom.getName());
                    String avatar = custom.getAvatarUrl();
                    // A null or empty custom avatar URL falls back to the default avatar drawable.
                    if (avatar != null && !"".equals(avatar)) {
                        imageLoader.displayImage(custom.getAvatarUrl(), holder.avatar,
                                MXKit.getInstance().getAvatarDisplayImageOptions(),
                                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    } else {
                        imageLoader.displayImage(
                                Scheme.DRAWABLE.wrap("" + R.drawable.mx_default_icon_avatar),
                                holder.avatar,
                                MXKit.getInstance().getAvatarDisplayImageOptions(),
                                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                    }
                    break;
                default:
                    break;
            }
        } catch (OutOfMemoryError e) {
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Shows the section letter when this person's first pinyin letter differs from the previous
     * row's, and hides it otherwise. For example, consecutive people whose short_pinyin starts
     * with "l" show the label only on the first. The first row and any row after a non-person use
     * " " as the previous letter, so their label shows. An empty or null short_pinyin hides the
     * label.
     */
    private void updateIndexLabel(ContactPeople people, int i) {
        String initial = StringUtils.getFirstLetter(people.getShort_pinyin());
        if (people.getShort_pinyin() != null && !"".equals(people.getShort_pinyin())) {
            String preInitial = null;
            if (i - 1 >= 0) {
                IContact preDepartment = contacts.get(i - 1);
                if (preDepartment instanceof ContactPeople) {
                    // A previous ContactPeople whose type is not PEOPLE leaves preInitial null,
                    // which also shows the label.
                    if (((ContactPeople) preDepartment).getContactType() == IContact.ContactType.PEOPLE) {
                        preInitial = StringUtils.getFirstLetter(((ContactPeople) preDepartment).getShort_pinyin());
                    }
                } else {
                    preInitial = " ";
                }
            } else {
                preInitial = " ";
            }

            if (preInitial == null || !preInitial.equals(initial)) {
                holder.indexLabel.setVisibility(View.VISIBLE);
                holder.indexLabel.setText(initial);
            } else {
                holder.indexLabel.setVisibility(View.GONE);
            }
        } else {
            holder.indexLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Scans excludedIds in order and compares each entry with the decimal string of the person id.
     * For example, id 42 matches "42" but not "042". The constructor may receive a null
     * excludedIds, so callers check for null first, as getView does.
     */
    private boolean isNotExcluded(ContactPeople people) {
        boolean isNotExcluded = true;
        for (String id : excludedIds) {
            if (TextUtils.equals(id, String.valueOf(people.getPerson_id()))) {
                isNotExcluded = false;
                break;
            }
        }
        return isNotExcluded;
    }

    /**
     * Caches the row's child views; the person layout fills most fields, the department layout
     * fills nameView, avatar, arrowRight, selectIcon and selectIconSingle, and option layouts fill
     * only nameView and avatar.
     */
    class ViewHolder {

        ImageView avatar;
        ImageView emailButton;
        ImageView smsButton;
        ImageView callButton;
        ImageView chatButton;
        TextView nameView;
        TextView departmentView;
        TextView indexLabel;
        TextView cellNumView;
        TextView mailAddressView;
        ImageView selectIcon;
        ImageView selectIconSingle;
        ImageView arrowRight;
        ImageView onlineStatusIcon;
        View avatarCover;

    }


    /**
     * Splits call_phones on ';'. A single number opens ContactCallMenu when the dial-plus string
     * resource is non-empty and StringUtils.isChinaMobile accepts the number. Otherwise it goes to
     * the registered dial listener, or to UiHelper.dialPhone when none is registered. Several
     * numbers always open the menu. mContext is cast to Activity for the navigation bar height, so
     * the adapter needs an Activity context here.
     */
    private void showDialOptions(ContactPeople people, View parentView) {
        final String cell = people.getCall_phones();
        if (cell != null && !"".equals(cell)) {
            String cells[] = cell.split(";");
            if (cells.length == 1) {
                final String dialPlus = mContext.getString(R.string.mx_config_dial_plus);
                if (dialPlus != null && !"".equals(dialPlus) && StringUtils.isChinaMobile(cells[0])) {
                    ContactCallMenu mCallPopupWindow = new ContactCallMenu(mContext, people.getPerson_name(), people.getAvatar_url(), cells);
                    if (!mCallPopupWindow.isShowing()) {
                        mCallPopupWindow.showAtLocation(parentView, Gravity.BOTTOM,
                                0, UiHelper.getNavigationBarHeight((Activity) mContext));
                    }
                } else {
                    ContactManager.ContactDialListener dialListener = MXUIEngine.getInstance().getContactManager().getDialListener();
                    if (dialListener != null) {
                        dialListener.onDial(mContext, people.getPerson_name(), people.getAvatar_url(), cells[0]);
                    } else {
                        UiHelper.dialPhone(mContext, cells[0]);
                    }
                }
            } else if (cells.length > 1) {
                ContactCallMenu mCallPopupWindow = new ContactCallMenu(mContext, people.getPerson_name(), people.getAvatar_url(), cells);
                if (!mCallPopupWindow.isShowing()) {
                    mCallPopupWindow.showAtLocation(parentView, Gravity.BOTTOM,
                            0, UiHelper.getNavigationBarHeight((Activity) mContext));
                }
            }
        }
    }

    /**
     * Collects valid addresses, using email_exts when non-empty and otherwise email. One address
     * opens a mailto ACTION_SENDTO intent, and several open ContactMailMenu to choose from. With
     * no valid address nothing happens.
     */
    private void showMailOptions(ContactPeople people, View parentView) {
        final String mail = people.getEmail();
        final String mail_exts = people.getEmail_exts();

        List mailsList = new ArrayList();
        if (mail_exts != null && !"".equals(mail_exts)) {
            String mails[] = mail_exts.split(";");
            if (mails.length > 0) {
                for (int j = 0; j < mails.length; j++) {
                    if (StringUtils.isEmail(mails[j])) {
                        mailsList.add(mails[j]);
                    }
                }
            }
        } else if (mail != null && !"".equals(mail) && StringUtils.isEmail(mail)) {
            mailsList.add(mail);
        }
        if (!mailsList.isEmpty()) {
            if (mailsList.size() == 1) {
                Uri uri = Uri.parse("mailto:" + (String) mailsList.get(0));
                PackageManager pm = mContext.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
                // The implicit intent is resolved before any redirect, so with no mail app
                // installed the toast is shown and nothing starts.
                if (pm.resolveActivity(intent, 0) == null) {
                    UiHelper.showToast(mContext, mContext.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
                    return;
                }
                //if MXMail is enabled, mailApp use MessageCompose
                if (ModuleLicenseChecker.getInstance(mContext).isMailLicensed() && MXMail.isMailAppEnable(mContext)) {
                    intent.setClass(mContext, MessageCompose.class);
                }
                mContext.startActivity(intent);
            } else {
                ContactMailMenu mailPopupWindow = new ContactMailMenu(mContext, mailsList);

                if (!mailPopupWindow.isShowing()) {
                    mailPopupWindow.showAtLocation(parentView, Gravity.BOTTOM,
                            0, UiHelper.getNavigationBarHeight((Activity) mContext));
                }
            }
        }
    }

    /**
     * One number opens an smsto intent with the number trimmed. Several open ContactSmsMenu. An
     * empty call_phones, or one like ";" that splits into nothing, does nothing.
     */
    private void showSmsOptions(ContactPeople people, View parentView) {
        final String cell = people.getCall_phones();
        if (cell != null && !"".equals(cell)) {
            String cells[] = cell.split(";");
            if (cells.length == 1) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + cells[0].trim()));
                mContext.startActivity(intent);
            } else if (cells.length > 1) {
                ContactSmsMenu mSmsPopupWindow = new ContactSmsMenu(mContext, cells);

                if (!mSmsPopupWindow.isShowing()) {
                    mSmsPopupWindow.showAtLocation(parentView, Gravity.BOTTOM,
                            0, UiHelper.getNavigationBarHeight((Activity) mContext));
                }
            }
        }
    }

    /**
     * Status display needs the mx_contacts_online_status_display resource flag to be true, a
     * role_code other than 1 and a non-search context. Otherwise both the cover and the icon are
     * hidden. "mobile" and "web" show their icon and hide the cover; an empty or "offline" value
     * shows the cover and hides the icon. For example, online "web" shows the web icon.
     */
    private void updateOnlineStatus(View avatarCover, ImageView statusIcon, ContactPeople person) {
        if (StringResources.getBooleanOrDefault(this.mContext, "mx_contacts_online_status_display", false)
                && person.getRole_code() != 1 && !this.params.isNeedSearch()) {
            if (!(TextUtils.isEmpty(person.getOnline()) || "offline".equals(person.getOnline()))) {
                if ("mobile".equals(person.getOnline())) {
                    avatarCover.setVisibility(View.GONE);
                    statusIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_contacts_online_mobile));
                    statusIcon.setVisibility(View.VISIBLE);
                } else if ("web".equals(person.getOnline())) {
                    avatarCover.setVisibility(View.GONE);
                    statusIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_contacts_online_web));
                    statusIcon.setVisibility(View.VISIBLE);
                }
            } else {
                avatarCover.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
            }
        } else {
            avatarCover.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
        }
    }
}
