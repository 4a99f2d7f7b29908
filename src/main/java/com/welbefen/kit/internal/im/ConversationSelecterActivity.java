/*
 * Lets the user pick a target conversation and sends content handed over by an intent into it:
 * shared text, one image, several images, a web share link, forwarded chat messages or a plugin
 * message, chosen by the intent's app2app_data_type extra. A list tap, or a conversation picked in
 * the contact picker, reaches sendToConversation, which shows a progress dialog and calls
 * dispatchSend. dispatchSend builds the message for the share type, stores it locally through
 * prepareAndStore and hands it to MessageSendManager. One SendResultListener receives the results,
 * advances the shared counters and closes the dialog or the screen. The sending flag blocks a
 * second send and the back key until a result, a dialog button or a failed image path clears it.
 */
package com.welbefen.kit.internal.im;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.UrlBuilder;
import com.welbefen.kit.UserSettings;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ConversationListAdapter;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.MessageSendManager;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.ChatService;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads its inputs from intent extras and, for share types 0 to 2, from the object cached in
 * AppSessionState, which dispatchSend casts to the type that the share type expects.
 */
public class ConversationSelecterActivity extends BaseActivity {

    private ListView listView = null;

    private TextView system_titleName = null;

    private ImageButton titleLeftButton = null;

    /**
     * Backing list of the adapter. loadConversations refills this same list in place, so the
     * adapter keeps its reference. It is indexed by list position minus one because of the header
     * row.
     */
    private List<Conversation> conversations = new ArrayList<Conversation>();

    private ConversationListAdapter conversationAdapter;

    /**
     * Replaced in onCreate by the id of the account's current identity. It keys the
     * recent-conversation query, the last-message update and the plugin message's sender.
     */
    private int currentUserID = -999;// 默认值

    /**
     * Web share graph read from the intent, sent as a share_link message by share type 4.
     */
    private ShareLink shareLink = null;

    /**
     * Messages to forward for share type 5. Their count is the target that forwardedCount must
     * reach before the forward counts as finished.
     */
    private List<ConversationMessage> forwardMessages = null;

    /**
     * True from dispatchSend until a finishing callback, a dialog button or an unsendable image
     * path clears it.
     */
    private boolean sending = false;

    /**
     * The single result listener passed to every send call. onCreate also registers it with
     * MessageSendManager as its file-progress listener.
     */
    private MessageSendManager.MessageSendListener sendCallback = null;

    /**
     * Chooses the branch in dispatchSend and in both success callbacks. onCreate overwrites the -1
     * with the intent value, and a missing extra gives 0, the text share.
     */
    private int shareType = -1;

    /**
     * Number of results the default callback branch waits for (share types 0 to 2).
     * sendFileMessage lowers it for each image it rejects as oversize.
     */
    private int totalSendCount = 0;

    /**
     * Incremented by the default callback branch. When it equals totalSendCount the batch ends.
     * For example, with three images and one rejected, the total drops to 2 and the second success
     * closes the dialog.
     */
    private int sentCount = 0;

    /**
     * When true, a finished share shows the return-or-stay dialog; otherwise the screen finishes.
     * The intent extra defaults to false.
     */
    private boolean needShareConfirm = true;

    private View headerView = null;

    private TextView moreContactView = null;

    /**
     * Conversation currently open in the app, taken from AppSessionState. A message sent into that
     * same conversation is also pushed into MessageCache. The value -999 is compared as "none".
     */
    private int activeConversationId = -999;

    /**
     * For share type 5, true routes through the confirmation dialog before forwarding.
     * dispatchSend re-reads it from the intent.
     */
    private boolean multiChoice = false;

    private ProgressDialog progressDialog = null;

    /**
     * Number of forwarded messages that have finished, by success or by being skipped as
     * unsupported. It is reset to 0 once it reaches the size of forwardMessages.
     */
    private int forwardedCount = 0;

    /**
     * Created in onCreate on the main thread. It carries a conversation created on the server back
     * to sendToConversation.
     */
    private Handler messageHandler = null;

    /**
     * The what code that handleMessage checks before treating msg.obj as a Conversation.
     */
    private int conversationCreatedWhat = 0x123;

    /**
     * Payload for share type 6. It is sent as the JSON from its toJsonString.
     */
    private MXChatPluginMessge pluginMessage;

