/*
 * Presents a contact tree in which people and departments can be ticked. Picks are kept in a map
 * keyed "user" plus person id or "department" plus dept id, and each pick also appears as a
 * removable avatar chip in a horizontal strip. Row taps, the adapter's SelectionListener, chip
 * taps, selectAll/cancelAll and refreshSelectedViews each reach updateSelection, which changes the
 * map, the chip strip and the confirm button together. Bulk select and cancel either act on the
 * shown list or first load a department asynchronously, then replace the top of contactStack with
 * a level flagged all-selected or not. Confirm turns the map into a ContactsResult for
 * contentListener.
 */
package com.welbefen.kit.internal.contact.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.PersonCacheManager;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ContactOptionManager;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.Constants;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多选视图
 */
public class MultiChoiceContactView extends BaseContactView {

    /**
     * Selected contacts keyed "user"+person_id or "department"+dept_id. The map comes from
     * ContactOptionManager rather than being created here, so entries already there when the view
     * opens are counted by the confirm button and shown by refreshSelectedViews.
     */
    private Map<String, IContact> selectedContacts;
    /**
     * Chip view for each selected key, stored under the same keys as selectedContacts. A deselect
     * uses it to find and remove its chip, and updateSelection skips any key that already has a
     * chip here.
     */
    private Map<String, View> selectedViews = new HashMap<>();
    /**
     * Built in addListener; refreshList hands it to the adapter, so the adapter only receives a
     * listener once initView has run addListener.
     */
    private SelectionListener selectionListener;

    public MultiChoiceContactView(Context context) {
        super(context);
        selectedContacts = ContactOptionManager.getInstance().getContactMap();
    }

