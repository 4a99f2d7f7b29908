package com.welbefen.kit.internal.im;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.welbefen.kit.R;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.AudioPlayer;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.FileDownloadTask;
import com.welbefen.kit.DownloadCallback;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.MessageListAdapter2;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.GalleryGroupActivity;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;
import com.welbefen.kit.internal.common.view.ConversationListView;
import com.welbefen.kit.VoiceRecorder;
import com.welbefen.kit.MediaCacheUtil;
import com.welbefen.kit.ui.widget.OcuMenuView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// Conversation screen: builds outgoing messages, shows the voice-record hint,
// takes photos, plays voice messages and loads message history.
public class ConversationActivity extends BaseActivity implements SensorEventListener {

    private Button recordButton = null;
    private ImageView amplitudeImage = null;
    private Dialog progressDialog;
    private String pendingFilePath = null;
    private RelativeLayout cancelLayout = null;
    private RelativeLayout recordCancelLayout = null;
    private TextView recordCountText = null;
    private ConversationListView messageListView = null;
    private VoiceRecorder voiceRecorder = null;
    private int currentUserID = -999;
    private final Object messageLock = new Object();
    private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
    private List<ConversationMessage> displayedMessages = new ArrayList<ConversationMessage>();
    private MessageListAdapter2 messageAdapter;
    private Conversation mConversation;
    private FileDownloadManager2 dlManager;
    private boolean recording = false;
    private boolean forceRefreshFlag = false;
    private boolean autoScrollEnabled = true;
    private boolean hasMoreMessages = true;
    private boolean descOrderFlag = false;
    private int unreadCount = 0;
    private int offset = 0;
    private int lastPosition = -9999;
    /**
     * Restores the idle look of the record button whenever the hint dialog closes.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface paramAnonymousDialogInterface) {
            recordButton.setBackgroundResource(R.drawable.mx_btn_chat_bar_press_to_talk);
            recordButton.setText(R.string.mx_conversation_record_btn_normal);
        }
    };

    private void showVoiceRecordHint() {
        // The recording guard stops a second hint dialog from opening. It stays true after this
        // call, and a later call shows the hint again only once it is cleared.
        if (recording) {
            return;
        }

        recording = true;

        progressDialog = new Dialog(this, R.style.mx_like_toast_dialog_style);
        View localView = LayoutInflater.from(this).inflate(R.layout.mx_voice_rcd_hint_window, null);
        this.amplitudeImage = ((ImageView) localView.findViewById(R.id.voice_rcd_hint_anim));
        this.cancelLayout = ((RelativeLayout) localView.findViewById(R.id.voice_rcd_hint_anim_area));
        this.recordCancelLayout = ((RelativeLayout) localView.findViewById(R.id.voice_rcd_hint_cancel_area));
        this.recordCountText = ((TextView) localView.findViewById(R.id.voice_rcd_hint_text));
        // -1 is MATCH_PARENT for both width and height.
        progressDialog.setContentView(localView, new WindowManager.LayoutParams(-1, -1));
        progressDialog.setOnDismissListener(this.dismissListener);

        WindowManager.LayoutParams localLayoutParams = progressDialog.getWindow().getAttributes();
        // 17 is Gravity.CENTER.
        localLayoutParams.gravity = 17;

        recordButton.setBackgroundResource(R.drawable.mx_btn_chat_bar_press_to_talk_selected);
        recordButton.setText(R.string.mx_conversation_record_btn_pressed);

        // Recording starts before the dialog is shown, into pendingFilePath.
        voiceRecorder.startRecording(this.pendingFilePath);

        progressDialog.show();
    }

    /**
     * paramBoolean selects the public contact page; otherwise the person page opens for paramInt.
     */
    private void setMessageNotifyState(int paramInt, boolean paramBoolean) {
        if (paramBoolean) {
            UiHelper.openPublicContactDetail(this, paramInt);
        } else {
            UiHelper.openPersonDetail(this, paramInt);
        }
    }

    /*
     * 拍照
     */
    private void takePhoto() {
        String photoname = System.currentTimeMillis() + "";

        Intent intent = null;
        // Does nothing when external storage is not mounted.
        if (Environment.getExternalStorageState().equals("mounted")) {
            File img = new File(MediaCacheUtil.getImageCacheDirectory(), photoname);
            // A failure to create the file is only logged, and the camera is still started with
            // this path.
            try {
                img.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The path is stored in AppSessionState so the activity-result handling can find where
            // the camera wrote the photo.
            AppSessionState.getInstance().setCameraPhotoPath(img.getAbsolutePath());
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(img));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // Request code 2 marks the camera result; the gallery uses 3.
            startActivityForResult(intent, 2);
        } else {
            return;
        }

    }