    /**
     * Name of the app that started the share, shown on the success dialog's return button. That
     * dialog replaces null with an empty string.
     */
    private String appName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the intent and session state first, then wires the views. It ends by registering
        // the send listener, so any result arriving after setup finds the activity's fields
        // already set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_select_conversation);
        UserAccount _userAccount = CacheManager.getInstance().getUserAccount();
        currentUserID = _userAccount.getCurrentIdentity().getId();
        activeConversationId = AppSessionState.getInstance().getCurrentConversationId();
        multiChoice = this.getIntent().getBooleanExtra("ismultichoice", false);
        // A list of forwarded messages is cast from the extras bundle. For share types other than
        // 5 it is not used.
        forwardMessages = (ArrayList<ConversationMessage>) this.getIntent().getExtras().getSerializable("forward_messages");
        shareLink = (ShareLink) this.getIntent().getSerializableExtra("MXKIT_WEB_SHARE_GRAPH");
        pluginMessage = (MXChatPluginMessge) getIntent().getSerializableExtra("MXKIT_PLUGIN_MESSAGE");
        // The missing-extra default of 0 makes an intent without this extra behave as a plain-text
        // share.
        shareType = getIntent().getIntExtra("app2app_data_type", 0);
        needShareConfirm = this.getIntent().getBooleanExtra("is_need_share_confirm", false);
        appName = getIntent().getStringExtra("com.welbefen.intent.share.APP_NAME");

