/*
 * Composes a task message: a subject plus an ordered list of task items. Each item is created or
 * edited in NewMessageTaskItemActivity and comes back through onActivityResult. taskItems is the
 * single source of truth, and refreshOptions rebuilds every row from it after each add, edit or
 * delete, so a row's displayed number and stored index match its list position. commit checks that
 * the subject is not blank and passes requireGroup=false to the base class's checkAndUpload. The
 * appendUploadedIds override first runs the base implementation through performSend, then sends
 * the subject, items, images and topics with createTaskMessage and returns the first created
 * message to the caller.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.circle.WBNewTaskItemPO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class NewMessageTaskActivity extends NewMessageActivity {

  /**
   * List position is both the 1-based number shown on each row and the index sent to the item
   * editor for edits.
   */
  ArrayList<WBNewTaskItemPO> taskItems = new ArrayList<WBNewTaskItemPO>();

  EditText taskThemeInput;
  LinearLayout optionsLayout;
  RelativeLayout clickAddLayout;

  /**
   * Separate request codes tell the result handler whether to append a new item or replace an
   * existing one.
   */
  private static final int REQUEST_ADD_TASK = 20001;
  private static final int REQUEST_EDIT_TASK = 20002;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.titleView.setText(title);
    super.titleLeftButton.setVisibility(View.VISIBLE);
    super.rightButton.setVisibility(View.VISIBLE);
    super.rightButton.setText(com.welbefen.kit.R.string.mx_send);

    RelativeLayout pluginLayout = (RelativeLayout) super.rootView.findViewById(R.id.plugin);

    View subView = LayoutInflater.from(NewMessageTaskActivity.this).inflate(R.layout.mx_new_message_sub_task, null);
    pluginLayout.addView(subView);
    taskThemeInput = (EditText) subView.findViewById(R.id.task_theme);
    optionsLayout = (LinearLayout) subView.findViewById(R.id.options_layout);

    clickAddLayout = (RelativeLayout) subView.findViewById(R.id.click_add);

    // The editor is opened without extras, so it builds and returns a brand-new item.
    clickAddLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent();
        intent.setClass(NewMessageTaskActivity.this, NewMessageTaskItemActivity.class);
        startActivityForResult(intent, REQUEST_ADD_TASK);
      }
    });

    // A task has no text body, so the toolbar offers no @ mention (as in the event and poll screens)
    bottomBar2.hideAtButton();
  }

  @Override
  public void commit() {
    submitTask(false);
  }

  /**
   * requireGroup is passed through to checkAndUpload. commit always passes false.
   */
  protected void submitTask(boolean requireGroup) {
    // A subject that is empty or only whitespace stops here with a toast, and nothing is uploaded.
    String taskSubject = taskThemeInput.getText().toString();
    if (taskSubject == null || taskSubject.trim().length() == 0) {
      UiHelper.showToast(this, getResources().getString(R.string.mx_toast_task_task_subject_needed), Toast.LENGTH_SHORT);
    }
    else {
      checkAndUpload(requireGroup);
    }
  }

  /**
   * Every row is rebuilt from the list. Numbering comes from the position, so the third item shows
   * "3." followed by its content. Each row captures its index when it is built, which is why the
   * list must be rebuilt after any removal to keep the indices aligned.
   */
  public void refreshOptions(final ArrayList<WBNewTaskItemPO> items) {
    optionsLayout.removeAllViews();
    for (int i = 0; i < items.size(); i++) {
      final WBNewTaskItemPO taskItem = items.get(i);
      final View optionView = LayoutInflater.from(NewMessageTaskActivity.this).inflate(R.layout.mx_new_message_task_option_item, null);
      TextView content = (TextView) optionView.findViewById(R.id.task_option_item_content);
      TextView director = (TextView) optionView.findViewById(R.id.director);
      TextView completedDateTxt = (TextView) optionView.findViewById(R.id.completed_date);

      content.setText((i + 1) + "." + taskItem.getTaskItemContent());

      // The due date is shown in M-d form only when one is set, and the director's name only when
      // a person is assigned.
      if (taskItem.getCompleteDate() != null && !"".equals(taskItem.getCompleteDate())) {
        String dateStr = DateUtils.formatDateString(taskItem.getCompleteDate(), "M-d");
        completedDateTxt.setText(dateStr);
      }
      if (taskItem.getPerson() != null) {
        director.setText(taskItem.getPerson().getName());
      }

      optionView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          Resources resources = getResources();
          UiHelper.showConfirmDialog(NewMessageTaskActivity.this, resources.getString(R.string.mx_system_tip), resources.getString(R.string.mx_ask_delete_task_option), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  // The item is removed from the list that was passed in, and the rows are
                  // rebuilt, so the items that follow move up one number and one index.
                  items.remove(taskItem);
                  optionsLayout.removeView(optionView);
                  refreshOptions(items);
                  dialogInterface.dismiss();
                }
              }, null, true);
          // Returning true consumes the long press, so the row's click listener does not also open
          // the editor.
          return true;
        }
      });

      // A final copy of the loop index is needed for the click listener to capture. The editor
      // hands it back unchanged, and the result handler uses it as the position to replace.
      final int itemIndex = i;
      optionView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent(NewMessageTaskActivity.this, NewMessageTaskItemActivity.class);
          intent.putExtra("taskItemPO", taskItem);
          intent.putExtra("taskItemIndex", itemIndex);
          startActivityForResult(intent, REQUEST_EDIT_TASK);
        }
      });

      optionsLayout.addView(optionView);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_ADD_TASK:
        if (resultCode == Activity.RESULT_OK) {
          // With RESULT_OK the editor always supplies the item extra, so data is read without a
          // null check.
          WBNewTaskItemPO taskItem = (WBNewTaskItemPO) data.getSerializableExtra("taskItemPO");
          taskItems.add(taskItem);
          refreshOptions(taskItems);
        }
        break;
      case REQUEST_EDIT_TASK:
        if (resultCode == Activity.RESULT_OK) {
          WBNewTaskItemPO taskItem = (WBNewTaskItemPO) data.getSerializableExtra("taskItemPO");
          // The item at the returned index is replaced in place. For example, index 1 in [a, b, c]
          // gives [a, b', c]. The default of 0 applies only if the index extra is missing.
          int itemIndex = data.getIntExtra("taskItemIndex", 0);
          taskItems.remove(itemIndex);
          taskItems.add(itemIndex, taskItem);
          refreshOptions(taskItems);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Runs the base class's appendUploadedIds. The override below calls it before creating the task.
   */
  public void performSend(ArrayList<String> images) {
    // The override below calls this so that it can reach the base implementation before it sends
    // the task.
    super.appendUploadedIds(images);
  }

  @Override
  public void appendUploadedIds(ArrayList<String> images) {
    // The start time is taken before the base upload step runs, so the reported duration covers
    // both that step and the network send.
    final long startTime = System.currentTimeMillis();

    performSend(images);
    String taskSubject = taskThemeInput.getText().toString();

    // The target group is chosen the same way as in the share screens: selectedGroup when
    // needSendContact is set, otherwise selectedGroupId.
    int actualGroupId;
    if (needSendContact && null != selectedGroup) {
      actualGroupId = selectedGroup.getId();
    }
    else {
      actualGroupId = selectedGroupId;
    }

    messageSender.createTaskMessage(actualGroupId, taskSubject, taskItems, images, topics, new ToastCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources()
        .getString(R.string.mx_warning_dialog_in_progress)) {
      @Override
      public void success(Object obj) {
        long finishTime = System.currentTimeMillis();

        HashMap<String, String> params = new HashMap<String, String>();
        // The elapsed time, finish minus start, is reported under "mx_circles_task_send" with an
        // empty parameter map.
        MXKit.getInstance().callBackCountDurationEvent(context, "mx_circles_task_send", params, DateUtils.differenceMillis(finishTime, startTime));

        UiHelper.showToastRes(NewMessageTaskActivity.this, R.string.mx_message_create_complete_toast_task, Toast.LENGTH_SHORT);
        rememberSendGroup();
        Intent intent = new Intent();
        // The result is treated as a list, and its first element is returned to the caller as
        // "messagePO".
        ArrayList<?> messages = (ArrayList<?>) obj;
        intent.putExtra("messagePO", (Serializable) messages.get(0));
        setResult(Activity.RESULT_OK, intent);
        finish();
        onAttachmentsChanged();
      }

      @Override
      public void failure(MXError error) {
        super.failure(error);
      }
    });

  }
}
