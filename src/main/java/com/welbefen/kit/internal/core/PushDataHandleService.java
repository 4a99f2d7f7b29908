/*
 * Android service that takes a push payload from the start intent's "jsonData" extra, parses it as
 * JSON and dispatches on its "type" field to handlers for private messages, sync, device clear,
 * token reset, notifications, request responses, app store, revoke and action events. A partial
 * wake lock is taken at each start, and releaseAndStop drops it and stops the service when a
 * branch finishes. Private messages run on a worker thread: it may block while the account is
 * refetched, then parses the message, filters revoked and duplicate ones, updates the popup state
 * kept in shared preferences, may open a popup web page, and hands the message to the incoming
 * message handler. Response pushes complete a pending callback looked up by request id.
 */
package com.welbefen.kit.internal.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.CallbackManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ConversationParser;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ActionDataHandler;
import com.welbefen.kit.AppStoreMessageHandler;
import com.welbefen.kit.AsyncTaskHandler;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.DeviceMessageHandler;
import com.welbefen.kit.ForwardCallBack;
import com.welbefen.kit.IncomingMessageHandler;
import com.welbefen.kit.Logger2;
import com.welbefen.kit.MessageDeduplicator;
import com.welbefen.kit.MessageRevokeHandler;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.SharedPreferenceKeys;
import com.welbefen.kit.SyncEventHandler;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UserService;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.plugin.web.MXPopUpWebActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.LOG;

public class PushDataHandleService extends Service {

  /**
   * Partial wake lock that keeps the CPU running while a push is handled; replaced on each start
   * and dropped by releaseAndStop or onDestroy.
   */
  private PowerManager.WakeLock wakeLock = null;

  /**
   * Account cached at creation; the notification branch reads its own fresh copy instead of this
   * field.
   */
  private UserAccount userAccount = null;

  @Override
  public void onCreate() {
    LOG.i("PushDataHandleService", "onCreate");
    userAccount = CacheManager.getInstance().getUserAccount();
    // With no cached account there is nobody to deliver pushes to, so the service stops at once.
    if (userAccount == null) {
      this.releaseAndStop();
      return;
    }

  }

