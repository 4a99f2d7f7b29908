package com.welbefen.kit.internal.im;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.AudioPlayer;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.MessageListAdapter2;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.ConversationListView;
import com.welbefen.kit.MessageSendManager;
import com.welbefen.kit.VoiceRecorder;
import com.welbefen.kit.MediaCacheUtil;
import com.welbefen.kit.StringResources;
import com.welbefen.kit.ui.chat.MXChatPluginMessageSender;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.ui.widget.OcuMenuView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat screen for one conversation. Messages load, display and send through MessageSendManager, a
 * draft is kept across pauses, read receipts are polled, and the proximity sensor switches voice
 * playback to the earpiece.
 */
public class ConversationActivity extends BaseActivity implements SensorEventListener {

	private static final int INPUT_MODE_EMOJI = 0;
	private static final int INPUT_MODE_KEYPAD = 1;
	private final static String CONVERSATION_OBJECT = "conversation_object";
	private final static String CONVERSATION_BACK = "conversation_back";
	private static final String CONVERSATION_UNREAD = "conversation_unread";

	private Button recordButton = null;

	private Dialog progressDialog;

	private ViewStub bottomBarStub = null;

	private ViewStub bottomBarAltStub = null;

	private View blackPlaceHolder = null;

	private FrameLayout facePanel = null;

	private LinearLayout appPanel = null;

	private ImageButton modeSwitchButton = null;

	private ImageButton voiceButton = null;

	private String draftText = null;

	private ImageButton smileButton = null;

	private boolean inputChanged = false;

	private int inputMode = INPUT_MODE_KEYPAD;

	private LinearLayout inputBar = null;

	private ConversationEditText inputEditText = null;

	private Button sendButton = null;

	private ConversationListView messageListView = null;

	private VoiceRecorder voiceRecorder = null;

	private boolean isVoiceMode = true;

	/**
	 * Placeholder value until a real user id is assigned; it is passed to updateLastMessage.
	 */
	private int currentUserID = -999;

	private ConversationService service = null;

	private final Object messageLock = new Object();

	/**
	 * Source list, guarded by messageLock. In ascending order it always ends with a placeholder
	 * from createPlaceHolderMessage, so the newest real message sits at size() - 2.
	 */
	private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();

	/**
	 * UI-thread copy of messages that backs the adapter. It is rebuilt from messages before every
	 * notifyDataSetChanged.
	 */
	private List<ConversationMessage> displayedMessages = new ArrayList<ConversationMessage>();

	private MessageListAdapter2 messageAdapter;

	private Conversation mConversation;

	private ConversationOcuInfo ocuInfo = null;

	private boolean recording = false;

	private SensorManager sensorManager;
	private Sensor proximitySensor;

	private KeyguardManager.KeyguardLock keyguardLock;

	private LinearLayout bottomPanel = null;

	private boolean autoScrollEnabled = true;

	private boolean backFlag = false;

	private Timer pollTimer = null;

	private ReadReceiptTask pollTask = null;

	private boolean descOrderFlag = false;

	private boolean isMultiSelectMode = false;

	private OcuMenuView ocuMenuView;

	// 轻应用菜单点击处理
	class OcuMenuClickListener implements View.OnClickListener {

		private ConversationOcuMenu menu;

		OcuMenuClickListener(ConversationOcuMenu menu) {
			this.menu = menu;
		}

