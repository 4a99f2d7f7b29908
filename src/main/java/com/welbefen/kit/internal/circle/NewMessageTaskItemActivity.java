/*
 * Edits one task item: its content, an optional responsible person picked from contacts, and an
 * optional due date picked in a date dialog. If a "taskItemPO" extra is supplied, that object is
 * updated and returned together with its "taskItemIndex"; otherwise a new item is built and
 * returned on its own. Saving returns RESULT_OK, while the back button finishes without setting a
 * result. The person and completeDate fields collect the user's choices until save copies them
 * onto the item.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DateTimeDialog;
import com.welbefen.kit.DateSelectListener;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.circle.WBNewTaskItemPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

public class NewMessageTaskItemActivity extends BaseActivity {

    private ImageButton titleLeftButton;
    private Button rightButton;
    private TextView titleText;
    private EditText contentEdit;
    private TextView directorView;
    private TextView completedDateView;
    private RelativeLayout directorLayout;
    private RelativeLayout completedDateLayout;

    private DateTimeDialog dateDialog;

    /**
     * This holds the full-format due date, set only by the date dialog. It stays null until a date
     * is picked, so an existing item keeps its stored date unless the user chooses a new one.
     */
    private String completeDate = null;
    /**
     * 负责人
     */
    private WBPersonPO person;

    /**
     * The due date in year-month-day display form. It is shown in the view and used to seed the
     * date dialog.
     */
    private String displayDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mx_new_message_task_item);

        titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        rightButton = (Button) findViewById(R.id.title_right_button);
        titleText = (TextView) findViewById(R.id.title_name);
        titleLeftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_circle_create_new_header_right);
        titleText.setText(R.string.mx_new_single_task_item);
        contentEdit = (EditText) findViewById(R.id.single_task_content);
        directorView = (TextView) findViewById(R.id.director);
        completedDateView = (TextView) findViewById(R.id.completed_date);
        completedDateLayout = (RelativeLayout) findViewById(R.id.single_task_completed_date);

        // if taskItem is null, there is no field contains.
        final WBNewTaskItemPO taskItem = (WBNewTaskItemPO) getIntent().getSerializableExtra("taskItemPO");
        // The index matters only when editing. It is returned unchanged so the caller can replace
        // the item at that position.
        final int index = getIntent().getIntExtra("taskItemIndex", 0);
        if (taskItem != null) {
            contentEdit.setText(taskItem.getTaskItemContent());
            // The cursor is placed at the end of the existing content.
            contentEdit.setSelection(taskItem.getTaskItemContent().length());

            person = taskItem.getPerson();
            if (person != null) {
                directorView.setText(person.getName());
                directorView.setVisibility(View.VISIBLE);
            }
            // The stored due date is reformatted into the year-month-day pattern, both for display
            // and for the dialog's starting value.
            displayDate = DateUtils.formatDateString(taskItem.getCompleteDate(), (getString(R.string.mx_date_format_y_m_d)));
            completedDateView.setText(displayDate);
        }

        // A long press on the director removes the person both from this screen and from the item
        // being edited. Save only calls setPerson when person is non-null, so clearing just the
        // field would leave the old person on the item.
        directorView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                directorView.setText("");
                directorView.setVisibility(View.GONE);
                person = null;
                if (taskItem != null) {
                    taskItem.setPerson(null);
                }
                return true;
            }
        });

        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        directorLayout = (RelativeLayout) findViewById(R.id.single_task_director);
        directorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the contact picker in single-choice mode, with picking oneself allowed.
                // Request code 20 is the one onActivityResult checks for.
                ContactsParams contactsParams = new ContactsParams.Builder().setMode(ContactsParams.CONTACT_SINGLE_CHOICE_MODE).setAllowSelectSelf(true).build(NewMessageTaskItemActivity.this);
                MXContactsActivity.startContactActivityForResult(NewMessageTaskItemActivity.this, contactsParams, 20);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = contentEdit.getText().toString();
                // Content that is empty or only whitespace is rejected with a toast, and the
                // screen stays open.
                if (content == null || content.trim().length() == 0) {
                    UiHelper.showToast(NewMessageTaskItemActivity.this, getResources().getString(R.string.mx_toast_task_task_item_needed), Toast.LENGTH_SHORT);
                    return;
                }
                Intent intent = new Intent();

                if (taskItem != null) {
                    taskItem.setTaskItemContent(content);
                    // The due date and person overwrite the item's values only when set, and the
                    // checked flag is reset to false on every save.
                    if (completeDate != null && !"".equals(completeDate)) {
                        taskItem.setCompleteDate(completeDate);
                    }
                    if (person != null) {
                        taskItem.setPerson(person);
                    }
                    taskItem.setChecked(false);
                    intent.putExtra("taskItemPO", taskItem);
                    intent.putExtra("taskItemIndex", index);
                }
                else {
                    // A new item gets the same field rules as an edited one, but no index is
                    // returned, so the caller appends it.
                    WBNewTaskItemPO item = new WBNewTaskItemPO();
                    item.setTaskItemContent(content);
                    if (completeDate != null && !"".equals(completeDate)) {
                        item.setCompleteDate(completeDate);
                    }
                    if (person != null) {
                        item.setPerson(person);
                    }
                    item.setChecked(false);
                    intent.putExtra("taskItemPO", item);
                }

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        completedDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Choosing a date stores it as displayed, and builds completeDate by appending "
                // 23:59:59" and parsing it with the full date-time pattern. A chosen day D
                // therefore makes the item due at D 23:59:59, the end of that day.
                dateDialog = new DateTimeDialog(NewMessageTaskItemActivity.this, R.style.mx_common_dialog, getResources().getString(R.string.mx_toast_task_task_complete_time_needed), displayDate,
                    false, new DateSelectListener() {
                    @Override
                    public void onDateSelected(String dateStr) {
                        completedDateView.setText(dateStr);

                        displayDate = dateStr;
                        completeDate = DateUtils.parseDateWithPattern(getString(R.string.mx_date_format_y_m_d_h_m_s), dateStr + " 23:59:59");
                    }

                });
                dateDialog.show();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data Intent is ignored, as when the picker returns without data. Only request 20
        // is handled, and it takes the first person in the picker's result.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 20:
                ContactsResult result = (ContactsResult) data.getSerializableExtra("result_for_choice");
                person = result.getPersonResult().get(0);
                if (person != null) {
                    directorView.setVisibility(View.VISIBLE);
                    directorView.setText(person.getName());
                }
                break;
        }
    }
}
