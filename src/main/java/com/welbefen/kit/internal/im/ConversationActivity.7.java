package com.welbefen.kit.internal.im;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.ChoiceItems;
import com.welbefen.kit.MessageListAdapter2;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.MessageOperator;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.ConversationListView;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.MXChatPluginMessageSender;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.ui.widget.OcuMenuView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConversationActivity extends BaseActivity implements SensorEventListener {

    private Button                           recordButton        = null;

    private Handler                          messageHandler      = null;

    private FrameLayout                      facePanel           = null;
    private LinearLayout                     appPanel            = null;

    private ImageButton                      modeSwitchButton    = null;
    private ImageButton                      voiceButton         = null;
    private String                           draftText           = null;                                              // 存储草稿
    private ImageButton                      smileButton         = null;
    private boolean                          isstextchanged      = false;
    private int                              imsmileorapp        = 1;                                                 // 0-smile 1-keyboard

    private LinearLayout                     bottomlayout        = null;
    private ConversationEditText             editText            = null;

    private Button                           sendButton          = null;

    private ConversationListView             messageList         = null;
    private boolean                          isButtonmode        = true;

    private int                              currentUserID       = -999;

    /**
     * messages is read and replaced under this lock.
     */
    private final Object                     messageLock         = new Object();

    /**
     * a copy of queued messages, synchronized on messageLock
     */
    private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();

    /**
     * Filled from messages on the UI thread before the adapter is notified.
     */
    private List<ConversationMessage> displayedMessages          = new ArrayList<ConversationMessage>();

    private MessageListAdapter2              adapter;
    private Conversation                     mConversation;
    private BroadcastReceiver                receiver;
    private AudioManager                     audioManager;
    private boolean                          isLoading           = false;
    private LinearLayout                     bottomPanel         = null;
    private boolean                          autoScroll          = true;
    private boolean                          isMoreMessage       = true;
    private boolean                          isBack              = false;                                             // 是否返回聊天群组主页
    private boolean                          descOrderFlag       = false;
    private int                              unreadCount         = 0;
    private int                              offset              = 0;
    private boolean                          exit                = false;

    class OcuMenuClickListener implements View.OnClickListener {

        private ConversationOcuMenu mConversationOcuMenu;

        OcuMenuClickListener(ConversationOcuMenu mConversationOcuMenu) {
            this.mConversationOcuMenu = mConversationOcuMenu;
        }

        @Override
        public void onClick(View v) {
            // Menu type 0 opens the sub menu and casts the clicked view to OcuMenuView, so the
            // view must be one. Type 1 opens the url, type 2 sends a request, type 3 puts the
            // content into the input box, and other types do nothing.
            switch (mConversationOcuMenu.getMenu_type()) {
                // 点击弹出二级菜单
                case 0:
                    OcuMenuView ocuMenuView = (OcuMenuView) v;
                    ocuMenuView.showSubMenu();
                    break;
                case 1:
                    openMenuUrl(mConversationOcuMenu);
                    break;
                case 2:
                    requestOcuMenu(mConversationOcuMenu);
                    break;
                case 3: {
                    if (mConversationOcuMenu.getContent() != null) {
                        if (addIcon != null) {
                            addIcon.performClick();
                        }
                        if (editText != null) {
                            // The box is cleared before the content is set, so the menu text
                            // replaces any typed text instead of joining it.
                            editText.setText("");
                            editText.setText(mConversationOcuMenu.getContent()); // 设置文本
                            // This puts the cursor after the inserted text; for example, "hello"
                            // places it at 5.
                            editText.setSelection(mConversationOcuMenu.getContent().length());
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 获得当前状态
     */
    private Boolean isSendStateEnded() {
        SharedPreferences msgstate = getSharedPreferences("msg_state", MODE_PRIVATE);
        return msgstate.getBoolean("msg_sendstate_end", false);
    }

    @Override
    protected void onDestroy() {
        // Android throws if the receiver was never registered, so it must have been registered
        // before this point.
        unregisterReceiver(receiver);
        super.onDestroy();
        FileDownloadManager2.release(getApplicationContext());
    }

    /**
     * Back always consumes the event. An open face panel is closed first and the app panel shown;
     * only a second back leaves the conversation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (facePanel != null && facePanel.getVisibility() == View.VISIBLE) {
                    facePanel.setVisibility(View.GONE);
                    appPanel.setVisibility(View.VISIBLE);
                    bottomPanel.setVisibility(View.GONE);
                } else {
                    exitConversation();
                }
                return true;
            default:
                break;
        }

        // Volume keys adjust the music stream on key down. Their other actions are consumed too,
        // so no other stream reacts.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    return true;
                default:
                    return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return false;
    }

    /**
     * The exit flag is set and the current conversation id and key are cleared before leaving.
     * With isBack and a listener, the listener handles the return and finish is not called here.
     */
    private void exitConversation(){
        exit = true;
        AppSessionState.getInstance().clearCurrentConversationId();
        AppSessionState.getInstance().clearCurrentKey();
        ChatManager.OnChatFinishListener onChatFinishListener = MXUIEngine.getInstance().getChatManager().getOnChatFinishListener();

        if (isBack && onChatFinishListener != null) {
          onChatFinishListener.onBackToChatRoot(this);
        } else {
            finish();
        }
    }

    /**
     * Clearing here as well means the session state is reset on every path that finishes the
     * activity, not only through exitConversation.
     */
    @Override
    public void finish() {
        AppSessionState.getInstance().clearCurrentConversationId();
        AppSessionState.getInstance().clearCurrentKey();
        super.finish();
    }

    /**
     * Only a conversation in state 2 is moved to state 3 and written back; every other state is
     * left as is. This is called after each locally stored image.
     */
    private void updateConversationState(DBStoreHelper dbstore) {
        if (mConversation.getState() == 2) {
            mConversation.setState(3);
            dbstore.updateState(mConversation);
        }
    }

    /**
     * The panels are reset first, for every result including cancelled ones.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (facePanel != null) {
            facePanel.setVisibility(View.GONE);
            appPanel.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.GONE);
        }

        String alternativeKey = AppSessionState.getInstance().getAlternateKey();

        if (requestCode == 2 && resultCode == RESULT_OK) { // 发送照片
            isLoading = true;
            if (alternativeKey != null && !"".equals(alternativeKey) && resultCode == RESULT_OK) {
                String mimeType = "image";
                String image = UiHelper.compressImage(alternativeKey);
                if (image != null) {
                    if (UiHelper.isFileSizeAllowed(ConversationActivity.this, image)) {
                        String filename = System.currentTimeMillis() + ".jpg";
                        ConversationMessage conversationMessage = createFileMessage(mimeType, image, filename);
                        conversationMessage.setThumbnail_url("file://" + image);
                        conversationMessage.setOpen_preview_url("file://" + image);
                        DBStoreHelper dbstore = DBStoreHelper.getInstance(this);
                        // The message is inserted first so it carries its row id before it becomes
                        // the last message and enters the cache.
                        int id = dbstore.insertMessageRaw(conversationMessage);
                        conversationMessage.setId(id);
                        dbstore.updateLastMessage(conversationMessage, mConversation.getConversation_id(), currentUserID);
                        updateConversationState(dbstore);
                        AppSessionState.getInstance().markInProgress();
                        // The cache end follows the list order: the front when newest-first, the
                        // end otherwise.
                        if (descOrderFlag) {
                            MessageCache.getInstance().addMessageToFront(conversationMessage);
                        } else {
                            MessageCache.getInstance().addMessageToEnd(conversationMessage);
                        }

                        addMessageToList(conversationMessage);
                    } else {
                        UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                    }
                }
                // Returns whether or not a message was built, so the captured file is not deleted
                // below.
                return;
            }
        }

        // 如果操作取消，则删除拍照生成的图片
        if (alternativeKey != null && !"".equals(alternativeKey)) {
            File alternativeFile = new File(alternativeKey);
            alternativeFile.delete();
        }

        if (data != null && resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    MessageOperator operator = (MessageOperator) data.getSerializableExtra("operator");
                    if (operator == null) {
                        return;
                    }
                    AppSessionState.getInstance().setNeedsReload();
                     PreferenceEngine.getInstance(this).setCircleUnread(String.valueOf(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId()));
                    break;
                // 添加图片时的返回项
                case 3:
                    isLoading = true;
                    String paths[] = data.getStringArrayExtra("all_path");
                    // 是否发送原图标致位
                    boolean isSendOriginImage = data.getBooleanExtra("IS_ORIGN_IMAGE_ENABLE", false);
                    for (String path : paths) {
                        // Unless originals were requested, each image is compressed first; a null
                        // result skips that entry without a toast.
                        if (!isSendOriginImage) {
                            path = UiHelper.compressImage(path);
                        }
                        if (path != null) {
                            if (UiHelper.isFileSizeAllowed(ConversationActivity.this, path)) {
                                String filename = System.currentTimeMillis() + ".jpg";
                                ConversationMessage conversationMessage = createFileMessage("image", path, filename);
                                conversationMessage.setThumbnail_url("file://" + path);
                                conversationMessage.setOpen_preview_url("file://" + path);
                                // 原始大小的图片不进行再次压缩

                                if (isSendOriginImage) {
                                    // Only original images get a local download url.
                                    conversationMessage.setDownload_url("file://" + path);
                                }
                                conversationMessage.setOriginal_image(isSendOriginImage);
                                DBStoreHelper dbstore = DBStoreHelper.getInstance(this);
                                int id = dbstore.insertMessageRaw(conversationMessage);
                                conversationMessage.setId(id);
                                dbstore.updateLastMessage(conversationMessage, mConversation.getConversation_id(), currentUserID);
                                updateConversationState(dbstore);
                                AppSessionState.getInstance().markInProgress();
                                if (descOrderFlag) {
                                    MessageCache.getInstance().addMessageToFront(conversationMessage);
                                } else {
                                    MessageCache.getInstance().addMessageToEnd(conversationMessage);
                                }

                                addMessageToList(conversationMessage);
                            } else {
                                UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                            }
                        }
                    }
                    break;
                case 4:
                    String videoPath = data.getStringExtra("send_file_path");
                    // A null video path sends nothing and leaves isLoading unchanged.
                    if (videoPath != null) {
                        if (UiHelper.isFileSizeAllowed(ConversationActivity.this, videoPath)) {
                            isLoading = true;
                            String thumbPath = data.getStringExtra("thumbail_path");

                            // 对于视频只提供原视频
                            ConversationMessage conversationMessage = createFileMessage("video", videoPath, null);
                            conversationMessage.setThumbnail_url("file://" + thumbPath);
                            conversationMessage.setPreview_url(videoPath);
                            checkSizeAndSend(conversationMessage);
                        } else {
                            UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                            return;
                        }
                    }

                    break;
                case 5: {
                    Uri uri = data.getData();
                    String imageAbsolutePath = null;
                    if (uri != null) {
                        isLoading = true;
                        boolean isKitKat = Build.VERSION.SDK_INT >= 19;
                        Bitmap bg = null;
                        if (isKitKat && DocumentsContract.isDocumentUri(ConversationActivity.this, uri)) {
                            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                                String docId = DocumentsContract.getDocumentId(uri);
                                // Example: a document id "primary:DCIM/a.mp4" splits into
                                // "primary" and "DCIM/a.mp4", and the path becomes the SD card
                                // folder plus "/DCIM/a.mp4". Any other volume leaves the path
                                // null, which ends in the read-failure toast.
                                String[] split = docId.split(":");

                                if ("primary".equalsIgnoreCase(split[0])) {
                                    imageAbsolutePath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/" + split[1];
                                }
                            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                                String id = DocumentsContract.getDocumentId(uri);
                                // The download document id must be numeric, because Long.valueOf
                                // throws on anything else.
                                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                                imageAbsolutePath = getDataColumn(ConversationActivity.this, contentUri, null, null);
                            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {

                                String docId = DocumentsContract.getDocumentId(uri);
                                String[] split = docId.split(":");

                                // The part after the colon is looked up as _id in the video table;
                                // for example "video:42" queries _id=42.
                                imageAbsolutePath = getDataColumn(ConversationActivity.this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] { split[1] });
                            }
                        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                            imageAbsolutePath = getDataColumn(ConversationActivity.this, uri, null, null);
                        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                            imageAbsolutePath = uri.getPath();
                        }
                        if (imageAbsolutePath != null && !"".equals(imageAbsolutePath)) {
                            if (UiHelper.isFileSizeAllowed(ConversationActivity.this, imageAbsolutePath)) {
                                bg = ThumbnailUtils.createVideoThumbnail(imageAbsolutePath, MediaStore.Video.Thumbnails.MINI_KIND);
                            } else {
                                UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                                return;
                            }
                        }

                        // Reached with a null thumbnail when the path could not be resolved, was
                        // empty, or no frame could be read.
                        if (bg == null) {
                            UiHelper.showToast(ConversationActivity.this, getString(R.string.mx_toast_video_read_fail_can_not_send), Toast.LENGTH_SHORT);
                            return;
                        }

                        String thumbPath = saveThumbnail(bg);

                        // 对于视频只提供原视频
                        ConversationMessage conversationMessage = createFileMessage("video", imageAbsolutePath, null);
                        conversationMessage.setThumbnail_url("file://" + thumbPath);
                        conversationMessage.setPreview_url(imageAbsolutePath);
                        checkSizeAndSend(conversationMessage);
                    }
                    break;
                }
                case 9993:
                    ConversationMessage conversationMessage = (ConversationMessage) data.getSerializableExtra("selectedVipMessageResult");
                    if (conversationMessage != null) {
                        isLoading = true;
                        autoScroll = false;
                        isMoreMessage = true;

                        DBStoreHelper dbStore = DBStoreHelper.getInstance(this);
                        // 载入从conversationMessage id开始到当前的记录
                        List<ConversationMessage> sourceMessages = dbStore.getMessagesFromId(mConversation.getConversation_id(),
                                currentUserID, conversationMessage.getId());
                        if (descOrderFlag) {
                            // In descending mode, messages are reordered newest id first.
                            // Otherwise the order returned by the store is kept.
                            Collections.sort(sourceMessages, new Comparator<ConversationMessage>() {
                                @Override
                                public int compare(ConversationMessage lhs, ConversationMessage rhs) {
                                    return rhs.getId() - lhs.getId();
                                }
                            });
                        }
                        // The conversation is dropped from the cache before appending, so the
                        // cache then holds only the messages from the selected id onward.
                        MessageCache.getInstance().removeConversation(mConversation.getConversation_id());
                        MessageCache.getInstance().appendMessages(sourceMessages);
                        final List<ConversationMessage> messageTmp = MessageCache.getInstance().getMessages(mConversation.getConversation_id());
                        synchronized (messageLock) {
                            messages.clear();
                            if (messageTmp != null && !messageTmp.isEmpty()) {
                                messages.addAll(messageTmp);
                                // Example: 30 unread and 12 loaded gives an offset of 18. The
                                // offset goes negative when more messages are loaded than were
                                // unread.
                                offset = unreadCount - messageTmp.size();
                                if (!descOrderFlag) {
                                    // A placeholder is appended only in ascending order. A lone
                                    // message gets the big placeholder, and two or more get the
                                    // normal one.
                                    if (messages.size() == 1) {
                                        messages.add(createBigPlaceHolderMessage());
                                    } else {
                                        messages.add(createPlaceHolderMessage());
                                    }
                                }
                            }
                            // The displayed list is refilled on the UI thread and scrolled to the
                            // top, which is where the selected message now sits.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayedMessages.clear();
                                    displayedMessages.addAll(messages);
                                    adapter.notifyDataSetChanged();
                                    isLoading = false;
                                    scrollToTopDelayed(0);
                                    messageList.setSelection(0);
                                }
                            });
                        }
                    }
                    break;
                case 9994:
                    MXChatPluginMessageSender sender = new ChatPluginMessageSender();
                    ContactsResult resultData = (ContactsResult) data.getSerializableExtra("result_for_choice");
                    String callbackIndex = data.getStringExtra("callbackIndex");
                    List<WBPersonPO> persons = resultData.getPersonResult();
                    List<MXChatPluginMessge> chatPluginMessges = new ArrayList<MXChatPluginMessge>();
                    // One business card is built per selected person, and all cards share the same
                    // callbackIndex. They go out in a single sendMultiMessage call.
                    for (WBPersonPO person : persons) {
                        JSONObject json = new JSONObject();
                        json.put("businessCardType", "businessCardTypeCompany");
                        json.put("name", person.getName());
                        json.put("mobile", person.getCellvoice1());
                        json.put("avatar", person.getAvatar_url());
                        json.put("personID", person.getId());
                        MXChatPluginMessge chatPluginMessge = new MXChatPluginMessge(json.toJSONString(), callbackIndex);
                        chatPluginMessges.add(chatPluginMessge);
                    }
                    sender.sendMultiMessage(chatPluginMessges);
                    break;
                case 9991:
                    String atmsg = data.getStringExtra("conversation_at_result");
                    int index = data.getIntExtra("contact_at_index", -1);
                    if (atmsg != null && !"".equals(atmsg)) {
                        // The handler gets what 7, with the chosen text plus a trailing space and
                        // the index in arg1. The index is -1 when the extra is absent.
                        Message msg = messageHandler.obtainMessage(7, atmsg + " ");
                        msg.arg1 = index;
                        messageHandler.sendMessage(msg);
                    } else {
                        return;
                    }
                    break;
                case 9992:
                    Conversation conversation = (Conversation) data.getSerializableExtra("conversation_object");
                    if (conversation != null) {
                        updateConversation(conversation);
                    }
                    break;
                case 15:
                    ChoiceItems result = (ChoiceItems) data.getParcelableExtra(ChoiceItems.class.getCanonicalName());
                    if (result != null && result.count > 0) {
                        boolean[] checkedVideos = result.checkedStates;
                        boolean[] checkedImages = result.enabledStates;
                        List<String> paths2 = result.items;
                        List<String> displayNames = result.titles;
                        // items, titles, checkedStates and enabledStates are read as parallel
                        // arrays by the same index, so each must have at least as many entries as
                        // items.
                        for (int i = 0; i < paths2.size(); i++) {
                            // checkedStates marks entries sent as original images. Otherwise
                            // enabledStates marks videos, and anything else is sent as a document
                            // with its title.
                            if (checkedVideos[i]) {
                                isLoading = true;
                                String path = paths2.get(i);
                                if (path != null) {
                                    if (UiHelper.isFileSizeAllowed(ConversationActivity.this, path)) {
                                        String filename = System.currentTimeMillis() + ".jpg";
                                        ConversationMessage conversationMessage2 = createFileMessage("image", path, filename);
                                        conversationMessage2.setThumbnail_url("file://" + path);
                                        conversationMessage2.setOpen_preview_url("file://" + path);
                                        // Entries sent as original images get a local download
                                        // url, and no compression is applied.
                                        conversationMessage2.setDownload_url("file://" + path);
                                        conversationMessage2.setOriginal_image(true);
                                        checkSizeAndSend(conversationMessage2);
                                    } else {
                                        UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                                    }
                                }
                            } else if (checkedImages[i]) { // 视频
                                isLoading = true;
                                String path = paths2.get(i);

                                Bitmap bg = null;
                                if (path != null && !"".equals(path)) {
                                    if (UiHelper.isFileSizeAllowed(ConversationActivity.this, path)) {
                                        bg = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                                    } else {
                                        UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                                        // An oversized or unreadable video skips only this entry;
                                        // the rest of the selection is still sent.
                                        continue;
                                    }
                                }
                                if (bg == null) {
                                    UiHelper.showToast(ConversationActivity.this, getString(R.string.mx_toast_video_read_fail_can_not_send), Toast.LENGTH_SHORT);
                                    continue;
                                }
                                String thumbPath = saveThumbnail(bg);

                                // 对于视频只提供原视频
                                ConversationMessage videoMessage = createFileMessage("video", path, null);
                                videoMessage.setThumbnail_url("file://" + thumbPath);
                                videoMessage.setPreview_url(path);
                                checkSizeAndSend(videoMessage);
                            } else {
                                isLoading = true;
                                String path = paths2.get(i);
                                if (UiHelper.isFileSizeAllowed(ConversationActivity.this, path)) {
                                    String title = displayNames.get(i);
                                    checkSizeAndSend(createDocumentMessage("file", path, title));
                                } else {
                                    UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the _data column of the first row, or null when there is no cursor or no row. The
     * cursor is closed on every path.
     */
    private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String columns[] = new String[] { MediaStore.Video.Media.DATA };
        try {
            cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Shows the text input when isButtonmode is true, otherwise the voice input. This method does
     * not change isButtonmode itself.
     */
    public void switchInputMode() {
        if (isButtonmode) {
            modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
            bottomlayout.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.GONE);
            draftText = mConversation.getDraftText();
            // With a saved draft, the send button is shown and every panel hidden. The keyboard is
            // requested on a timer 300 ms after the focus request.
            if (draftText != null && !"".equals(draftText)) {
                mConversation.setDraftText(draftText);
                bottomlayout.setBackgroundResource(R.drawable.mx_input_line_blue);
                sendButton.setVisibility(View.VISIBLE);
                voiceButton.setVisibility(View.GONE);
                isstextchanged = false;
                smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
                imsmileorapp = 1;
                // 草稿消息应隐藏键盘滑动菜单
                facePanel.setVisibility(View.GONE);
                appPanel.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.GONE);
                editText.requestFocus();
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    }
                }, 300);
                Log.i("ConversationActivity", "textContent");
            } else {
                // Without a draft, the face panel is opened only when isstextchanged is already
                // true. The keyboard is hidden in either case.
                if (isstextchanged) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    Log.i("ConversationActivity", "smile");
                    isstextchanged = true;
                    smileButton.setBackgroundResource(R.drawable.mx_input_smile_blue);
                    imsmileorapp = 0;
                    if (facePanel.getVisibility() == View.GONE) {
                        facePanel.setVisibility(View.VISIBLE);
                        appPanel.setVisibility(View.GONE);
                        bottomPanel.setVisibility(View.VISIBLE);
                    } else {
                        appPanel.setVisibility(View.GONE);
                        bottomPanel.setVisibility(View.VISIBLE);
                    }
                }
                modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
                bottomlayout.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        } else {
            // Voice mode hides the text row and send button, shows the record button and hides the
            // keyboard.
            modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_keyboard_btn);
            bottomlayout.setVisibility(View.GONE);
            voiceButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