		@Override
		public void onClick(View view) {
			// menu_type 0 opens the submenu, 1 opens the menu URL, 2 sends a menu request, 3 fills
			// the input box. Other values are ignored.
			switch (menu.getMenu_type()) {
			case 0:
				((OcuMenuView) view).showSubMenu();
				break;
			case 1:
				openMenuUrl(menu);
				break;
			case 2:
				requestOcuMenu(menu);
				break;
			case 3:
				// 将菜单内容填入输入框
				if (menu.getContent() != null) {
					if (addIcon != null) {
						addIcon.performClick();
					}
					if (inputEditText != null) {
						// The text is cleared first, then the menu content is set with the cursor
						// at its end.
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

	public void updateInputState() {
		draftText = mConversation.getDraftText();

		// A non-empty draft forces text input mode, so the draft is shown in the edit box.
		if (draftText != null && !draftText.equals(""))
			isVoiceMode = true;

		if (isVoiceMode) {
			modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
			inputBar.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.GONE);
			if (draftText != null && !draftText.equals("")) {
				mConversation.setDraftText(draftText);
				bottomBarAltStub.setVisibility(View.GONE);
				bottomBarStub.setVisibility(View.VISIBLE);
				inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
				sendButton.setVisibility(View.VISIBLE);
				voiceButton.setVisibility(View.GONE);
				inputChanged = false;
				smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
				inputMode = INPUT_MODE_KEYPAD;
				facePanel.setVisibility(View.GONE);
				appPanel.setVisibility(View.GONE);
				bottomPanel.setVisibility(View.GONE);
				inputEditText.requestFocus();
				// The keyboard opens 300 ms later, on a Timer thread, after requestFocus.
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) inputEditText.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(inputEditText, 0);
					}
				}, 300);
				Log.i("ConversationActivity", "textContent");
			} else {
				if (inputChanged) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
					Log.i("ConversationActivity", "smile");
					inputChanged = true;
					smileButton.setBackgroundResource(R.drawable.mx_input_smile_blue);
					inputMode = INPUT_MODE_EMOJI;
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
				inputBar.setVisibility(View.VISIBLE);
				recordButton.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
			}
		}
	}

	private boolean exiting = false;

