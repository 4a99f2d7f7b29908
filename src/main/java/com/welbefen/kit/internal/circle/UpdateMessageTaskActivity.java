/*
 * Reuses the new-task screen of NewMessageTaskActivity to edit the task attached to an existing
 * message passed under MESSAGE_KEY. onCreate copies the task title and each check item into the
 * inherited taskItems list, resolving assignees through the person cache, then hides the contact
 * view and the bottom bar. commit always calls submitTask(true). appendUploadedIds merges the
 * edited items into the task by its id and returns the updated message, tagged with
 * MessageOperator.UPDATE, as the RESULT_OK data.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welbefen.kit.PersonCache;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNewTaskItemPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskItemPO;

import java.util.ArrayList;
import java.util.List;

public class UpdateMessageTaskActivity extends NewMessageTaskActivity {

    /**
     * Key for the incoming message only; the result carries the message under "message".
     */
    public static final String MESSAGE_KEY = "message_key";

    private MessagePO message;

    private WBTaskAttachmentPO taskAttachment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = (MessagePO) this.getIntent().getSerializableExtra(MESSAGE_KEY);
        if (message != null) {
            // Edit mode turns needSendContact off and takes the group from the message's own
            // group.
            needSendContact = false;
            selectedGroupId = message.getGroupPO().getId();
            taskAttachment = message.getMessageItemPO().getTaskVO();
            super.titleView.setText(R.string.mx_edit_message_task);
            super.rightButton.setText(R.string.mx_modify);

            super.taskThemeInput.setText(taskAttachment.getTitle());

            // Each stored check item becomes a WBNewTaskItemPO holding its checked state, content,
            // assignee, id and due date.
            List<WBTaskItemPO> items = taskAttachment.getCheck_items();
            for (WBTaskItemPO item : items) {
                WBNewTaskItemPO newitem = new WBNewTaskItemPO();
                newitem.setChecked(item.isChecked());
                newitem.setTaskItemContent(item.getContent());
                // The assignee id is looked up in the person cache. When no cached person
                // matches, the item is left without a person.
                String assigneeId = item.getAssignee_id();
                CachePerson person = PersonCache.getInstance().getPersonById(UpdateMessageTaskActivity.this,
                        assigneeId);
                if (person != null) {
                    WBPersonPO assignee = new WBPersonPO();
                    assignee.setId(person.getPersonID());
                    assignee.setName(person.getName());
                    assignee.setAvatar_url(person.getAvatarUrlForDB());
                    newitem.setPerson(assignee);
                }
                // Carries the existing item id across, together with its due date.
                newitem.setID(item.getId());
                newitem.setCompleteDate(item.getDue_date());
                taskItems.add(newitem);
            }

            // Called once, after every item has been added.
            refreshOptions(taskItems);
        }

        // Hidden even when no message extra was given.
        sendContactView.setVisibility(View.GONE);
        bottomBar2.setVisibility(View.GONE);
    }

    @Override
    public void commit() {
        submitTask(true);
    }


    @Override
    public void appendUploadedIds(ArrayList<String> uploaded_ids) {
        // performSend receives the uploaded ids before the merge request is made.
        performSend(uploaded_ids);
        int task_id = taskAttachment.getId();
        String content = taskThemeInput.getText().toString();
        // Sends the current taskItems, including any edits, with the theme input as the content.
        messageSender.mergeTaskItems(task_id, taskItems, content,
                new ToastCallBack(UpdateMessageTaskActivity.this, true, UpdateMessageTaskActivity.this
                        .getResources().getString(R.string.mx_warning_dialog_title), UpdateMessageTaskActivity.this
                        .getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                    @Override
                    public void success(Object data) {
                        // Expects a list of updated attachments; its first element becomes the
                        // message's task, so an empty list would throw.
                        ArrayList<WBTaskAttachmentPO> datas = (ArrayList<WBTaskAttachmentPO>) data;

                        message.getMessageItemPO().setTaskVO(datas.get(0));

                        Intent intent = new Intent();
                        intent.putExtra("message", message);
                        // Tags the result as an update for the caller.
                        intent.putExtra("operator", MessageOperator.UPDATE);

                        UpdateMessageTaskActivity.this.setResult(Activity.RESULT_OK, intent);

                        // Called before finish, after the result has been set.
                        onAttachmentsChanged();

                        finish();
                    }

                });
    }

}