    public MultiChoiceContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedContacts = ContactOptionManager.getInstance().getContactMap();
    }

    @Override
    public void initView() {
        super.initView();
        selectLayout.setVisibility(View.VISIBLE);
        // Sets the button label and enabled state from whatever the shared map already holds,
        // before any tap happens.
        updateConfirmButton();
        addListener();
    }

    @Override
    protected void refreshList() {
        super.refreshList();
        // Passed again after each base refresh, so the adapter in use after the refresh reports
        // row selections back to this view.
        contactAdapter.setSelectionListener(selectionListener);
    }

    /**
     * 给联系人列表、适配器、确认按钮添加监听
     */
    private void addListener() {
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes the list of the level on top of contactStack.
                List<IContact> list = contactStack.peek().getList();
                switch (list.get(position).getContactType()) {
                    case PEOPLE:
                        ContactPeople person = (ContactPeople) list.get(position);
                        // People listed in params.getSelectedPersons are fixed and cannot be
                        // toggled, so the tap is ignored.
                        if(! isNotPreselected(person)){
                            return;
                        }
                        // Permission is a bit mask in which value 2 is IM and 4 is mail. For
                        // example a permission of 6 passes both checks, while 4 fails the IM check
                        // because 4 & 2 is 0.
                        if (params.isJudgeImPermission() && (person.getPermission() & 2) != 2) {//IM权限
                            return;
                         }

                        if (params.isJudgeMailPermission() && (person.getPermission() & 4) != 4) {//邮件
                            return;
                        }
                        // Only this check tells the user why the tap did nothing: a missing or
                        // malformed email address shows a toast, whereas the permission and self
                        // checks return silently.
                        if ( params.isJudgeMailPermission() && (person.getEmail() == null || "".equals(person.getEmail()) || !StringUtils.isEmail(person.getEmail()))) {
                            UiHelper.showToast(mContext, mContext.getString(R.string
                                            .mx_toast_contact_selected_not_set_mail_address_pls_set),
                                    Toast.LENGTH_SHORT);
                            return;
                        }

                        // Excludes the signed-in user unless params allow picking oneself.
                        if (!params.isAllowSelectSelf() && currentUserID == person.getPerson_id()) {
                            return;
                        }

                        // The checkbox is flipped directly on the tapped row, so that row shows
                        // its new state without refreshing the whole list.
                        ImageView selectIcon = (ImageView) view
                                .findViewById(R.id.selectIcon);
                        // An existing "user" key means deselect, otherwise select; updateSelection
                        // keeps the map, the chip and the button in step.
                        if (selectedContacts.keySet().contains("user" + String.valueOf(person.getPerson_id()))) {
                            selectIcon
                                    .setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                            updateSelection(false, person);
                        } else {
                            selectIcon
                                    .setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                            updateSelection(true, person);
                        }
                        break;
                    case DEPARTMENT:
                        // Department rows open the department instead of selecting it. The title
                        // bar shows its full name, except for ids -1 and 0.
                        ContactDepartment department = (ContactDepartment) list.get(position);
                        int departId = department.getDept_id();
                        loadDepartment(departId, department.getFull_name());
                        if (departId != -1 && departId != 0) {
                            deptTitleView.setVisibility(View.VISIBLE);
                            deptTitleView.setText(department.getFull_name());
                        }
                        break;
                    case OPTION_COMPANY:
                        // The company option opens the list at
                        // ContactsParams.COMPANY_START_DEPT_ID.
                        loadDepartmentById(ContactsParams.COMPANY_START_DEPT_ID);
                        break;
                    default:
                        break;
                }
            }
        });

        // Unlike row taps, adapter-driven selections refresh the whole list afterwards, so every
        // row's checkbox follows the map.
        selectionListener = new SelectionListener() {
            @Override
            public void select(IContact contact) {
                updateSelection(true, contact);
                refreshList();
            }

            @Override
            public void deselect(IContact contact) {
                updateSelection(false, contact);
                refreshList();
            }
        };

        selectFinishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands over the map this view edits, and confirmSelection may clear it
                // afterwards.
                confirmSelection(selectedContacts);
            }
        });

    }

    public void refreshSelectedViews() {
        // The strip always ends with an add-member placeholder, and updateSelection inserts chips
        // just before it.
        if (selectedContacts.isEmpty()) {
            selectAvatarLayout.removeAllViews();
            LinearLayout layout = (LinearLayout) View.inflate(mContext, R.layout.mx_contact_list_selected_item, null);
            ((ImageView) layout.findViewById(R.id.seleced_avatar)).setImageResource(R.drawable.mx_icon_add_member);
            selectAvatarLayout.addView(layout);
        } else {
            // Rebuilds from scratch. selectedViews is emptied first; otherwise updateSelection
            // would skip every key as already shown. Then each map entry gets a fresh chip.
            selectedViews.clear();
            selectAvatarLayout.removeAllViews();
            LinearLayout layout = (LinearLayout) View.inflate(mContext, R.layout.mx_contact_list_selected_item, null);
            ((ImageView) layout.findViewById(R.id.seleced_avatar)).setImageResource(R.drawable.mx_icon_add_member);
            selectAvatarLayout.addView(layout);
            for (Map.Entry<String, IContact> entry : selectedContacts.entrySet()) {
                updateSelection(true, entry.getValue());
            }
        }
    }

    /**
     * 更新已选联系人显示
     */
    private void updateSelection(boolean select, final IContact contact) { // 一个联系人的选择/取消
        if (select) {
            // Inflates a chip for the contact. Its margins depend on the map size counted before
            // this contact is put: the first chip of an empty selection gets (0,0,10,0), and later
            // ones get 10 on both sides.
            final LinearLayout layout = (LinearLayout) View.inflate(mContext, R.layout.mx_contact_list_selected_item,
                    null);
            ImageView selectedAvatar = (ImageView) layout.findViewById(R.id.seleced_avatar);
            TextView selectedName = (TextView) layout.findViewById(R.id.seleced_name);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                    .WRAP_CONTENT);
            if (selectedContacts.size() > 0) {
                params.setMargins(10, 0, 10, 0);
            } else {
                params.setMargins(0, 0, 10, 0);
            }
            layout.setLayoutParams(params);

            if (contact instanceof ContactPeople) {
                ImageLoader.getInstance()
                        .displayImage(
                                ((ContactPeople) contact).getAvatar_url(),
                                selectedAvatar,
                                MXKit.getInstance().getAvatarDisplayImageOptions(),
                                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                selectedName.setText(((ContactPeople) contact).getPerson_name());
                // A key that already has a chip ends the method here. The newly inflated chip is
                // dropped, and no click listener, scroll or button update happens.
                if (selectedViews.keySet().contains("user" + String.valueOf(((ContactPeople) contact).getPerson_id()))) {
                    return;
                }
                // Index getChildCount() - 1 puts the chip before the trailing placeholder. With
                // only the placeholder present, the count is 1, so the index is 0 and the strip
                // becomes chip, placeholder.
                selectAvatarLayout.addView(layout, selectAvatarLayout.getChildCount() - 1);
                selectedContacts.put("user" + String.valueOf(((ContactPeople) contact).getPerson_id()), contact);
                selectedViews.put("user" + String.valueOf(((ContactPeople) contact).getPerson_id()), layout);
            } else if (contact instanceof ContactDepartment) {
                String drawableUri = "drawable://" + String.valueOf(R.drawable.mx_icon_department);
                ImageLoader.getInstance()
                        .displayImage(
                                drawableUri,
                                selectedAvatar,
                                MXKit.getInstance().getAvatarDisplayImageOptions(),
                                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                selectedName.setText(((ContactDepartment) contact).getShort_name());
                if (selectedViews.keySet().contains("department" + String.valueOf(((ContactDepartment) contact)
                        .getDept_id()))) {
                    return;
                }
                selectAvatarLayout.addView(layout, selectAvatarLayout.getChildCount() - 1);
                selectedContacts.put("department" + String.valueOf(((ContactDepartment) contact)
                        .getDept_id()), contact);
                selectedViews.put("department" + String.valueOf(((ContactDepartment) contact)
                        .getDept_id()), layout);
            }

            // Tapping a chip deselects its contact and refreshes the list so the matching row
            // unticks.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSelection(false, contact);
                    refreshList();
                }
            });

            // Keeps the newest chip, which sits just before the placeholder, in view.
            scrollSelectedToEnd();
        } else {
            // Deselect removes the map entry and, if there is one, the chip. A contact without a
            // chip is still removed from the map.
            if (contact instanceof ContactPeople) {
                selectedContacts.remove("user" + String.valueOf(((ContactPeople) contact).getPerson_id()));
                View selectedView = selectedViews.get("user" + String.valueOf(((ContactPeople) contact).getPerson_id()));
                if (selectedView != null) {
                    selectAvatarLayout.removeView(selectedView);
                    selectedViews.remove("user" + ((ContactPeople) contact).getPerson_id());
                }
            } else if (contact instanceof ContactDepartment) {
                selectedContacts.remove("department" + String.valueOf(((ContactDepartment) contact)
                        .getDept_id()));
                View selectedView = selectedViews.get("department" + String.valueOf(((ContactDepartment) contact).getDept_id()));
                if (selectedView != null) {
                    selectAvatarLayout.removeView(selectedView);
                    selectedViews.remove("department" + String.valueOf(((ContactDepartment) contact).getDept_id()));
                }
            }
        }

        // Runs for both selecting and deselecting, except when the duplicate check above returned
        // early.
        updateConfirmButton();
    }

    private void updateConfirmButton() {
        int selectedNumber = selectedContacts.size();
        // The label carries the selection count; for example, three entries format mx_ok_number
        // with 3.
        selectFinishButton.setText(String.format(mContext.getString(R.string.mx_ok_number), selectedContacts.size()));
        // Enabled when anything is selected. With nothing selected, it is enabled only if params
        // allow confirming an empty choice.
        if (selectedNumber == 0) {
            if (params.isAllowSelectNoPerson()) {
                selectFinishButton.setEnabled(true);
            } else {
                selectFinishButton.setEnabled(false);
            }

        } else {
            selectFinishButton.setEnabled(true);
        }

    }

    private void scrollSelectedToEnd() {
        // Deferred by 10 ms on a Handler for the calling thread's looper, so the strip has laid
        // out the new chip before its measured width is read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // offset is how far the chip strip is wider than the scroll view. Example: a
                    // strip of 800 px in a 600 px view gives 200, padded to 225. A strip narrower
                    // than the view gives 0, so there is no scroll.
                    int offset = selectAvatarLayout.getMeasuredWidth() - selectScrollView.getWidth();
                    offset = offset < 0 ? 0 : offset > 0 ? offset + 25 : offset;
                    selectScrollView.smoothScrollTo(offset, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 10);
    }

    /**
     * 选择完毕后，回调接口
     *
     * @param contacts
     */
    private void confirmSelection(Map<String, IContact> contacts) {
        List<WBPersonPO> personList = new ArrayList<>();
        List<ContactDepartment> departmentList = new ArrayList<>();

        // The user id string starts with the current user, then gets ",id" for each selected
        // person. For example, current user 7 with people 12 and 30 gives "7,12,30", in the map's
        // iteration order.
        StringBuffer useridSB = new StringBuffer();
        useridSB.append(currentUserID);

        // Each department id is followed by a comma, so departments 3 and 5 give "3,5,". With no
        // departments selected, the string stays empty.
        StringBuffer deptidSB = new StringBuffer();
        for (Map.Entry<String, IContact> entry : contacts.entrySet()) {
            final IContact iContact = entry.getValue();
            if (iContact.getContactType() == IContact.ContactType.PEOPLE) {
                final ContactPeople people = (ContactPeople) iContact;
                WBPersonPO person = new WBPersonPO();
                // Each selected person is converted to a WBPersonPO and also stored through
                // PersonCacheManager.
                copyPeopleToPo(people, person);
                personList.add(person);
                useridSB.append(",").append(person.getId());
                PersonCacheManager.getInstance(mContext).saveContactPeople(people);
            } else if (iContact.getContactType() == IContact.ContactType.DEPARTMENT) {
                final ContactDepartment department = (ContactDepartment) iContact;
                departmentList.add(department);
                deptidSB.append(department.getDept_id()).append(",");
            }
        }
        ContactsResult result = new ContactsResult();
        result.setDepartmentResult(departmentList);
        result.setPersonResult(personList);
        result.setDeptidSB(deptidSB);
        result.setUseridSB(useridSB);
        // The listener receives people and departments as separate lists, plus both id strings.
        contentListener.selectConfirm(result);
        // Runs after the listener has its result. This is the same map as selectedContacts, so the
        // view's selection empties too; only once the screen closes with it (a screen that refuses
        // the result, such as the new-group chooser without a name, keeps the selection shown).
        if (!(mContext instanceof android.app.Activity) || ((android.app.Activity) mContext).isFinishing()) {
            ContactOptionManager.getInstance().getContactMap().clear();
        }
    }

    /**
     * Returns false when the person's id, as a string, matches any entry of
     * params.getSelectedPersons. A null list means nobody is preselected.
     */
    private boolean isNotPreselected(ContactPeople person) {
        if (params.getSelectedPersons() != null) {
            for (String s : params.getSelectedPersons()) {
                if (TextUtils.equals(s, String.valueOf(person.getPerson_id()))) {
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * 全选当前列表所有项
     */
    public void selectAll() {
        // The current level is only read here; selectContacts or deselectContacts replaces it
        // with the allSelected flag set.
        ContactsPO contactsPO = contactStack.peek();
        int deptId = contactsPO.getDepartID();
        String name = String.valueOf(Integer.MAX_VALUE);
        if (params.isCustomDept()) {
            // With custom departments, the custom start department is selected as shown. Otherwise
            // the default start department is, and any other id is loaded first.
            if (deptId == ContactsParams.CUSTOM_START_DEPT_ID) { //直接全选当前列表
                selectContacts(contactsPO.getList(), deptId);
            } else {            //先加载部门内容再全选
                // false tells the load callback to select the loaded list rather than cancel it.
                loadDeptPeople(deptId, name, false);
            }
        } else {
            if (deptId == ContactsParams.DEFLAUT_START_DEPT_ID) {//直接全选当前列表
                selectContacts(contactsPO.getList(), deptId);
            } else {            //先加载部门内容再全选
                loadSubDepts(deptId, name, false);
            }
        }
    }






    /**
     * 取消当前列表所有项的选择
     */
    public void cancelAll() {
        // Mirror of selectAll: the same choice between acting on the shown list and loading first,
        // with true passed to the loader to cancel.
        ContactsPO contactsPO = contactStack.peek();
        int deptId = contactsPO.getDepartID();
        String name = String.valueOf(Integer.MAX_VALUE);
        if (params.isCustomDept()) {
            if (deptId == ContactsParams.CUSTOM_START_DEPT_ID) { //直接取消当前列表的选择
                deselectContacts(contactsPO.getList(), deptId);
            } else {            //先加载部门内容再取消选择
                loadDeptPeople(deptId, name, true);
            }
        } else {
            if (deptId == ContactsParams.DEFLAUT_START_DEPT_ID) {//直接取消当前列表的选择
                deselectContacts(contactsPO.getList(), deptId);
            } else {            //先加载部门内容再取消选择
                loadSubDepts(deptId, name, true);
            }
        }
    }

    /**
     * 加载部门内容后全选或取消选择
     *
     * @param deptId             目标部门ID
     * @param name               查询参数
     * @param allSelectCancelled 全选or取消
     */
    private void loadDeptPeople(final int deptId, String name, final boolean allSelectCancelled) {
        // The progress bar is hidden again on both success and failure. A null result ends the
        // work without changing the selection.
        progressBar.setVisibility(View.VISIBLE);
        // Custom-department content comes from loadCustomContactListWithLimit. The callback then
        // selects or deselects the loaded list under deptId.
        ContactOptionManager.getInstance().loadCustomContactListWithLimit(deptId, name, params.isAllDept(), false, new ToastCallBack(mContext) {
            @Override
            public void success(Object result) {
                super.success(result);
                progressBar.setVisibility(View.GONE);
                if (result == null) {
                    return;
                }
                // An unchecked cast, so the loader has to deliver a List<IContact>.
                List<IContact> list = (List<IContact>) result;
                if (allSelectCancelled) {
                    deselectContacts(list, deptId);
                } else {
                    selectContacts(list, deptId);
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * 加载部门内容后全选或取消选择
     *
     * @param deptId             目标部门ID
     * @param name               查询参数
     * @param allSelectCancelled 全选or取消
     */
    private void loadSubDepts(final int deptId, String name, final boolean allSelectCancelled) {
        progressBar.setVisibility(View.VISIBLE);
        // Same flow as loadDeptPeople, but it loads through loadContactListWithLimit for the
        // regular department tree.
        ContactOptionManager.getInstance().loadContactListWithLimit(deptId, params.isAllDept(), name, new ToastCallBack(mContext) {
            @Override
            public void success(Object result) {
                super.success(result);
                progressBar.setVisibility(View.GONE);
                if (result == null) {
                    return;
                }
                List<IContact> list = (List<IContact>) result;
                if (allSelectCancelled) {
                    deselectContacts(list, deptId);
                } else {
                    selectContacts(list, deptId);
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 选中list中的联系人
     *
     * @param list   目标list
     * @param deptId 部门id
     */
    private void selectContacts(List<IContact> list, int deptId) {
        // Replaces the top level of contactStack with the given list flagged all-selected, so the
        // stack must hold a level to pop.
        ContactsPO po = new ContactsPO(deptId, list);
        po.setAllSelected(true);
        contactStack.pop();
        contactStack.push(po);
        for (IContact contact : list) {
            // People pass the same filters as a row tap, but rejected ones are skipped silently
            // with no toast. A person is skipped if already selected, if self when that is
            // disallowed, if missing IM or mail permission bits, if lacking a valid email, or if
            // preselected in params.
            if (contact instanceof ContactPeople) {
                if (selectedContacts.keySet().contains("user" + ((ContactPeople) contact).getPerson_id()))
                    continue;
                if (!params.isAllowSelectSelf() && ((ContactPeople) contact).getPerson_id() == currentUserID) {
                    continue;
                }
                if (params.isJudgeImPermission() && (((ContactPeople) contact).getPermission() & 2) != 2) {//IM权限
                    continue;
                }

                if (params.isJudgeMailPermission() && (((ContactPeople) contact).getPermission() & 4) != 4) {//邮件
                    continue;
                }
                if (params.isJudgeMailPermission() && (((ContactPeople) contact).getEmail() == null ||
                        "".equals(((ContactPeople) contact).getEmail()) ||
                        !StringUtils.isEmail(((ContactPeople) contact).getEmail()))) {
                    continue;
                }

                if (params.getSelectedPersons() != null) {
                    if (params.getSelectedPersons().contains(String.valueOf(((ContactPeople) contact).getPerson_id()))) {
                        continue;
                    }
                }
            } else if (contact instanceof ContactDepartment) {
                // Departments are taken only when params make departments selectable and they are
                // not already selected.
                if (!params.isDeptSelectAble()) { //部门不可选时跳过
                    continue;
                }
                if (selectedContacts.keySet().contains("department" + ((ContactDepartment) contact).getDept_id()))
                    continue;
            }

            updateSelection(true, contact);
        }
        // One refresh after the loop redraws every row's checkbox at once.
        refreshList();
    }

    /**
     * 取消选中list中的联系人
     *
     * @param list   目标list
     * @param deptId 部门id
     */
    private void deselectContacts(List<IContact> list, int deptId) {
        // Same stack replacement as selectContacts, with the level flagged as not all-selected.
        ContactsPO po = new ContactsPO(deptId, list);
        po.setAllSelected(false);
        contactStack.pop();
        contactStack.push(po);
        for (IContact contact : list) {
            if (contact instanceof ContactPeople) {
                if (selectedContacts.keySet().contains("user" + ((ContactPeople) contact).getPerson_id())) {
                    selectedContacts.remove("user" + ((ContactPeople) contact).getPerson_id());
                }
            } else if (contact instanceof ContactDepartment) {
                if (selectedContacts.keySet().contains("department" + ((ContactDepartment) contact).getDept_id())) {
                    selectedContacts.remove("department" + ((ContactDepartment) contact).getDept_id());
                }
            }
            // Removing the key above does not stop this call from finding the chip, because it
            // looks the chip up in selectedViews.
            updateSelection(false, contact);
        }
        refreshList();
    }

    /**
     * Implemented in addListener and handed to the adapter by refreshList. Each call updates the
     * chip strip and then refreshes the list.
     */
    public interface SelectionListener {
        void select(IContact contact);

        void deselect(IContact contact);
    }
}
