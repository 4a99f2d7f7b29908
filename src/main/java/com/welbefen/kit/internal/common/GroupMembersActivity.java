/*
 * Shows the members and departments of one group and lets the user add or remove members, rename,
 * leave or delete the group, depending on the rights the server reports. onCreate reads the group
 * from the launching intent and binds two grid adapters to the people and departments lists. load
 * then fetches the member data, fills those lists and shows only the controls that the admin and
 * free-leave flags allow. Member taps arrive as messages on MemberActionHandler, and results from
 * the picker or rename screen come back through onActivityResult. Each change that succeeds writes
 * need_reload into the single shared resultIntent and sets RESULT_OK, so the caller learns it must
 * refresh.
 */
package com.welbefen.kit.internal.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.ConversationPeopleAdapter;
import com.welbefen.kit.DepartmentGridAdapter;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.GroupManager;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.WorkcircleSettingChangeNameActivity;
import com.welbefen.kit.internal.common.bean.GroupMember;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.view.ConversationSettingGridView;
import com.welbefen.kit.internal.im.ConversationSettingActivity;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersActivity extends BaseActivity {

    /**
     * Every server call on this screen goes through this one instance: fetching members, leaving,
     * deleting, adding and removing.
     */
    private GroupManager groupService;

    private TextView peopleLabel = null;

    private ConversationSettingGridView peopleGrid = null;

    private ConversationPeopleAdapter memberAdapter;

    private TextView deptLabel = null;

    private ConversationSettingGridView deptGrid = null;

    private DepartmentGridAdapter deptAdapter;

    private LinearLayout nameChangeLayout = null;

    private TextView groupNameView = null;

    private LinearLayout exitLayout = null;

    private TextView exitButton = null;

    private LinearLayout deleteLayout = null;

    private TextView deleteButton = null;

    /**
     * Backs the member grid. After load, it may also hold trailing add and remove placeholder
     * entries, so its size is not the member count.
     */
    private List<ContactPeople> people = new ArrayList<ContactPeople>();

    private List<ContactDepartment> departments = new ArrayList<ContactDepartment>();

    /**
     * String forms of real member ids only, with no placeholders, kept in step with people. Its
     * size is the count shown in the people label. It also drives the duplicate check and the
     * picker's preselection.
     */
    private List<String> personIds = new ArrayList<String>();

    private ImageButton backButton;

    private TextView titleView;

    private String groupName = null;

    /**
     * -999 means the intent carried no group id; load then returns without fetching anything.
     */
    private int groupId = -999;

    private boolean isAdmin = false;

    private boolean isFreeLeave = false;

    private boolean isPublic = false;

    /**
     * Compared with the id in a remove request so the user cannot remove themself from the group.
     */
    private int currentUserID = -999;

    private ProgressBar firstloading;

    /**
     * Request codes that onActivityResult switches on to tell a picker result from a rename
     * result.
     */
    private static final int REQUEST_CHOOSE_PERSON = 1106;

    private static final int REQUEST_EDIT_NAME = 1107;

    /**
     * One intent is reused for every result. Extras such as need_reload that an earlier action set
     * are still present when a later action calls setResult.
     */
    private Intent resultIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupService = new GroupManager();
        // Must run before initView, because initView reads groupName to set the title.
        handleIntentData();
        initView();
        // The lists handed to the adapters are later changed in place by load and the result
        // handlers, followed by notifyDataSetChanged.
        memberAdapter = new ConversationPeopleAdapter(this, people);
        // The member adapter reports taps to this handler as messages.
        memberAdapter.setHandler(new MemberActionHandler());
        peopleGrid.setAdapter(memberAdapter);
        deptAdapter = new DepartmentGridAdapter(this, departments);
        deptGrid.setAdapter(deptAdapter);
        load();
    }

    private void handleIntentData() {
        groupName = getIntent().getStringExtra("group_name");
        groupId = getIntent().getIntExtra("group_id", -999);
        isPublic = getIntent().getBooleanExtra("is_public", false);
        // Reads the current identity from the cache. Its id is later compared with removal
        // requests.
        currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
    }

    private void initView() {
        setContentView(R.layout.mx_workcircle_group_setting);

        firstloading = (ProgressBar) this.findViewById(R.id.firstloading);
        peopleLabel = (TextView) this.findViewById(R.id.people_gridview_label);
        peopleGrid = (ConversationSettingGridView) this.findViewById(R.id.people_gridview);
        deptLabel = (TextView) this.findViewById(R.id.dept_gridview_label);
        deptGrid = (ConversationSettingGridView) this.findViewById(R.id.dept_gridview);
        // Back button
        backButton = (ImageButton) this.findViewById(R.id.title_left_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.title_name);
        // A missing or empty name falls back to the unnamed-group string.
        if (groupName != null && !"".equals(groupName)) {
            titleView.setText(groupName);
        } else {
            titleView.setText(R.string.mx_work_circle_setting_unname);
        }
        exitLayout = (LinearLayout) findViewById(R.id.exit_btn_layout);
        exitButton = (TextView) findViewById(R.id.exit_btn);
        deleteLayout = (LinearLayout) findViewById(R.id.delete_btn_layout);
        deleteButton = (TextView) findViewById(R.id.delete_btn);
        nameChangeLayout = (LinearLayout) findViewById(R.id.group_name_change_layout);
        groupNameView = (TextView) findViewById(R.id.group_name);
    }

    /**
     * Fetches members asynchronously; every view change below happens inside the callback. Results
     * are appended to people, departments and personIds without clearing them first. The lists
     * start empty in onCreate.
     */
    public void load() {
        if (groupId == -999) {
            return;
        }
        firstloading.setVisibility(View.VISIBLE);
        groupService.getGroupMembers(groupId, new ToastCallBack(this) {

            @Override
            public void success(Object object) {
                firstloading.setVisibility(View.GONE);
                GroupMember groupMember = (GroupMember) object;
                // A null result hides the spinner and returns before any control is set up.
                if (groupMember == null) {
                    return;
                }
                isAdmin = groupMember.isAdmin();
                isFreeLeave = groupMember.isFreeLeave();
                List<IContact> contacts = groupMember.getMemberData();
                if (contacts != null && !contacts.isEmpty()) {
                    for (IContact contact : contacts) {
                        // Each contact goes to people or departments by its type; any other type
                        // is dropped. personIds gets the id as a String so that the later contains
                        // and remove calls compare strings.
                        if (contact.getContactType() == IContact.ContactType.PEOPLE) {
                            personIds.add(String.valueOf(((ContactPeople) contact).getPerson_id()));
                            people.add((ContactPeople) contact);
                        } else if (contact.getContactType() == IContact.ContactType.DEPARTMENT) {
                            departments.add((ContactDepartment) contact);
                        }
                    }
                    if (!people.isEmpty()) {
                        // The count comes from personIds, which holds no placeholders.
                        peopleLabel.setText(getString(R.string.mx_work_circle_setting_people_label, personIds.size()));
                        peopleLabel.setVisibility(View.VISIBLE);
                        // Admins get an add entry. Because people already held at least one
                        // member, its size is then at least two, so a remove entry is always added
                        // as well. Non-admins get only an add entry, and only for a public group.
                        // Both placeholders go at the end, which is where findInsertIndex looks
                        // for them.
                        if (isAdmin) {
                            ContactPeople addMember = new ContactPeople(IContact.ContactType.PEOPLE);
                            addMember.setPerson_id(ConversationSettingActivity.ADD_MEMBER_PLACEHOLDER_ID);
                            people.add(addMember);
                            if (people.size() > 1) {
                                ContactPeople removeMember = new ContactPeople(IContact.ContactType.PEOPLE);
                                removeMember.setPerson_id(ConversationSettingActivity.REMOVE_MEMBER_PLACEHOLDER_ID);
                                people.add(removeMember);
                            }
                        } else if (!isAdmin && isPublic) {
                            ContactPeople addMember = new ContactPeople(IContact.ContactType.PEOPLE);
                            addMember.setPerson_id(ConversationSettingActivity.ADD_MEMBER_PLACEHOLDER_ID);
                            people.add(addMember);
                        }
                        peopleGrid.setVisibility(View.VISIBLE);
                        memberAdapter.notifyDataSetChanged();
                    }
                    if (!departments.isEmpty()) {
                        deptLabel.setText(getString(R.string.mx_work_circle_setting_dept_label, departments.size()));
                        deptLabel.setVisibility(View.VISIBLE);
                        deptGrid.setVisibility(View.VISIBLE);
                        deptAdapter.notifyDataSetChanged();
                    }
                }

                // Leaving is offered only when the server reports free leave; otherwise the exit
                // row is hidden.
                if (isFreeLeave) {
                    exitLayout.setVisibility(View.VISIBLE);
                    exitButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The false flag asks to leave. The group object in the reply tells
                            // whether the user is still joined.
                            groupService.joinOrLeaveGroup(String.valueOf(groupId), false, new ToastCallBack(GroupMembersActivity.this, true, mContext.getResources().getString(
                                    R.string.mx_warning_dialog_title),
                                    mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                                @Override
                                public void success(Object object) {
                                    GroupPO groupPO = (GroupPO) object;
                                    if (groupPO != null) {
                                        // has_joined_by is compared with the string "true"; any
                                        // other value, including null, is treated as having left.
                                        if ("true".equals(groupPO.getHas_joined_by())) {
                                            // still joined: nothing changed
                                            setResult(RESULT_CANCELED);
                                        } else {
                                            // left the group: ask the caller to refresh its list
                                            resultIntent.putExtra("need_reload", true);
                                            resultIntent.putExtra("group_id", groupId);
                                            setResult(RESULT_OK, resultIntent);
                                        }
                                    } else {
                                        setResult(RESULT_CANCELED);
                                    }
                                    // Finishes on every success path. On failure the toast
                                    // callback reports the error and the activity stays open.
                                    finish();
                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                }

                            });
                        }
                    });
                } else {
                    exitLayout.setVisibility(View.GONE);
                }

                if (nameChangeLayout != null) {
                    // Renaming needs both admin rights and free leave.
                    if (isAdmin && isFreeLeave) {
                        nameChangeLayout.setVisibility(View.VISIBLE);
                    }
                }

                if (isAdmin && isFreeLeave) {
                    groupNameView.setText(groupName);
                    nameChangeLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // pop up the change name view.
                            Intent renameIntent = new Intent(GroupMembersActivity.this, WorkcircleSettingChangeNameActivity.class);
                            // The current name is passed so the rename screen can start from it.
                            // The reply comes back under REQUEST_EDIT_NAME.
                            if (groupName != null) {
                                renameIntent.putExtra("group_name", groupName);
                            }
                            renameIntent.putExtra("group_id", groupId);
                            startActivityForResult(renameIntent, REQUEST_EDIT_NAME);

                        }
                    });

                }

                // Only admins see delete, and the request is sent only after they confirm in the
                // dialog.
                if (isAdmin) {
                    deleteLayout.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // ask for confirmation before deleting the group
                            AlertDialog.Builder builder = new AlertDialog.Builder(GroupMembersActivity.this);
                            builder.setTitle(mContext.getResources().getString(R.string.mx_warning_dialog_title));
                            builder.setMessage(R.string.mx_work_circle_setting_delete_alert);
                            builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    groupService.deleteGroup(groupId, new ToastCallBack(GroupMembersActivity.this, true, mContext.getResources().getString(
                                            R.string.mx_warning_dialog_title),
                                            mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                                        @Override
                                        public void success(Object object) {
                                            // Same extras as a successful leave, so the caller can
                                            // handle both by reloading and reading group_id.
                                            resultIntent.putExtra("need_reload", true);
                                            resultIntent.putExtra("group_id", groupId);
                                            setResult(RESULT_OK, resultIntent);
                                            finish();
                                        }

                                        @Override
                                        public void failure(MXError error) {
                                            super.failure(error);
                                        }

                                    });
                                    // Dismisses the dialog right away while the request continues;
                                    // the callback sets the result and finishes.
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.setCancelable(true);
                            alertDialog.show();

                        }
                    });
                }

            }

            @Override
            public void failure(MXError error) {
                firstloading.setVisibility(View.GONE);
                super.failure(error);
            }

        });

    }

    private void showPersonProfile(int id) {
        UiHelper.openPersonDetail(this, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A result with no data intent is ignored for both request codes. resultCode is never
        // checked.
        if (result == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CHOOSE_PERSON:

                // The picker returns a ContactsResult under the result_for_choice key.
                ContactsResult contactsResult = (ContactsResult) result.getSerializableExtra("result_for_choice");
                final List<WBPersonPO> selectedPersons = contactsResult.getPersonResult();

                // check duplicate members. 
                final List<WBPersonPO> newPersons = new ArrayList<WBPersonPO>();
                // Keeps only people whose id string is not already in personIds. For example, with
                // members 5 and 7 and a selection of 7 and 9, only 9 is kept and sent.
                for (int i = 0; i < (selectedPersons).size(); i++) {
                    String personID = String.valueOf(selectedPersons.get(i).getId());
                    if (!personIds.contains(personID)) {
                        newPersons.add(selectedPersons.get(i));
                    }
                }
                // If every selected person is already a member, no request is made.
                if (newPersons.isEmpty()) {
                    return;
                }

                // The new ids go to the server as one comma-separated string built by
                // handleNewGroupUsers.
                groupService.addGroupMembers(String.valueOf(groupId), handleNewGroupUsers(newPersons), new ToastCallBack(GroupMembersActivity.this, true, getResources().getString(
                        R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                    @Override
                    public void success(Object object) {
                        // Each added person becomes a contact inserted before the placeholders, so
                        // the add and remove entries stay last.
                        for (WBPersonPO wbPerson : newPersons) {
                            ContactPeople contact = new ContactPeople(IContact.ContactType.PEOPLE);
                            copyPersonToContact(wbPerson, contact);

                            personIds.add(String.valueOf(wbPerson.getId()));
                            int insertIndex = findInsertIndex(people);
                            people.add(insertIndex, contact);
                        }
                        peopleLabel.setText(getString(R.string.mx_work_circle_setting_people_label, personIds.size()));
                        memberAdapter.notifyDataSetChanged();

                        // Unlike leave and delete, this path does not put group_id.
                        resultIntent.putExtra("need_reload", true);
                        setResult(RESULT_OK, resultIntent);
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                    }
                });
                break;

            case REQUEST_EDIT_NAME:
                // A missing or empty name leaves the screen unchanged.
                String name = result.getStringExtra("group_name");
                if (name == null || "".equals(name)) {
                    return;
                }
                groupName = name;
                groupNameView.setText(groupName);
                titleView.setText(groupName);
                // Sets the people label again with the same member count.
                peopleLabel.setText(getString(R.string.mx_work_circle_setting_people_label, personIds.size()));
                resultIntent.putExtra("need_reload", true);
                setResult(RESULT_OK, resultIntent);
                break;

            default:
                break;
        }
    }

    /**
     * Handles messages from the member adapter: what 0 opens the picker, 1 shows a profile and 2
     * removes a member. For 1 and 2, msg.obj must be the person id as a decimal String, otherwise
     * the cast or parseInt throws.
     */
    class MemberActionHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Opens the multi-choice picker with the current members preselected. Its result
                // arrives under REQUEST_CHOOSE_PERSON.
                case 0:
                    // open the contact picker to add members
                    MXContactsActivity.startContactActivityForResult(GroupMembersActivity.this, new ContactsParams.Builder().setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE)
                            .setSelectedPersons(personIds).
                            build(GroupMembersActivity.this), REQUEST_CHOOSE_PERSON);
                    break;
                case 1:
                    // the message object holds the person id
                    int personId = Integer.parseInt((String) msg.obj);
                    showPersonProfile(personId);
                    break;
                case 2:
                    final int userIdTOBeRemoved = Integer.parseInt((String) msg.obj);
                    // Removing oneself is refused locally with a toast, and no request is sent.
                    if (userIdTOBeRemoved == currentUserID) {
                        UiHelper.showToast(GroupMembersActivity.this, getString(R.string.mx_toast_cannot_remove_self), Toast.LENGTH_SHORT);
                    } else {
                        groupService.removeGroupMember(groupId, userIdTOBeRemoved, new ToastCallBack(GroupMembersActivity.this, true, getResources().getString(
                                R.string.mx_warning_dialog_title),
                                getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                            @Override
                            public void success(Object object) {
                                // Drops the first entry with that id, then stops. Passing a String
                                // makes personIds.remove take the object overload rather than the
                                // index one.
                                for (int i = 0; i < people.size(); i++) {
                                    if (people.get(i).getPerson_id() == userIdTOBeRemoved) {
                                        people.remove(i);
                                        personIds.remove(String.valueOf(userIdTOBeRemoved));
                                        break;
                                    }
                                }
                                peopleLabel.setText(getString(R.string.mx_work_circle_setting_people_label, personIds.size()));
                                memberAdapter.notifyDataSetChanged();
                                resultIntent.putExtra("need_reload", true);
                                setResult(RESULT_OK, resultIntent);
                            }

                            @Override
                            public void failure(MXError error) {
                                super.failure(error);
                            }

                        });
                    }
                    break;
            }
        }

    }

    /**
     * Returns the position of the first add or remove placeholder so that new members land before
     * it. For example, [A, B, add, remove] gives 2. With no placeholder it returns size minus one,
     * the position of the last element.
     */
    protected int findInsertIndex(List<ContactPeople> people) {
        for (ContactPeople contact : people) {
            if (contact.getPerson_id() == ConversationSettingActivity.ADD_MEMBER_PLACEHOLDER_ID || contact.getPerson_id() == ConversationSettingActivity.REMOVE_MEMBER_PLACEHOLDER_ID) {
                return people.indexOf(contact);
            }
        }
        return people.size() - 1;
    }

    /**
     * Joins person ids with commas and drops the trailing one. For example, ids 12 and 34 build
     * "12,34," and return "12,34". Null or empty input gives null, but the only caller passes a
     * non-empty list.
     */
    private String handleNewGroupUsers(List<WBPersonPO> selectedPersons) {
        if (selectedPersons == null || selectedPersons.isEmpty()) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (WBPersonPO person : selectedPersons) {
            buf.append(person.getId()).append(",");
        }
        String result = buf.toString();
        if (result.indexOf(",") != -1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Fills a fresh contact from a picked person so it can sit in people alongside the members
     * loaded from the server.
     */
    private void copyPersonToContact(WBPersonPO person, ContactPeople contact) {
        contact.setPerson_id(person.getId());
        contact.setPerson_name(person.getName());
        contact.setAvatar_url(person.getAvatar_urlForDB());
        contact.setPinyin(person.getPinyin());
        contact.setRole_code(person.getRole_code());
        contact.setShort_pinyin(person.getShort_pinyin());
    }

}