  @Override
  @Deprecated
  public void onStart(final Intent intent, int startId) {
    LOG.i("PushDataHandleService", "onStart");
    // Taken before any branch so the work below, including the worker thread, runs with the CPU
    // held awake.
    this.acquireWakeLock();
    // A "clearCache" start does no processing; it only releases the lock and stops.
    final boolean cleanCache = intent.getBooleanExtra("clearCache", false);
    if (cleanCache) {
      releaseAndStop();
      return;
    }
    String jsonData = intent.getStringExtra("jsonData");
    // A missing or empty payload falls to the final else, which logs and stops.
    if (jsonData != null && !"".equals(jsonData)) {
      // A parse that yields null is logged and stops the service instead of reaching the type
      // dispatch.
      JSONObject pushJson = JSONObject.parseObject(jsonData);
      if (pushJson == null) {
        Logger2.logMessage("mxpush", "[PD] jsonDatatype is null");
        Logger2.logMessage("mxmessage", "[push]  PushDataHandleService receive  error jsonData!!!");
        releaseAndStop();
        return;
      }
      String type = pushJson.getString("type");
      Logger2.logFormat("mxpush", "[PD] receive msg type {}", type);
      Logger2.logFormat("mxmessage", "[push]  receive msg type {}", type);
      if ("private_message".equals(type)) {
        final JSONObject dataObject = pushJson.getJSONObject("data");
        if (dataObject == null) {
          Logger2.logMessage("mxmessage", "[push]  receive  message data is null !!");
          releaseAndStop();
          return;
        }
        // The callbacks of the account refetch set fetched[0] and notify on lock; a one-element
        // array lets the anonymous callbacks change a flag through a final reference.
        final Object lock = new Object();
        final boolean[] fetched = new boolean[1];
        // onStart returns right after submitting; the service stays alive until the worker reaches
        // releaseAndStop on one of its exits.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(new Runnable() {
          @Override
          public void run() {
            // fastjson's getIntValue returns 0 when "network_id" is absent, so such a message
            // never matches a real network id.
            int networkID = dataObject.getIntValue("network_id");
            UserAccount account = CacheManager.getInstance().getUserAccount();
            if (account == null) {
              Logger2.logMessage("mxmessage", "[push]  receive  message without user account !!");
              releaseAndStop();
              return;
            }
            // The message targets a network the cached account does not know, so the account is
            // refetched and the worker blocks until either callback fires; processing then goes on
            // whether the fetch succeeded or failed.
            if (!account.getNetworkIdentifyMap().containsKey(String.valueOf(networkID))) {
              //重新获取data
              Logger2.logMessage("mxmessage", "[push]  receive  message networkID is wrong !!");
              UserService userService = new UserService();
              userService.fetchUserAccount(new ToastCallBack(PushDataHandleService.this) {
                @Override
                public void success(Object result) {
                  synchronized (lock) {
                    fetched[0] = true;
                    lock.notifyAll();
                  }
                }

                @Override
                public void failure(MXError error) {
                  synchronized (lock) {
                    fetched[0] = true;
                    lock.notifyAll();
                  }

                }
              });
              synchronized (lock) {
                try {
                  // The loop rechecks the flag, so a callback that fired before wait() is not
                  // missed and a spurious wakeup does not end the wait; an interrupt is logged and
                  // processing continues.
                  while (!fetched[0]) {
                    lock.wait();
                  }
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
            }
            ConversationMessage conversationMessage = null;
            ConversationParser parser = new ConversationParser();
            try {
              // Any parse exception is logged and leaves conversationMessage null, which the next
              // check turns into a stop.
              conversationMessage = parser.parseConversationMessage(dataObject);
            } catch ( Exception e ) {
              Logger2.logFormat("mxmessage", "[push]  msg parse error {}", e);
            }
            if (conversationMessage == null) {
              Logger2.logMessage("mxmessage", "[push]  msg data is null !!");
              releaseAndStop();
              return;
            }
            // Deduplication runs before the popup handling, so a revoked or duplicate message
            // leaves the popup state untouched.
            if (MessageDeduplicator.getInstance().hasIdRecord(conversationMessage.getMessage_id())) {
              //存在重复的撤回消息 退出
              Logger2.logFormat("mxpush", "[PD] early revoked id is {}", conversationMessage.getMessage_id());
              Logger2.logFormat("mxmessage", "[push] msg revoked  id  is {}", conversationMessage.getMessage_id());
              releaseAndStop();
              return;
            }
            // A message already recorded is dropped; otherwise it is recorded right after, before
            // the revoke-pair check.
            if (MessageDeduplicator.getInstance().hasMessageRecord(conversationMessage)) {
              //存在重复消息 退出
              Logger2.logFormat("mxpush", "[PD] dup msg id is {}", conversationMessage.getMessage_id());
              Logger2.logFormat("mxmessage", "[push] msg dup  id  is {}", conversationMessage.getMessage_id());
              releaseAndStop();
              return;
            }
            //记录重复列表
            MessageDeduplicator.getInstance().addMessageRecord(conversationMessage);

            // Because the message was recorded first, a message cancelled here by a matching
            // revoke is still remembered, so a later copy is dropped as a duplicate.
            if (MessageDeduplicator.getInstance().hasPairRecord(conversationMessage.getMessage_id(), conversationMessage.getCurrent_user_id())) {
              //存在配对的撤回消息， 退出
              Logger2.logFormat("mxmessage", "[push] msg  revoked signal id  is {}", conversationMessage.getMessage_id());
              releaseAndStop();
              return;
            }
            //弹窗标志
            boolean popup = dataObject.getBooleanValue("popup");
              // The message's invalid time is formatted and compared with now; the popup path
              // below needs timeToLive above zero.
              String invalid_time_str = DateUtils.formatDateString(conversationMessage.getInvalid_time(), "yyyy-M-d HH:mm:ss");
              int timeToLive = DateUtils.secondsBetweenStrings(invalid_time_str, DateUtils.getCurrentDateTime());
              String url = "";
              // popupHasLastSeenMessage becomes true only when the previous popup was marked shown
              // and either its stored invalid time is empty or its stored conversation id is 0;
              // every other state yields false.
              if (SharedPreferenceKeys.isShowed(PushDataHandleService.this.getApplicationContext())) {
                if (!TextUtils.isEmpty(SharedPreferenceKeys.getInvalidTime(PushDataHandleService.this.getApplicationContext())) && SharedPreferenceKeys.getPopupConversationId(PushDataHandleService.this.getApplicationContext()) != 0) {
                  SharedPreferenceKeys.setPopupHasLastSeenMessage(PushDataHandleService.this.getApplicationContext(), false);
                } else {
                  SharedPreferenceKeys.setPopupHasLastSeenMessage(PushDataHandleService.this.getApplicationContext(), true);
                }
              } else {
                SharedPreferenceKeys.setPopupHasLastSeenMessage(PushDataHandleService.this.getApplicationContext(), false);
              }
            // The new message's conversation id and invalid time are stored and the shown flag
            // reset, after the flag above was computed from the previous values.
            SharedPreferenceKeys.setPopupConversationId(PushDataHandleService.this.getApplicationContext(), conversationMessage.getConversation_id());
            SharedPreferenceKeys.setShowed(PushDataHandleService.this.getApplicationContext(), false);
            SharedPreferenceKeys.setInvalidTime(PushDataHandleService.this.getApplicationContext(), conversationMessage.getInvalid_time());
            boolean hasPopupHasLastSeenMessage = SharedPreferenceKeys.isPopupHasLastSeenMessage(PushDataHandleService.this.getApplicationContext());
            int currentLoginUserId = 0;
            // currentLoginUserId holds the logged-in user's network id, or 0 with no current user,
            // for comparison with the message's network id.
            if (MXAPI.getInstance(PushDataHandleService.this.getApplicationContext()).currentUser() != null)
              currentLoginUserId = MXAPI.getInstance(PushDataHandleService.this.getApplicationContext()).currentUser().getNetworkID();
            // A popup needs the server's popup flag, an unexpired message, the last-seen flag
            // false and a message from the current network.
            if (popup && timeToLive > 0 && !hasPopupHasLastSeenMessage
                    && networkID == currentLoginUserId
                    ) {
              List<ConversationMessageArticle> list = conversationMessage.getArticleList();
              // The popup URL is the first article's URL; with no articles it stays the empty
              // string.
              if (list != null && list.size() > 0)
                url = list.get(0).getUrl();
              SharedPreferenceKeys.setPopupUrl(PushDataHandleService.this.getApplicationContext(), url);
              conversationMessage.setIsPopUpFlag(true);
              /**
               * 收到弹窗消息，未读数量-1。
               */
              UserAccount currentUser = CacheManager.getInstance().getUserAccount();
              int conversationId = conversationMessage.getConversation_id();
              int identityId = 0;
              if (currentUser != null) {
                // With no cached account the lookup uses identity id 0.
                identityId = currentUser.getCurrentIdentity().getId();
              }
              Conversation conversation = DBStoreHelper.getInstance(PushDataHandleService.this.getApplicationContext()).getConversationById(conversationId, identityId);
              if (conversation != null) {
                // The stored conversation's unread count is reduced by one to account for the
                // popup message.
                int unReadCount = conversation.getUnread_messages_count() - 1;
                DBStoreHelper.getInstance(PushDataHandleService.this.getApplicationContext()).updateUnreadCount(conversation, unReadCount);
              } else {
                // The conversation is not stored locally, so it is fetched from the server; its
                // callback reduces the count by one, clamps it at 0, saves it and broadcasts a
                // list refresh.
                ConversationService service = new ConversationService();
                service.getConversation(conversationId, networkID, new ToastCallBack(PushDataHandleService.this.getApplicationContext()) {
                  @Override
                  public void success(Object result) {
                    if (result == null) {
                      UiHelper.showToast(mContext, mContext.getString(R.string.mx_toast_conversation_get_fail), Toast.LENGTH_SHORT);
                    } else {
                      Conversation conversation = (Conversation) result;
                      int unReadCount = conversation.getUnread_messages_count() - 1;
                      if (unReadCount < 0) {
                        unReadCount = 0;
                      }
                      DBStoreHelper.getInstance(PushDataHandleService.this.getApplicationContext()).updateUnreadCount(conversation, unReadCount);
                      Intent unReadIntent = new Intent("com.welbefen.action.conversationList.refresh");
                      mContext.sendBroadcast(unReadIntent);
                    }
                  }

                  @Override
                  public void failure(MXError error) {
                    super.failure(error);
                  }
                });
              }
              // The popup is marked shown; the web page opens only when no gesture password is set
              // and the app is in the foreground.
              SharedPreferenceKeys.setShowed(PushDataHandleService.this.getApplicationContext(), true);
              boolean isStartGesturePsd = MXKit.getInstance().isStartGesturePsd();
              boolean isForeGround = MXKit.getInstance().isForeground();
              if (!isStartGesturePsd && isForeGround) {
                Logger2.logFormat("mxpush", "[PD]  return isStartGesturePsd is {}and isForeGround is {}", isStartGesturePsd, isForeGround);
                Intent intent = new Intent(PushDataHandleService.this.getApplicationContext(),
                    MXPopUpWebActivity.class);
                intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
                intent.putExtra("MXKIT_WEB_IS_POPUP", true);
                // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses
                // an existing popup activity in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // After launching, the stored conversation id, invalid time and shown flag are
                // cleared, which the next message's last-seen check reads.
                SharedPreferenceKeys.setPopupConversationId(PushDataHandleService.this.getApplicationContext(), 0);
                SharedPreferenceKeys.setInvalidTime(PushDataHandleService.this.getApplicationContext(), "");
                SharedPreferenceKeys.setShowed(PushDataHandleService.this.getApplicationContext(), false);
              }
            }
            // Every message that passed deduplication reaches the incoming handler, whether or not
            // it popped up.
            IncomingMessageHandler.getInstance().handleMessage(PushDataHandleService.this, conversationMessage);
            releaseAndStop();

          }
        });


      } else if ("sync".equals(type)) {
        // Sync, device clear, token reset, app store and revoke pushes pass their "data" to a
        // dedicated handler on the main thread and then stop.
        JSONObject data = pushJson.getJSONObject("data");
        SyncEventHandler handler = new SyncEventHandler();
        handler.handleSyncObject(PushDataHandleService.this, data);
        releaseAndStop();
      } else if ("master_clear".equals(type)) {
        JSONObject data = pushJson.getJSONObject("data");
        DeviceMessageHandler handler = new DeviceMessageHandler();
        handler.handleMessage(this, data);
        releaseAndStop();
      } else if ("reset_token".equals(type)) {
        JSONObject data = pushJson.getJSONObject("data");
        AsyncTaskHandler handler = new AsyncTaskHandler();
        handler.handleMessage(this, data);
        releaseAndStop();

      } else if ("notification".equals(type)) {
        JSONArray array = pushJson.getJSONArray("data");
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        // A payload without a network id array, or no cached account, stops without marking
        // anything.
        if (array == null || userAccount == null) {
          releaseAndStop();
          return;
        }
        int currentNetworkId = userAccount.getCurrentIdentity().getNetwork_id();

        // Each network id marks circle unread for one identity, e.g. ids [5, 7] with current
        // network 5 mark the current identity, and 7 is marked only if the map has key "7";
        // unknown ids are skipped.
        for (int i = 0; i < array.size(); i++) {
          int networkId = array.getIntValue(i);
          if (networkId == currentNetworkId) {
            PreferenceEngine.getInstance(this).setCircleUnread(String.valueOf(userAccount.getCurrentIdentity().getId()));
          } else {
            Map<String, String> networkIdentifyMap = userAccount.getNetworkIdentifyMap();
            if (networkIdentifyMap.containsKey(String.valueOf(networkId))) {
              PreferenceEngine.getInstance(this).setCircleUnread(networkIdentifyMap.get(String.valueOf(networkId)));

            }
          }
        }
        // One unread broadcast follows the loop, so listeners refresh once per push.
        UiHelper.sendUnreadBroadcast(this, false);
        releaseAndStop();
      } else if ("response".equals(type)) {
        JSONObject ext = pushJson.getJSONObject("ext");
        if (ext == null) {
          releaseAndStop();
          return;
        }
        // The response is matched to a pending request by "rid"; without ext or rid there is no
        // callback to complete.
        String rid = ext.getString("rid");
        if (rid == null || "".equals(rid)) {
          releaseAndStop();
          return;
        }

        JSONObject data = pushJson.getJSONObject("data");
        MXError error = null;
        if (data != null) {
          // The status code is read from the top level, not from data; e.g. code 404 with data
          // {"errors":{"message":"x"}} fails with "x", while 200 or a missing code (read as 0)
          // succeeds with data.
          int errorCode = pushJson.getIntValue("code");
          if (errorCode >= 400) {
            error = new MXError();
            error.setErrors(errorCode);
            JSONObject errors = data.getJSONObject("errors");
            if (errors != null) {
              error.setMessage(errors.getString("message"));
            } else {
              error.setMessage(getString(R.string.mx_error_request_fail_pls_try_later));
              Logger2.logFormat("error", "[PushDataHandleService] [onStart]errorCode is{} and errors is null", data.toJSONString());
            }
          }
        } else {
          // A response without data is always reported as a failure with the generic
          // request-failed text.
          error = new MXError();
          error.setMessage(getString(R.string.mx_error_request_fail_pls_try_later));
          Logger2.logMessage("error", "[PushDataHandleService] [onStart] data is null");
        }
        // The callback is taken by rid; if none is registered the response is ignored and the
        // service still stops.
        ForwardCallBack callBack = CallbackManager.getInstance().removeCallback(rid);
        if (callBack != null) {
          if (error != null) {
            callBack.failure(error);
          } else {
            callBack.success(data);
          }
        }
        releaseAndStop();
      } else if ("app_store".equals(type)) {
        LOG.i("PushDataHandleService", "push_appstore");
        String method = pushJson.getString("method");
        JSONObject data = pushJson.getJSONObject("data");
        AppStoreMessageHandler handler = new AppStoreMessageHandler();
        handler.handleMessage(this, method, data);
        releaseAndStop();
      } else if ("revoke_message".equals(type)) {
        JSONArray data = pushJson.getJSONArray("data");
        MessageRevokeHandler handler = new MessageRevokeHandler();
        handler.handleRevokedMessages(this, data);
        releaseAndStop();
      } else if ("action".equals(type)) {
        JSONObject data = pushJson.getJSONObject("data");
        ActionDataHandler handler = new ActionDataHandler();
        // This branch does not call releaseAndStop, so the wake lock stays held until a later
        // start replaces it or onDestroy runs.
        handler.handleAction(this, data);
      } else {
        releaseAndStop();
        return;
      }
    } else {
      Logger2.logMessage("mxpush", "[PD] string jsonDatatype is null");
      Logger2.logMessage("mxmessage", "[push]  PushDataHandleService receive  error jsonData!!");
      releaseAndStop();
      return;
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    LOG.i("PushDataHandleService", "onStartCommand");
    // All starts go through onStart; START_NOT_STICKY keeps the system from recreating the service
    // with a null intent after it is killed.
    onStart(intent, startId);
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Destruction releases any lock still held, covering branches that never called
    // releaseAndStop.
    this.releaseWakeLock();
  }


  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound.
    return null;
  }

  /**
   * The common exit of every finished branch; it may be called from the worker thread as well as
   * the main thread.
   */
  private void releaseAndStop() {
    this.releaseWakeLock();
    this.stopSelf();
  }

  @SuppressWarnings("deprecation")
  private void acquireWakeLock() {
    // Any lock left from an earlier start is released first, so the field never leaves an older
    // acquired lock unreachable.
    if (this.wakeLock != null && this.wakeLock.isHeld()) {
      try {
        this.wakeLock.release();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        this.wakeLock = null;
      }
    }
    PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
    // acquire() without a timeout keeps the lock until releaseWakeLock runs.
    this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushDataHandleService");

    if (this.wakeLock != null) {
      this.wakeLock.acquire();
    }
  }

  private void releaseWakeLock() {
    // The isHeld check avoids releasing an unheld lock; a failed release is only logged and the
    // field is cleared either way.
    if (this.wakeLock != null && this.wakeLock.isHeld()) {
      try {
        this.wakeLock.release();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        this.wakeLock = null;
      }
    }
  }


}