        // Handles only conversationCreatedWhat messages. It sends into the conversation that
        // createMultiConversation returned, on the thread that built this handler.
        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == conversationCreatedWhat) {
                    Conversation conversation = (Conversation) msg.obj;
                    sendToConversation(conversation);
                }
            }

        };

        system_titleName = (TextView) findViewById(R.id.title_name);

        // Title by share type: 5 shows forward, 4 shows share, and every other type shows the
        // choose-conversation text.
        if (shareType == 5) {
            system_titleName.setText(R.string.mx_forward);
        } else if (shareType == 4) {
            system_titleName.setText(R.string.mx_share);
        } else {
            system_titleName.setText(R.string.mx_red_packet_choose_conversation);
        }

        titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        titleLeftButton.setVisibility(View.VISIBLE);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back in the title bar closes the screen only when no send is running.
                exitIfIdle();
            }
        });

        listView = (ListView) findViewById(R.id.list);
        // The header holds the "more contacts" entry. It is added before setAdapter because older
        // ListView versions accept headers only before an adapter is set.
        headerView = LayoutInflater.from(this).inflate(R.layout.mx_select_conversation_header, null);
        moreContactView = (TextView) headerView.findViewById(R.id.more_contact);
        conversationAdapter = new ConversationListAdapter(this, conversations);
        listView.addHeaderView(headerView);
        listView.setAdapter(conversationAdapter);
        moreContactView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Multi-choice contact picker that can also select departments and checks IM
                // permission. Its result returns to onActivityResult under request code 18883.
                ContactsParams mContactsParams = new ContactsParams.Builder().setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE)
                        .setDeptSelectAble(true).setJudgeImPermission(true).build(ConversationSelecterActivity.this);

                MXContactsActivity.startContactActivityForResult(ConversationSelecterActivity.this, mContactsParams,
                        18883);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header occupies position 0, so row positions are offset by one. For example,
                // position 3 maps to conversations.get(2).
                if (position == 0) { // 点击了headerView
                    return;
                }

                final Conversation conversation = conversations.get(position - 1);
                sendToConversation(conversation);
            }
        });


        // The cast holds because SendResultListener implements FileProgressListener, which extends
        // the declared send-listener type.
        sendCallback = new SendResultListener(this);
        MessageSendManager.getInstance().setListener((MessageSendManager.FileProgressListener) sendCallback);

    }

    /**
     * Ignores taps while a send is running. A null conversation does nothing and leaves the flag
     * unset. Otherwise it opens an indeterminate progress dialog before dispatching, so the
     * callbacks always have a dialog to close.
     */
    private void sendToConversation(final Conversation conversation) {
        if (sending) {
            return;
        }

        if (conversation != null) {
            progressDialog = ProgressDialog.show(ConversationSelecterActivity.this,
                    getResources().getString(R.string.mx_warning_dialog_title),
                    getResources().getString(R.string.mx_dialog_sending), true);

            dispatchSend(conversation);
        }
    }

    /**
     * Inserts the message and writes the new row id back into it. It then records the message as
     * the conversation's last message. A conversation in state 2 is moved to state 3 and saved,
     * both in memory and in the database.
     */
    private void saveMessage(ConversationMessage message, Conversation conversation) {
        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(this);
        message.setId(dbStoreHelper.insertMessageRaw(message));
        // 更新conversation中的最后一条消息属性
        dbStoreHelper.updateLastMessage(message, conversation.getConversation_id(), currentUserID);
        if (conversation.getState() == 2) {
            conversation.setState(3);
            dbStoreHelper.updateState(conversation);
        }
    }

    /**
     * The flag is raised before the switch, so every branch runs with further taps and the back
     * key blocked. Each case returns at once. Completion and cleanup are left to the listener, or
     * to the early exits inside sendFileMessage and forwardMessages.
     */
    private void dispatchSend(Conversation conversation) {

        sending = true;
        multiChoice = getIntent().getBooleanExtra("ismultichoice", false);

        switch (shareType) {
            case 0:
                // For share type 0 the cached object must be the shared text as a String.
                String shareData = (String) AppSessionState.getInstance().getCachedObject();
                totalSendCount = 1;
                sentCount = 0;

                ConversationMessage messageText = buildShareMessage(shareData);
                prepareAndStore(messageText, conversation);
                // The text goes as a share link, so it is sent as a quick reply (as type 4 is).
                MessageSendManager.getInstance().sendQuickReply(this, conversation, messageText,
                        sendCallback);
                return;
            case 1:
                Uri shareImage = (Uri) AppSessionState.getInstance().getCachedObject();
                totalSendCount = 1;
                sentCount = 0;
                sendFileMessage(shareImage, conversation);
                return;
            case 2:
                List<Uri> images = (List<Uri>) AppSessionState.getInstance().getCachedObject();
                // The counter starts as the number of URIs handed over. The listener's default branch
                // closes the dialog only when sentCount reaches it.
                totalSendCount = images.size();
                sentCount = 0;

                // Each URI is handled in turn. An oversize image lowers totalSendCount inside
                // sendFileMessage instead of being counted as sent.
                for (int i = 0; i < images.size(); i++) {
                    Uri shareMultiImage = images.get(i);

                    sendFileMessage(shareMultiImage, conversation);
                }
                return;
            case 4: {
                // The share graph is converted to JSON before the type is set and before the
                // message is stored, so the stored row carries the JSON form.
                ConversationMessage _webMessage = new ConversationMessage();
                _webMessage.setShareLink(shareLink);
                _webMessage.convertShareGraphJson();
                _webMessage.setMessage_type("share_link");
                prepareAndStore(_webMessage, conversation);
                // A share link goes as a quick reply, as the conversation screen sends one.
                MessageSendManager.getInstance().sendQuickReply(this, conversation, _webMessage,
                        sendCallback);
            }
            return;
            case 5: {
                // 如果是多选转发消息
                if (multiChoice) {
                    // A multi-selection forward asks first, with the message count. A single
                    // forward sends immediately.
                    showForwardConfirm(conversation);
                } else {
                    forwardMessages(conversation);
                }
            }
            return;
            case 6: {
                // The plugin message is built from the payload JSON, the target conversation id
                // and the current user id.
                ConversationMessage _pluginMessage = ChatController.getInstance().createNewPluginMessage(pluginMessage.toJsonString(),
                        conversation.getConversation_id(), currentUserID);


                // Unlike the other share types, this message is not saved locally before sending.
                // The local update happens in onMessageReplySuccess. A plugin message goes as a
                // body with its message_type, as the conversation screen sends one.
                MessageSendManager.getInstance().sendMessage(this, conversation, _pluginMessage, sendCallback);
            }
            return;
            default:
                return;

        }


    }

    /**
     * Wraps raw shared text as a share link. The title is a fixed string and the description is
     * the text. The thumbnail is the server host followed by /images/update.png?vc= and the app
     * version name, and the URL is built from the text by UrlBuilder.
     */
    private ConversationMessage buildShareMessage(String shareData) {
        ShareLink _shareContent = new ShareLink();
        _shareContent.setTitle(getString(R.string.mx_share_from_outerapp));

        _shareContent.setDesc(shareData);

        _shareContent.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/update.png?vc=" + MXKit.getInstance().getAppVersionName());

        _shareContent.setUrl(UrlBuilder.buildShareUrl(shareData));

        ConversationMessage _shareMessage = new ConversationMessage();

        _shareMessage.setShareLink(_shareContent);
        _shareMessage.convertShareGraphJson();
        _shareMessage.setMessage_type("share_link");
        return _shareMessage;
    }

    /**
     * Stamps a message as sent by this user into the target conversation, stores it and, when
     * needed, shows it in the open chat. Null message or conversation does nothing.
     */
    private void prepareAndStore(ConversationMessage message, Conversation conversation) {
        if (message == null || conversation == null) {
            return;
        }
        // These fields are set before saveMessage because the database insert writes them. The
        // sender is the conversation's current user. The creation time is epoch milliseconds as a
        // string. message_id is the object's hashCode, serving as a local id.
        message.setConversation_id(conversation.getConversation_id());
        message.setCurrent_user_id(conversation.getCurrent_user_id());
        message.setSender_id(conversation.getCurrent_user_id());
        message.setCreated_at(String.valueOf(System.currentTimeMillis()));
        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        message.setMessage_id(message.hashCode());

        saveMessage(message, conversation);

        // Only the conversation currently open gets the message in its cache. DESC ordering puts
        // it at the front and any other ordering at the end.
        if (activeConversationId != -999 && conversation.getConversation_id() == activeConversationId) {
            if ("DESC".equalsIgnoreCase(conversation.getMessage_order())) {
                MessageCache.getInstance().addMessageToFront(message);
            } else {
                MessageCache.getInstance().addMessageToEnd(message);
            }

        }
    }

    /**
     * Turns an image URI into a compressed local file and sends it as an image attachment. Any
     * other scheme, or an unresolved content URI, leaves the path null.
     */
    private void sendFileMessage(Uri imgPath, Conversation conversation) {
        String path = null;
        if (imgPath.toString().startsWith("file://")) {
            // replaceAll removes every occurrence of the scheme prefix, not only the leading one,
            // before compressing.
            path = UiHelper.compressImage(imgPath.toString().replaceAll("file://", ""));
        } else if (imgPath.toString().startsWith("content://")) {

            // managedQuery returns an activity-managed cursor. The DATA column gives the file path
            // behind a MediaStore content URI.
            Cursor cursor = managedQuery(Uri.parse(imgPath.toString()), new String[]{MediaStore.Images.Media.DATA},
                    null, null, null);

            String imgRealPath = null;

            if (cursor != null && cursor.moveToFirst()) {
                imgRealPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }

            if (imgRealPath != null && !"".equals(imgRealPath)) {
                path = UiHelper.compressImage(imgRealPath);
            }

        }
        if (path != null) {
            // A rejected file is taken out of the batch. For example, with total 2 and one success
            // already counted, rejecting the second makes the total 1, which equals sentCount, so
            // the batch ends here with a cleared flag and a closed dialog.
            if (!UiHelper.isFileSizeAllowed(this, path)) {
                UiHelper.showToastResMaybeBackground(this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                totalSendCount--;
                if (sentCount == totalSendCount) {
                    sending = false;
                    dismissProgressDialog();
                }
                return;
            }
            ConversationMessage conversationMessage = new ConversationMessage();

            conversationMessage.setThumbnail_url("file://" + path);
            conversationMessage.setOpen_preview_url("file://" + path);
            List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
            UploadFile uploadFile = new UploadFile(new File(path));
            // The upload name is the current epoch milliseconds with a .jpg suffix, whatever the
            // source file was called.
            uploadFile.setFileName(System.currentTimeMillis() + ".jpg");
            uploadFiles.add(uploadFile);
            conversationMessage.setUploadFiles(uploadFiles);
            conversationMessage.setMessage_type("image");

            prepareAndStore(conversationMessage, conversation);

            // Unlike the other sends here, this call receives no listener argument.
            MessageSendManager.getInstance().sendAttachmentMessage(this, conversation, conversationMessage);

        } else {
            // No usable path: the flag is cleared and the dialog closed, but the counters are not
            // changed.
            sending = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

    }

    /**
     * The title is the conversation name, or else the interlocutor names. When the names are empty
     * they are computed and written back to the database first. The dialog cannot be cancelled, so
     * one of its buttons must end it.
     */
    private void showForwardConfirm(final Conversation conversation) {
        String conversationName = null;
        if (conversation.getConversation_name() != null && !"".equals(conversation.getConversation_name())) {
            conversationName = conversation.getConversation_name();
        } else {
            if (conversation.getInterlocutor_user_name() == null || "".equals(conversation.getInterlocutor_user_name())) {
                conversation.convertInterlocutor_user_name(ConversationSelecterActivity.this);
                DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(ConversationSelecterActivity.this);
                dbStoreHelper.updateInterlocutorUserNames(conversation);
            }

            conversationName = conversation.getInterlocutor_user_name();
        }

        new AlertDialog.Builder(ConversationSelecterActivity.this).setTitle(conversationName).setCancelable(false)
                .setMessage(getResources().getString(R.string.mx_forward_before_cnn) + forwardMessages.size() + getResources().getString(R.string.mx_forward_after_cnn))
                .setPositiveButton(getResources().getString(R.string.mx_sendmessage), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        forwardMessages(conversation);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.mx_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel deletes a conversation that has no last message text, then clears the
                // flag and the dialog so another target can be picked.
                if (TextUtils.isEmpty(conversation.getLast_msg_text())) {
                    DBStoreHelper.getInstance(ConversationSelecterActivity.this).deleteConversation(conversation);
                }
                sending = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Sends each forwarded message by its kind: text and plugin messages as a body, a notice as
     * text, voice, file, image and video by their existing file id, and share links as a quick
     * reply. A null or empty list returns without changing any state.
     */
    private void forwardMessages(Conversation conversation) {
        if (null == forwardMessages || 0 >= forwardMessages.size()) {
            return;
        }

        for (final ConversationMessage msg : forwardMessages) {
            if (msg == null) {
                return;
            }
            String type = msg.getMessage_type();
            // In text messages, links are turned into plain text before sending. Plugin messages
            // are sent unchanged.
            if (type.equals("text_message") || type.equals("plugin_message")) {
                if (type.equals("text_message")) {
                    String convertedBodyText = StringUtils.linkToPlainText(msg.getBody_text());
                    msg.setBody_text(convertedBodyText);
                }

                prepareAndStore(msg, conversation);

                // Text goes as a body, the way the conversation screen sends it (a quick reply
                // sends only a share link or an attachment).
                MessageSendManager.getInstance().sendMessage(this, conversation, msg, sendCallback);
            } else if (type.equals("notice_message")) {
                String convertedBodyText = StringUtils.linkToPlainText(msg.getBody_text());
                msg.setBody_text(convertedBodyText);

                prepareAndStore(msg, conversation);
                // The type changes after prepareAndStore, so the stored copy keeps notice_message
                // while the server receives text_message.
                msg.setMessage_type("text_message");
                MessageSendManager.getInstance().sendMessage(this, conversation, msg, sendCallback);
            } else if (type.equals("voice_file")) {
                // The attachment refers to the existing file by id. For example, file id 42 gives
                // "voice_file:42".
                msg.setLocalAttach_json(String.format("voice_file:%d", msg.getFile_id()));
                prepareAndStore(msg, conversation);
                MessageSendManager.getInstance().sendReplyMessage(this, conversation, msg, sendCallback);
            } else if (msg.getMessageMode() == ConversationMessage.Mode.SENDER_FILE || msg.getMessageMode() == ConversationMessage.Mode.RECEIVE_FILE) {
                msg.setLocalAttach_json(String.format("uploaded_file:%d", msg.getFile_id()));
                prepareAndStore(msg, conversation);
                MessageSendManager.getInstance().sendReplyMessage(this, conversation, msg, sendCallback);
            } else if (type.equals("image")) {
                if (msg.isOriginal_image()) {
                    // Original images keep the original_image prefix, and others use
                    // uploaded_file, followed by the file id.
                    msg.setLocalAttach_json(String.format("original_image:%d", msg.getFile_id()));
                } else {
                    msg.setLocalAttach_json(String.format("uploaded_file:%d", msg.getFile_id()));
                }
                prepareAndStore(msg, conversation);
                MessageSendManager.getInstance().sendReplyMessage(this, conversation, msg, sendCallback);
            } else if (type.equals("video")) {
                msg.setLocalAttach_json(String.format("uploaded_file:%d", msg.getFile_id()));
                prepareAndStore(msg, conversation);
                MessageSendManager.getInstance().sendReplyMessage(this, conversation, msg, sendCallback);
            } else if (type.equals("share_link")) {
                msg.convertShareGraphJson();
                prepareAndStore(msg, conversation);
                MessageSendManager.getInstance().sendQuickReply(this, conversation, msg, sendCallback);

            } else {
                // An unsupported type counts as forwarded, so the total can still be reached. The
                // loop continues with the remaining messages after the dialog is closed.
                UiHelper.showToast(this, getString(R.string.mx_toast_msg_type_not_support_forward), Toast.LENGTH_SHORT);
                forwardedCount++;
                if (forwardedCount == forwardMessages.size()) {
                    forwardedCount = 0;
                }
                sending = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

        }
    }

    @Override
    protected void onResume() {
        // Reloads the list each time the screen returns to the front, including after the contact
        // picker.
        super.onResume();
        loadConversations();
    }

    /**
     * Static, and holds the activity weakly, so a pending send does not keep a closed screen
     * alive. Each callback returns at once if the activity is gone.
     */
    static class SendResultListener implements MessageSendManager.FileProgressListener {

        private WeakReference<ConversationSelecterActivity> weakReference;

        public SendResultListener(ConversationSelecterActivity conversationSelecterActivity) {
            weakReference = new WeakReference<ConversationSelecterActivity>(conversationSelecterActivity);
        }

        @Override
        public void onFileProgressUpdate(ConversationMessage conversationMessage, UploadAttachment attitem) {
        }

        /**
         * Runs when the send created the conversation on the server. It matches
         * onMessageReplySuccess, except that share type 4 finishes without the confirm dialog and
         * share type 6 skips the refresh and last-message update.
         */
        @Override
        public void onNewConversationSuccess(Conversation conversation) {
            if (weakReference.get() == null) {
                return;
            }
            AppSessionState.getInstance().markInProgress();
            switch (weakReference.get().shareType) {
                case 4: {
                    // A web page that asked for the share receives the target conversation as
                    // JSON, if a listener is registered.
                    MXJsonCallBack shareJsListener = MXUIEngine.getInstance().getWebManager().getShareJSListener();

                    if (shareJsListener != null) {
                        shareJsListener.onResult(UserSettings.toJson(ChatService.getInstance().convertMXConversation(weakReference.get(),
                                conversation)));
                    }

                    weakReference.get().dismissProgressDialog();
                    weakReference.get().finish();

                    break;
                }
                case 5: {
                    // For example, with three forwarded messages, the third result shows the
                    // toast, finishes the screen, resets the counter and stores the finished send
                    // state.
                    weakReference.get().forwardedCount++;
                    if (weakReference.get().forwardedCount == weakReference.get().forwardMessages.size()) {
                        UiHelper.showToast(weakReference.get(),
                                weakReference.get().getString(R.string.mx_toast_forward_success), Toast.LENGTH_SHORT);
                        if (weakReference.get().progressDialog != null && weakReference.get().progressDialog.isShowing()) {
                            weakReference.get().progressDialog.dismiss();
                            weakReference.get().progressDialog = null;
                        }

                        weakReference.get().finish();
                        weakReference.get().forwardedCount = 0;
                        weakReference.get().saveSendState(true);
                    }
                    break;
                }
                case 6: {
                    UiHelper.showToast(weakReference.get(),
                            weakReference.get().getString(R.string.mx_toast_forward_success), Toast.LENGTH_SHORT);
                    if (weakReference.get().progressDialog != null && weakReference.get().progressDialog.isShowing()) {
                        weakReference.get().progressDialog.dismiss();
                        weakReference.get().progressDialog = null;
                    }

                    weakReference.get().finish();
                    break;
                }
                default:
                    // Share types 0 to 2: each result counts once, and only the last one of the
                    // batch closes the dialog and ends the share.
                    weakReference.get().sentCount++;
                    if (weakReference.get().sentCount == weakReference.get().totalSendCount) {
                        weakReference.get().sending = false;
                        if (weakReference.get().progressDialog != null && weakReference.get().progressDialog.isShowing()) {
                            weakReference.get().progressDialog.dismiss();
                            weakReference.get().progressDialog = null;
                        }
                        if (weakReference.get().needShareConfirm) {
                            weakReference.get().showShareSuccessDialog();
                        } else {
                            weakReference.get().finish();
                        }
                        UiHelper.showToast(weakReference.get(),
                                weakReference.get().getString(R.string.mx_toast_share_success), Toast.LENGTH_SHORT);
                    }
                    break;
            }

        }

        @Override
        public void onMessageSendFail(MXError error) {
            if (weakReference.get() == null) {
                return;
            }
            if (error != null && error.getMessage() != null && error.getMessage().trim().length() > 0) {
                UiHelper.showToast(
                        weakReference.get(),
                        String.valueOf(error.getMessage()), Toast.LENGTH_SHORT);
            }

            weakReference.get().sending = false;
            if (weakReference.get().progressDialog != null && weakReference.get().progressDialog.isShowing()) {
                weakReference.get().progressDialog.dismiss();
                weakReference.get().progressDialog = null;
            }
            weakReference.get().sentCount = 0;
            weakReference.get().totalSendCount = 0;

            weakReference.get().saveSendState(true);
            weakReference.get().finish();

        }

        @Override
        public void onMessageReplySuccess(Conversation conversation) {
            if (weakReference.get() == null) {
                return;
            }
            AppSessionState.getInstance().markInProgress();
            switch (weakReference.get().shareType) {
                case 4: {
                    MXJsonCallBack shareJsListener = MXUIEngine.getInstance().getWebManager().getShareJSListener();

                    if (shareJsListener != null) {
                        shareJsListener.onResult(UserSettings.toJson(ChatService.getInstance().convertMXConversation(weakReference.get(), conversation)));
                    }

                    // The dialog is closed. With confirmation enabled the success dialog shows;
                    // otherwise the screen finishes.
                    weakReference.get().dismissProgressDialog();
                    if (weakReference.get().needShareConfirm) {
                        weakReference.get().showShareSuccessDialog();
                    } else {
                        weakReference.get().finish();
                    }

                    UiHelper.showToast(weakReference.get(), weakReference.get().getString(R.string.mx_toast_share_success), Toast.LENGTH_SHORT);

                    break;
                }
                case 5: {
                    weakReference.get().forwardedCount++;
                    if (weakReference.get().forwardedCount == weakReference.get().forwardMessages.size()) {
                        UiHelper.showToast(weakReference.get(),
                                weakReference.get().getString(R.string.mx_toast_forward_success), Toast.LENGTH_SHORT);
                        weakReference.get().dismissProgressDialog();
                        weakReference.get().saveSendState(true);
                        weakReference.get().finish();
                    }
                    break;
                }
                case 6: {
                    UiHelper.showToast(weakReference.get(), weakReference.get().getString(R.string.mx_toast_forward_success), Toast.LENGTH_SHORT);
                    if (weakReference.get().progressDialog != null && weakReference.get().progressDialog.isShowing()) {
                        weakReference.get().progressDialog.dismiss();
                        weakReference.get().progressDialog = null;
                    }

                    // Share type 6 was not stored before sending, so the conversation screen is
                    // told to refresh and the conversation's last message is updated here from the
                    // database.
                    ConversationActivity.sendRefreshBroadcast(weakReference.get(), true);
                    ChatController.getInstance().updateConversationLastMessageByConversationID(weakReference.get(), conversation.getConversation_id(), weakReference.get().currentUserID);
                    weakReference.get().finish();
                    break;
                }
                default:
                    // Same batch counting as in onNewConversationSuccess, for share types 0 to 2.
                    weakReference.get().sentCount++;
                    if (weakReference.get().sentCount == weakReference.get().totalSendCount) {
                        weakReference.get().sending = false;
                        if (weakReference.get().progressDialog != null && weakReference.get().progressDialog.isShowing()) {
                            weakReference.get().progressDialog.dismiss();
                            weakReference.get().progressDialog = null;
                        }
                        if (weakReference.get().needShareConfirm) {
                            weakReference.get().showShareSuccessDialog();
                        } else {
                            weakReference.get().finish();
                        }
                        UiHelper.showToast(weakReference.get(), weakReference.get().getString(R.string.mx_toast_share_success), Toast.LENGTH_SHORT);
                    }
                    break;
            }


        }

    }

    /** Closes the sending dialog if it is shown. */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shown after a completed share when confirmation is on, and cannot be cancelled. Return
     * finishes this screen. Stay marks the session in progress, opens the main screen, notifies
     * the registered share listener and then finishes.
     */
    private void showShareSuccessDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ConversationSelecterActivity.this);
        builder.setMessage(getString(R.string.mx_share_message_success));
        if (appName == null) {
            appName = "";
        }
        builder.setPositiveButton(getString(R.string.mx_share_message_success_app2app_return, appName),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        sending = false;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        finish();

                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.mx_share_message_success_stay, getString(R.string.mx_app_name)), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSessionState.getInstance().markInProgress();
                sending = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                MXKit.getInstance().switchToMainScreen(ConversationSelecterActivity.this);
                ChatManager.ShareListener shareListener = MXUIEngine.getInstance().getChatManager().getShareListener();
                if (shareListener != null) {
                    shareListener.onSuccess();
                }
                finish();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();

    }


    /**
     * Refills the shared list in place from the recent conversations of the current user. A null
     * or empty result leaves it empty, and the adapter is notified either way.
     */
    private void loadConversations() {
        conversations.clear();
        List<Conversation> _conversations = DBStoreHelper.getInstance(this).getRecentConversations(currentUserID);
        if (_conversations != null && !_conversations.isEmpty()) {

            conversations.addAll(_conversations);

        }
        conversationAdapter.notifyDataSetChanged();

    }

    /**
     * Stores the flag in the "msg_state" preferences. commit writes it synchronously, before the
     * finish that follows in each caller.
     */
    private void saveSendState(Boolean isEnd) {
        SharedPreferences sharedPreferences = getSharedPreferences("msg_state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("msg_sendstate_end", isEnd);
        editor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While a send is running this returns false without calling super, so the back
                // key does nothing.
                return exitIfIdle();

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when it finished the screen and false when a send is still running.
     */
    private boolean exitIfIdle() {
        if (!sending) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's result code is not checked; only a missing result intent is ignored.
        if (null == data) {
            return;
        }

        switch (requestCode) {
            case 18883: {
                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                ContactsResult contactsResult = (ContactsResult) data.getSerializableExtra("result_for_choice");

                // Exactly one person and no department targets a one-to-one conversation, found
                // locally or created as a local draft. Any other selection asks the server for a
                // group conversation.
                if (contactsResult.getPersonResult().size() == 1 && contactsResult.getDepartmentResult().isEmpty()) {// 选了一个用户
                    WBPersonPO _person = contactsResult.getPersonResult().get(0);

                    Conversation _conversation = DBStoreHelper.getInstance(this).getConversationByGraphId(_person.getId(), userAccount.getCurrentIdentity().getId(), null);

                    if (_conversation == null) {
                        _conversation = new Conversation();
                        _conversation.setDraft("true");
                        _conversation.setTop_at("");
                        _conversation.setInterlocutor_user_ids(String.valueOf(_person.getId()));

                        _conversation.setMulti_user("false");

                        _conversation.setCreator_id(userAccount.getCurrentIdentity().getId());

                        _conversation.setUpdate_at(String.valueOf(System.currentTimeMillis()));
                        _conversation.setCurrent_user_id(userAccount.getCurrentIdentity().getId());

                        // A new local conversation uses its hashCode as a conversation id, and the
                        // row id returned by the insert becomes its id.
                        _conversation.setConversation_id(_conversation.hashCode());
                        _conversation.setId(DBStoreHelper.getInstance(this).insertConversation(_conversation));

                        AppSessionState.getInstance().markInProgress();

                    }

                    sendToConversation(_conversation);

                } else {// 选了自定义组或部门

                    // Creating a group needs the network, so without it only a toast is shown and
                    // nothing is sent.
                    if (!UiHelper.isNetworkAvailable(this)) {
                        UiHelper.showToast(this, this.getString(R.string.mx_toast_network_unavaliable_pls_try_later), Toast.LENGTH_SHORT);
                        return;
                    }
                    StringBuffer userIDS = contactsResult.getUseridSB();
                    StringBuffer deptIDS = contactsResult.getDeptidSB();

                    ConversationService conversationsService = new ConversationService();
                    // Success posts the returned conversation to messageHandler, which calls
                    // sendToConversation. A null result shows a creation-failure toast, and
                    // failure is left to ToastCallBack.
                    conversationsService.createMultiConversation(userIDS.toString(), deptIDS.toString(), new ToastCallBack(ConversationSelecterActivity.this) {
                        @Override
                        public void success(Object data) {
                            super.success(data);
                            if (data != null) {
                                Message _message = Message.obtain();
                                _message.what = conversationCreatedWhat;
                                _message.obj = data;
                                messageHandler.sendMessage(_message);
                            } else {
                                UiHelper.showToast(ConversationSelecterActivity.this, getString(R.string.mx_toast_conversation_creat_fail), Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                        }
                    });

                }
                break;
            }
            default:
                break;
        }

    }
}
