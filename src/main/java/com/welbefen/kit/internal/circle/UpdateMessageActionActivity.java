/*
 * Reuses the new-event screen of NewMessageActionActivity to edit the event attached to a message
 * passed as the "message" extra. onCreate fills the inherited fields and labels from that
 * attachment and retitles the screen; the right button runs validateAndSend. The appendUploadedIds
 * override sends the edited values to the attachment's api_url. On success the returned attachment
 * replaces the old one inside the message, and the message goes back as the RESULT_OK data before
 * the screen closes.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welbefen.kit.DateUtils;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

import java.util.ArrayList;

public class UpdateMessageActionActivity extends NewMessageActionActivity {

    /**
     * The message being edited; it is updated in place on success and returned to the caller.
     */
    MessagePO message;

    /**
     * Event attachment of message; its api_url is where the update is sent.
     */
    ActivityAttachmentPO activityAttachment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, so the inherited views it fills already exist.
        message = (MessagePO) this.getIntent().getSerializableExtra("message");

        if (message != null) {
            activityAttachment = message.getMessageItemPO().getActivityVO();
            super.titleView.setText(R.string.mx_edit_message_action);
            super.rightButton.setText(R.string.mx_modify);

            // The formatted values are what updateCalendarEvent sends. The reformatted copies below use
            // the y_m_d_h_m pattern and feed only the time labels.
            super.startTimeFormatted = activityAttachment.getStart(this);
            super.endTimeFormatted = activityAttachment.getEnd(this);
            super.stopTimeFormatted = activityAttachment.getConfirm_end_time(this);

            super.startTime = DateUtils.formatDateString(activityAttachment.getStart(this),
                    this.getString(R.string.mx_date_format_y_m_d_h_m));
            super.endTime = DateUtils.formatDateString(activityAttachment.getEnd(this),
                    this.getString(R.string.mx_date_format_y_m_d_h_m));
            super.stopTime = DateUtils.formatDateString(activityAttachment.getConfirm_end_time(this),
                    this.getString(R.string.mx_date_format_y_m_d_h_m));

            themeEdit.setText(activityAttachment.getTitle());

            // Drops the year (the first 5 characters), as the new-event screen's labels do.
            startTimeView.setText(startTime.substring(5));
            // substring(5) needs each reformatted time to have at least five characters.
            endTimeView.setText(endTime.substring(5));
            stopTimeView.setText(stopTime.substring(5));

            locationEdit.setText(activityAttachment.getLocation(this));
            contentEdit.setText(activityAttachment.getDescription(this));
        }

        // bottomBar2 is hidden in edit mode, whether or not a message was passed.
        bottomBar2.setVisibility(View.GONE);

        // Replaces any listener the parent set on the right button.
        super.rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                validateAndSend();
            }
        });
    }


    @Override
    public void appendUploadedIds(ArrayList<String> uploaded_ids) {

        // Passes the ids to the parent's handling before the update is sent.
        superAppendUploadedIds(uploaded_ids);
        // activityAttachment is set only when onCreate found a message extra.
        String api_url = activityAttachment.getApi_url();
        String content = contentEdit.getText().toString();
        String theme = themeEdit.getText().toString();
        String place = locationEdit.getText().toString();

        // The text fields are read at send time, so the user's edits are what gets sent. The
        // callback is built with the warning title and the in-progress text.
        messageSender.updateCalendarEvent(api_url, theme, place, content, startTimeFormatted, endTimeFormatted, stopTimeFormatted,
                new ToastCallBack(UpdateMessageActionActivity.this, true, UpdateMessageActionActivity.this
                        .getResources().getString(R.string.mx_warning_dialog_title), UpdateMessageActionActivity.this
                        .getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                    @Override
                    public void success(Object data) {
                        UiHelper.showToast(UpdateMessageActionActivity.this,
                                UpdateMessageActionActivity.this.getResources().getString(R.string.mx_toast_change_success), Toast.LENGTH_SHORT);
                        // The callback data is cast to the updated attachment and stored in the
                        // same message object, which is then returned under "message".
                        message.getMessageItemPO().setActivityVO((ActivityAttachmentPO) data);
                        Intent intent = new Intent();
                        intent.putExtra("message", message);
                        setResult(Activity.RESULT_OK, intent);
                        onAttachmentsChanged();
                        finish();
                    }

                    @Override
                    public void failure(MXError error) {
                        // Failure falls back to ToastCallBack's handling and the screen stays
                        // open.
                        super.failure(error);
                    }
                });
    }
}