	@Override
	protected void onResume() {
		// This must be set before the listener and polling start, so incoming messages for this
		// conversation are recognised as current.
		AppSessionState.getInstance().setCurrentConversationId(mConversation.getConversation_id());

		MessageSendManager.getInstance().setListener(messageCallback);

		MXKit.MXChatNotificationListener notificationListener = MXKit.getInstance().getChatNotifyListener();
		if (notificationListener != null) {
			// 草稿会话不清除通知
			if (!mConversation.isDraft()) {
				notificationListener.dismissNotification(this, mConversation.getConversation_id());
				if (ocuInfo != null && ocuInfo.getOcuType() == ConversationOcuInfo.OCU_TYPE.BASIC) {
					// NOTE: ignore for menus
				} else {
					switchInputMode();
				}
				if (ocuInfo != null && ocuInfo.getOcuType() == ConversationOcuInfo.OCU_TYPE.ADVANCED) {
					if (null != ocuInfo.getOcuMenus() && ocuInfo.getOcuMenus().size() > 0) {

						updateInputState();
					}
				}
			}
		}

		// isLoading means messages are already loaded. The display is refreshed instead of loading
		// again, and the flag is then reset.
		if (isLoading == true) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// 首先通知视图数据源发生了变化！
					// 重新加载信息
					autoScrollEnabled = true;
					displayedMessages.clear();
					displayedMessages.addAll(messages);
					messageAdapter.notifyDataSetChanged();

					// 逆序时滚动到顶部，否则滚动到底部
					if (descOrderFlag) {
						scrollToTopDelayed(0);
						messageListView.setSelection(0);
					} else {
						scrollToBottomDelayed(0);
						// In ascending order, selecting size() jumps past the last row to the
						// bottom.
						messageListView.setSelection(displayedMessages.size());
					}
				}
			});
			isLoading = false;
		} else {
			loadInitialMessages();
		}

		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		startPolling();

		// A finished send ends multi-select mode, and the stored flag is reset to false.
		Boolean isSendEnd = isSendStateEnded();
		isMultiSelectMode = false;
		if (isSendEnd == true) {
			setMultiSelectMode(isMultiSelectMode, -1);
			saveSendState(false);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The current conversation id is cleared only when leaving for good. A plain pause keeps
		// it so this conversation stays current.
		if (exiting) {
			AppSessionState.getInstance().clearCurrentConversationId();
		}
		sensorManager.unregisterListener(this);
		// 停止播放语音文件
		AudioPlayer.getInstance().stopPlayback();

		// 停止录音，但是不触发发送消息的操作
		if (recording) {
			voiceRecorder.stopRecording();
			voiceRecorder.cancelRecording(true);
			recording = false;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// 需要保存草稿
		if (mConversation != null && inputEditText != null) {
			String currentDraft = "";

			// The saved draft is trimmed. An empty field stays "" rather than null.
			if (!TextUtils.isEmpty(inputEditText.getText())) {
				currentDraft = inputEditText.getText().toString().trim();
			}

			String localDraft = mConversation.getDraftText();
			if (!TextUtils.isEmpty(localDraft)) {
				// Writes only when the text differs. Clearing the field also overwrites an
				// existing draft with "".
				if (!localDraft.equals(currentDraft)) {
					// 草稿有变化时保存草稿
					mConversation.setDraftText(currentDraft);
					DBStoreHelper.getInstance(this).updateDraftText(mConversation);
					// 标记需要同步会话
					AppSessionState.getInstance().markInProgress();
				}
			} else {
				if (currentDraft.length() > 0) {
					// 没有已有草稿时保存新草稿
					mConversation.setDraftText(currentDraft);
					DBStoreHelper.getInstance(this).updateDraftText(mConversation);
					// 标记需要同步会话
					AppSessionState.getInstance().markInProgress();
				}
			}

			// 关闭键盘
			try {
				InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				// A second hide is tried only if the first reports that nothing was hidden.
				if (!imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0)) {
					imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		stopPolling();
	}

	private String saveThumbnail(Bitmap thumbnail) {
		// The millisecond timestamp keeps names unique across calls.
		String fileName = "thumbail_" + System.currentTimeMillis();

		File thumbnailFile = new File(MediaCacheUtil.getVideoThumbnailDirectory(), fileName);

		FileOutputStream fileOutputStream = null;
		try {
			thumbnailFile.createNewFile();
			fileOutputStream = new FileOutputStream(thumbnailFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// JPEG quality 30 keeps thumbnails small.
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 30, fileOutputStream);
		try {
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 缩略图图片转换结束
		thumbnail.recycle();
		return thumbnailFile.getAbsolutePath();
	}

	private void lockScreen() {
		keyguardLock.disableKeyguard();
		// The keyboard is hidden before the black overlay covers the screen.
		if (getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		blackPlaceHolder.setVisibility(View.VISIBLE);
	}

	private void unlockScreen() {
		// Every failure from reenableKeyguard is ignored, so the overlay is always hidden
		// afterwards.
		try {
			keyguardLock.reenableKeyguard();
		} catch (Exception ex) {

		} catch (Throwable t) {

		}
		blackPlaceHolder.setVisibility(View.GONE);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float range = event.values[0];
		if (!AudioPlayer.getInstance().isPlaying()) {
			// When nothing is playing, the screen is always restored, whatever the distance.
			unlockScreen();
		} else if (range >= proximitySensor.getMaximumRange()) {
			// 离开距离
			AudioPlayer.getInstance().setMuted(false);
			AudioPlayer.getInstance().play(AudioManager.STREAM_MUSIC, 0);
			unlockScreen();
		} else {
			// Near: the screen is blanked and playback moves to the voice-call stream. Any failure
			// is only logged.
			try {
				lockScreen();
				AudioPlayer.getInstance().setMuted(true);
				AudioPlayer.getInstance().play(AudioManager.STREAM_VOICE_CALL, 0);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Keys are prefixed with the package name.
		outState.putSerializable(getPackageName() + "." + CONVERSATION_OBJECT, mConversation);
		outState.putBoolean(getPackageName() + "." + CONVERSATION_BACK, backFlag);
		outState.putInt(getPackageName() + "." + CONVERSATION_UNREAD, unreadCount);
		super.onSaveInstanceState(outState);
	}

	private void refreshMessageList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayedMessages.clear();
				displayedMessages.addAll(messages);
				messageAdapter.notifyDataSetChanged();
			}
		});
	}

	private void sendMessage(ConversationMessage message) {
		// Update the message
		message.setMessageSendState(1);
		message.setConversation_id(mConversation.getConversation_id());

		// Update the message list
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayedMessages.clear();
				displayedMessages.addAll(messages);
				messageAdapter.notifyDataSetChanged();
			}
		});

		// Send the message
		// 发往服务器端。
		if (message.getMessage_type().equals("text_message")
				|| message.getMessage_type().equals("plugin_message")) {
			MessageSendManager.getInstance().sendMessage(this, mConversation, message, messageCallback);
		} else if (message.getMessage_type().equals("share_link")) {
			MessageSendManager.getInstance().sendQuickReply(this, mConversation, message, messageCallback);
		} else {
			if (message.getFile_id() > 0) {
				MessageSendManager.getInstance().dispatchMessage(this, mConversation, message, messageCallback);
			} else {
				if (message.getMessage_type().equals("voice_file")) {
					MessageSendManager.getInstance().sendFileMessage(this, mConversation, message, messageCallback);
				} else {
					MessageSendManager.getInstance().downloadFileMessage(this, mConversation, message);
				}
			}
		}
	}

	private void addMessageToList(ConversationMessage message) {
		// 向列表增加消息
		synchronized (messageLock) {
			if (descOrderFlag) {
				// In descending order new messages go to the front, and no placeholder is kept at
				// the end.
				messages.add(0, message);
			} else {
				if (messages.size() == 0) {
					messages.add(message);
					messages.add(createPlaceHolderMessage());
				} else if (messages.size() == 2) {
					messages.remove(1);
					messages.add(createPlaceHolderMessage());
				} else {
					// Inserts before the trailing placeholder. For example, [a, b, P] becomes [a,
					// b, m, P].
					messages.add(messages.size() - 1, message);
				}
			}

			MessageSendManager.getInstance().downloadFileMessage(this, mConversation, message);
		}
	}

	private void checkSizeAndSend(ConversationMessage message) {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only the Wi-Fi connection is checked. Mobile data counts as not connected.
		NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean isConnected = false;
		if (netInfo.isAvailable() && netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
			// it is connected
			isConnected = true;
		}
		String limitStr = StringResources.getStringByName(this, "mx_down_file_size_limit");
		// If the resource is empty, the limit is 0, so any non-empty file off Wi-Fi asks for
		// confirmation. A non-numeric value throws NumberFormatException.
		int fileLimitMax = 0;
		if (TextUtils.isEmpty(limitStr) == false) {
			fileLimitMax = Integer.parseInt(limitStr);
		}
		long totalSizeInByte = 0;
		List<UploadFile> files = message.getUploadFiles();
		// Files that no longer exist on disk add nothing to the total.
		for (UploadFile uf : files) {
			if (uf.getFile().exists()) {
				long tmp = uf.getFile().length();
				totalSizeInByte = totalSizeInByte + tmp;
			}
		}
		// 1 判断wifi的有无，有则直接发送
		if (!isConnected) {
			if (totalSizeInByte > fileLimitMax) {
				// Declining the dialog (null listener) leaves the message unsaved and unsent.
				UiHelper.showConfirmDialog(this, getString(R.string.mx_system_tip),
						getString(R.string.mx_file_to_server_no_wifi_confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								saveAndSendMessage(message);

							}
						}, null, true);
			} else {
				saveAndSendMessage(message);
			}
		} else {
			saveAndSendMessage(message);
		}
	}

	private void saveAndSendMessage(ConversationMessage message) {

		// 保存到数据库中
		DBStoreHelper storeHelper = DBStoreHelper.getInstance(this);
		// The database row comes first, so the message carries its id before it reaches the cache
		// and the list.
		int id = storeHelper.insertMessageRaw(message);
		message.setId(id);

		storeHelper.updateLastMessage(message, mConversation.getConversation_id(), currentUserID);

		updateConversationState(storeHelper);
		// 标记需要同步会话
		AppSessionState.getInstance().markInProgress();

		// 放入到缓存
		if (descOrderFlag) {
			MessageCache.getInstance().addMessageToFront(message);
		} else {
			MessageCache.getInstance().addMessageToEnd(message);
		}

		addMessageToList(message);
	}

	private void startPolling() {
		// Any earlier timer and task are cancelled first, so repeated onResume calls never stack
		// pollers.
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
		pollTask = new ReadReceiptTask();
		pollTimer = new Timer();
		// First run after 60 s, then every 60 s (60 * 1000 ms), until stopPolling in onPause.
		pollTimer.schedule(pollTask, 60 * 1000, 60 * 1000);
	}

	private void stopPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
	}

	/**
	 * 隐藏键盘和面板
	 */
	private void hideInputPanels() {

		// 隐藏额外面板
		if (facePanel != null && facePanel.getVisibility() == View.VISIBLE) {
			facePanel.setVisibility(View.GONE);
			appPanel.setVisibility(View.VISIBLE);
			bottomPanel.setVisibility(View.GONE);
		}

		// 隐藏键盘
		if (inputEditText != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 旋转的时候隐藏输入组件
		hideInputPanels();
		// 隐藏轻应用的子菜单
		if (ocuMenuView != null) {
			ocuMenuView.hideSubMenu();
		}
	}

	class ReadReceiptTask extends TimerTask {

		private ReadReceiptTask() {
		}

		@Override
		public void run() {
			if (messages != null && !messages.isEmpty()) {
				// 找到最后一条不是作为占位符号的消息
				int index = messages.size() - 2;
				if (index >= 0) {
					ConversationMessage msg = messages.get(index);
					// Only messages with a server id (> 0) and send state 0 are reported. Messages
					// still being sent are skipped.
					if (msg != null && msg.getMessage_id() > 0 && msg.getMessageSendState() == 0) {
						final int currentRead = msg.getMessage_id();
						if (lastReadMessageId != currentRead) {
							service.markConversationRead(currentRead, new ToastCallBack(ConversationActivity.this) {
								@Override
								public void success(Object result) {
									// Set only on success. A failed call is retried on the next
									// tick, and a successful one is not repeated for the same id.
									lastReadMessageId = currentRead;
								}
							});
						}
					}
				}
			}

		}
	}

	private int lastReadMessageId = -1;

	private boolean isLoading = false;

	private MessageSendManager.FileProgressListener messageCallback = null;

	private int unreadCount = 0;

	public class ChatPluginMessageSender implements MXChatPluginMessageSender {

		@Override
		public void sendSingleMessage(MXChatPluginMessge messge) {
			ConversationMessage message = createPluginMessage(messge.toJsonString());
			// 先插入数据库中
			final DBStoreHelper storeHelper = DBStoreHelper.getInstance(ConversationActivity.this);
			int id = storeHelper.insertMessageRaw(message);
			message.setId(id);

			// 更新本地缓存的lastmessage数据
			storeHelper.updateLastMessage(message, mConversation.getConversation_id(), currentUserID);
			updateConversationState(storeHelper);
			// 标记需要同步会话
			AppSessionState.getInstance().markInProgress();
			// 放入到缓存
			MessageCache.getInstance().addMessageToEnd(message);

			// The list change, UI refresh and send all run under messageLock. Plugin messages
			// always go to the end, whatever descOrderFlag is.
			synchronized (messageLock) {
				// 向列表增加消息
				if (messages.size() == 0) {
					messages.add(message);
					messages.add(createPlaceHolderMessage());
				} else if (messages.size() == 2) {
					messages.remove(1);
					messages.add(createPlaceHolderMessage());
				} else {
					messages.add(messages.size() - 1, message);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (messageAdapter != null) {
							// 首先通知视图数据源发生了变化！
							// 重新加载信息
							displayedMessages.clear();
							displayedMessages.addAll(messages);
							messageAdapter.notifyDataSetChanged();

							// 始终在添加新消息时滚动到底部
							scrollToBottomDelayed(0);
							messageListView.setSelection(displayedMessages.size());
						}
					}
				});
				// The input box is cleared after a plugin message is queued.
				inputEditText.setText("");
				MessageSendManager.getInstance().sendMessage(ConversationActivity.this, mConversation, message,
						messageCallback);
			}

		}

		@Override
		public void sendMultiMessage(List<MXChatPluginMessge> messages) {
			for (MXChatPluginMessge message : messages) {
				// Null entries are skipped. Each remaining message is stored and sent on its own,
				// in list order.
				if (null != message) {
					sendSingleMessage(message);
				}
			}
		}

	}

}
