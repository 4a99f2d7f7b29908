/*
 * Provides the shared compose screen for circle messages and leaves the actual send to the
 * abstract commit(). onCreate inflates the layout, wires the back and send buttons, fills the
 * target-group selector from the cached account and groups, and reads the title and default text
 * from the intent; subclasses must call it before touching its fields. The send button resolves
 * the target group, may show a main-group warning, and then calls commit(). Results from the group
 * picker and the topic picker come back through onActivityResult. The bottom-bar callbacks keep
 * the attachment column, its upload progress and the mention callback in step.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.PersonListCallback;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.internal.common.GroupSelectActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.view.FlowLayout;
import com.welbefen.kit.internal.common.view.ImageViewColumn;
import com.welbefen.kit.internal.common.view.NewMessageBottomBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class NewMessageActivity extends NewMessageBottomBarActivity {

    /**
     * Intent extra keys read in onCreate. When the contact flag is false, the group id extra fixes
     * the target and the selector is hidden.
     */
    public static final String KEY_IS_NEED_SEND_CONTACT = "is_need_send_contact";

    public static final String KEY_SELECTED_GROUP_ID = "selected_group_id";

    public static final String KEY_SELECTED_ITEM_NAME = "SELECTED_ITEM_NAME";

    public static final String KEY_MESSAGE_DEFAULT_TEXT = "MESSAGE_DEFAULT_TEXT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each screen gets its own CircleMessageService, which subclasses use to send.
        messageSender = new CircleMessageService();
        rootView = LayoutInflater.from(this).inflate(R.layout.mx_new_message, null);
        setContentView(rootView);
        titleLeftButton = (ImageButton) rootView.findViewById(R.id.title_left_button);
        rightButton = (Button) rootView.findViewById(R.id.title_right_button);
        titleView = (TextView) rootView.findViewById(R.id.title_name);
        scrollView = (ScrollView) rootView.findViewById(R.id.new_message_scroll_view);
        // bottomBar and bottomBar2, which is set later, are found by the same id.
        bottomBar = (NewMessageBottomBar) findViewById(R.id.new_message_bottombar);

        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving asks for confirmation only while the attachment column has children;
                // otherwise the screen finishes at once.
                if (attachmentColumn.getChildCount() > 0) {
                    UiHelper.showConfirmDialog(NewMessageActivity.this, getResources().getString(R.string.mx_warning_dialog_title), getString(R.string.mx_dialog_message_reply_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, null, true);
                } else {
                    finish();
                }
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The target is the selector's group when the selector is shown and set. Otherwise
                // it is selectedGroupId, which is -1 unless the intent supplied one.
                int sendGroupId = -1;
                if (needSendContact && null != selectedGroup) {
                    sendGroupId = selectedGroup.getId();
                } else {
                    sendGroupId = selectedGroupId;
                }
                if (sendGroupId == -1) {
                    UiHelper.showToast(NewMessageActivity.this, getResources().getString(R.string.mx_toast_receiver_select), Toast.LENGTH_SHORT);
                    return;
                }

                // Groups are looked up in the cache by id string. When the group or the account is
                // missing, the tap does nothing: no toast and no commit.
                final GroupPO sendGroup = CacheManager.getInstance().getGroups().get(String.valueOf(sendGroupId));
                UserAccount account = CacheManager.getInstance().getUserAccount();
                if (sendGroup != null && account != null) {
                    final int accountId = account.getAccount_id();
                    // The warning appears only for a main group and only while the per-account
                    // preference still asks for it; otherwise commit() runs directly.
                    if (sendGroup.isMain() && PreferenceEngine.getInstance(NewMessageActivity.this).isMainGroupAlert(accountId)) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewMessageActivity.this);
                            builder.setTitle(getString(R.string.mx_warning_dialog_title));
                            builder.setMessage(getString(R.string.mx_dialog_all_group_send_alert));
                            View dontAskAgainView = View.inflate(NewMessageActivity.this, R.layout.mx_action_dialog_checkbox, null);
                            CheckBox dontAskAgainBox = ((CheckBox) dontAskAgainView.findViewById(R.id.checkbox));
                            // Checking the box turns the alert off for this account right away;
                            // unchecking it calls clearMainGroupAlert.
                            dontAskAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        PreferenceEngine.getInstance(NewMessageActivity.this).disableMainGroupAlert(accountId);
                                    } else {
                                        PreferenceEngine.getInstance(NewMessageActivity.this).clearMainGroupAlert(accountId);
                                    }
                                }
                            });
                            builder.setView(dontAskAgainView);
                            builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only OK sends; the checkbox choice stays as it was set.
                                    commit();
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On Cancel, if the alert now reads as off because the box was
                                    // checked, clearMainGroupAlert is called, the same call an
                                    // unchecked box makes.
                                    if (!PreferenceEngine.getInstance(NewMessageActivity.this).isMainGroupAlert(accountId)) {
                                        PreferenceEngine.getInstance(NewMessageActivity.this).clearMainGroupAlert(accountId);
                                    }
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(true);
                            // Cancelling with back or an outside tap gets the same handling as the
                            // Cancel button.
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    if (!PreferenceEngine.getInstance(NewMessageActivity.this).isMainGroupAlert(accountId)) {
                                        PreferenceEngine.getInstance(NewMessageActivity.this).clearMainGroupAlert(accountId);
                                    }
                                }
                            });
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        commit();
                    }
                }
            }
        });

        // Defaults to true, so the group selector shows unless the caller passes false.
        needSendContact = getIntent().getBooleanExtra(KEY_IS_NEED_SEND_CONTACT, true);
        sendContactView = (LinearLayout) findViewById(R.id.send_contact);
        if (needSendContact) {
            sendContactView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedGroup stays null when no joined group allows posting, and in that
                    // case the picker is not opened.
                    if (selectedGroup == null) {
                        UiHelper.showToast(NewMessageActivity.this, getString(R.string.mx_toast_group_not_exist_send_fail), Toast.LENGTH_SHORT);
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(NewMessageActivity.this, GroupSelectActivity.class);
                    // The picker receives the current group id and returns the new choice to
                    // onActivityResult under selectGroupRequestCode.
                    intent.putExtra("groupId", selectedGroup.getId());
                    startActivityForResult(intent, selectGroupRequestCode);

                }
            });

            // set value on sendContactView
            List<String> groupIds = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getJoined_groups();
            List<String> groupIdShow = new ArrayList<String>();

            HashMap<String, GroupPO> groupMap = CacheManager.getInstance().getGroups();
            List<GroupPO> groupItems = new ArrayList<GroupPO>();
            // Keeps a joined group when it has no post limit, or when the current identity's id,
            // as a string, is in its allowed poster ids. Example: with identity 7, a limited group
            // listing 7 and 9 is kept, and one listing only 9 is dropped.
            for (String s : groupIds) {
                GroupPO groupPO = groupMap.get(s);
                if (!groupPO.isLimit_post()) {
                    groupItems.add(groupPO);
                    groupIdShow.add(s);
                } else {
                    String idStr = Integer.toString(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
                    if (groupPO.getCan_post_user_ids().contains(idStr)) {
                        groupItems.add(groupPO);
                        groupIdShow.add(s);
                    }
                }
            }

            // Preselects the group remembered for this identity when it is still postable, else
            // the first postable group. With none, selectedGroup and the label stay unset.
            if (groupIdShow.size() > 0) {
                UserAccount account = CacheManager.getInstance().getUserAccount();
                if (account != null && account.getCurrentIdentity() != null) {
                    int id = PreferenceEngine.getInstance(this).getSelectedGroup(account.getCurrentIdentity().getId());
                    if (groupIdShow.contains(String.valueOf(id))) {
                        selectedGroup = CacheManager.getInstance().getGroups().get(String.valueOf(id));
                    } else {
                        selectedGroup = CacheManager.getInstance().getGroups().get(groupIdShow.get(0));
                    }
                    sendToView = (TextView) findViewById(R.id.sendto);
                    sendToView.setText(selectedGroup.getName());
                }
            }
        } else {
            sendContactView.setVisibility(View.GONE);
            // With the selector hidden the intent fixes the group; a missing extra leaves -1 and a
            // null lookup.
            selectedGroupId = getIntent().getIntExtra(KEY_SELECTED_GROUP_ID, -1);
            selectedGroup = CacheManager.getInstance().getGroups().get(String.valueOf(selectedGroupId));
        }

        topicContainer = (FlowLayout) findViewById(R.id.topic_container);
        attachmentColumn = (ImageViewColumn) findViewById(R.id.attachement_file);
        bottomBar2 = (NewMessageBottomBar) findViewById(R.id.new_message_bottombar);
        // The bottom bar gets the group chosen above, which may be null.
        bottomBar2.setSendGroup(selectedGroup);

        // Read last, so subclasses see title only after super.onCreate returns.
        title = getIntent().getStringExtra(KEY_SELECTED_ITEM_NAME);
        defaultText = getIntent().getStringExtra(KEY_MESSAGE_DEFAULT_TEXT);
    }

    @Override
    public void onBackPressed() {
        // Same confirmation rule as the title bar back button.
        if (attachmentColumn.getChildCount() > 0) {
            UiHelper.showConfirmDialog(NewMessageActivity.this, getResources().getString(R.string.mx_warning_dialog_title), getString(R.string.mx_dialog_message_reply_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NewMessageActivity.super.onBackPressed();
                }
            }, null, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent ends handling for every request code, including a picker that returns
        // none.
        if (data == null)
            return;

        switch (requestCode) {

            case selectGroupRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    // Send button visibility follows the posting rule used to build the selector
                    // list: shown for unlimited groups or when the current identity is an allowed
                    // poster, hidden otherwise.
                    selectedGroup = (GroupPO) data.getSerializableExtra("group");
                    if (selectedGroup != null) {
                        sendToView.setText(selectedGroup.getName());
                    }
                    if (bottomBar2 != null) {
                        bottomBar2.setSendGroup(selectedGroup);
                    }

                    if (!selectedGroup.isLimit_post()) {
                        rightButton.setVisibility(View.VISIBLE);
                    } else {
                        String idStr = Integer.toString(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
                        if (selectedGroup.getCan_post_user_ids().contains(idStr)) {
                            rightButton.setVisibility(View.VISIBLE);
                        } else {
                            rightButton.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Request code 14 returns the picked topics under "topics", and the chip row is
            // rebuilt from scratch from that list.
            case 14:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<TopicAttachmentPO> returnTopics = (ArrayList<TopicAttachmentPO>) data.getSerializableExtra("topics");
                    topicContainer.removeAllViews();
                    topicContainer.invalidate();
                    // topics is replaced by the returned list, and each chip's delete button
                    // removes both its view and its entry from that list.
                    topics = returnTopics;
                    bottomBar.setSelectTopics(topics);
                    for (final TopicAttachmentPO topic : topics) {
                        FlowLayout.FlowLayoutParams topicLayoutParams = new FlowLayout.FlowLayoutParams(5, 5);
                        topicLayoutParams.height = FlowLayout.LayoutParams.WRAP_CONTENT;
                        topicLayoutParams.width = FlowLayout.LayoutParams.WRAP_CONTENT;
                        final View topicItem = View.inflate(this, R.layout.mx_message_draft_topic_item, null);
                        TextView text = (TextView) topicItem.findViewById(R.id.topic_btn);
                        ImageView delBtn = (ImageView) topicItem.findViewById(R.id.del_btn);
                        delBtn.setVisibility(View.VISIBLE);
                        delBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                topicContainer.removeView(topicItem);
                                topics.remove(topic);
                            }
                        });
                        text.setText(topic.getName());
                        topicContainer.addView(topicItem, topicContainer.getChildCount(), topicLayoutParams);
                        topicContainer.setVisibility(View.VISIBLE);
                        topicContainer.invalidate();
                    }
                    // The scroll is delayed 300 ms so the new chips are laid out first; ScrollView
                    // clamps the large y offset to the bottom of the content.
                    Handler handlerscroll = new Handler(getMainLooper());
                    handlerscroll.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, 1000000);
                        }
                    }, 300);
                }
                break;
        }
    }

    /**
     * Called from the send button after the target group check and any main-group warning;
     * subclasses validate and send here.
     */
    public abstract void commit();

    /**
     * Group shown in the selector. onCreate sets it from preferences or the first postable group,
     * and the picker result can replace it.
     */
    protected GroupPO selectedGroup;

    /**
     * Target used when selectedGroup isn't, taken from the intent extra; -1 means none and blocks
     * sending.
     */
    protected int selectedGroupId = -1;

    LinearLayout sendContactView;

    TextView sendToView;

    ScrollView scrollView;

    ImageViewColumn attachmentColumn;

    NewMessageBottomBar bottomBar2;

    /**
     * Saves the group for the current identity so the next onCreate preselects it; nothing is
     * saved while selectedGroup is null.
     */
    protected void rememberSendGroup() {
        if (selectedGroup != null) {
            PreferenceEngine.getInstance(NewMessageActivity.this).setSelectedGroup(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId(), selectedGroup.getId());
        }
    }

    protected boolean needSendContact = true;

    Button rightButton;

    View rootView;

    TextView titleView;

    ImageButton titleLeftButton;

    CircleMessageService messageSender;

    /**
     * Request code passed to the group picker and matched in onActivityResult.
     */
    final int selectGroupRequestCode = 0;

    protected String title;

    protected String defaultText;

    /**
     * Starts empty. It is replaced by each topic-picker result and passed to the bottom bar and,
     * by subclasses, to the send call.
     */
    protected List<TopicAttachmentPO> topics = new ArrayList<TopicAttachmentPO>();

    FlowLayout topicContainer;

    /**
     * Set by subclasses; it receives persons chosen from the bottom bar, which are dropped while
     * it is null.
     */
    PersonListCallback actionListener;

    public void setActionListener(PersonListCallback actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onSelectedFile(View v) {
        // Adds the attachment view, updates the bar's count, then scrolls to the bottom after the
        // same 300 ms delay used for topics.
        attachmentColumn.addView(v);
        bottomBar2.setAttachmentCount(attachmentColumn.getChildCount());
        Handler handlerscroll = new Handler(getMainLooper());
        handlerscroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 1000000);
            }
        }, 300);
    }

    @Override
    public void onAttachmentRemoved(int position) {
        // The position indexes the attachment column's children directly.
        attachmentColumn.removeViewAt(position);
        bottomBar2.setAttachmentCount(attachmentColumn.getChildCount());

    }

    @Override
    public void onPersonsChosen(List<WBPersonPO> persons) {
        if (actionListener == null) {
            return;
        }
        actionListener.onPersonsLoaded(persons);
    }

    @Override
    public void refreshItem(UploadAttachment uploadFileInfo) {

        // Relies on upload items and attachment rows sharing the same order: the item's index in
        // getUploadItems picks the row. An item not in the list gives -1, getChildAt returns null
        // and nothing changes. A progress of 42 shows 42%.
        int index = getUploadItems().indexOf(uploadFileInfo);
        RelativeLayout draftItem = (RelativeLayout) attachmentColumn.getChildAt(index);
        if (draftItem == null) {
            return;
        }
        TextView progressView = (TextView) draftItem.findViewById(R.id.upload_progress);
        progressView.setVisibility(View.VISIBLE);
        ImageView finishView = null;

        String progress = "";// 100 % 显示进度图标，否则显示百分比
        if (uploadFileInfo.getProgress() >= 100) {
            progressView.setVisibility(View.GONE);
            finishView = (ImageView) draftItem.findViewById(R.id.icon_upload_finish);
            finishView.setVisibility(View.VISIBLE);
        } else
            progress = uploadFileInfo.getProgress() + "%";
        progressView.setText(progress);
        progressView.invalidate();
    }

    @Override
    public void onAttachmentsChanged() {
        int count = attachmentColumn.getChildCount();
        if (count == 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            RelativeLayout draftItem = (RelativeLayout) attachmentColumn.getChildAt(i);
            if (draftItem == null) {
                continue;
            }
            TextView progressView = (TextView) draftItem.findViewById(R.id.upload_progress);
            progressView.setVisibility(View.GONE);
            ImageView finishView = (ImageView) draftItem.findViewById(R.id.icon_upload_finish);
            finishView.setVisibility(View.VISIBLE);
        }
        attachmentColumn.invalidate();
    }
}
