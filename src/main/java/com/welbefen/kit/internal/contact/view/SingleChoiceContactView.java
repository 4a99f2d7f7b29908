/*
 * Lets the user pick one person from the contact tree: tapping a department or the company option
 * navigates deeper, and tapping an eligible person ends the choice at once. The click listener
 * checks eligibility, then confirmContactSelection packs the choice into a ContactsResult and
 * hands it to contentListener with no confirm step in between.
 */
package com.welbefen.kit.internal.contact.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.welbefen.kit.PersonCacheManager;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceContactView extends BaseContactView {

    public SingleChoiceContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleChoiceContactView(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        super.initView();
        selectLayout.setVisibility(View.GONE);
        addListener();
    }

    private void addListener() {
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> view, View v, int position, long which) {
                // Row types other than people, departments and the company option are ignored;
                // there is no try/catch, so a bad index or cast propagates from the listener.
                List<IContact> list = contactStack.peek().getList();
                switch (list.get(position).getContactType()) {
                    case PEOPLE:
                        ContactPeople people = (ContactPeople) list.get(position);
                        // Ineligible people are skipped silently: the current user unless
                        // self-selection is allowed and, when a check is on, anyone lacking the
                        // needed permission bit.
                        if (!params.isAllowSelectSelf() && people.getPerson_id() == currentUserID) {
                            return;
                        }
                        // permission bit 2: IM, bit 4: mail
                        if (params.isJudgeImPermission()) {
                            // Both checks can apply together: a permission of 6 passes both, while
                            // 2 passes only the IM check.
                            if ((people.getPermission() & 2) != 2) {
                                return;
                            }
                        }
                        if (params.isJudgeMailPermission()) {
                            if ((people.getPermission() & 4) != 4) {
                                return;
                            }
                        }
                        confirmContactSelection(people);
                        break;
                    case DEPARTMENT:
                        final ContactDepartment department = (ContactDepartment) list.get(position);
                        int dept_id = department.getDept_id();
                        loadDepartment(dept_id, department.getFull_name());
                        if (dept_id != -1 && dept_id != 0) {
                            deptTitleView.setVisibility(View.VISIBLE);
                            deptTitleView.setText(department.getFull_name());
                        }
                        break;
                    case OPTION_COMPANY:
                        loadDepartmentById(ContactsParams.COMPANY_START_DEPT_ID);
                        break;
                }
            }
        });
    }

    private void confirmContactSelection(IContact selectedContact) {
        List<WBPersonPO> people_result = new ArrayList<>();
        List<ContactDepartment> department_result = new ArrayList<>();
        // The id string always starts with the current user, so user 10 picking person 42 gives
        // "10,42".
        StringBuffer useridSB = new StringBuffer(String.valueOf(currentUserID));
        StringBuffer deptidSB = new StringBuffer();
        if (selectedContact instanceof ContactPeople) {
            WBPersonPO selected = new WBPersonPO();
            copyPeopleToPo((ContactPeople) selectedContact, selected);
            people_result.add(selected);
            useridSB.append(",").append(selected.getId());
            // The chosen person is cached through PersonCacheManager before the result is
            // reported.
            PersonCacheManager.getInstance(mContext).saveContactPeople((ContactPeople) selectedContact);
        } else if (selectedContact instanceof ContactDepartment) {
            ContactDepartment department = (ContactDepartment) selectedContact;
            department_result.add(department);
            // Department ids are written with a trailing comma, e.g. "7,", and the id string then
            // holds only the current user.
            deptidSB.append(department.getDept_id()).append(",");
        }
        // The lists are new on each call, so each delivered result holds at most one person or one
        // department.
        ContactsResult result = new ContactsResult();
        result.setDepartmentResult(department_result);
        result.setPersonResult(people_result);
        result.setDeptidSB(deptidSB);
        result.setUseridSB(useridSB);
        contentListener.selectConfirm(result);
    }
}
