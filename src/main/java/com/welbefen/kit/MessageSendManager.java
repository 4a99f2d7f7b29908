/*
 * Sends conversation messages on a shared cached thread pool. It uploads the message's attachment
 * first where needed, then either creates a conversation for a draft or sends a reply. Each pool
 * task records the message's notify count before its asynchronous service call, then blocks in
 * waitOn until a callback calls notifyWaiters on the same message, so the pool thread stays busy
 * until the outcome arrives. progressMap keeps the latest upload state per message id. Upload
 * callbacks report to the per-call listener or, when it is null, to the global
 * FileProgressListener. On a successful draft send the returned conversation is stored through
 * DBStoreHelper.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageSendManager {
    /**
     * instance and executor are created together under the class lock in getInstance, so the pool
     * exists before any instance method can submit.
     */
    private static MessageSendManager instance;
    private static ExecutorService executor;
    /**
     * Global fallback listener; reads and writes both hold lock.
     */
    private FileProgressListener listener;
    private Object lock = new Object();
    /**
     * Maps message id to the latest UploadAttachment; a later put for the same id replaces the
     * earlier one, and this class never removes entries.
     */
    private HashMap<Integer,UploadAttachment> progressMap=new HashMap<Integer,UploadAttachment>();
    private ConversationService service;
    /**
     * Counts notifyWaiters calls per message; keys are weak and matched by equals and hashCode, so
     * a message's entry can disappear once the message is no longer referenced.
     */
    private final Map<Object, Integer> notifyCounts = new WeakHashMap<Object, Integer>();
    /**
     * Holds, per pool thread, the count snapshot taken by markWaitStart until waitOn consumes it.
     */
    private final ThreadLocal<Integer> waitStart = new ThreadLocal<Integer>();


    private MessageSendManager() {
        service = new ConversationService();
    }

    public static MessageSendManager getInstance() {
        synchronized (MessageSendManager.class) {
            if (instance == null) {
                instance = new MessageSendManager();
                executor = Executors.newCachedThreadPool();
            }
        }
        return instance;
    }


    /**
     * Blocks the calling pool thread until notifyWaiters has been called on the same object since
     * this task called markWaitStart; callers
     * pass the message itself, so both sides must use that exact instance. An interrupt ends the
     * wait after printing the stack trace.
     */
    private void waitOn(Object conversationMessage) {
        synchronized (conversationMessage) {
            Integer marked = waitStart.get();
            // Removing the mark keeps it from carrying over to the next task that reuses this pool
            // thread.
            waitStart.remove();
            // Without a mark the baseline is the count right now, so only notifies that come later
            // release the wait.
            int start = marked != null ? marked : notifyCount(conversationMessage);
            try {
                // Waits until the count moves past the baseline. For example, a mark of 2 and a
                // callback that already raised it to 3 skips the wait entirely. The loop also
                // absorbs spurious wakeups.
                while (notifyCount(conversationMessage) == start) {
                    conversationMessage.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void markWaitStart(Object conversationMessage) {
        waitStart.set(notifyCount(conversationMessage));
    }

    /**
     * A message with no entry yet has a count of 0.
     */
    private int notifyCount(Object conversationMessage) {
        synchronized (notifyCounts) {
            Integer count = notifyCounts.get(conversationMessage);
            return count == null ? 0 : count;
        }
    }

    /**
     * The count is raised while holding the message's monitor, so a waiter cannot see the old
     * count and then miss the notifyAll. Both this method and waitOn take the message lock before
     * the notifyCounts lock.
     */
    private void notifyWaiters(Object conversationMessage) {
        synchronized (conversationMessage) {
            synchronized (notifyCounts) {
                notifyCounts.put(conversationMessage, notifyCount(conversationMessage) + 1);
            }
            conversationMessage.notifyAll();
        }
    }

	/**
	 * Uploads the message's first file through uploadVoice, then creates the conversation or sends
	 * the reply. Progress and result callbacks go to the given listener; null reports to the one
	 * set with setListener.
	 */
	public void sendVoiceMessage(final Context context, final Conversation conversation, final ConversationMessage message,FileProgressListener listener) {

        // The list holds at most one attachment; it is empty when the message has no upload files.
        List<UploadAttachment> uploadTasks = buildUploadTasks(message);

        for(final UploadAttachment info:uploadTasks) {
            // Seeds the progress map before the upload starts, so getProgressMap shows the task at
            // once.
            synchronized (progressMap) { progressMap.put(message.getMessage_id(), info); }
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The mark is taken before the service call, so a callback that finishes before
                // waitOn still releases the wait.
                markWaitStart(message);
                service.uploadVoice(context, message, new UploadManager.UploadCallback() {
                    @Override
                    public void onProgress(UploadAttachment attachment) {
                        // Each progress event replaces the message's entry before the listener
                        // hears of it.
                        synchronized (progressMap) { progressMap.put(message.getMessage_id(), attachment); }

                        (listener != null ? listener : getListener()).onFileProgressUpdate(message,attachment);
                    }

                    @Override
                    public void onSingleComplete(UploadAttachment info, String absolutePath) {

                    }

                    @Override
                    public void onComplete(UploadAttachment attachment) {
                        // A null completion is treated as a failed send.
                        if(attachment==null){
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            (listener != null ? listener : getListener()).onMessageSendFail(null);
                            notifyWaiters(message);
                        }else{

                            // A reupload status ends this task without sending and without telling
                            // the listener.
                            if (attachment.getStatus() == UploadAttachment.STATUS_REUPLOAD) {

                                notifyWaiters(message);
                                return;
                            }


                            // On success the send is handed off. sendDraftMessage runs inline with
                            // its own callbacks, while sendReplyMessage queues another pool task.
                            // Either way, the later notify on this message also releases this
                            // task's wait, since both wait on the same message count.
                            if(conversation.isDraft()){

                                sendDraftMessage(context,conversation,message,(listener != null ? listener : getListener()));
                            }else{
                                sendReplyMessage(context,conversation,message,(listener != null ? listener : getListener()));
                            }
                        }
                    }

                    @Override
                    public void onFail(UploadAttachment attachment, MXError error) {
                        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                        (listener != null ? listener : getListener()).onMessageSendFail(error);
                        notifyWaiters(message);
                    }

                    @Override
                    public void onReupload(UploadAttachment attachment) {

                    }
                });
                // Keeps this pool thread until one of the callbacks above calls notifyWaiters.
                waitOn(message);
            }
        });

	}


	/**
	 * Same flow as sendVoiceMessage but through uploadAttachment. A null completion is treated as
	 * success here, and a failure leaves the send state unchanged.
	 */
	public void sendAttachmentMessage(final Context context, final Conversation conversation, final ConversationMessage message ) {
        // Passing null makes every callback fall back to the global listener.
        sendAttachmentMessage(context, conversation, message, null);
	}

	/**
	 * As above, reporting to the given listener; null reports to the global listener.
	 */
	public void sendAttachmentMessage(final Context context, final Conversation conversation, final ConversationMessage message, final FileProgressListener messageListener) {

        // Same seeding as sendVoiceMessage: at most one entry per message id.
        List<UploadAttachment> uploadTasks = buildUploadTasks(message);

        for(final UploadAttachment info:uploadTasks) {
            synchronized (progressMap) { progressMap.put(message.getMessage_id(), info); }
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The mark is taken before uploadAttachment, for the same reason as in
                // sendVoiceMessage.
                markWaitStart(message);
                service.uploadAttachment(context, message, new UploadManager.UploadCallback() {

                    @Override
                    public void onProgress(UploadAttachment attachment) {
                        synchronized (progressMap) { progressMap.put(message.getMessage_id(), attachment); }
                        (messageListener != null ? messageListener : getListener()).onFileProgressUpdate(message,attachment);

                    }

                    @Override
                    public void onFail(UploadAttachment attachment, MXError error) {
                        (messageListener != null ? messageListener : getListener()).onMessageSendFail(error);
                        notifyWaiters(message);
                    }

                    @Override
                    public void onComplete(UploadAttachment attachment) {

                        // Only a non-null attachment with reupload status stops here.
                        if(attachment!=null&&attachment.getStatus()==UploadAttachment.STATUS_REUPLOAD){
                            notifyWaiters(message);
                            return;
                        }
                        if(conversation.isDraft()){

                            sendDraftMessage(context,conversation,message,(messageListener != null ? messageListener : getListener()));
                        }else{
                            sendReplyMessage(context,conversation,message,(messageListener != null ? messageListener : getListener()));
                        }

                    }

                    @Override
                    public void onSingleComplete(UploadAttachment info, String absolutePath) {

                    }

                    @Override
                    public void onReupload(UploadAttachment attachment) {

                    }
                });
                // Released by the failure notify, the reupload notify, or the notify from the
                // hand-off send.
                waitOn(message);

            }
        });

	}

    /**
     * Only the first upload file is used. Its offset comes from the message's upload start index,
     * and its salt is the conversation id as a string. A null or empty list gives an empty result,
     * so nothing is seeded, but the upload is still submitted.
     */
    private  List<UploadAttachment> buildUploadTasks(ConversationMessage conversationMessage){
        List<UploadFile> uploadFiles=conversationMessage.getUploadFiles();
        List<UploadAttachment> uploadInfos=new ArrayList<UploadAttachment>();
        if (uploadFiles == null || uploadFiles.isEmpty()) {
            return uploadInfos;
        }else{
            UploadFile uploadFile=uploadFiles.get(0);
            UploadAttachment fileInfo = new UploadAttachment(uploadFile);
            fileInfo.setOffset(conversationMessage.getFile_upload_start_index());
            fileInfo.setSalt(conversationMessage.getConversation_id() + "");
            uploadInfos.add(fileInfo);
            return uploadInfos;
        }
    }

    /**
     * Differs from sendReplyMessage in two ways: it passes true as the first service argument, and
     * on a draft it also calls updateDraftText. A null success result is reported as a failure
     * with a null error.
     */
    public void sendMessage(final Context context, final Conversation conversation, final ConversationMessage message,final MessageSendListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                markWaitStart(message);
                if (conversation.isDraft()) {
                    service.createConversation(true, message, conversation.getInterlocutor_user_ids(), null, new ToastCallBack(context) {
                        @Override
                        public void success(Object o) {
                            if (o == null) {
                                message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                listener.onMessageSendFail(null);
                                notifyWaiters(message);
                            } else {

                                Conversation conversationTemp = (Conversation) o;
                                DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
                                // Any local id other than -999 is copied onto the returned
                                // conversation and updates the stored conversation and its
                                // messages; -999 saves the returned conversation as a new row.
                                if (conversation.getId() != -999) {
                                    conversationTemp.setId(conversation.getId());
                                    dbHelper.updateConversationAndMessages(conversation.getConversation_id(), conversationTemp);
                                    dbHelper.updateDraftText(conversationTemp);
                                } else {
                                    dbHelper.saveConversation(conversationTemp, true);
                                }

                                // Each outcome calls exactly one listener method before
                                // notifyWaiters, so the listener hears first.
                                listener.onNewConversationSuccess(conversationTemp);
                                notifyWaiters(message);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            listener.onMessageSendFail(error);
                            notifyWaiters(message);
                        }
                    });
                } else {
                    service.sendMessage(true, message, new ToastCallBack(context) {
                        @Override
                        public void success(Object o) {
                            if (o == null) {
                                message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                listener.onMessageSendFail(null);
                                notifyWaiters(message);
                            } else {
                                listener.onMessageReplySuccess(conversation);
                                notifyWaiters(message);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            listener.onMessageSendFail(error);
                            notifyWaiters(message);
                        }
                    });
                }
                waitOn(message);
            }
        });
    }

	/**
	 * Runs on its own pool task and waits there. When called from an upload callback, it occupies
	 * a second pool thread while the uploading task also waits.
	 */
	public void sendReplyMessage(final Context context,final Conversation conversation,final ConversationMessage message,final MessageSendListener listener) {

        executor.submit(new Runnable() {
            @Override
            public void run() {
                markWaitStart(message);
                if(conversation.isDraft()){
                    service.createConversation(false,message,conversation.getInterlocutor_user_ids(),null,new ToastCallBack(context) {
                        @Override
                        public void success(Object o) {
                            if (o == null) {
                                message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                listener.onMessageSendFail(null);
                                notifyWaiters(message);
                            } else {

                                Conversation conversationTemp=(Conversation)o;
                                DBStoreHelper dbHelper=DBStoreHelper.getInstance(context);
                                if(conversation.getId()!=-999) {
                                    conversationTemp.setId(conversation.getId());
                                    dbHelper.updateConversationAndMessages(conversation.getConversation_id(), conversationTemp);
                                }else{
                                    dbHelper.saveConversation(conversationTemp, true);
                                }

                                listener.onNewConversationSuccess(conversationTemp);
                                notifyWaiters(message);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            listener.onMessageSendFail(error);
                            notifyWaiters(message);
                        }
                    });
                }else{
                    service.sendMessage(false, message, new ToastCallBack(context) {
                        @Override
                        public void success(Object o) {
                            if (o == null) {

                                message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                listener.onMessageSendFail(null);
                                notifyWaiters(message);
                            } else {
                                listener.onMessageReplySuccess(conversation);
                                notifyWaiters(message);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            listener.onMessageSendFail(error);
                            notifyWaiters(message);
                        }
                    });
                }

                waitOn(message);
            }
        });
	}

    /**
     * Has the same body as sendReplyMessage: a draft creates the conversation with false,
     * otherwise the message is sent with false.
     */
    public void sendQuickReply(final Context context,final Conversation conversation,final ConversationMessage message,final MessageSendListener listener) {

        executor.submit(new Runnable() {
            @Override
            public void run() {
                markWaitStart(message);
                if(conversation.isDraft()){
                    service.createConversation(false,message,conversation.getInterlocutor_user_ids(),null,new ToastCallBack(context) {
                        @Override
                        public void success(Object o) {
                            if (o == null) {
                                message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                listener.onMessageSendFail(null);
                                notifyWaiters(message);
                            } else {

                                Conversation conversationTemp=(Conversation)o;
                                DBStoreHelper dbHelper=DBStoreHelper.getInstance(context);
                                if(conversation.getId()!=-999) {
                                    conversationTemp.setId(conversation.getId());
                                    dbHelper.updateConversationAndMessages(conversation.getConversation_id(), conversationTemp);
                                }else{
                                    dbHelper.saveConversation(conversationTemp, true);
                                }

                                listener.onNewConversationSuccess(conversationTemp);
                                notifyWaiters(message);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            listener.onMessageSendFail(error);
                            notifyWaiters(message);
                        }
                    });
                }else{
                    service.sendMessage(false, message, new ToastCallBack(context) {
                        @Override
                        public void success(Object o) {
                            if (o == null) {
                                message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                listener.onMessageSendFail(null);
                                notifyWaiters(message);
                            } else {
                                listener.onMessageReplySuccess(conversation);
                                notifyWaiters(message);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            listener.onMessageSendFail(error);
                            notifyWaiters(message);
                        }
                    });
                }

                waitOn(message);
            }
        });
    }

	public void dispatchMessage(final Context context,final Conversation conversation,final ConversationMessage message,final MessageSendListener listener) {
       executor.submit(new Runnable() {
           @Override
           public void run() {
               markWaitStart(message);
               if(conversation.isDraft()){
                   // sendDraftMessage runs inline on this thread, and its callback releases the
                   // wait below. sendReplyMessage queues a separate task whose notify releases
                   // both waits.
                   sendDraftMessage(context,conversation,message,listener);
               }else{
                   sendReplyMessage(context,conversation,message,listener);
               }

               waitOn(message);
           }
       });
    }

    /**
     * Does not submit or wait itself; the caller's pool task is expected to wait on the message.
     */
    public void sendDraftMessage(final Context context,final Conversation conversation,final ConversationMessage message,final MessageSendListener listener) {

        service.createConversation(false,message,conversation.getInterlocutor_user_ids(),null,new ToastCallBack(context) {
            @Override
            public void success(Object o) {
                if (o == null) {
                    message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                    listener.onMessageSendFail(null);
                    notifyWaiters(message);
                } else {
                    Conversation conversationTemp=(Conversation)o;
                    DBStoreHelper dbHelper=DBStoreHelper.getInstance(context);

                    // The same -999 rule as in sendMessage, but the draft text is not updated
                    // here.
                    if(conversation.getId()!=-999) {
                        conversationTemp.setId(conversation.getId());
                        dbHelper.updateConversationAndMessages(conversation.getConversation_id(), conversationTemp);
                    }else{
                        dbHelper.saveConversation(conversationTemp, true);
                    }

                    listener.onNewConversationSuccess(conversationTemp);
                    notifyWaiters(message);
                }
            }

            @Override
            public void failure(MXError error) {
                message.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                listener.onMessageSendFail(error);
                notifyWaiters(message);
            }
        });

    }
	
	/**
	 * Returns the map itself, not a copy; pool threads write to it as progress arrives. Every
	 * writer holds the map's lock.
	 */
	public HashMap<Integer,UploadAttachment> getProgressMap(){
        return progressMap;
    }

    public FileProgressListener getListener() {

        // The lock makes a listener set on one thread visible to pool threads that read it.
        synchronized (lock) {
            return listener;
        }
    }
    public void setListener(FileProgressListener listener) {

        synchronized (lock) {
             this.listener=listener;
        }
    }

    /**
     * Delegates to the service; this class's progress map and waiters are not touched here.
     */
    public void cancelUpload(ConversationMessage message) {
        service.cancelUpload(message);
    }


    /**
     * Each non-reupload outcome in this class calls exactly one of these methods and then notifies
     * waiters.
     */
    public static interface MessageSendListener {

        public void onNewConversationSuccess(Conversation conversation);

        public void onMessageSendFail(MXError error);

        public void onMessageReplySuccess(Conversation conversation);

    }

    /**
     * Adds per-file upload progress to the send outcomes; the upload send methods report progress
     * only through this type.
     */
    public static interface FileProgressListener extends MessageSendListener {
        public void onFileProgressUpdate(ConversationMessage conversationMessage,UploadAttachment info);
    }
}
