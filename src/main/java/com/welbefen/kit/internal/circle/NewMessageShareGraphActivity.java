/*
 * Lets the user share a web link (a ShareLink passed in the intent) into a group, with an optional
 * comment. It follows the same flow as the message-share screen: initView builds the editor inside
 * the base screen's plugin area, onCreate binds the link preview, onPause saves the comment draft,
 * and sendMessage picks a group and sends. The differences are these. A restored draft replaces
 * the editor's text and is removed from preferences at once. A successful send broadcasts a
 * home-refresh action. The screen may show a dialog that either returns to the calling app or
 * switches to this app's main screen.
 */
package com.welbefen.kit.internal.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.EmojiFormatter;

import java.util.ArrayList;

public class NewMessageShareGraphActivity extends NewMessageTextActivity {
    private ShareLink shareLink = null;
    private View contentView = null;
    private String appName;

    @Override
    protected void initView() {
        RelativeLayout pluginLayout = (RelativeLayout) super.rootView.findViewById(R.id.plugin);
        contentView = LayoutInflater.from(this).inflate(R.layout.mx_new_message_sub_share_graph, null);
        pluginLayout.addView(contentView);
        inputText = (ConversationEditText) contentView.findViewById(R.id.text);
        // Unlike the message-share screen, the editor here gets a share hint.
        inputText.setHint(R.string.mx_share_message_hint);
        super.titleView.setText(R.string.mx_share_message);
        super.titleLeftButton.setVisibility(View.VISIBLE);
        super.rightButton.setVisibility(View.VISIBLE);
        super.rightButton.setText(R.string.mx_share);
        if (currentUserID != -1) {
            String draft = PreferenceEngine.getInstance(this).getCircleShareDraft(currentUserID);
            if (draft != null && !"".equals(draft)) {
                // The editor is cleared before the draft is appended, so the draft replaces any
                // existing text. The stored draft is then deleted straight away, so it survives
                // only if onPause saves it again.
                Editable editable = inputText.getEditableText();
                editable.clear();
                editable.append(EmojiFormatter.getInstance(this).format(this, new SpannableStringBuilder(draft)));
                PreferenceEngine.getInstance(this).clearCircleShareDraft(currentUserID);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The link and the calling app's name come from intent extras. appName may be null, and
        // showShareSuccessDialog handles that case.
        shareLink = (ShareLink) getIntent().getSerializableExtra("MXKIT_WEB_SHARE_GRAPH");
        appName = getIntent().getStringExtra("com.welbefen.intent.share.APP_NAME");
        bindLinkView();
    }

    private void bindLinkView() {
        // With no link the preview views keep their layout defaults. sendMessage still runs and
        // passes the null link along.
        if (shareLink == null)
            return;
        ImageView linkThumbnail = (ImageView) contentView.findViewById(R.id.avatar);
        TextView linkTitle = (TextView) contentView.findViewById(R.id.title);

        // A thumbnail that starts with "http" (which also matches "https") is loaded as-is. Any
        // other non-empty value is treated as a server-relative path and prefixed with the
        // configured server host, so "/img/a.png" becomes host + "/img/a.png". A null or empty
        // thumbnail gets the placeholder background instead.
        if (shareLink.getThumbnail() != null && !"".equals(shareLink.getThumbnail())) {
            if (shareLink.getThumbnail().startsWith("http")) {
                UiHelper.displayAvatar(shareLink.getThumbnail(), linkThumbnail);
            } else {
                UiHelper.displayAvatar(MXKit.getInstance().getKitConfiguration().getServerHost() + shareLink.getThumbnail(), linkThumbnail);
            }
        } else {
            linkThumbnail.setBackgroundResource(R.drawable.mx_bg_link_avatar);
        }
        linkTitle.setText(Html.fromHtml(shareLink.getTitle()));
    }

    @Override
    protected void sendMessage(ArrayList<String> images) {
        String content = inputText.getText().toString().trim();
        int actualGroupId;
        // Target group selection is the same as in the message-share screen: selectedGroup when
        // needSendContact is set, otherwise selectedGroupId, and -1 aborts with a toast.
        if (needSendContact && null != selectedGroup) {
            actualGroupId = selectedGroup.getId();
        } else {
            actualGroupId = selectedGroupId;
        }
        if (actualGroupId == -1) {
            UiHelper.showToast(this, getResources().getString(R.string.mx_toast_receiver_select), Toast.LENGTH_SHORT);
            return;
        }
        // The item id is null and the link is passed, the reverse of the message-share screen.
        messageSender.createSharedTextMessage(actualGroupId, null, shareLink, content, images, topics, new ToastCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object obj) {
                if (obj != null) {
                    UiHelper.showToast(NewMessageShareGraphActivity.this, getResources().getString(R.string.mx_toast_share_share_success), Toast.LENGTH_SHORT);
                    rememberSendGroup();
                    // The home screen is told to refresh by broadcast, not through an activity
                    // result.
                    Intent intent = new Intent("com.welbefen.refreshhome");
                    sendBroadcast(intent);
                    draftEnabled = false;
                    if (currentUserID != -1) {
                        PreferenceEngine.getInstance(mContext).clearCircleShareDraft(currentUserID);
                    }
                }
                // This runs even when the result is null. When isConfirmAfterShare returns true,
                // the dialog keeps the activity open until the user picks a button; otherwise the
                // screen finishes at once.
                if (isConfirmAfterShare()) {
                    showShareSuccessDialog();
                } else {
                    finish();
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    @Override
    protected void onPause() {
        // Draft saving is the same as in the message-share screen: one save per enabled state,
        // after which draftEnabled is turned off.
        String draft = inputText.getText().toString().trim();
        if (currentUserID != -1 && draftEnabled) {
            PreferenceEngine.getInstance(this).setCircleShareDraft(draft, currentUserID);
            draftEnabled = false;
        }
        super.onPause();
    }

    private void showShareSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.mx_share_message_success));
        // A null appName becomes "" so the formatted button label never reads "null".
        if (appName == null)
            appName = "";
        // The positive button only finishes this screen, which hands control back to whatever app
        // started the share.
        builder.setPositiveButton(getString(R.string.mx_share_message_success_app2app_return, appName), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });
        // The negative button is labelled with this app's own name. It opens the main screen,
        // broadcasts the same home refresh, and finishes.
        builder.setNegativeButton(getString(R.string.mx_share_message_success_stay, getString(R.string.mx_app_name)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MXKit.getInstance().switchToMainScreen(NewMessageShareGraphActivity.this);
                NewMessageShareGraphActivity.this.sendBroadcast(new Intent("com.welbefen.refreshhome"));
                finish();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // With cancel disabled, Back cannot dismiss the dialog, so one of the two buttons has to
        // be chosen.
        dialog.setCancelable(false);
        dialog.show();
    }
}
