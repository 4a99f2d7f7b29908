package com.welbefen.kit.internal.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.welbefen.kit.CollectionApi;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppChooserAdapter;
import com.welbefen.kit.AppDataManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.MessageDeduplicator;
import com.welbefen.kit.MessageListAdapter2;
import com.welbefen.kit.MessageSendManager;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.view.ConversationListView;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.widget.MXButton;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConversationActivity extends BaseActivity implements
		SensorEventListener {
	    private ViewStub bottomBarStub = null;
    private ViewStub bottomBarAltStub = null;
    private ImageButton backButton = null;
    private MXButton cancelForwardButton = null;
    private MXButton forwardDoneButton = null;
    private ImageButton addButton = null;
    private ImageButton cameraButton = null;
    private ImageButton fileButton = null;
    private ConversationListView messageListView = null;
    private int currentUserID = -999;
    private final Object messageLock = new Object();
    private List<ConversationMessage> messages = new ArrayList<>();
    private List<ConversationMessage> displayedMessages = new ArrayList<>();
    private MessageListAdapter2 messageAdapter;
    private Conversation mConversation;
    private boolean isLoading = false;
    private boolean hasMoreMessages = true;
    private boolean descOrderFlag = false;
    private int unreadCount = 0;
    private int offset = 0;
    private boolean isMultiSelectMode = false;
    private ViewStub multiChoicePopStub;
    private LinearLayout unreadContainer;
    private int lastPosition = -9999;

	
	protected void updateUnreadBar() {
		Handler handler = new Handler(getMainLooper());

		handler.post(new Runnable() {

			@Override
			public void run() {
				if (unreadCount > 10) {
					unreadContainer.setVisibility(View.VISIBLE);

					MXVariableTextView textView = (MXVariableTextView) findViewById(R.id.unread_message_btn_descript);
					textView.setText(getString(R.string.mx_btn_chat_unread,
							unreadCount));
				} else
					unreadContainer.setVisibility(View.GONE);

				unreadContainer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 加载更多消息
						Log.i("unread", "unReadMessageCount:" + offset);
						int unReadMessageCount = offset;
						Log.i("unread", "offset:" + unReadMessageCount);
						if (unReadMessageCount > 0) {
							List<ConversationMessage> result = DBStoreHelper
									.getInstance(ConversationActivity.this)
									.getMessagesPage(
											mConversation.getConversation_id(),
											currentUserID,
											descOrderFlag ? messages.size()
													: messages.size()
															- 1,
											unReadMessageCount);

							Log.i("unread", "result.size():" + result.size());

							MessageCache.getInstance().prependMessages(result);

							synchronized (messageLock) {
								messages.clear();
								List<ConversationMessage> msgs = MessageCache
										.getInstance().getMessages(
												mConversation
														.getConversation_id());
								if (msgs != null && !msgs.isEmpty()) {
									messages.addAll(msgs);
									if (!descOrderFlag) {
										// 追加一个占位消息
										if (messages.size() == 1) {
											ConversationMessage ph = createBigPlaceHolderMessage();
											messages.add(ph);
										} else {
											ConversationMessage ph = createPlaceHolderMessage();
											messages.add(ph);
										}
									}
								}
								runOnUiThread(new Runnable() {
									public void run() {
										if (messages != null
												&& !messages.isEmpty()) {
											messages.get(0)
													.setNewMessageIconShown(
															true);
											lastPosition = messages.get(0)
													.getMessage_id();
										}
										displayedMessages.clear();
										displayedMessages.addAll(messages);
										messageAdapter.notifyDataSetChanged();
										isLoading = false;

										smoothScrollToTopDelayed(300L);
										unreadContainer
												.setVisibility(View.GONE);
									}
								});
							}
						} else if (unReadMessageCount == 0) {
							if (displayedMessages != null
									&& !displayedMessages.isEmpty()) {
								displayedMessages.get(0).setNewMessageIconShown(
										true);
								lastPosition = messages.get(0)
										.getMessage_id();
								messageAdapter.notifyDataSetChanged();
								unreadContainer.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		});

	}
	private boolean isNearBottom() {
        if (messageListView.getLastVisiblePosition() == (displayedMessages.size() - 3))
            return true;
        return false;
    }
	
	private CharSequence[] buildMenuItems(ConversationMessage message, String[] unshowMenus) {
		List<String> menuItems = new ArrayList<String>();
		List<String> unshowItems = new ArrayList<String>();
		if(unshowMenus != null)
		unshowItems.addAll(Arrays.asList(unshowMenus));
		if (MXUIEngine.getInstance().getChatManager().isAllowCopyMessageEnabled())
			menuItems.add(getResources().getString(R.string.mx_ask_copy_conversation_message));

		menuItems.add(getResources().getString(R.string.mx_ask_forward_conversation_message));
		menuItems.add(getResources().getString(R.string.mx_ask_delete_conversation_message));
		menuItems.add(getResources().getString(R.string.mx_ask_collection_conversation_message));
		menuItems.add(getResources().getString(R.string.mx_ask_cancel_conversation_message));
		menuItems.add(getResources().getString(R.string.mx_ask_more_conversation_message));

		menuItems.removeAll(unshowItems);
		CharSequence[] items = new CharSequence[menuItems.size()];
		for (int i = 0; i < menuItems.size(); i ++)
			items[i] = menuItems.get(i);

		return items;
	}

	private void onMenuItemSelected(final DialogInterface dialog, CharSequence itemTitle, final ConversationMessage message, final int position) {

		if (itemTitle.equals(getResources().getString(R.string.mx_ask_delete_conversation_message))) {
			deleteMessage(message, currentUserID);
		} else if (itemTitle.equals(getResources().getString(R.string.mx_ask_copy_conversation_message))) {
			copyMessage(message);
		} else if (itemTitle.equals(getResources().getString(R.string.mx_ask_forward_conversation_message))) {
			forwardMessage(message);
		} else if (itemTitle.equals(getResources().getString(R.string.mx_ask_collection_conversation_message))) {
			collectMessage(message);
		} else if (itemTitle.equals(getResources().getString(R.string.mx_ask_cancel_conversation_message))) {
			revokeMessage(message);
		} else {
			enterMultiSelectMode(position);
		}

		dialog.dismiss();
	}

	private void deleteMessage(ConversationMessage message, int currentUserID) {
		DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(this);
		List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
		messages.add(message);
		dbStoreHelper.deleteMessages(messages, currentUserID);
		ConversationMessage latestMessage = dbStoreHelper.getLatestMessage(message.getConversation_id(), currentUserID);
		dbStoreHelper.updateLastMessage(latestMessage, message.getConversation_id(), currentUserID);
		MessageCache.getInstance().removeMessage(message);
		MessageSendManager.getInstance().retryMessage(message);
		loadInitialMessages();
		CacheManager.getInstance().triggerRefreshUnfinishedChats();
	}

	private void copyMessage(ConversationMessage message) {
		ClipboardManager cm = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE);
		cm.setText(StringUtils.linkToPlainText(message.getBody_text()));
		UiHelper.showToast(this, getString(
				R.string.mx_toast_have_copy_to_clipboard), 0);
		
	}

	private void forwardMessage(ConversationMessage message) {
		isMultiSelectMode = false;
		List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
		messages.add(message);
		forwardMessages(messages);
	}

	private void enterMultiSelectMode(final int position) {
		isMultiSelectMode = true;
		setMultiSelectMode(isMultiSelectMode,position);
		// 添加转发取消按钮监听器
		cancelForwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isMultiSelectMode = false;
				setMultiSelectMode(isMultiSelectMode,position);
			}
		});
	}

	private void forwardMessages(List<ConversationMessage> messages) {
		Intent intent = new Intent(ConversationActivity.this, ConversationSelecterActivity.class);
		intent.putExtra("app2app_data_type", 5);
		intent.putExtra("ismultichoice", isMultiSelectMode);
		Bundle data = new Bundle();
		data.putSerializable("forward_messages", (Serializable) messages);
		intent.putExtras(data);
		startActivity(intent);
	}

	private void collectMessage(ConversationMessage message) {
		new CollectionApi().addCollectionByMessage(message.getMessage_id(),
				new ToastCallBack(ConversationActivity.this, true, "提示", "正在处理") {
					@Override
					public void success(Object obj) {

						UiHelper.showToastRes(mContext,
								R.string.mx_work_circle_message_fav,
								0);

					}
				});
	}

	private void revokeMessage(final ConversationMessage message) {
		new com.welbefen.kit.ConversationService().revokeMessage(
				message.getConversation_id(), message.getMessage_id(),
				new ToastCallBack(ConversationActivity.this, true, getResources()
						.getString(R.string.mx_warning_dialog_title),
						getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object obj) {
						DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(mContext);

						message.setMessage_type("revoked_message");
						message.setBody_text(context.getString(R.string.mx_conversation_message_revoke_label_by_me) + context.getString(R.string.mx_conversation_message_revoke_label));
						dbStoreHelper.updateMessageBody(message);
						MessageCache.getInstance().replaceMessage(message,
								message);
						ConversationMessage latestMessage = dbStoreHelper
								.getLatestMessage(message.getConversation_id(),
										currentUserID);
						dbStoreHelper.updateLastMessage(latestMessage,
								message.getConversation_id(), currentUserID);
						MessageDeduplicator.getInstance().addPairRecord(
								message.getMessage_id(),
								message.getCurrent_user_id());
					}
				});
		loadInitialMessages();
		CacheManager.getInstance().triggerRefreshUnfinishedChats();
	}

	private void setMultiSelectMode(Boolean IsMulti,int position) {
		if (IsMulti) {
			backButton.setVisibility(View.GONE);
			cancelForwardButton.setVisibility(View.VISIBLE);
			// 隐藏工具按钮
			addButton.setVisibility(View.GONE);
			cameraButton.setVisibility(View.GONE);
			fileButton.setVisibility(View.GONE);

			messageAdapter.setSelectionMode(true);// enter the selection mode
			if (displayedMessages != null) {
				for (int i = 0; i < displayedMessages.size(); i++) {
					ConversationMessage item = displayedMessages.get(i);
					if (i == position) {
						item.setForward(true);
					}
				}

			}
			if (bottomBarStub != null) {
				bottomBarStub.setVisibility(View.GONE);
			}
			if (bottomBarAltStub != null) {
				bottomBarAltStub.setVisibility(View.GONE);
			}
			multiChoicePopStub.setVisibility(View.VISIBLE);

			List<AppInfo> apps = AppDataManager.getInstance().getAppsForConversation(ConversationActivity.this, mConversation);
			setupMultiSelectBar(apps);
			saveSendState(false);
		} else {
			messageAdapter.setSelectionMode(false);// exit the select mode
			if (displayedMessages != null) {
				for (int i = 0; i < displayedMessages.size(); i++) {
					displayedMessages.get(i).setForward(false);
				}
			}
			messageAdapter.notifyDataSetChanged();
			backButton.setVisibility(View.VISIBLE);
			// 显示工具按钮
			if (mConversation.isMultiUser()) {
				cameraButton.setVisibility(View.VISIBLE);
			} else if (mConversation.isOCUConversation()) {
				fileButton.setVisibility(View.VISIBLE);
			} else {
				addButton.setVisibility(View.VISIBLE);
			}

			// 隐藏转发取消按钮
			cancelForwardButton.setVisibility(View.GONE);
			forwardDoneButton.setVisibility(View.GONE);

			if (bottomBarAltStub != null) {
				bottomBarAltStub.setVisibility(View.VISIBLE);
				bottomBarStub.setVisibility(View.GONE);
			} else {
				bottomBarStub.setVisibility(View.VISIBLE);
			}
			multiChoicePopStub.setVisibility(View.GONE);
		}
	}

	private void setupMultiSelectBar(final List<AppInfo> apps) {
		final TextView multi_forward = (TextView) findViewById(R.id.tv_multi_forward);
		final TextView multi_delete = (TextView) findViewById(R.id.tv_multi_delete);
		final TextView multi_more = (TextView) findViewById(R.id.tv_multi_more);
		ColorStateList csl_clickable = (ColorStateList) getResources()
				.getColorStateList(R.color.mx_chat_pop_muti_textcolor);

		multi_forward.setTextColor(csl_clickable);
		multi_delete.setTextColor(csl_clickable);
		multi_more.setTextColor(csl_clickable);

		Drawable d_multi_forward = this.getResources().getDrawable(
				R.drawable.mx_chat_muti_forward_icon);
		d_multi_forward.setBounds(0, 0,
				d_multi_forward.getMinimumWidth(),
				d_multi_forward.getMinimumHeight());
		multi_forward.setCompoundDrawables(null, d_multi_forward, null, null);
		Drawable d_multi_delete = this.getResources().getDrawable(
				R.drawable.mx_chat_muti_delete_icon);
		d_multi_delete.setBounds(0, 0,
				d_multi_delete.getMinimumWidth(),
				d_multi_delete.getMinimumHeight());
		multi_delete.setCompoundDrawables(null, d_multi_delete, null, null);
		Drawable d_multi_more = this.getResources().getDrawable(
				R.drawable.mx_chat_muti_more_icon);
		d_multi_more.setBounds(0, 0, d_multi_more.getMinimumWidth(),
				d_multi_more.getMinimumHeight());
		multi_more.setCompoundDrawables(null, d_multi_more, null, null);

		if (null == apps || apps.size() == 0) {
			multi_more.setVisibility(View.GONE);
		} else {
			multi_more.setVisibility(View.VISIBLE);
		}

		// 添加列表多选监听器
		messageAdapter.setForwardListener(new MessageListAdapter2.OnForwardChangeListener() {

			@Override
			public void onSelectionChanged(Boolean currentItemsCount) {
				if (currentItemsCount) {
					multi_forward.setClickable(true);
					multi_delete.setClickable(true);
					multi_more.setClickable(true);
					ColorStateList csl_clickable = (ColorStateList) getResources()
							.getColorStateList(
									R.color.mx_chat_pop_muti_textcolor);

					multi_forward.setTextColor(csl_clickable);
					multi_delete.setTextColor(csl_clickable);
					multi_more.setTextColor(csl_clickable);

					Drawable d_multi_forward = ConversationActivity.this.getResources().getDrawable(
									R.drawable.mx_chat_muti_forward_icon);
					d_multi_forward.setBounds(0, 0,
							d_multi_forward.getMinimumWidth(),
							d_multi_forward.getMinimumHeight());
					multi_forward.setCompoundDrawables(null,
							d_multi_forward, null, null);
					Drawable d_multi_delete = ConversationActivity.this.getResources().getDrawable(
									R.drawable.mx_chat_muti_delete_icon);
					d_multi_delete.setBounds(0, 0,
							d_multi_delete.getMinimumWidth(),
							d_multi_delete.getMinimumHeight());
					multi_delete.setCompoundDrawables(null,
							d_multi_delete, null, null);
					Drawable d_multi_more = ConversationActivity.this.getResources().getDrawable(
									R.drawable.mx_chat_muti_more_icon);
					d_multi_more.setBounds(0, 0,
							d_multi_more.getMinimumWidth(),
							d_multi_more.getMinimumHeight());
					multi_more.setCompoundDrawables(null, d_multi_more, null,
							null);

				} else {
					multi_forward.setClickable(false);
					multi_delete.setClickable(false);
					multi_more.setClickable(false);

					multi_forward.setTextColor(ConversationActivity.this.getResources()
							.getColor(R.color.mx_text_common_dark_grey));
					multi_delete.setTextColor(ConversationActivity.this.getResources().getColor(
									R.color.mx_text_common_dark_grey));
					multi_more.setTextColor(ConversationActivity.this.getResources().getColor(
									R.color.mx_text_common_dark_grey));

					Drawable d_multi_forward = ConversationActivity.this.getResources().getDrawable(
							R.drawable.mx_muti_forward_normal);
					d_multi_forward.setBounds(0, 0,
							d_multi_forward.getMinimumWidth(),
							d_multi_forward.getMinimumHeight());
					multi_forward.setCompoundDrawables(null,
							d_multi_forward, null, null);

					Drawable d_multi_delete = ConversationActivity.this.getResources().getDrawable(
							R.drawable.mx_muti_delete_normal);
					d_multi_delete.setBounds(0, 0,
							d_multi_delete.getMinimumWidth(),
							d_multi_delete.getMinimumHeight());
					multi_delete.setCompoundDrawables(null,
							d_multi_delete, null, null);
					Drawable d_multi_more = ConversationActivity.this.getResources().getDrawable(
							R.drawable.mx_muti_more_normal);
					d_multi_more.setBounds(0, 0,
							d_multi_more.getMinimumWidth(),
							d_multi_more.getMinimumHeight());
					multi_more.setCompoundDrawables(null, d_multi_more,
							null, null);
				}

			}
		});

		multi_forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<ConversationMessage> fwdMsgs = messageAdapter.getForwardedMessages();
				if (null != fwdMsgs && fwdMsgs.size() > 0) {
					forwardMessages(fwdMsgs);
				}

			}
		});

		multi_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(ConversationActivity.this)
						.setMessage(
								ConversationActivity.this.getResources().getString(
										R.string.mx_sure_delete))
						.setPositiveButton(
								ConversationActivity.this.getResources().getString(
										R.string.mx_delete),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										for (ConversationMessage currentMsg : messageAdapter
												.getForwardedMessages()) {
											deleteMessage(currentMsg,
													currentUserID);
										}
										// quit the selecting model.
										isMultiSelectMode = false;
										setMultiSelectMode(isMultiSelectMode,
												-1);
										dialog.dismiss();
									}
								})
						.setNegativeButton(
								ConversationActivity.this.getResources().getString(
										R.string.mx_cancel_topic),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create();
				dialog.show();
			}
		});

		multi_more.setOnClickListener(new View.OnClickListener() {
			StringBuilder mids = null;

			@Override
			public void onClick(View v) {
				List<ConversationMessage> fwdMsgs = messageAdapter
						.getForwardedMessages();
				mids = new StringBuilder();
				for (int i = 0; i < fwdMsgs.size(); i++) {
					if (i < fwdMsgs.size() - 1) {
						mids.append(fwdMsgs.get(i).getMessage_id())
								.append(",");
					} else {
						mids.append(fwdMsgs.get(i).getMessage_id());
					}
				}

				final Dialog dlg = new Dialog(ConversationActivity.this);
				View view = LayoutInflater.from(ConversationActivity.this).inflate(
						R.layout.mx_dialog_cm_saveto, null);

				ListView appList = (ListView) view.findViewById(R.id.lv_dialog_saveto);
				appList.setAdapter(new AppChooserAdapter(ConversationActivity.this,
						apps));
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(view);

				Display display = getWindowManager().getDefaultDisplay();
				WindowManager.LayoutParams lp = dlg.getWindow()
						.getAttributes();
				lp.height = lp.height > (int) (display.getHeight() * 0.6) ? (int) (display
						.getHeight() * 0.6) : lp.height;

				dlg.getWindow().setAttributes(lp);

				appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
						AppInfo app = apps.get(position);
						NativeOperation op = new NativeOperation();
						op.construct("launchApp://"+app.getApp_id());
						
						if (!mConversation.isDraft()) {
							op.getExtParamMap().put("conversation_id",
									String.valueOf(mConversation.getConversation_id()));

							op.getExtParamMap().put("mx_msg_ids", mids.toString());
						}
						UrlAppLaunchHelper.getInstance().launch(ConversationActivity.this,
								op, null);

						dlg.dismiss();
						isMultiSelectMode = false;
						setMultiSelectMode(isMultiSelectMode,
								-1);
					}
				});

				dlg.show();
			}

		});
	}
	
	private void saveSendState(Boolean isEnd) {
		SharedPreferences pref = getSharedPreferences("msg_state",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("msg_sendstate_end", isEnd);
		editor.commit();
	}

}
