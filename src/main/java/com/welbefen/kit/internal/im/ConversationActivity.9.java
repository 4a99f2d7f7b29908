package com.welbefen.kit.internal.im;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ChatFileMenu;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.ConversationListView;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.VoiceRecorder;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.welbefen.kit.ui.widget.OcuMenuView;
import com.welbefen.kit.ui.widget.gallery.ConversationImageDetailActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class ConversationActivity extends BaseActivity implements SensorEventListener {
    private Conversation mConversation;

    private ChatFileMenu messageMenuPopup;

    private Dialog progressDialog;

    private LinearLayout bottomPanel = null;

    /* 正在录音 */
    private boolean recording = false;

    // 列表有新内容时是否自动滚动到底部
    private boolean autoScrollEnabled = true;

    // 录音中的音波
    private ImageView amplitudeImage = null;

    // 录音倒计时提示文本
    private TextView recordCountText = null;

    private ImageView addIcon = null;
    private FrameLayout facePanel = null;
    private LinearLayout appPanel = null;
    // 切换录音/文字输入
    private ImageButton modeSwitchButton = null;
    // 聊天EditText
    private ConversationEditText inputEditText = null;
    // 聊天会话列表
    private ConversationListView messageListView = null;
    // 声音处理对象
    private VoiceRecorder voiceRecorder = null;
    private static final int[] amplitudeFrames = new int[]{R.drawable.mx_amp1,
            R.drawable.mx_amp2, R.drawable.mx_amp3, R.drawable.mx_amp4,
            R.drawable.mx_amp5, R.drawable.mx_amp6, R.drawable.mx_amp7};

    private boolean isVoiceMode = true;

    /**
     * -999 marks the current user as not yet known.
     */
    private int currentUserID = -999;

    private ConversationService service = null;

    /**
     * The positions sent to MessageHandler refer to this list.
     */
    private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();

    public class AmplitudeHandler extends Handler {
        public static final int AMP_LEVEL_0 = 0;
        public static final int AMP_LEVEL_1 = 1;
        public static final int AMP_LEVEL_2 = 2;
        public static final int AMP_LEVEL_3 = 3;
        public static final int AMP_LEVEL_4 = 4;
        public static final int AMP_LEVEL_5 = 5;
        public static final int AMP_LEVEL_6 = 6;
        public static final int STOP_RECORDING = 99;
        public static final int UPDATE_RECORD_COUNT = 98;

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case AMP_LEVEL_0:
                case AMP_LEVEL_1:
                case AMP_LEVEL_2:
                case AMP_LEVEL_3:
                case AMP_LEVEL_4:
                case AMP_LEVEL_5:
                case AMP_LEVEL_6:
                    // msg.what is used directly as the index, so AMP_LEVEL_0..AMP_LEVEL_6 must
                    // stay equal to 0..6 and match the seven entries of amplitudeFrames. A new
                    // level needs a new frame.
                    amplitudeImage.setImageResource(amplitudeFrames[msg.what]);
                    break;
                case UPDATE_RECORD_COUNT:
                    if (recordCountText != null)
                        recordCountText.setText(getString(R.string.mx_chatfooter_rcd_count, Integer.parseInt((String) msg.obj)));
                    break;
                case STOP_RECORDING:
                    // The recorder is stopped only while recording is true, so a repeated
                    // STOP_RECORDING does not stop it twice. The dialog is dismissed either way.
                    if (recording) {
                        voiceRecorder.stopRecording();
                        voiceRecorder.finishRecording();
                        recording = false;
                    }
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    break;
            }
        }
    }

    // 标记消息为已读
    class ReadReceiptTask extends TimerTask {

        private ReadReceiptTask() {
        }

        @Override
        public void run() {
            if (messages == null || messages.isEmpty()) {
                return;
            }

            // 没有可标记的消息，则不用去标记会话已读
            int index = messages.size() - 2;
            if (index < 0) return;

            ConversationMessage message = messages.get(index);
            // Only a message with a positive id and send state 0 is marked. Anything else leaves
            // the read state unchanged for this run.
            if (message != null
                    && message.getMessage_id() > 0
                    && message.getMessageSendState() == 0) {
                final int messageId = message.getMessage_id();
                // lastReadMessageId is updated only in the success callback. After a failed
                // request the same id is sent again on the next run, and an id that was already
                // acknowledged is not sent twice.
                if (lastReadMessageId != messageId) {
                    service.markConversationRead(
                            messageId,
                            new ToastCallBack(ConversationActivity.this) {
                                @Override
                                public void success(Object response) {
                                    lastReadMessageId = messageId;
                                }
                            });
                }
            }
        }
    }

    /**
     * displayed messages
     */
    private List<ConversationMessage> displayedMessages = new ArrayList<ConversationMessage>();

    /**
     * Dispatches list and panel events by msg.what. Most cases carry a list position in msg.obj as
     * a String. It is parsed with Integer.parseInt and looked up in messages, not
     * displayedMessages, so a non-numeric or out-of-range value throws.
     */
    class MessageHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                int itemPosition = Integer.parseInt((String) msg.obj);
                ConversationMessage chatMessage = messages.get(itemPosition);
                playVoiceMessage(chatMessage);
            } else if (msg.what == 1) {
                int itemPosition = Integer.parseInt((String) msg.obj);
                ConversationMessage chatMessage = messages.get(itemPosition);
                // The voice message is marked read in the database and its new flag cleared before
                // playback. This way the unread state is gone even if playback fails.
                DBStoreHelper.getInstance(ConversationActivity.this).markMessageRead(chatMessage);

                chatMessage.setNew_flag("false");
                playVoiceMessage(chatMessage);
            } else if (msg.what == 2) {
                ConversationMessageArticle articleView = (ConversationMessageArticle) msg.obj;
                handleArticleClick(articleView);
            } else if (msg.what == 3) {
                Intent intent = new Intent(ConversationActivity.this, ConversationImageDetailActivity.class);
                ConversationMessage chatMessage = (ConversationMessage) msg.obj;
                intent.putExtra(ConversationImageDetailActivity.TARGET_CONVERSATION_MESSAGE, chatMessage);
                startActivity(intent);
            } else if (msg.what == 4) {
                int itemPosition = Integer.parseInt((String) msg.obj);
                ConversationMessage chatMessage = messages.get(itemPosition);
                Intent intent = new Intent(ConversationActivity.this, ConversationMessageRecordPreviewActivity.class);
                // A local preview file wins only when its path is non-empty and the file exists on
                // disk. Otherwise the download fields are used.
                if (chatMessage.getPreview_url() != null && !"".equals(chatMessage.getPreview_url()) && new File(chatMessage.getPreview_url()).exists()) {

                    intent.putExtra("previewFilePath", chatMessage.getPreview_url());
                    intent.putExtra("is_preview", false);

                } else {
                    if (chatMessage.getDownload_url() != null && !"".equals(chatMessage.getDownload_url())) {

                        final String fileName_str = chatMessage.getName();
                        // The extension keeps its dot, so "clip.mp4" gives ".mp4", and a file_id
                        // of 42 gives the fileName "42.mp4".
                        String fileFormat = fileName_str.substring(fileName_str.lastIndexOf("."), fileName_str.length());

                        intent.putExtra("fileName", chatMessage.getFile_id() + fileFormat);
                        intent.putExtra("is_preview", false);
                        intent.putExtra("message_id", chatMessage.getMessage_id());
                        intent.putExtra("conversation_id", mConversation.getConversation_id());
                        intent.putExtra("video_donwload_url", chatMessage.getDownload_url());
                        // The size is put as a double extra, so the receiving screen has to read
                        // "video_length" as a double.
                        intent.putExtra("video_length", (double) chatMessage.getSize());
                    } else {
                        // With neither a usable preview file nor a download url, no screen is
                        // opened.
                        return;
                    }
                }
                startActivity(intent);
            } else if (msg.what == 5) {
                final int itemPostion = Integer.parseInt((String) msg.obj);
                Bundle data = msg.getData();
                String[] disableItems = null;
                if (data != null) {
                    // disableItems stays null when the message has no data Bundle. buildMenuItems
                    // receives that null as is.
                    disableItems = (String[]) data.get("disableItems");
                }
                final ConversationMessage targetMessage = messages.get(itemPostion);

                final CharSequence[] items = buildMenuItems(targetMessage, disableItems);
                new AlertDialog.Builder(ConversationActivity.this).setItems(
                        items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // The chosen label, not its index, is passed on, so selection is
                                // resolved by the item text.
                                onMenuItemSelected(
                                        dialog,
                                        items[item],
                                        targetMessage,
                                        itemPostion);
                            }
                        }
                ).setCancelable(true).show();

            } else if (msg.what == 6) {
                int itemPosition = Integer.parseInt((String) msg.obj);
                ConversationMessage message = messages.get(itemPosition);
                // -999 is the same placeholder used for currentUserID. It is replaced for every
                // sent or received mode, and other modes do nothing.
                int user_id = -999;
                switch (message.getMessageMode()) {
                    case SENDER_TEXT:
                    case SENDER_VOICE:
                    case SENDER_IMAGE:
                    case SENDER_VIDEO:
                    case SENDER_FILE:
                    case SENDER_GRAPH:
                    case SENDER_PLUGIN:
                        user_id = currentUserID;
                        setMessageNotifyState(user_id, false);
                        break;
                    case RECEIVE_TEXT:
                    case RECEIVE_VOICE:
                    case RECEIVE_IMAGE:
                    case RECEIVE_VIDEO:
                    case RECEIVE_FILE:
                    case RECEIVE_GRAPH:
                    case RECEIVE_PLUGIN:
                        int sendId = message.getSender_id();

                        // Only in an OCU conversation is the sender's notify state set with true.
                        // Senders in ordinary conversations always get false.
                        if (mConversation.isOCUConversation()) {
                            setMessageNotifyState(sendId, true);
                        } else {
                            setMessageNotifyState(sendId, false);
                        }
                        break;
                    default:
                        break;
                }

            } else if (msg.what == 7) {
                // The null check on facePanel also guards appPanel and bottomPanel, which are used
                // without their own check.
                if (facePanel != null) {
                    facePanel.setVisibility(View.GONE);
                    appPanel.setVisibility(View.VISIBLE);
                    bottomPanel.setVisibility(View.GONE);
                }

                // When isVoiceMode is false, the switch button is clicked, so the mode change runs
                // through the button's own handler instead of being duplicated here.
                if (isVoiceMode == false) {
                    modeSwitchButton.performClick();
                }

                if (inputEditText != null) {
                    // A positive arg1 inserts one character after that offset and puts the cursor
                    // after the inserted text. For example, arg1 = 3 with "abc" inserts at 4 and
                    // moves the cursor to 7. Zero or a negative arg1 appends at the end.
                    if (msg.arg1 > 0) {
                        inputEditText.getText().insert(msg.arg1 + 1, (String) msg.obj);
                        inputEditText.requestFocus();
                        inputEditText.setSelection(msg.arg1 + 1 + ((String) msg.obj).length());
                    } else {
                        inputEditText.append((String) msg.obj);
                        inputEditText.requestFocus();
                        inputEditText.setSelection(inputEditText.getText().length());
                    }

                    // The keyboard is requested 200 ms later, after requestFocus and setSelection
                    // have been posted. SHOW_FORCED shows it even without a direct user tap.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
                        }
                    }, 200);


                }

            } else if (msg.what == 8) {
                final ConversationMessage message = messages.get(Integer.parseInt((String) msg.obj));
                sendMessage(message);
            } else if (msg.what == 9) {
                ConversationMessage message = messages.get(Integer.parseInt((String) msg.obj));
                ShareLink link = message.getShareLink();
                if (link != null) {
                    MXDataPlugin.MXShareLinkListener linkListener = MXDataPlugin.getInstance().getMXShareLinkListener();
                    boolean linkDataHandled = false;

                    // A registered listener gets the link first. If it returns true, none of the
                    // built-in handling below runs.
                    if (linkListener != null) {
                        linkDataHandled = linkListener.onLinkClicked(ConversationActivity.this, link);
                    }

                    if (!linkDataHandled) {
                        NativeOperation operation = new NativeOperation();

                        // conversation_id is attached only for a stored conversation, and only
                        // when the link url is not white-listed.
                        if (!mConversation.isDraft()) {
                            if (!UiHelper.isWhiteListedUrl(ConversationActivity.this, link.getUrl())) {
                                operation.getExtParamMap().put("conversation_id", String.valueOf(mConversation.getConversation_id()));
                            }
                        }

                        if (link.getAppUrl() != null && !"".equals(link.getAppUrl())) {
                            operation.construct(link.getAppUrl());

                            // The app url is tried in order: the app launcher first, then a native
                            // invoke. Only if both return false is the web url opened.
                            boolean launchRes = UrlAppLaunchHelper.getInstance().launch(ConversationActivity.this, operation, null);
                            if (!launchRes) {
                                launchRes = NativeOperationInvoker.getInstance().handleNativeInvoke(ConversationActivity.this, operation, null);
                            }

                            if (!launchRes) {
                                if (link.getUrl() != null && !"".equals(link.getUrl())) {
                                    Intent intent = new Intent(ConversationActivity.this, MXWebActivity.class);
                                    intent.putExtra("MXKIT_WEB_LAUNCH_URL", link.getUrl());
                                    intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
                                    intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", operation.getExtParamForUrl());
                                    startActivity(intent);
                                }
                            }
                        } else if (link.getUrl() != null && !"".equals(link.getUrl())) {
                            Intent intent = new Intent(ConversationActivity.this, MXWebActivity.class);
                            intent.putExtra("MXKIT_WEB_LAUNCH_URL", link.getUrl());
                            intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
                            intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", operation.getExtParamForUrl());
                            startActivity(intent);
                        }
                    }

                }
            } else if (msg.what == 10) {
                ConversationMenuInfo menuInfo = (ConversationMenuInfo) msg.obj;

                if (menuInfo.getAppInfo() != null) {
                    final AppInfo appInfo = menuInfo.getAppInfo();

                    DBStoreHelper dbHelper = DBStoreHelper.getInstance(ConversationActivity.this);

                    // When the conversation is not yet stored for this user, it is fetched and
                    // saved first. The app is then launched with conversation_id in the url. A
                    // null response launches nothing.
                    if (!dbHelper.hasConversation(mConversation.getConversation_id(), currentUserID)) {
                        service.getSingleConversation(mConversation.getInterlocutor_user_ids(),
                                new ToastCallBack(ConversationActivity.this) {
                                    @Override
                                    public void success(Object response) {
                                        super.success(response);
                                        if (response == null) return;
                                        mConversation = (Conversation) response;
                                        DBStoreHelper.getInstance(context).saveConversation(mConversation, true);
                                        String launchUrl = "launchApp://" + appInfo.getApp_id() + "?conversation_id=" + String.valueOf(mConversation.getConversation_id());

                                        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().launchPluginByUrl(ConversationActivity.this, launchUrl);
                                    }

                                    @Override
                                    public void failure(MXError error) {
                                        super.failure(error);
                                    }
                                }
                        );
                    } else {
                        NativeOperation operation = new NativeOperation();
                        operation.construct("launchApp://" + appInfo.getApp_id());
                        // For a stored conversation, conversation_id goes in as an extra parameter
                        // instead of in the url. A draft sends none.
                        if (!mConversation.isDraft()) {
                            operation.getExtParamMap().put("conversation_id", String.valueOf(mConversation.getConversation_id()));
                        }
                        UrlAppLaunchHelper.getInstance().launch(ConversationActivity.this, operation, null);
                    }
                }

            } else if (msg.what == 11) {
                appPanel.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.VISIBLE);
            } else if (msg.what == 12) {
                new AlertDialog.Builder(ConversationActivity.this).setTitle(
                        getString(R.string.mx_dialog_title_please_select_pic_src))
                        .setItems(
                                new String[]{
                                        getString(R.string.mx_dialog_option_from_camera),
                                        getString(R.string.mx_dialog_option_from_media_library)
                                }
                                , new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int opId) {
                                        // Option 0 is the camera. Any other index opens the
                                        // gallery.
                                        if (opId == 0) {
                                            takePhoto();
                                        } else {

                                            openGallery();
                                        }
                                    }
                                }
                        ).show();

            } else if (msg.what == 13) {

                new AlertDialog.Builder(ConversationActivity.this).setTitle(
                        R.string.mx_dialog_title_send_video).setItems(
                        new String[]{
                                getResources().getString(
                                        R.string.mx_dialog_content_send_video_take),
                                getResources().getString(
                                        R.string.mx_dialog_content_send_photo_gallery)}

                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int opId) {
                                if (opId == 0) {
                                    Intent intent = new Intent(ConversationActivity.this, ConversationMessageCameraActivity.class);
                                    // Request codes 4 (recorded video) and 5 (picked video) are
                                    // what the result handling has to match.
                                    startActivityForResult(intent, 4);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("video/*");
                                    final Intent chooser = Intent.createChooser(intent, null);
                                    startActivityForResult(chooser, 5);
                                }
                            }
                        }).show();
            } else if (msg.what == 14) {
                // Request code 15 identifies the file picker result.
                FilePickerActivity.startPicker(ConversationActivity.this, true, 15);
            } else if (msg.what == 15) {
                int itemPostion = Integer.parseInt((String) msg.obj);
                final ConversationMessage targetMessage = messages.get(itemPostion);

                // A new popup is built for every long press, so the field always holds the popup
                // for the latest message.
                messageMenuPopup = new ChatFileMenu(ConversationActivity.this, targetMessage, currentUserID);
                if (!messageMenuPopup.isShowing()) {
                    //在底部显示
                    messageMenuPopup.showAtLocation(findViewById(R.id.chatting_content),
                            Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(ConversationActivity.this));
                }
            } else if (msg.what == 99) {
                if (!autoScrollEnabled) {
                    return;
                }
                // A position equal to the item count is past the last row, which scrolls the list
                // to the bottom. Nothing moves while autoScrollEnabled is false.
                messageListView.setSelection(displayedMessages.size());
            } else if (msg.what == 100) {
                final String chatPluginKey = (String) msg.obj;

                final MXChatPlugin chatPlugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(chatPluginKey);
                // Unknown plugin keys and keys other than contact_card and red_packet are ignored.
                if (chatPlugin != null) {
                    if (chatPlugin.getKey().equals("contact_card")) {
                        final CharSequence[] items = {
                                getString(R.string.mx_contact_card_mx_contacts),
                                getString(R.string.mx_contact_card_address)
                        };

                        new AlertDialog.Builder(ConversationActivity.this).setItems(
                                items,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        switch (item) {
                                            // contacts
                                            case 0:
                                                // Mode 101 and request code 9994 identify the
                                                // business-card pick. The plugin key travels as the
                                                // callback index so the result can find its plugin.
                                                ContactsParams params = new ContactsParams.Builder()
                                                        .setHeadTitle(getString(R.string.mx_title_send_business_card))
                                                        .setMode(101).setCallbackIndex(chatPluginKey).build(ConversationActivity.this);
                                                MXContactsActivity.startContactActivityForResult(ConversationActivity.this, params, 9994);
                                                break;
                                            // address book
                                            case 1:

                                                // The address-book choice lets the plugin build the
                                                // message itself through the sender.
                                                final ChatPluginMessageSender pluginSender = new ChatPluginMessageSender();
                                                chatPlugin.createPluginMessage(ConversationActivity.this, pluginSender);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                        ).setCancelable(true).show();


                    } else if (chatPlugin.getKey().equals("red_packet")) {
                        final ChatPluginMessageSender pluginSender = new ChatPluginMessageSender();
                        chatPlugin.createPluginMessage(ConversationActivity.this, pluginSender);
                    }
                }

            }
        }
    }

    class OcuMenuClickListener implements View.OnClickListener {

        private ConversationOcuMenu menu;

        OcuMenuClickListener(ConversationOcuMenu menu) {
            this.menu = menu;
        }

        @Override
        public void onClick(View v) {
            // Menu types 0 to 3 are handled. Any other value is ignored.
            switch (menu.getMenu_type()) {
                case 0:
                    // Type 0 requires the clicked view to be an OcuMenuView, otherwise the cast
                    // throws.
                    OcuMenuView view = (OcuMenuView) v;
                    view.showSubMenu();
                    break;
                case 1:
                    openMenuUrl(menu);
                    break;
                case 2:
                    requestOcuMenu(menu);
                    break;
                case 3:
                    if (menu.getContent() != null) {
                        // addIcon is clicked before the text is set, so the panel switch happens
                        // first and the content is not overwritten by it.
                        if (addIcon != null) {
                            addIcon.performClick();
                        }
                        if (inputEditText != null) {
                            // The field is cleared before the content is set, and the cursor is
                            // then moved to the end of the content.
                            inputEditText.setText("");
                            inputEditText.setText(menu.getContent());
                            inputEditText.setSelection(menu.getContent().length());
                        }
                    }
                    break;
                default:
                    break;

            }
        }

    }

}
