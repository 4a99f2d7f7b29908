/*
 * Lets the user re-share an existing circle message into a group, with an optional comment. The
 * inherited base screen hosts the layout, and initView fills its plugin area with a preview of the
 * message and the comment editor. onCreate reads the message from the intent and binds the preview
 * into that layout, so the layout must already exist by the time super.onCreate returns. The
 * comment is kept as a per-user draft in PreferenceEngine: initView restores it, onPause saves it
 * while draftEnabled is set, and a successful send clears it. sendMessage picks the target group
 * and sends the original item's id along with the comment and images.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBTextBodyPO;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.EmojiFormatter;

import java.util.ArrayList;

public class NewMessageShareActivity extends NewMessageTextActivity {

    private MessagePO message = null;
    private View contentView = null;

    @Override
    protected void initView() {
        // The share layout goes into the base screen's plugin container. inputText is reassigned
        // to the editor inside that layout, so the base class's text handling works on this
        // editor.
        RelativeLayout pluginLayout = (RelativeLayout) super.rootView.findViewById(R.id.plugin);
        contentView = LayoutInflater.from(this).inflate(R.layout.mx_new_message_sub_share, null);
        pluginLayout.addView(contentView);
        inputText = (ConversationEditText) contentView.findViewById(R.id.text);
        super.titleView.setText(R.string.mx_share_message);
        super.titleLeftButton.setVisibility(View.VISIBLE);
        super.rightButton.setVisibility(View.VISIBLE);
        super.rightButton.setText(R.string.mx_share);

        // A currentUserID of -1 means there is no user to key a draft by, so draft lookup is
        // skipped. The restored draft is run through the emoji formatter and appended to whatever
        // the editor already holds; the editor is not cleared first.
        if (currentUserID != -1) {
            String draft = PreferenceEngine.getInstance(this).getCircleShareDraft(currentUserID);
            if (draft != null && !"".equals(draft)) {
                inputText.getEditableText().append(EmojiFormatter.getInstance(this).format(this, new SpannableStringBuilder(draft)));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "message" extra must be present, because bindMessageView reads its item, group and
        // body without a null check.
        message = (MessagePO) getIntent().getSerializableExtra("message");
        bindMessageView();
    }

    private void bindMessageView() {
        ImageView messageAvatar = (ImageView) contentView.findViewById(R.id.avatar);
        TextView messageFrom = (TextView) contentView.findViewById(R.id.name);
        TextView groupTitle = (TextView) contentView.findViewById(R.id.group_name);
        TextView messageContent = (TextView) contentView.findViewById(R.id.content);
        // The sender's name and avatar are set only when the person cache returns an entry.
        // Otherwise those views keep their layout defaults.
        CachePerson cachePerson = PersonCache.getInstance().getPerson(this, message.getMessageItemPO().getSender_id());
        if (cachePerson != null) {
            messageFrom.setText(cachePerson.getName());
            UiHelper.displayAvatar(cachePerson.getAvatar_url(), messageAvatar);
        }
        groupTitle.setText(message.getGroupPO().getName());
        WBTextBodyPO textBodyPO = message.getMessageItemPO().getBody();
        // rich starts as "" and is replaced by the body's rich text only when a body exists.
        // Html.fromHtml renders it only when it is non-null, so a body with null rich text leaves
        // the content view unchanged.
        String rich = "";
        if (textBodyPO != null) {
            rich = textBodyPO.getRich();
        }
        if (rich != null) {
            messageContent.setText(Html.fromHtml(rich));
        }
    }

    @Override
    protected void sendMessage(ArrayList<String> images) {
        String content = inputText.getText().toString().trim();
        // An explicitly chosen selectedGroup wins only when needSendContact is set. Otherwise
        // selectedGroupId is used, and -1 there means no receiver was picked, so the send is
        // aborted with a toast.
        int actualGroupId;
        if (needSendContact && null != selectedGroup) {
            actualGroupId = selectedGroup.getId();
        } else {
            actualGroupId = selectedGroupId;
        }
        if (actualGroupId == -1) {
            UiHelper.showToast(this, getResources().getString(R.string.mx_toast_receiver_select), Toast.LENGTH_SHORT);
            return;
        }
        // The original item id is sent as a string and the link argument is null. That is what
        // marks this as a message re-share, where the graph-share screen does the reverse.
        messageSender.createSharedTextMessage(actualGroupId, String.valueOf(message.getMessageItemPO().getId()), null, content, images, topics, new ToastCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object obj) {
                // A null result skips the toast, the returned data and the draft cleanup, but the
                // screen still finishes.
                if (obj != null) {
                    UiHelper.showToast(NewMessageShareActivity.this, getResources().getString(R.string.mx_toast_share_share_success), Toast.LENGTH_SHORT);
                    rememberSendGroup();
                    Intent intent = new Intent();
                    // The caller receives the created messages under "share" and the thread id, as
                    // a string, under "messageID".
                    intent.putExtra("share", (ArrayList<MessagePO>) obj);
                    intent.putExtra("messageID", String.valueOf(message.getThreadVO().getId()));
                    setResult(Activity.RESULT_OK, intent);
                    // Turning draftEnabled off here keeps the onPause that follows finish() from
                    // saving the text that was just sent back as a draft.
                    draftEnabled = false;
                    if (currentUserID != -1) {
                        PreferenceEngine.getInstance(mContext).clearCircleShareDraft(currentUserID);
                    }
                }
                finish();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    @Override
    protected void onPause() {
        // The trimmed text is saved once, and draftEnabled is then turned off so later pauses
        // don't overwrite it. An empty string is saved as well, and initView ignores it on the
        // next visit.
        String draft = inputText.getText().toString().trim();
        if (currentUserID != -1 && draftEnabled) {
            PreferenceEngine.getInstance(this).setCircleShareDraft(draft, currentUserID);
            draftEnabled = false;
        }
        super.onPause();
    }
}
