package com.welbefen.kit.internal.im;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.MessageListAdapter2;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.ConversationListView;
import com.welbefen.kit.MessageSendManager;
import com.welbefen.kit.VoiceRecorder;
import com.welbefen.kit.MediaCacheUtil;
import com.welbefen.kit.EmojiFormatter;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.widget.OcuMenuView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class ConversationActivity extends BaseActivity implements SensorEventListener {

	/**
	 * This field is static, so every instance shares it, and the most recent initInputViews call
	 * sets it.
	 */
	private static int conversationType = -1;
	private Button recordButton = null;
	private Dialog progressDialog;
	private String pendingFilePath = null;
	private Handler chatHandler = null;
	private RelativeLayout cancelLayout = null;
	private RelativeLayout recordCancelLayout = null;
	private FrameLayout facePanel = null;
	private LinearLayout appPanel = null;
	private ImageButton modeSwitchButton = null;
	private ImageButton voiceButton = null;
	private boolean isAttachMode = false;
	private ImageButton smileButton = null;
	private boolean inputChanged = false;
	private int inputMode = 1;
	private LinearLayout inputBar = null;
	private ConversationEditText inputEditText = null;
	private Button sendButton = null;
	private ConversationListView messageListView = null;
	private VoiceRecorder voiceRecorder = null;
	private boolean isVoiceMode = true;
	private int currentUserID = -999;
	private final Object messageLock = new Object();
	private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
	private List<ConversationMessage> displayedMessages = new ArrayList<ConversationMessage>();
	private MessageListAdapter2 messageAdapter;
	private Conversation mConversation;
	private List<ContactPeople> orgPeople = null;
	private boolean recording = false;
	private LinearLayout bottomPanel = null;
	private MessageSendManager.FileProgressListener messageCallback = null;
	/**
	 * When true, messages are kept newest-first and the list is scrolled to the top after changes.
	 */
	private boolean descOrderFlag = false;
	/**
	 * Set to the time of the last tap on send, even when the input is empty.
	 */
	private long lastSendTime;
	

	/**
	 * Reports the newest received-and-sent message as read. It runs on the timer's thread, not the
	 * UI thread.
	 */
	class ReadReceiptTask extends TimerTask {

		private ReadReceiptTask() {
		}

		@Override
		public void run() {

			if (messages == null || messages.isEmpty()) {
				return;
			}

			// Position of the second-to-last message
			int location = messages.size() - 2;

			if (location >= 0) {
				// Only sent messages that already have a server id are reported
				ConversationMessage lastMsg = messages.get(location);

				if (lastMsg == null || lastMsg.getMessage_id() <= 0 || lastMsg.getMessageSendState() != 0) {
					return;
				}

				// Report each message id as read only once
				final int message_id = lastMsg.getMessage_id();

				// lastReadMessageId is set only in the success callback, so a failed call is
				// retried on the next run of this task.
				if (lastReadMessageId != message_id) {

					service.markMessageRead(message_id, new ToastCallBack(ConversationActivity.this) {

						// 成功
						@Override
						public void success(Object result) {

							lastReadMessageId = message_id;

						}

					});

				}

			}

		}

	}
	
	
	/**
	 * Dispatches an OCU menu tap according to its menu type.
	 */
	class OcuMenuClickListener implements View.OnClickListener {

		private ConversationOcuMenu menu;

		OcuMenuClickListener(ConversationOcuMenu menu) {
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {
			// Menu types: 0 opens the sub-menu, 1 opens the menu URL, 2 sends a menu request, 3
			// puts the menu content into the input. Any other type is ignored.
			switch (menu.getMenu_type()) {
			case 0:
				((OcuMenuView) v).showSubMenu();
				break;

			case 1:
				openMenuUrl(menu);
				break;

			case 2:
				requestOcuMenu(menu);
				break;

			case 3:
				if (menu.getContent() != null) {
					if (addIcon != null) {
						addIcon.performClick();
					}
					if (inputEditText != null) {
						// Text is set only when the menu has content, and the cursor is then
						// placed after it.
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

	private void initInputViews() {

		modeSwitchButton = (ImageButton) findViewById(R.id.message_mode_switch_btn);
		if (isVoiceMode) {
			modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
		} else {
			modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_keyboard_btn);
		}
		inputBar = (LinearLayout) findViewById(R.id.text_panel);
		// The input bar background is drawn at an alpha of 100 out of 255.
		inputBar.getBackground().setAlpha(100);
		inputEditText = (ConversationEditText) findViewById(R.id.message_content_et);

		// A saved draft is restored with its emoji rendered.
		if (mConversation.getDraftText() != null && !"".equals(mConversation.getDraftText())) {

			EmojiFormatter formatter = EmojiFormatter.getInstance(this);
			inputEditText.getEditableText().append(formatter.formatEmoji(this, new SpannableStringBuilder(mConversation.getDraftText())));
		}

		sendButton = (Button) findViewById(R.id.message_send_btn);
		// These listeners use voiceButton, smileButton and recordButton, which are assigned later
		// in this method. That works only because clicks arrive after initInputViews returns.
		modeSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isAttachMode = false;
				inputChanged = false;
				smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
				inputMode = 1;
				inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
				if (inputEditText.getText().toString().trim().equals("")
						|| inputEditText.getText().toString().trim() == "") {
					sendButton.setVisibility(View.GONE);
					voiceButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					voiceButton.setVisibility(View.GONE);
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
				}
				if (facePanel.getVisibility() == View.VISIBLE) {
					facePanel.setVisibility(View.GONE);
					appPanel.setVisibility(View.VISIBLE);
					bottomPanel.setVisibility(View.GONE);
				}
				// When isVoiceMode is true here, the text bar and keyboard are shown. When it is
				// false, the record button replaces them.
				isVoiceMode = !isVoiceMode;
				if (isVoiceMode) {
					inputEditText.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
				} else {
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_keyboard_btn);
					inputBar.setVisibility(View.GONE);
					voiceButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
					recordButton.setVisibility(View.VISIBLE);
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
				}
				// Scrolling goes to the newest end: the top when descOrderFlag is set, the bottom
				// otherwise.
				if (descOrderFlag) {
					scrollToTopDelayed((long) 300);
				} else {
					scrollToBottomDelayed((long) 300);
				}
			}
		});
		voiceButton = (ImageButton) findViewById(R.id.message_attach_btn);
		voiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isAttachMode = true;
				smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
				inputChanged = false;
				inputMode = 1;
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
				if (facePanel.getVisibility() == View.GONE) {
					facePanel.setVisibility(View.VISIBLE);
					appPanel.setVisibility(View.VISIBLE);
					bottomPanel.setVisibility(View.GONE);
				} else {
					appPanel.setVisibility(View.VISIBLE);
					bottomPanel.setVisibility(View.GONE);
				}

				if (!isVoiceMode) {
					isVoiceMode = !isVoiceMode;

					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
				}
				if (descOrderFlag) {
					scrollToTopDelayed((long) 300);
				} else {
					scrollToBottomDelayed((long) 300);
				}
			}
		});

		smileButton = (ImageButton) findViewById(R.id.message_smile_btn);
		smileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isAttachMode = false;
				if (inputMode == 1) {
					inputEditText.requestFocus();
					inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
					inputChanged = true;
					smileButton.setBackgroundResource(R.drawable.mx_input_smile_blue);
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);

					if (facePanel.getVisibility() == View.GONE) {
						facePanel.setVisibility(View.VISIBLE);
						appPanel.setVisibility(View.GONE);
						bottomPanel.setVisibility(View.VISIBLE);

					} else {
						appPanel.setVisibility(View.GONE);
						bottomPanel.setVisibility(View.VISIBLE);

					}
					if (descOrderFlag) {
						scrollToTopDelayed((long) 300);
					} else {
						scrollToBottomDelayed((long) 300);
					}
				} else {
					inputEditText.requestFocus();
					inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
					inputChanged = false;
					smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
					if (facePanel.getVisibility() == View.VISIBLE) {
						facePanel.setVisibility(View.GONE);

						appPanel.setVisibility(View.GONE);
						bottomPanel.setVisibility(View.GONE);

					} else {
						appPanel.setVisibility(View.GONE);
						bottomPanel.setVisibility(View.GONE);
					}
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
					if (descOrderFlag) {
						scrollToTopDelayed((long) 300);
					} else {
						scrollToBottomDelayed((long) 300);
					}
				}
				// This toggles between 1 and 0: 1 becomes 2 % 2 = 0, and 0 becomes 1. The other
				// handlers reset it to 1, so the next smile tap opens the face panel again.
				inputMode = (++inputMode) % 2;
			}
		});
		inputEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
				smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
				inputChanged = false;
				inputMode = 1;
				if (inputEditText.getText().toString().trim().equals("")
						|| inputEditText.getText().toString().trim() == "") {
					sendButton.setVisibility(View.GONE);
					voiceButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					voiceButton.setVisibility(View.GONE);
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (facePanel != null) {
						if (facePanel.getVisibility() == View.VISIBLE) {
							facePanel.setVisibility(View.GONE);
							appPanel.setVisibility(View.VISIBLE);
							bottomPanel.setVisibility(View.GONE);

						}
					}
					if (descOrderFlag) {
						scrollToTopDelayed((long) 300);
					} else {
						scrollToBottomDelayed((long) 300);
					}
					break;
				default:
					break;
				}
				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
				inputChanged = false;
				inputMode = 1;
				if (inputEditText.getText().toString().trim().equals("")
						|| inputEditText.getText().toString().trim() == "") {
					sendButton.setVisibility(View.GONE);
					voiceButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					voiceButton.setVisibility(View.GONE);
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
					inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
				}

				// Typing "@" in a group conversation opens the person picker
				try {
					if (mConversation != null) {
						if (mConversation.isMultiUser()) {
							// A nonzero before means text was replaced or deleted, so the picker
							// opens only on a single typed character.
							if (before > 0) {
								return;
							}
							if (s.toString().trim().length() != 0) {
								if (count == 1) {

									String atStr = s.toString().trim();
									// When the whole trimmed text is just "@", the picker opens
									// without an insertion index.
									if (atStr.length() == 1) {
										if ("@".equals(atStr)) {
											Intent intent = new Intent(ConversationActivity.this,
													ConversationAtPersonActivity.class);

											intent.putExtra(
													"contact_peoples",
													(Serializable) orgPeople);
											startActivityForResult(intent, 9991);
											InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
										}
									} else {
										if (start < atStr.length()) {
											String beforClick = new String(new char[] { atStr.charAt(start) });
											// The "@" must follow a character accepted by
											// isValidLoginName. If start is 0, substring throws,
											// the catch absorbs it, and no picker opens.
											if ("@".equals(beforClick)
													&& StringUtils.isValidLoginName(atStr.substring(
															start - 1, start))) {
												Intent intent = new Intent(ConversationActivity.this,
														ConversationAtPersonActivity.class);
												intent.putExtra(
														"contact_peoples",
														(Serializable) orgPeople);
												// The picker gets the position of the typed "@", and
												// 9991 identifies its result.
												intent.putExtra("contact_at_index", start);
												startActivityForResult(intent, 9991);
												InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
												inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
											}
										}

									}

								}

							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The bar turns black only while the text is empty before the change, and blue
				// once it has content.
				if (inputEditText.getText().toString().trim().equals("")
						|| inputEditText.getText().toString().trim() == "") {
					sendButton.setVisibility(View.GONE);
					voiceButton.setVisibility(View.VISIBLE);
					inputBar.setBackgroundResource(R.drawable.mx_input_line_black);
				} else {
					inputEditText.requestFocus();
					inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
					sendButton.setVisibility(View.VISIBLE);
					voiceButton.setVisibility(View.GONE);
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBStoreHelper helper;
				lastSendTime = System.currentTimeMillis();
				isAttachMode = false;
				// Whitespace-only input is rejected, but the untrimmed text is what gets sent.
				if (inputEditText.getText().toString().trim().length() == 0) {
					UiHelper.showToastRes(ConversationActivity.this, R.string.mx_send_empty_alert, Toast.LENGTH_SHORT);
					return;
				}
				ConversationMessage message = createTextMessage(inputEditText.getText().toString());
				helper = DBStoreHelper.getInstance(ConversationActivity.this);
				// The database row id is set on the message before the same object goes into the
				// cache, the list and the sender.
				int message_primary_id = helper.insertMessageRaw(message);
				message.setId(message_primary_id);
				helper.updateLastMessage(message, mConversation.getConversation_id(), currentUserID);
				updateConversationState(helper);
				AppSessionState.getInstance().markInProgress();
				if (descOrderFlag) {
					MessageCache.getInstance().addMessageToFront(message);
				} else {
					MessageCache.getInstance().addMessageToEnd(message);
				}
				synchronized (messageLock) {
					if (descOrderFlag) {
						messages.add(0, message);
					} else {
						// In ascending order, messages always ends with a placeholder entry, and
						// new messages go just before it. For example, [a, b, P] becomes [a, b,
						// new, P]. An empty list gets the message plus a fresh placeholder. With
						// two entries, the old placeholder at index 1 is replaced by the message
						// and a new placeholder.
						if (messages.size() == 0) {
							messages.add(message);
							messages.add(createPlaceHolderMessage());
						} else {
							if (messages.size() == 2) {
								messages.remove(1);
								messages.add(message);
								messages.add(createPlaceHolderMessage());
							} else {
								messages.add(messages.size() - 1, message);
							}
						}

					}

					// The adapter only ever sees displayedMessages, which is refilled from
					// messages on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (messageAdapter != null) {
								displayedMessages.clear();
								displayedMessages.addAll(messages);
								messageAdapter.notifyDataSetChanged();// 界面显示更新adapter
								// In descending order the newest message sits at index 0, so the
								// view scrolls to the top instead of the bottom.
								if (descOrderFlag) {
									scrollToTopDelayed(0);
									messageListView.setSelection(0);
								} else {
									scrollToBottomDelayed(0);
									messageListView.setSelection(displayedMessages.size());
								}

							}

						}
					});
					// Clearing the text fires the text watcher, which hides the send button and
					// shows voiceButton again.
					inputEditText.setText("");// 清空文本输入框
					MessageSendManager.getInstance().sendMessage(ConversationActivity.this, mConversation, message,
							messageCallback);

				}
			}
		});
		// Recorded voice files go into the voice cache directory, and the trailing separator lets
		// a file name be appended directly.
		pendingFilePath = MediaCacheUtil.getVoiceDirectory() + File.separator;

		chatHandler = new AmplitudeHandler();
		voiceRecorder = new VoiceRecorder(this, new VoiceRecorder.RecordFinishListener() {
			@Override
			public void onRecordFinished(String path) {

				Log.i("RECORD!!!", "finished!!!!!!!!!! save to " + path);

				ConversationMessage message = createVoiceMessage(path);
				DBStoreHelper helper = DBStoreHelper.getInstance(ConversationActivity.this);
				int message_primary_id = helper.insertMessageRaw(message);
				message.setId(message_primary_id);
				helper.updateLastMessage(message, mConversation.getConversation_id(), currentUserID);

				updateConversationState(helper);
				AppSessionState.getInstance().markInProgress();
				if (descOrderFlag) {
					MessageCache.getInstance().addMessageToFront(message);
				} else {
					MessageCache.getInstance().addMessageToEnd(message);
				}
				synchronized (messageLock) {
					if (descOrderFlag) {
						messages.add(0, message);
					} else {
						if (messages.size() == 0) {
							messages.add(message);
							messages.add(createPlaceHolderMessage());
						} else {
							if (messages.size() == 2) {
								messages.remove(1);
								messages.add(message);
								messages.add(createPlaceHolderMessage());
							} else {
								messages.add(messages.size() - 1, message);
							}
						}

					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							displayedMessages.clear();
							displayedMessages.addAll(messages);
							messageAdapter.notifyDataSetChanged();// 界面显示更新adapter
							if (descOrderFlag) {
								scrollToTopDelayed(0);
								messageListView.setSelection(0);
							} else {
								scrollToBottomDelayed(0);
								messageListView.setSelection(displayedMessages.size());
							}

						}
					});
					MessageSendManager.getInstance().sendMessage(ConversationActivity.this, mConversation, message,
							messageCallback);

				}
			}
		}, chatHandler);
		recordButton = (Button) findViewById(R.id.voice_record_bt);
		recordButton.setOnTouchListener(new View.OnTouchListener() {
			private Rect rect;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (facePanel != null) {
					if (facePanel.getVisibility() == View.VISIBLE) {
						facePanel.setVisibility(View.GONE);
						appPanel.setVisibility(View.VISIBLE);
						bottomPanel.setVisibility(View.GONE);
						isAttachMode = false;
					}
				}
				// Recording is only possible once pendingFilePath has been set further down in
				// initInputViews.
				if (pendingFilePath == null)
					return false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// Orientation stays locked while the button is held, and setScreenOrientation
					// restores it on release.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
					// The rect is in parent coordinates, while event coordinates are relative to
					// the button. Adding v.getLeft() and v.getTop() puts both in the same space
					// for the contains checks below.
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					showVoiceRecordHint();
					if (descOrderFlag) {
						scrollToTopDelayed((long) 300);
					} else {
						scrollToBottomDelayed((long) 300);
					}
					break;
				case MotionEvent.ACTION_UP:
					// Releasing outside the button's bounds cancels the recording. Releasing
					// inside finishes it, which hands the file to onRecordFinished.
					if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {

						if (recording) {
							voiceRecorder.stopRecording();
							voiceRecorder.cancelRecording(true);
							recording = false;
						}
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} else {
						if (recording) {
							voiceRecorder.stopRecording();
							voiceRecorder.finishRecording();
							recording = false;
						}
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

					}
					setScreenOrientation();
					break;
				case MotionEvent.ACTION_MOVE:
					if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
						if (cancelLayout != null) {
							cancelLayout.setVisibility(View.GONE);
						}
						if (recordCancelLayout != null) {
							recordCancelLayout.setVisibility(View.VISIBLE);
						}

					} else {
						if (cancelLayout != null) {
							cancelLayout.setVisibility(View.VISIBLE);
						}
						if (recordCancelLayout != null) {
							recordCancelLayout.setVisibility(View.GONE);
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (recording) {
						voiceRecorder.stopRecording();
						voiceRecorder.cancelRecording(false);
						recording = false;
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					break;
				default:
					break;
				}
				// Returning true consumes the touch so this listener keeps receiving MOVE and UP
				// for the same gesture.
				return true;
			}
		});// 录制语音
		// Panel order is fixed: image, video and file come first, then plugins shown in the
		// footer, then apps matching this conversation type.
		List<ConversationMenuInfo> menuList = new ArrayList<ConversationMenuInfo>();
		// *************获取插件拓展菜单**********
		menuList.add(new ConversationMenuInfo(R.drawable.mx_icon_panel_image_normal));
		menuList.add(new ConversationMenuInfo(R.drawable.mx_icon_panel_video_normal));
		menuList.add(new ConversationMenuInfo(R.drawable.mx_icon_panel_file_normal));
		Map<String, MXChatPlugin> chatPlugins = MXUIEngine.getInstance().getChatManager().getChatPlugins();
		if (chatPlugins != null && !chatPlugins.isEmpty()) {
			for (Map.Entry<String, MXChatPlugin> chatPluginEntry : chatPlugins.entrySet()) {
				MXChatPlugin chatPlugin = chatPluginEntry.getValue();
				if (chatPlugin.isShowInIMFooter()) {
					ConversationMenuInfo menuInfo = new ConversationMenuInfo();
					String name = chatPlugin.getName();
					// An empty plugin name falls back to its string resource. If that id is 0, the
					// name stays null or empty.
					if (name == null || "".equals(name)) {
						if (chatPlugin.getNameResStringID() != 0) {
							name = getString(chatPlugin.getNameResStringID());
						}
					}
					menuInfo.setName(name);
					menuInfo.setResId(chatPlugin.getDrawableResID());
					menuInfo.setType(chatPlugin.getKey());
					menuList.add(menuInfo);
				}
			}
		}

		List<ConversationMenuInfo> apps = MXUIEngine.getInstance().getChatManager().getConversationMenuInfoList(this);

		// Bit flags matched against each app's show_in_flipper mask
		if (mConversation.isOCUConversation()) {
			conversationType = 4;
		} else {
			if (mConversation.isMultiUser()) {
				conversationType = 1;
			} else {
				conversationType = 2;
			}
		}

		for (ConversationMenuInfo menuInfo : apps) {
			int show_in_flipper = menuInfo.getAppInfo().getShow_in_flipper();
			// conversationType is one bit and show_in_flipper is a mask, so an app appears only
			// when its mask contains that bit. For example, a mask of 3 shows the app in group (1)
			// and one-to-one (2) conversations but not OCU ones (4).
			if (conversationType == (conversationType & show_in_flipper)) {
				menuList.add(menuInfo);
			}
		}
		initAppPanel(menuList);
		initSmileyPanel();

	}

}