    private void openGallery() {
        Intent toGalleryIntent = new Intent(this, GalleryGroupActivity.class);
        startActivityForResult(toGalleryIntent, 3);
    }

    private void playVoiceMessage(final ConversationMessage message) {
        // Works as a toggle. If any voice is playing it is stopped and nothing new starts, even
        // when a different message was tapped.
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stopPlayback();
            messageAdapter.setPlaying(false);
            refreshMessageList();
        } else {
            File f = new File(MediaCacheUtil.getVoiceDirectory() + File.separator + message.getFile_id() + ".amr");
            // A file not in the voice cache can still be played when the send state is 2, using
            // the message's first upload file. Otherwise the file is downloaded first.
            if (f.exists() || message.getMessageSendState() == 2) {
                if (!f.exists()) {
                    f = ((UploadFile) message.getUploadFiles().get(0)).getFile();
                }
                final File file = f;
                AudioPlayer.getInstance().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        messageAdapter.setPlaying(false);
                        refreshMessageList();
                        // When playback ends, the adapter moves on to the next voice message.
                        messageAdapter.autoPlayNextVoice();
                    }
                });
                AudioPlayer.getInstance().setAudioFile(file);
                messageAdapter.setPlaying(true);
                AudioPlayer.getInstance().play(3, 0);
            } else {
                downloadVoiceFile(message);
            }
            refreshMessageList();
        }
    }

    private void downloadVoiceFile(final ConversationMessage message) {
        String name = message.getName();
        // The file name must contain a dot. lastIndexOf returns -1 otherwise, and substring then
        // throws. The suffix keeps the dot, for example ".amr".
        final String suffix = name.substring(name.lastIndexOf("."), name.length());
        dlManager.download(message.getDownload_url(), message.getFile_id() + suffix, MediaCacheUtil.getVoiceDirectory() + File.separator, new DownloadCallback() {

            @Override
            public void onStart(FileDownloadTask task) {

            }

            @Override
            public void onProgress(FileDownloadTask task) {

            }

            @Override
            public void onComplete(FileDownloadTask task) {
                AudioPlayer.getInstance().setAudioFile(
                        new File(MediaCacheUtil.getVoiceDirectory() + File.separator + message.getFile_id() + suffix));
                // Calls playVoiceMessage again after the download. It plays the cached file if it
                // exists under the .amr name.
                playVoiceMessage(message);
            }

            @Override
            public void onError(FileDownloadTask task, Throwable e) {

            }

            @Override
            public void onCancel(FileDownloadTask task) {

            }
        });

    }

    /**
     * Search results load from the conversation's last row id. The normal path loads the latest 10
     * messages and lowers offset by the number returned.
     */
    private List<ConversationMessage> fetchMoreMessages() {
        List<ConversationMessage> messages = null;
        if (mConversation.isSearchResult()) {
            // Auto scroll is turned off so the list is not pulled to the bottom away from the
            // search hit.
            autoScrollEnabled = false;
            messages = DBStoreHelper.getInstance(this)
                    .querySearchResultMessages(mConversation.getConversation_id(), currentUserID, mConversation.getLast_msg_row_id());
        } else {
            messages = DBStoreHelper.getInstance(this)
                    .queryLatestMessages(mConversation.getConversation_id(), currentUserID, 10);
            if (messages != null) {
                offset = offset - messages.size();
            }
        }
        return messages;
    }

    private void loadOlderMessages() {
        String conversation_id = mConversation.getConversation_id();

        // The list ends with a placeholder in ascending order, so that entry is not counted. For
        // example, 10 messages plus the placeholder give offset 10. In descending order no
        // placeholder is appended, so the full size is used.
        int offset = messages.size() - 1;
        if (descOrderFlag) {
            offset = messages.size();
        }
        List<ConversationMessage> newMessages = DBStoreHelper.getInstance(this).queryOlderMessages(conversation_id, currentUserID,
                offset, 10);
        // A non-empty page shorter than the page size of 10 means the oldest message was reached.
        // An empty page leaves hasMoreMessages unchanged.
        if (newMessages != null && !newMessages.isEmpty() && newMessages.size() < 10) {
            hasMoreMessages = false;
        }

        if (newMessages != null && !newMessages.isEmpty()) {
            // 更新offset
            this.offset = this.offset - newMessages.size();
            // In descending order, older messages belong at the end, so they are appended after
            // sorting by id, highest first.
            if (descOrderFlag) {
                Collections.sort(newMessages, new Comparator<ConversationMessage>() {
                    @Override
                    public int compare(ConversationMessage lhs, ConversationMessage rhs) {
                        return rhs.getId() - lhs.getId();
                    }
                });
                MessageCache.getInstance().appendMessages(newMessages);
                synchronized (messageLock) {
                    int before = messages.size();
                    messages.addAll(newMessages);
                    int after = messages.size();
                    final int newMessageCount = after - before;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            displayedMessages.clear();
                            displayedMessages.addAll(messages);
                            messageAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return;
            }

            // Older messages go in front of the cached ones. The whole cached list then replaces
            // the displayed list, followed by a fresh placeholder.
            MessageCache.getInstance().prependMessages(newMessages);
            List<ConversationMessage> messages = MessageCache.getInstance().getMessages(conversation_id);

            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMessage_id() == lastPosition) {
                    messages.get(i).setNewMessageIconShown(true);
                }
            }

            // 重新加载，需要加锁
            synchronized (messageLock) {
                if (messages == null || messages.isEmpty()) {
                    return;
                }

                // The message that was on top gets its time shown, because it now sits below the
                // newly loaded older page.
                if (!this.messages.isEmpty()) {
                    this.messages.get(0).setNeedTime(true);
                }
                this.messages.clear();

                this.messages.addAll(messages);
                this.messages.add(createPlaceHolderMessage());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int firstVisibleRow = messageListView.getFirstVisiblePosition();
                        View itemView = messageListView.getChildAt(0);
                        int previousTopVisibleRowY = 0;
                        if (itemView != null) {
                            previousTopVisibleRowY = itemView.getTop();
                        }
                        // Layout is held off while the adapter swaps data, so the list does not
                        // draw the old position with the new rows before the selection is
                        // restored.
                        messageListView.setBlockLayoutChildren(true);
                        // Keeps the row that was on top at the same pixel position. For example,
                        // if row 0 sat at y = -12 and 10 older messages arrive, row 10 is placed
                        // at y = -12.
                        int newMessageCount = newMessages.size();
                        displayedMessages.clear();
                        displayedMessages.addAll(ConversationActivity.this.messages);
                        messageAdapter.notifyDataSetChanged();
                        messageListView.setBlockLayoutChildren(false);
                        // keep the previously visible row in place after older messages were inserted above it
                        messageListView.setSelectionFromTop(firstVisibleRow + newMessageCount, previousTopVisibleRowY);
                    }
                });
            }
        }
    }

    private void loadInitialMessages() {
        // Runs on a Timer thread after 300 ms. The list itself is only touched on the UI thread
        // through runOnUiThread.
        new java.util.Timer().schedule(new java.util.TimerTask() {
                                           @Override
                                           public void run() {

                                               // Only the first run reads the database and reloads
                                               // the cache. Runs after forceRefreshFlag is set
                                               // rebuild the list from the cache alone.
                                               if (!forceRefreshFlag) {
                                                   List<ConversationMessage> messages = fetchMoreMessages();
                                                   if (descOrderFlag) {
                                                       Collections.sort(messages, new Comparator<ConversationMessage>() {
                                                           @Override
                                                           public int compare(ConversationMessage lhs, ConversationMessage rhs) {
                                                               return rhs.getId() - lhs.getId();
                                                           }
                                                       });
                                                   }
                                                   MessageCache.getInstance().clearMessages(mConversation.getConversation_id());

                                                   MessageCache.getInstance().appendMessages(messages);
                                                   if (unreadCount > 0) {
                                                       if (!messages.isEmpty()) {
                                                           if (descOrderFlag) {
                                                               // In descending order the marker goes on the entry
                                                               // at index unreadCount. With 30 messages and
                                                               // unreadCount 5, that is index 5. The list must hold
                                                               // more than unreadCount entries.
                                                               if (messages.size() > unreadCount) {
                                                                   messageAdapter.setNotificationOffset(messages.get(unreadCount).getMessage_id());
                                                               }
                                                           } else {
                                                               // Ascending order puts unread messages last. With 30
                                                               // messages and unreadCount 5, pos is 25, the first
                                                               // of the last five. If unreadCount exceeds the list
                                                               // size, pos is negative and no marker is set.
                                                               int pos = messages.size() - unreadCount;
                                                               if (pos > -1) {
                                                                   messageAdapter.setNotificationOffset(messages.get(pos).getMessage_id());
                                                               }
                                                           }
                                                       }
                                                       if (!mConversation.isNotify()) {
                                                           setupVipMessageButton();
                                                       }
                                                       updateUnreadBar();
                                                   }
                                                   forceRefreshFlag = true;
                                               }
                                               List<ConversationMessage> messages = MessageCache.getInstance().getMessages(mConversation.getConversation_id());
                                               // 加锁，刷新列表
                                               synchronized (messageLock) {
                                                   int messageCount = ConversationActivity.this.messages.size();
                                                   ConversationActivity.this.messages.clear();
                                                   if (messages != null && !messages.isEmpty()) {
                                                       for (int i = 0; i < messages.size(); i++) {
                                                           messages.get(i).convertPluginInfo();
                                                           ConversationActivity.this.messages.add(messages.get(i));
                                                       }
                                                       // The placeholder is appended only in ascending
                                                       // order and only when there are messages.
                                                       // ReadReceiptTask and loadOlderMessages rely on it
                                                       // being the last entry.
                                                       if (!descOrderFlag) {
                                                           ConversationActivity.this.messages.add(createPlaceHolderMessage());
                                                       }
                                                   }
                                                   runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           displayedMessages.clear();
                                                           displayedMessages.addAll(ConversationActivity.this.messages);
                                                           messageAdapter.notifyDataSetChanged();
                                                           if (!descOrderFlag) {
                                                               // The list jumps to the end only when the user is
                                                               // already near the bottom or auto scroll is still
                                                               // on. Search results turn auto scroll off.
                                                               if (isNearBottom() || autoScrollEnabled) {
                                                                   messageListView.setSelection(displayedMessages.size());
                                                               }
                                                           } else {
                                                               scrollToTopDelayed(0L);
                                                           }
                                                       }
                                                   });
                                               }
                                           }
                                       }, 300L
        );
    }

    /**
     * Sends a read receipt for the newest message, which is the entry just before the trailing
     * placeholder.
     */
    class ReadReceiptTask extends TimerTask {

        private ReadReceiptTask() {
        }

        @Override
        public void run() {
            if (messages == null || messages.isEmpty()) {
                return;
            }
            int size = messages.size();
            if (size - 2 < 0) {
                return;
            }
            // the last entry is the placeholder, so the newest message is the one before it
            ConversationMessage message = messages.get(size - 2);
            // Only messages with a positive id and send state 0 are acknowledged.
            if (message == null || message.getMessage_id() <= 0 || message.getMessageSendState() != 0) {
                return;
            }
            final int messageId = message.getMessage_id();
            // lastReadMessageId changes only after the request succeeds. A failed call is retried
            // on the next run, and a repeated run for the same message sends nothing.
            if (lastReadMessageId != messageId) {
                service.markMessageRead(messageId, new ToastCallBack(ConversationActivity.this) {
                    @Override
                    public void success(Object obj) {
                        lastReadMessageId = messageId;
                    }
                });
            }
        }

    }

    /**
     * Menu type 0 opens a submenu, 1 opens the menu URL, 2 sends a menu request, and 3 fills the
     * input box with the menu content. Other types do nothing.
     */
    class OcuMenuClickListener implements View.OnClickListener {

        private ConversationOcuMenu menu;

        OcuMenuClickListener(ConversationOcuMenu menu) {
            this.menu = menu;
        }

        @Override
        public void onClick(View paramAnonymousView) {
            switch (menu.getMenu_type()) {
                case 0: {
                    ((OcuMenuView) paramAnonymousView).showSubMenu();
                    break;
                }
                case 1: {
                    openMenuUrl(menu);
                    break;
                }
                case 2: {
                    requestOcuMenu(menu);
                    break;
                }
                case 3: {
                    if (menu.getContent() != null) {
                        if (addIcon != null) {
                            addIcon.performClick();
                        }
                        if (inputEditText != null) {
                            // The input is cleared before the content is set, and the cursor is
                            // placed after the last character.
                            inputEditText.setText("");
                            inputEditText.setText(menu.getContent());
                            inputEditText.setSelection(menu.getContent().length());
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
     * After the native operation runs, the article's message state is updated in the database and
     * the cache. The conversation's last message is then recomputed and the list is reloaded.
     */
    private boolean invokeArticleOperation(final ConversationMessageArticle article) {
        NativeOperation nativeOperation = new NativeOperation();
        nativeOperation.construct(article.getApp_url());
        return NativeOperationInvoker.getInstance().handleNativeInvoke(this, nativeOperation,
                new NativeOperationInvoker.NativeOperationInvokerListener() {

                    @Override
                    public void onNativeViewPlugin(View view) {

                    }

                    @Override
                    public void onNativeOperationInvoked() {

                        List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
                        ConversationMessage message = new ConversationMessage();
                        message.setConversation_id(article.getConversationID());
                        message.setMessage_id(article.getMessageID());
                        messages.add(message);
                        // 更新消息state
                        DBStoreHelper.getInstance(ConversationActivity.this).updateMessageState(messages, currentUserID);
                        // 更新cache中的tag
                        MessageCache.getInstance().updateMessageTag(message);
                        // update conv

                        List<ConversationMessage> mss2 = DBStoreHelper.getInstance(ConversationActivity.this).queryLatestMessages(
                                mConversation.getConversation_id(), currentUserID, 10);

                        // When no messages remain, the conversation's last message becomes an
                        // empty system_message. Otherwise it becomes the newest stored message.
                        if (mss2 == null || mss2.size() <= 0) {
                            message = new ConversationMessage();
                            message.setBody_text("");
                            message.setArticles_json(null);
                            message.setConversation_id(article.getConversationID());
                            message.setMessage_type("system_message");
                            DBStoreHelper.getInstance(ConversationActivity.this).updateConversationLastMessage(message,
                                    article.getConversationID(), currentUserID);

                        } else {
                            message = DBStoreHelper.getInstance(ConversationActivity.this).queryLastMessage(
                                    article.getConversationID(), currentUserID);
                            DBStoreHelper.getInstance(ConversationActivity.this).updateConversationLastMessage(message,
                                    article.getConversationID(), currentUserID);
                        }
                        // The reload re-reads the cache. It hits the database again only if
                        // forceRefreshFlag is still false.
                        loadInitialMessages();
                        AppSessionState.getInstance().notifyConversationsChanged();
                    }

                    @Override
                    public void onNativeOperationCallBack(Object object) {
                    }

                });
    }

    private boolean handleFileDownloadUrl(ConversationMessageArticle article) {
        String appUrl = article.getApp_url();
        if (TextUtils.isEmpty(appUrl)) {
            return false;
        }
        if (!appUrl.startsWith("downloadFile://")) {
            return false;
        }
        appUrl.replace("downloadFile://", "");
        return false;
    }

    /**
     * A placeholder carries no message data. It marks the trailing row of the list.
     */
    private ConversationMessage createPlaceHolderMessage() {
        ConversationMessage placeHolderMessage = new ConversationMessage();
        placeHolderMessage.setPlaceHolder(true);
        return placeHolderMessage;
    }

    private ConversationMessage createBigPlaceHolderMessage() {
        ConversationMessage placeHolderMessage = new ConversationMessage();
        placeHolderMessage.setBigPlaceHolder(true);
        return placeHolderMessage;
    }

    /**
     * The message is created with send state 1, and its sender and current user are both the local
     * user.
     */
    private ConversationMessage createTextMessage(String msg) {
        ConversationMessage conversationMessage = new ConversationMessage();
        conversationMessage.setMessage_type("text_message");
        // A draft conversation still at id -999 is stored first. Its new id makes this check fail
        // afterwards, so the insert happens once.
        if (this.mConversation.isDraft() && mConversation.getId() == -999) {
            int id = DBStoreHelper.getInstance(this).insertConversation(mConversation);
            mConversation.setId(id);
            AppSessionState.getInstance().notifyConversationsChanged();
        }
        conversationMessage.setConversation_id(this.mConversation.getConversation_id());
        conversationMessage.setBody_text(msg);
        conversationMessage.setCurrent_user_id(currentUserID);
        conversationMessage.setSender_id(currentUserID);
        conversationMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        conversationMessage.setMessageSendState(1);
        // The message id is taken from hashCode() of the new object, not from a counter.
        conversationMessage.setMessage_id(conversationMessage.hashCode());
        return conversationMessage;
    }


    private ConversationMessage createPluginMessage(String msg) {
        ConversationMessage conversationMessage = new ConversationMessage();
        conversationMessage.setMessage_type("plugin_message");
        if (this.mConversation.isDraft() && mConversation.getId() == -999) {
            int id = DBStoreHelper.getInstance(this).insertConversation(mConversation);
            mConversation.setId(id);
            AppSessionState.getInstance().notifyConversationsChanged();
        }
        conversationMessage.setConversation_id(this.mConversation.getConversation_id());
        conversationMessage.setBody_text(msg);
        conversationMessage.setCurrent_user_id(currentUserID);
        conversationMessage.setSender_id(currentUserID);
        conversationMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        conversationMessage.setMessageSendState(1);
        conversationMessage.setMessage_id(conversationMessage.hashCode());
        return conversationMessage;
    }

    /**
     * The voice file is wrapped as the single upload file, and the upload list is converted to
     * JSON before the message is returned.
     */
    private ConversationMessage createVoiceMessage(String voiceFileName) {
        ConversationMessage voiceMessage = new ConversationMessage();
        voiceMessage.setMessage_type("voice_file");
        if (this.mConversation.isDraft() && mConversation.getId() == -999) {
            int id = DBStoreHelper.getInstance(this).insertConversation(mConversation);
            mConversation.setId(id);
            AppSessionState.getInstance().notifyConversationsChanged();
        }
        voiceMessage.setConversation_id(this.mConversation.getConversation_id());
        List<UploadFile> uploadFile = new ArrayList<UploadFile>();
        File file = new File(voiceFileName);
        uploadFile.add(new UploadFile(file.getName(), file));
        voiceMessage.setUploadFiles(uploadFile);
        voiceMessage.convertUploadFilesJson();
        voiceMessage.setCurrent_user_id(currentUserID);
        voiceMessage.setSender_id(currentUserID);
        voiceMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        voiceMessage.setMessageSendState(1);
        voiceMessage.setMessage_id(voiceMessage.hashCode());
        return voiceMessage;
    }

    /**
     * The stored file's own name is used unless oriFileName is non-null and non-empty.
     */
    private ConversationMessage createFileMessage(String type, String fileName, String oriFileName) {
        ConversationMessage voiceMessage = new ConversationMessage();
        voiceMessage.setMessage_type(type);
        if (this.mConversation.isDraft() && mConversation.getId() == -999) {
            int id = DBStoreHelper.getInstance(this).insertConversation(mConversation);
            mConversation.setId(id);
            AppSessionState.getInstance().notifyConversationsChanged();
        }
        voiceMessage.setConversation_id(this.mConversation.getConversation_id());
        List<UploadFile> uploadFile = new ArrayList<UploadFile>();
        File file = new File(fileName);
        UploadFile uploadFile2 = new UploadFile(file.getName(), file);
        if (oriFileName != null && !"".equals(oriFileName))
            uploadFile2.setFileName(oriFileName);
        uploadFile.add(uploadFile2);
        voiceMessage.setUploadFiles(uploadFile);
        voiceMessage.convertUploadFilesJson();
        voiceMessage.setCurrent_user_id(currentUserID);
        voiceMessage.setSender_id(currentUserID);
        voiceMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        voiceMessage.setMessageSendState(1);
        voiceMessage.setMessage_id(voiceMessage.hashCode());
        return voiceMessage;
    }

    private ConversationMessage createAttachmentMessage(String type, String fileName, String oriFileName) {
        ConversationMessage voiceMessage = new ConversationMessage();
        voiceMessage.setMessage_type(type);
        if (this.mConversation.isDraft() && mConversation.getId() == -999) {
            int id = DBStoreHelper.getInstance(this).insertConversation(mConversation);
            mConversation.setId(id);
            AppSessionState.getInstance().notifyConversationsChanged();
        }
        voiceMessage.setConversation_id(this.mConversation.getConversation_id());
        List<UploadFile> uploadFile = new ArrayList<UploadFile>();
        File file = new File(fileName);
        UploadFile uploadFile2 = new UploadFile(file.getName(), file);
        if (oriFileName != null && !"".equals(oriFileName))
            uploadFile2.setFileName(oriFileName);
        voiceMessage.setDownload_url("file://" + fileName);
        voiceMessage.setContent_type(FileUtils.guessContentTypeFromName(oriFileName));
        uploadFile.add(uploadFile2);
        voiceMessage.setName(oriFileName);
        // File.length() is a long; the size field holds it as an int.
        voiceMessage.setSize((int) file.length());
        voiceMessage.setUploadFiles(uploadFile);
        voiceMessage.convertUploadFilesJson();
        voiceMessage.setCurrent_user_id(currentUserID);
        voiceMessage.setSender_id(currentUserID);
        voiceMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        voiceMessage.setMessageSendState(1);
        voiceMessage.setMessage_id(voiceMessage.hashCode());
        return voiceMessage;
    }


}
