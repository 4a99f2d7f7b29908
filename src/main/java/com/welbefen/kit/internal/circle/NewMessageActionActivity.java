/*
 * Builds the compose screen for an event message on top of NewMessageActivity. onCreate inflates
 * an extra form with subject, location and content fields and three time rows. Each row opens a
 * DateTimeDialog that stores both the picked string and a parsed copy. Tapping send reaches
 * commit(), which validates the form, checks the time order, fixes sendGroupId and calls
 * checkAndUpload(false). appendUploadedIds then sends the event through messageSender with the
 * three parsed times, the uploaded ids and the topics, and on success returns the created message
 * to the caller and finishes. Persons picked from the bottom bar arrive in onPersonsLoaded and are
 * written into the content field as mentions.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DateSelectListener;
import com.welbefen.kit.DateTimeDialog;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PersonListCallback;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.WBPersonPO;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewMessageActionActivity extends NewMessageActivity implements PersonListCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first: it inflates rootView, finds the title widgets and reads
        // title from the intent, and the following lines use all of these.
        super.onCreate(savedInstanceState);
        super.titleView.setText(title);
        super.titleLeftButton.setVisibility(View.VISIBLE);
        super.rightButton.setVisibility(View.VISIBLE);
        super.rightButton.setText(R.string.mx_send);
        // The form is added inside the base layout's plugin container, so the shared title bar,
        // group selector and attachment column stay around it.
        RelativeLayout plugin = (RelativeLayout) super.rootView.findViewById(R.id.plugin);
        View contentView = LayoutInflater.from(this).inflate(R.layout.mx_new_message_sub_action, null);
        plugin.addView(contentView);
        // These look-ups go through the activity, which works because contentView was already
        // added to the hierarchy just above.
        themeEdit = (EditText) findViewById(R.id.action_theme);
        locationEdit = (EditText) findViewById(R.id.action_location);
        contentEdit = (EditText) findViewById(R.id.action_content);
        RelativeLayout startTime = (RelativeLayout) contentView.findViewById(R.id.action_start_item);
        startTimeView = (TextView) startTime.findViewById(R.id.action_start);
        RelativeLayout endTime = (RelativeLayout) contentView.findViewById(R.id.action_end_item);
        endTimeView = (TextView) endTime.findViewById(R.id.action_end);
        RelativeLayout stopTime = (RelativeLayout) contentView.findViewById(R.id.action_confirm_item);
        stopTimeView = (TextView) stopTime.findViewById(R.id.action_confirm);
        // All three rows share one listener, which tells them apart by view id.
        startTime.setOnClickListener(timeClickListener);
        endTime.setOnClickListener(timeClickListener);
        stopTime.setOnClickListener(timeClickListener);
        // Makes onPersonsChosen in the base class forward chosen persons to onPersonsLoaded here.
        super.setActionListener(this);
        super.bottomBar2.hideAtButton();
    }

    /**
     * Group the event is sent to. It is set by validateAndSend and read later by
     * appendUploadedIds, so it stays -1 until a send passes validation.
     */
    private int sendGroupId = -1;

    EditText themeEdit;

    EditText locationEdit;

    EditText contentEdit;

    TextView startTimeView;

    TextView endTimeView;

    TextView stopTimeView;

    /**
     * Raw strings as returned by DateTimeDialog. They seed the dialog the next time it opens, and
     * checkTimeOrder parses them.
     */
    String startTime;

    String endTime;

    String stopTime;

    /**
     * Results of DateUtils.parseDateWithPattern on the raw strings. Validation requires them, and
     * createEventMessage sends them.
     */
    String startTimeFormatted;

    String endTimeFormatted;

    String stopTimeFormatted;

    View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each branch builds a dialog titled for its row and opened at the last value picked
            // for that row, which is null before the first pick.
            DateTimeDialog dialog = null;
            int itemId = v.getId();
            if (itemId == R.id.action_start_item) {
                dialog = new DateTimeDialog(NewMessageActionActivity.this, R.style.mx_common_dialog, getResources().getString(R.string.mx_toast_start_time_select), startTime, new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        startTime = date;
                        // Shows the picked string without its first five characters.
                        startTimeView.setText(startTime.substring(5));
                        // Parsed as picked, with the same pattern as end and stop.
                        startTimeFormatted = DateUtils.parseDateWithPattern(getString(R.string.mx_date_format_y_m_d_h_m), date);
                    }
                });
            } else if (itemId == R.id.action_end_item) {
                dialog = new DateTimeDialog(NewMessageActionActivity.this, R.style.mx_common_dialog, getResources().getString(R.string.mx_toast_end_time_select), endTime, new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        endTimeFormatted = DateUtils.parseDateWithPattern(getString(R.string.mx_date_format_y_m_d_h_m), date);
                        endTime = date;
                        endTimeView.setText(endTime.substring(5));
                    }
                });
            } else if (itemId == R.id.action_confirm_item) {
                dialog = new DateTimeDialog(NewMessageActionActivity.this, R.style.mx_common_dialog, getResources().getString(R.string.mx_toast_stop_time_select), stopTime, new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        stopTimeFormatted = DateUtils.parseDateWithPattern(getString(R.string.mx_date_format_y_m_d_h_m), date);
                        stopTime = date;
                        stopTimeView.setText(stopTime.substring(5));
                    }
                });
            }
            dialog.show();
        }
    };

    @Override
    public void commit() {
        // Called by the base class send button, either directly or after the main-group warning is
        // confirmed.
        validateAndSend();
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: subject, start, end
     * and stop times, location, then time order. Only then is the target group fixed and the
     * upload started. Blank means empty after trim, so a subject of only spaces fails.
     */
    protected void validateAndSend() {
        String subject = themeEdit.getText().toString();
        if (subject == null || subject.trim().length() == 0) {
            UiHelper.showToast(NewMessageActionActivity.this, getResources().getString(R.string.mx_toast_activity_subject_input), Toast.LENGTH_SHORT);
            return;
        }
        if (startTimeFormatted == null || startTimeFormatted.trim().length() == 0) {
            UiHelper.showToast(NewMessageActionActivity.this, getResources().getString(R.string.mx_toast_activity_start_time_select), Toast.LENGTH_SHORT);
            return;
        }
        if (endTimeFormatted == null || endTimeFormatted.trim().length() == 0) {
            UiHelper.showToast(NewMessageActionActivity.this, getResources().getString(R.string.mx_toast_activity_end_time_select), Toast.LENGTH_SHORT);
            return;
        }
        if (stopTimeFormatted == null || stopTimeFormatted.trim().length() == 0) {
            UiHelper.showToast(NewMessageActionActivity.this, getResources().getString(R.string.mx_toast_activity_stop_time_select), Toast.LENGTH_SHORT);
            return;
        }
        String location = locationEdit.getText().toString();
        if (location == null || location.trim().length() == 0) {
            UiHelper.showToast(NewMessageActionActivity.this, getResources().getString(R.string.mx_toast_activity_address_input), Toast.LENGTH_SHORT);
            return;
        }
        if (!checkTimeOrder()) {
            return;
        }

        // Same choice the base send button makes: the group picked in the selector, or the id
        // passed in the intent when the selector is hidden.
        if (needSendContact && selectedGroup != null) {
            sendGroupId = selectedGroup.getId();
        } else {
            sendGroupId = selectedGroupId;
        }
        checkAndUpload(false);
    }

    /**
     * Parses the raw strings with the date pattern resource and requires start not after end and
     * stop not after start; equal times pass. Example: start 10:00 and end 09:00 give the first
     * toast and false. A ParseException is printed and the method still returns true.
     */
    private boolean checkTimeOrder() {
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.mx_date_format_y_m_d_h_m));
        try {
            if (sdf.parse(startTime).after(sdf.parse(endTime))) {
                UiHelper.showToast(NewMessageActionActivity.this, getResources().getString(R.string.mx_toast_start_time_late_than_end_time_warnning), Toast.LENGTH_SHORT);
                return false;
            }

            if (sdf.parse(stopTime).after(sdf.parse(startTime))) {
                UiHelper.showToast(NewMessageActionActivity.this, getResources().getString(R.string.mx_toast_stop_time_late_than_start_time_warnning), Toast.LENGTH_SHORT);
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Public route to the base implementation of appendUploadedIds.
     */
    public void superAppendUploadedIds(ArrayList<String> uploadedIds) {
        super.appendUploadedIds(uploadedIds);
    }

    @Override
    public void appendUploadedIds(final ArrayList<String> uploadedIds) {

        // Taken before the base handling, so the reported duration covers the whole send.
        final long actionStartTime = System.currentTimeMillis();

        superAppendUploadedIds(uploadedIds);

        String content = contentEdit.getText().toString();
        String subject = themeEdit.getText().toString();
        String address = locationEdit.getText().toString();
        // The callback is a ToastCallBack built with the warning title and the in-progress text;
        // failure just defers to it.
        messageSender.createEventMessage(sendGroupId, subject, address, content, startTimeFormatted, endTimeFormatted, stopTimeFormatted, uploadedIds, topics, new ToastCallBack(NewMessageActionActivity.this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object t) {
                // Reports the elapsed send time as a duration event named mx_circles_event_send,
                // with an empty map.
                final long actionEndTime = System.currentTimeMillis();
                HashMap map = new HashMap();
                MXKit.getInstance().callBackCountDurationEvent(context, "mx_circles_event_send", map, DateUtils.differenceMillis(actionEndTime, actionStartTime));
                UiHelper.showToastRes(NewMessageActionActivity.this, R.string.mx_message_create_complete_toast_action, Toast.LENGTH_SHORT);
                // Stores the chosen group as the preselected one for the next compose.
                rememberSendGroup();
                Intent data = new Intent();
                // Expects t to be a list whose first element is the created message, which is
                // returned to the caller under messagePO.
                data.putExtra("messagePO", (Serializable) ((ArrayList) t).get(0));
                NewMessageActionActivity.this.setResult(Activity.RESULT_OK, data);
                NewMessageActionActivity.this.finish();
                // Runs after finish() is requested; it marks every attachment row as uploaded.
                onAttachmentsChanged();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    @Override
    public void onPersonsLoaded(List<WBPersonPO> persons) {
        // Builds one string with a space and @name for each person, plus a trailing space; for
        // example, persons A and B give " @A @B ". The string is inserted at the cursor, or
        // appended when the cursor is negative or at the end. An empty list inserts a single
        // space.
        int start = contentEdit.getSelectionStart();
        Editable target = contentEdit.getEditableText();

        String insertion = "";
        for (WBPersonPO po : persons) {
            insertion += " @" + po.getName();
        }
        insertion += " ";

        if (start < 0 || start >= target.length()) {
            target.append(insertion);
        } else {
            target.insert(start, insertion);
        }
    }
}
