/*
 * A contact picker for creating a group, built on MXContactsActivity, with the search row replaced
 * by a layout that holds a group-name field and a search entry. Tapping the search entry opens
 * ContactSearchActivity, with this screen's params copied over and the department shown at the top
 * of the contact stack as the starting point. A result is returned only when the group name is not
 * empty: the chosen contacts go under "result_for_choice" and the name under GROUP_NAME.
 */
package com.welbefen.kit.internal.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

public class NewCircleChoiceContactsActivity extends MXContactsActivity {

    /**
     * The intent extra key under which the typed group name is returned.
     */
    public static final String GROUP_NAME = "group_name";

    private EditText   groupNameInput;
    private LinearLayout searchEntry;

    /**
     * @param activity    调用Activity
     * @param params      提供的相关参数，具体属性见ContactsParams
     * @param requestCode 请求码,onActivityResult时需要用到
     */
    public static void startContactActivityForResult(Activity activity,
                                                     final ContactsParams params, int requestCode) {
        // The caller receives the outcome in its onActivityResult with the given requestCode.
        Intent intent = new Intent(activity, NewCircleChoiceContactsActivity.class);
        intent.putExtra("mxkit_contact_params", params);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // title, searchBtn, params and contactView are inherited members, and they are used here
        // only after super.onCreate has run.
        title.setText(R.string.mx_contact_new_group_title);

        // Must come before the listener is attached, because it assigns searchEntry.
        initSearchView();

        searchEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the current settings but forces search on and sets the person info to
                // CONTACT_PERSON_DEPART.
                ContactsParams newParams = new ContactsParams.Builder()
                        .setNeedSearch(true)
                        .setMode(params.getMode())
                        .setPersonInfo(ContactsParams.CONTACT_PERSON_DEPART)
                        .setDeptSelectAble(params.isDeptSelectAble())
                        .setStartDeptID(params.getStartDeptID())
                        .setCustomPersonalContactEnable(params.isCustomPersonalContactEnable())
                        .setAllDept(params.isAllDept())
                        .setCallbackIndex(params.getCallbackIndex())
                        .setCustomDept(params.isCustomDept())
                        .setCustomDeptIDs(params.getCustomDeptIDs())
                        .setJudgeImPermission(params.isJudgeImPermission())
                        .setSelectedPersons(params.getSelectedPersons())
                        .build(NewCircleChoiceContactsActivity.this);

                // peek() gives the department currently shown, and request code 100 matches the
                // case handled in onActivityResult.
                int deptID = contactView.getContactStack().peek().getDepartID();
                ContactSearchActivity.start(NewCircleChoiceContactsActivity.this, newParams, deptID, 100);
            }
        });
    }

    private void initSearchView() {
        // Clears whatever searchBtn held, then fills it completely with the inflated group-name
        // and search layout.
        searchBtn.removeAllViews();
        View view = View.inflate(this, R.layout.mx_new_group_search, null);
        groupNameInput = (EditText) view.findViewById(R.id.new_group_name);
        searchEntry = (LinearLayout) view.findViewById(R.id.mx_search_parent);
        searchBtn.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void finishForResult(ContactsResult result) {
        // TextUtils.isEmpty does not trim, so a name made only of spaces is accepted; an empty
        // name shows a toast and keeps the screen open with no result set.
        if (!TextUtils.isEmpty(groupNameInput.getText().toString())) {
            Intent intent = new Intent();
            intent.putExtra("result_for_choice", result);
            intent.putExtra(GROUP_NAME, groupNameInput.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            UiHelper.showToastRes(this, R.string.mx_message_group_name_null, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // A selection made on the search screen goes through the same group-name check
                    // before this screen returns it: super.onActivityResult has already passed it to
                    // finishForResult.
                    break;
            }
        }
    }
}
