/*
 * Shows a conversation's announcement and lets the conversation's creator publish a new one
 * through ConversationService. Intent extras pick the starting mode. With existing text, the field
 * is read-only and copyable by long press, and the edit button shows only when the current
 * identity id equals the creator id. With no text, the screen opens in editing mode and raises the
 * keyboard. Every button and back-key handler reads contentLocked. While it is false they confirm
 * before leaving and the right button publishes; while it is true they just finish and the right
 * button unlocks editing. A successful publish stores the returned message locally and returns the
 * new text.
 */
package com.welbefen.kit.internal.im;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.ConversationParser;
import com.welbefen.kit.Constants;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.widget.MXButton;
import com.welbefen.kit.ui.widget.MXVariableEditText;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

public class ConversationAnnounceActivity extends BaseActivity {

	private ImageButton leftButton;
	private MXButton rightButton;
	private MXButton cancelButton;
	private MXVariableTextView titleText;

	private MXVariableTextView bottomTipText;
	private MXVariableTextView ownerNameText;
	private MXVariableTextView updatedAtText;
	private MXVariableEditText contentEditText;
	private RelativeLayout adminInfoLayout;
	private ImageView avatarImage;

	private View dividerView;

	/**
	 * True while existing text is shown read-only. It is cleared when the right button switches to
	 * editing and is never set back to true.
	 */
	private boolean contentLocked = false;
	/**
	 * Filled from the "Conversation_name" extra. Null or empty means there is no announcement yet.
	 */
	private String mStrConversationAnnounce;
	private String mStrConversationUpdatedAt;
	/**
	 * Stays 0 when no user account is cached.
	 */
	private int currentUserId;
	/**
	 * Both ids fall back to -999 when the extras are absent.
	 */
	private int conversationId;
	private int creatorId;
	/**
	 * Created in onCreate before initView, so the publish handler always has a service.
	 */
	private ConversationService service = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_conversation_announce);
		service = new ConversationService();
		initView();
	}

	private void initView() {

		cancelButton = (MXButton) this.findViewById(R.id.btn_mx_system_title_cancel);
		rightButton = (MXButton) this.findViewById(R.id.title_right_button);
		leftButton = (ImageButton) this.findViewById(R.id.title_left_button);
		contentEditText = (MXVariableEditText) this.findViewById(R.id.et_mx_conversation_announce_content);
		titleText = (MXVariableTextView) this.findViewById(R.id.title_name);
		bottomTipText = (MXVariableTextView) this.findViewById(R.id.tv_mx_conversation_announce_bottom);
		ownerNameText = (MXVariableTextView) this.findViewById(R.id.tv_mx_conversation_announce_name);
		updatedAtText = (MXVariableTextView) this.findViewById(R.id.tv_mx_conversation_announce_updated_at);
		adminInfoLayout = (RelativeLayout) this.findViewById(R.id.rl_mx_conversation_announce_admin_info);
		avatarImage = (ImageView) this.findViewById(R.id.iv_mx_conversation_announce_avatar);
		dividerView = this.findViewById(R.id.view_divider);

		titleText.setText(R.string.mx_label_group_announce);
		rightButton.setVisibility(View.VISIBLE);

		// Listeners are installed before loadIntentData, so the text watcher already sees the
		// setText call that loads an existing announcement.
		setupListeners();
		loadIntentData();
	}

	private void loadIntentData() {
		conversationId = getIntent().getIntExtra("Conversation_id", -999);
		creatorId = getIntent().getIntExtra("Conversation_creator_id", -999);
		mStrConversationAnnounce = getIntent().getStringExtra("Conversation_name");
		mStrConversationUpdatedAt = getIntent().getStringExtra("Conversation_updated_at");

		// Any non-null, non-empty announcement starts the screen in locked viewing mode.
		if (mStrConversationAnnounce != null&& !"".equals(mStrConversationAnnounce)) {
			// 当群已有公告时
			contentLocked = true;
			contentEditText.setFocusable(false);
			contentEditText.setFocusableInTouchMode(false); // 触摸时也得不到焦点
			contentEditText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// Copies the full field text to the clipboard with an empty label.
					cmb.setPrimaryClip(ClipData.newPlainText("", contentEditText.getText()));
					Toast.makeText(ConversationAnnounceActivity.this, "已复制", Toast.LENGTH_LONG).show();
					return true;
				}
			});
			if (CacheManager.getInstance().getUserAccount() != null
					&& !"".equals(CacheManager.getInstance().getUserAccount())) {
				currentUserId = CacheManager.getInstance().getUserAccount().getCurrentIdentity()
						.getId();
			}
			// If no account is cached, currentUserId is 0. A creator id of -999 from a missing
			// extra then differs from it, so the edit button is hidden.
			if (creatorId != currentUserId) {
				// 当前用户不是该群创建者
				rightButton.setVisibility(View.GONE);
				bottomTipText.setVisibility(View.VISIBLE);
			} else {
				// 当前用户是该群创建者
				rightButton.setEnabled(true);
				rightButton.setTextColor(getResources().getColor(R.color.mx_white));
				rightButton.setText(R.string.mx_conversation_announce_edit);
				bottomTipText.setVisibility(View.GONE);
			}
			// Setting the text fires the watcher. Its beforeTextChanged makes the field focusable
			// again, though focus in touch mode stays off, and its onTextChanged enables the right
			// button for non-blank text.
			contentEditText.setText(mStrConversationAnnounce);

			adminInfoLayout.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			dividerView.setVisibility(View.VISIBLE);
		} else {
			// 当群没有公告时
			contentLocked = false;
			// The publish button starts disabled and grey until the watcher sees non-blank text.
			rightButton.setEnabled(false);
			rightButton.setTextColor(getResources().getColor(R.color.mx_dark_gray));
			rightButton.setText(R.string.mx_tip_complete);
			cancelButton.setText(R.string.mx_cancel);
			adminInfoLayout.setVisibility(View.GONE);
			leftButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			bottomTipText.setVisibility(View.GONE);

			// The keyboard is requested 200 ms later, after onCreate has returned.
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(contentEditText, InputMethodManager.SHOW_FORCED);
				}
			}, 200);
		}
		// The date, creator name and avatar are filled in both modes, although the admin info
		// block is only visible in locked mode.
		updatedAtText.setText(mStrConversationUpdatedAt);
		// The creator is looked up by creatorId. A null result leaves the name blank and shows the
		// default avatar.
		CachePerson person = PersonCache.getInstance().getPerson(ConversationAnnounceActivity.this, creatorId);

		if (person != null) {
			ownerNameText.setText(person.getName());
		}
		if (person != null && person.getAvatar_url() != null && !"".equals(person.getAvatar_url()))
			ImageLoader.getInstance().displayImage(person.getAvatar_url(), avatarImage,
					MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
		else {
			avatarImage.setImageResource(R.drawable.mx_default_icon_avatar);
		}
	}

	private void setupListeners() {

		contentEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				contentEditText.setFocusable(true);
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button is only ever enabled here, so clearing the text back to blank leaves
				// it enabled.
				if (s.toString().trim().length() != 0) {
					rightButton.setEnabled(true);
					rightButton.setTextColor(getResources().getColor(R.color.mx_white));
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// The cancel button is only made visible in empty mode. It always asks before leaving.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConversationAnnounceActivity.this);
				builder.setMessage(R.string.mx_conversation_announce_edit_exit);
				builder.setPositiveButton(R.string.mx_quit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						ConversationAnnounceActivity.this.finish();
					}
				});
				builder.setNegativeButton(R.string.mx_conversation_announce_edit_continue,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When unlocked, the button asks for confirmation and then publishes. When locked,
				// it switches the field into editing.
				if (!contentLocked) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ConversationAnnounceActivity.this);
					builder.setMessage(R.string.mx_conversation_announce_publish_detail);
					builder.setPositiveButton(R.string.mx_conversation_announce_publish, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int arg1) {
									// Sends the field's current text. ToastCallBack is built with
									// the warning title and in-progress strings, which it shows
									// while the request runs.
									service.setAnnounce(conversationId,contentEditText.getText().toString(), new ToastCallBack(ConversationAnnounceActivity.this, true, getString(R.string.mx_warning_dialog_title),getString(R.string.mx_warning_dialog_in_progress)) {
													@Override
													public void success(Object obj) {
														super.success(obj);
														// The response is cast to a fastjson JSONObject and
														// parsed into a ConversationMessage.
														JSONObject rawJson = (JSONObject) obj;
														
														ConversationMessage message = new ConversationParser().parseConversationMessage(rawJson);
														// Only a non-null parsed message is saved to the
														// database, set as the conversation's last message
														// and appended to MessageCache.
														if(message!=null && !"".equals(message)){
															DBStoreHelper.getInstance(ConversationAnnounceActivity.this).insertMessage(message, CacheManager.getInstance().getUserAccount().getAccount_id(), false);
															DBStoreHelper.getInstance(mContext).updateLastMessage(message,conversationId, message.getCurrent_user_id());
															MessageCache.getInstance().addMessageToEnd(message);
														}
														// The new text is returned under
														// "Conversation_announce" whether or not a message
														// was parsed.
														Intent intent = new Intent();
														intent.putExtra("Conversation_announce",contentEditText.getText().toString());
														ConversationAnnounceActivity.this.setResult(RESULT_OK, intent);
														ConversationAnnounceActivity.this.finish();
													}

													@Override
													public void failure(MXError error) {
														super.failure(error);
													}
												});
										// The confirmation closes right after the request is sent,
										// without waiting for its callback.
										dialog.dismiss();
									}
								});
					builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else {
					// After this, the left button and the back key ask before leaving, and the
					// next tap on this button publishes.
					contentLocked = false;
					contentEditText.setEnabled(true);
					contentEditText.setFocusable(true);
					contentEditText.setFocusableInTouchMode(true);
					// Puts the cursor at the end of the existing text before focusing the field.
					contentEditText.setSelection(contentEditText.getText().length());
					contentEditText.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Toggles the keyboard with no show flags. The field was just made focusable so
					// it can take the input.
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					rightButton.setText(R.string.mx_tip_complete);
				}
			}
		});

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The same check as the back key: unsaved editing asks for confirmation, while
				// read-only viewing finishes at once.
				if (!contentLocked) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ConversationAnnounceActivity.this);
					builder.setMessage(R.string.mx_conversation_announce_edit_exit);
					builder.setPositiveButton(R.string.mx_quit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							ConversationAnnounceActivity.this.finish();
						}
					});
					builder.setNegativeButton(R.string.mx_conversation_announce_edit_continue,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					ConversationAnnounceActivity.this.finish();
				}
			}
		});
	}

	/**
	 * 点击返回键时的处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back mirrors the left button. Returning true consumes the key, so the default finish
		// does not also run.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!contentLocked) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConversationAnnounceActivity.this);
				builder.setMessage(R.string.mx_conversation_announce_edit_exit);
				builder.setPositiveButton(R.string.mx_quit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						ConversationAnnounceActivity.this.finish();
					}
				});
				builder.setNegativeButton(R.string.mx_conversation_announce_edit_continue,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else {
				ConversationAnnounceActivity.this.finish();
			}
			return true;
		default:
			// All other keys get the default handling.
			return super.onKeyDown(keyCode, event);
		}
	}

}
