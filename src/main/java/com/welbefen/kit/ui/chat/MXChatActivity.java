/*
 * Shows the current user's conversation list in an XListView, with taps and long presses routed by
 * conversation type, and keeps it in step with ChatManager. The list is always refilled in place
 * by loadConversationList, which queries ChatManager and refreshes ConversationListAdapter2.
 * Reloads come from the long-press delete and pin actions, a broadcast receiver, network switches
 * and a session flag. A broadcast or a "chat_id" intent extra can also open one conversation
 * directly or launch its app. onResume and onPause attach and detach this activity and a
 * network-switch listener on ChatManager; invisibleOnScreen, goneOnScreen and fakeOnActivityResult
 * let a host run those callbacks by hand.
 */
package com.welbefen.kit.ui.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.SharedPreferenceKeys;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ModuleLicenseChecker;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.ConversationListAdapter2;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.ConversationCatalogActivity;
import com.welbefen.kit.internal.im.ConversationSearchActivity;
import com.welbefen.kit.mail.AppLoadingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh on the list calls onRefresh through XListViewListener; pull-to-load-more is
 * turned off, so onLoadMore is never needed.
 */
public class MXChatActivity extends BaseActivity implements
		XListView.XListViewListener {

	private LinearLayout netWarningViewLayout = null;
	private XListView xlist;
	private ImageView nodata;
	/**
	 * This same list object is handed to the adapter in onCreate, so it must only be cleared and
	 * refilled, never reassigned; the click handlers also index into it by item id.
	 */
	private List<Conversation> displayConversationList = new ArrayList<Conversation>();
	private ConversationListAdapter2 adapter;
	private ProgressBar firstloading;
	/**
	 * Network id of the identity shown last; onResume compares it with the cached account to
	 * detect that the network changed while the screen was away. It stays 0 if no account was
	 * cached at creation.
	 */
	private int currentNetId = 0;
	private RelativeLayout headerContainer;
	private BroadcastReceiver refreshBroadcastReceiver;
	/**
	 * Request code under which onActivityResult expects a ContactsResult in the
	 * "result_for_choice" extra and opens or creates a conversation from it.
	 */
	public static final int REQUEST_CODE_NEW_CONVERSATION = 1001;
	private LinearLayout search_btn;
	/**
	 * Created in onCreate on the UI thread; list reloads, scrolling and auto-entry are posted
	 * through it so they run after the current callback returns.
	 */
	private Handler mHandler = null;

	private UserAccount currentUserInfo;

	private ChatManager chatManager;

	/**
	 * Cleared only by invisibleOnScreen and never set back in this class, so after that call
	 * onResume no longer attaches this activity to ChatManager.
	 */
	private boolean needSetActivity = true;

	@SuppressLint(value= { "InflateParams" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ChatManager is fetched first because the header view and the refresh listener used below
		// both come from it.
		chatManager = MXUIEngine.getInstance().getChatManager();
		currentUserInfo = CacheManager.getInstance().getUserAccount();

		View contentView = LayoutInflater.from(this).inflate(R.layout.mx_tab_chat, null);
		setContentView(contentView);
		headerContainer = (RelativeLayout) contentView
				.findViewById(R.id.view_header);
		View headerView = chatManager.getHeaderView();
		if (headerView != null) {
			headerContainer.removeAllViews();
			ViewGroup.LayoutParams rl = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A View can have only one parent, and addView throws if the header is still attached
			// elsewhere, such as to an earlier instance of this screen, so it is detached first.
			if (headerView.getParent() != null) {
				((ViewGroup) headerView.getParent()).removeView(headerView);
			}
			headerContainer.addView(headerView, rl);
		} else {
			// Without a custom header, tapping the default header scrolls the list back to the
			// first row.
			headerContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollToTop();
				}
			});
		}
		mHandler = new Handler();

		nodata = (ImageView) contentView.findViewById(R.id.nodata);
		firstloading = (ProgressBar) contentView
				.findViewById(R.id.firstloading);
		netWarningViewLayout = (LinearLayout) contentView
				.findViewById(R.id.nwview);
		if (currentUserInfo != null)
			currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();

		search_btn = (LinearLayout) contentView.findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MXChatActivity.this, ConversationSearchActivity.class);
				startActivity(intent);
			}
		});

		xlist = (XListView) contentView.findViewById(R.id.lv_mx_tab_chat);
		xlist.setPullLoadEnable(false);
		xlist.setHasMore(false);
		// Pull-to-refresh is enabled only when a refresh listener exists, because onLoadFinish
		// calls that listener on every refresh.
		if (chatManager.getOnChatListRefreshListener() == null) {
			xlist.setPullRefreshEnable(false);
		} else {
			xlist.setPullRefreshEnable(true);
		}
		adapter = new ConversationListAdapter2(MXChatActivity.this, displayConversationList);
		xlist.stopRefresh();
		xlist.setAdapter(adapter);
		xlist.setXListViewListener(this);
		xlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row whose id equals the list size has no conversation behind it, so the tap is
				// ignored.
				if ((int) id == displayConversationList.size()) {
					return;
				}
				Conversation conversation = displayConversationList
						.get((int) id);
				String type = conversation.getType();
				// Catalog rows open the catalog screen with the category id and name; custom rows
				// act on their key; every other row either launches an app or opens
				// ConversationActivity.
				if ("catalog_conversation".equals(type)) {
					Intent intent = new Intent(MXChatActivity.this,
							ConversationCatalogActivity.class);
					intent.putExtra("catalog_id",
							conversation.getCategory_id());
					intent.putExtra("catalog_name",
							conversation.getConversation_name());
					startActivity(intent);
				} else if ("custom_conversation".equals(type)) {
					String customKey = conversation.getCustom_key();
					if (customKey != null && !"".equals(customKey)) {
						if (customKey.startsWith("mxmail://")) {
							if (ModuleLicenseChecker.getInstance(MXChatActivity.this).isMailLicensed()) {
								AppLoadingActivity.loadAppForAccount(MXChatActivity.this,
										null, Uri.parse(customKey).getAuthority());
							} else {
								UiHelper.showToastRes(MXChatActivity.this,
										R.string.mx_license_content, Toast.LENGTH_SHORT);
							}
						} else {
							ChatManager.CustomConversationClickListener listener
									= chatManager.getCustomConversationClickListener();
							if (listener != null) {
								listener.onClick(MXChatActivity.this, conversation.getCustom_key());
							}
						}
					}
				} else {
					if (MXUIEngine.getInstance().getChatManager().isAppMessage(MXChatActivity.this, conversation)) {
						launchAppById(conversation);
					} else {
						Intent intent = new Intent(MXChatActivity.this,
								ConversationActivity.class);

						UiHelper.onConversationOpened(
								MXChatActivity.this, conversation, intent);
						// The row's unread badge and unread image are hidden at once, before the
						// next reload redraws the row.
						View smsNumView = view.findViewById(R.id.sms_num);
						if (smsNumView != null) {
							smsNumView.setVisibility(View.GONE);
						}
						View smsImageView = view
								.findViewById(R.id.sms_unread_image);
						if (smsImageView != null) {
							smsImageView.setVisibility(View.GONE);
						}
						intent.putExtra("conversation_object",
								conversation);
						startActivity(intent);
					}
				}
			}
		});

		xlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Returning true consumes the long press, so no click follows it, even for the row
				// that is ignored.
				if ((int) id == displayConversationList.size()) {
					return true;
				}
				final Conversation clickedConversation = displayConversationList
						.get((int) id);

				if ("catalog_conversation"
						.equals(clickedConversation.getType())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MXChatActivity.this);

					builder.setTitle(getConversationName(
							clickedConversation, view));
					String[] items = { getString(R.string.mx_ask_delete_conversation) };
					builder.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Deleting a catalog row deletes every conversation in that
									// category; the list reloads only on success, and a failure
									// shows a toast instead.
									List<Conversation> conversations = chatManager
											.getCatalogConversations(clickedConversation
													.getCategory_id());
									ConversationService cs = new ConversationService();
									cs.deleteConversations(MXChatActivity.this, conversations, new ToastCallBack(
											MXChatActivity.this, true,
											getResources().getString(
													R.string.mx_warning_dialog_title),
											getString(R.string.mx_dialog_delete_inprogress_please_wait)) {
										@Override
										public void success(Object object) {
											loadConversationList(false);
										}

										@Override
										public void failure(MXError mxError) {
											UiHelper.showToastRes(mContext, R.string.mx_conversation_delete_disable_alert,
													Toast.LENGTH_SHORT);
										}
									});
									dialog.dismiss();
								}
							});
					builder.show();
				} else {
					// conversations with a fixed display order cannot be pinned or unpinned
					boolean canOperate = clickedConversation
							.getDisplay_order() > 0 ? false : true;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MXChatActivity.this);

					builder.setTitle(getConversationName(
							clickedConversation, view));
					// Item 0 is always delete and item 1 is pin or unpin, whose label depends on
					// isTop; the handler below relies on that order when it tests which.
					if (canOperate) {
						String topString = clickedConversation.isTop() ? getString(R.string.mx_ask_untop_conversation)
								: getString(R.string.mx_ask_top_conversation);
						String[] items = {
								getString(R.string.mx_ask_delete_conversation),
								topString };

						builder.setItems(items,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DBStoreHelper dbHelper = DBStoreHelper
												.getInstance(MXChatActivity.this);
										if (which == 0) {
											ConversationService cs = new ConversationService();
											cs.deleteConversationWithCheck(MXChatActivity.this,clickedConversation,
													new ToastCallBack(MXChatActivity.this,
															true,getResources().getString(R.string.mx_warning_dialog_title),
													getString(R.string.mx_dialog_delete_inprogress_please_wait)){
														@Override
														public void success(Object object) {
															loadConversationList(false);
														}

														@Override
														public void failure(MXError mxError) {
															UiHelper.showToastRes(mContext,
																	R.string.mx_conversation_delete_disable_alert,
																	Toast.LENGTH_SHORT);
														}
													});
											dialog.dismiss();
										} else {
											// Pinning is written through DBStoreHelper and
											// reloaded right away, while a delete reloads only
											// from its success callback.
											dbHelper.toggleTop(clickedConversation);
											loadConversationList(false);
											dialog.dismiss();
										}
									}
								});
					} else {
						// For fixed-order conversations the dialog offers delete alone, so any tap
						// on it deletes.
						String[] items = { getString(R.string.mx_ask_delete_conversation) };
						builder.setItems(items,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										ConversationService cs = new ConversationService();
										cs.deleteConversationWithCheck(MXChatActivity.this, clickedConversation,new ToastCallBack(MXChatActivity.this,
												true,getResources().getString(R.string.mx_warning_dialog_title),
												getString(R.string.mx_dialog_delete_inprogress_please_wait)){
											@Override
											public void success(Object object) {
												loadConversationList(false);
											}

											@Override
											public void failure(MXError mxError) {
												UiHelper.showToastRes(mContext,
														R.string.mx_conversation_delete_disable_alert,
														Toast.LENGTH_SHORT);
											}
										});
										dialog.dismiss();
									}
								});
					}
					builder.show();
				}
				return true;
			}
		});

		// The receiver handles three actions: a list reload, a network status change that toggles
		// the offline banner, and auto-entry into a conversation by chat id.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welbefen.action.conversationList.refresh");
		intentFilter.addAction("com.welbefen.action.network.status");
		intentFilter.addAction("com.welbefen.conversation.autoenter");
		refreshBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.welbefen.action.conversationList.refresh".equals(intent
						.getAction())) {
					loadConversationList(false);
				} else if ("com.welbefen.action.network.status".equals(intent.getAction())) {
					if (UiHelper.isNetworkAvailable(MXChatActivity.this)) {
						netWarningViewLayout.setVisibility(View.GONE);
					} else {
						netWarningViewLayout.setVisibility(View.VISIBLE);
					}
				} else if ("com.welbefen.conversation.autoenter".equals(intent.getAction())) {
					// -999 marks a missing chat id
					final int chatId = intent.getIntExtra("chat_id", -999);
					if (chatId != -999) {
						Conversation conversation = getConversationById(chatId);
						if(null == conversation) return;
						// Conversations that are app messages launch their app. Others open
						// through a posted autoEnterConversation unless
						// SharedPreferenceKeys.isShowed is true; the onResume path makes no such
						// check.
						if (MXUIEngine.getInstance().getChatManager().isAppMessage(MXChatActivity.this, conversation)) {
							launchAppById(conversation);
						} else {
							if (SharedPreferenceKeys.isShowed(getApplicationContext())) {
								return;
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									autoEnterConversation(MXChatActivity.this, chatId);
								}
							});
						}
					}
				}
			}
		};
		// The broadcast-permission argument means only senders holding the app's signature
		// permission are delivered here; the null scheduler runs onReceive on the main thread.
		registerReceiver(refreshBroadcastReceiver, intentFilter, MXKit
				.getInstance().getAppSignaturePermission(), null);
		loadConversationList(false);
	}

	/**
	 * Resolves the app id from the conversation's ocu id and current user id through
	 * ConversationService. It then launches that app with params taken from the "custom" field of
	 * the last message text when that text parses as a JSON object. For a last text of
	 * {"custom":"a=1"} the params are "a=1"; text that fails to parse, or a null parse result,
	 * leaves params null.
	 */
	protected void launchAppById(Conversation conversation) {
		ConversationService cs = new ConversationService();
		String appId = cs.getLaunchAppId(this, conversation.getOcu_id(), conversation.getCurrent_user_id());
		String params = null;
		try {
			JSONObject object = JSONObject.parseObject(conversation.getLast_msg_text());
			if (object != null) {
				params = object.getString("custom");
			}
		} catch (JSONException e) {
			params = null;
		}
		MXAppInfo info = new MXAppInfo();
		info.setAppID(appId);
		MXAPI.getInstance(this).launchAppInfo(info, params, null);
	}

	/**
	 * Builds the dialog title. A multi-user conversation gets its name, or a generic label when
	 * the name is null, plus the number of comma-separated interlocutor ids, so "4,7,9" gives 3.
	 * Any other conversation reuses the text already shown in the pressed row's name view.
	 */
	private String getConversationName(
			Conversation clickedConversation, View view) {
		if (clickedConversation.isMultiUser()) {
			if (clickedConversation.getConversation_name() != null) {
				return clickedConversation.getConversation_name()
						+ String.format(getString(R.string.mx_conversation_multi_title_detail),
								clickedConversation.getInterlocutor_user_ids()
										.split(",").length);
			} else {
				return getString(R.string.mx_conversation_multi_title_label)
						+ String.format(getString(R.string.mx_conversation_multi_title_detail),
								clickedConversation.getInterlocutor_user_ids()
										.split(",").length);
			}
		} else {
			return ((TextView) view.findViewById(R.id.conversation_name))
					.getText().toString();
		}
	}

	/**
	 * Shows the empty-state image when the list has no rows, then posts the scroll and the unread
	 * broadcast so they run after the adapter change is handled.
	 */
	private void onLoad(final boolean needScrollToTop) {
		if (displayConversationList != null && displayConversationList.size() > 0) {
			nodata.setVisibility(View.GONE);
		} else {
			nodata.setVisibility(View.VISIBLE);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (needScrollToTop) {
					xlist.setSelection(0);
				}
				handleTotalUnreadCount();
			}
		});
	}

	private void handleTotalUnreadCount() {
		// The unread count is not computed here; a broadcast through UiHelper carries the update
		// to whoever shows it.
		UiHelper.sendUnreadBroadcast(this, false);
	}

	/**
	 * Each reload is posted rather than run inline. A null or empty query result clears the list,
	 * so stale rows never outlive a reload; onLoad then updates the empty image and unread count.
	 */
	private void loadConversationList(final boolean needScrollToTop) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<Conversation> cl = chatManager.queryConversationList(MXChatActivity.this);
				if (cl != null && !cl.isEmpty()) {
					displayConversationList.clear();
					displayConversationList.addAll(cl);
					adapter.notifyDataSetChanged();
				} else {
					displayConversationList.clear();
					adapter.notifyDataSetChanged();
				}
				MXChatActivity.this.onLoad(needScrollToTop);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The message cache is cleared on every resume, including resumes driven by
		// invisibleOnScreen.
		MessageCache.getInstance().clear();
		// The network-switch listener is set on each resume and cleared in onPause, so ChatManager
		// reports switches only while this screen is in front.
		if (chatManager != null) {
			if (needSetActivity) {
				chatManager.attachActivity(this);
			}
			chatManager
					.setNetworkSwitchListener(new MXUIEngine.NetworkSwitchListener() {

						@Override
						public void switchNetwork(int net_id) {
							netWorkChange(net_id);
						}
					});
		}

		currentUserInfo = CacheManager.getInstance().getUserAccount();
		// With no account or no current identity, the network-id check, session reload, banner
		// update and chat-id handling are all skipped.
		if (currentUserInfo == null
				|| currentUserInfo.getCurrentIdentity() == null) {
			return;
		}
		if (currentNetId != currentUserInfo.getCurrentIdentity()
				.getNetwork_id()) {
			netWorkChange(currentNetId);
		}
		// The in-progress flag is set after a group conversation is created in onActivityResult;
		// it is consumed here so the list reloads once when the user comes back.
		if (AppSessionState.getInstance().isInProgress()) {
			loadConversationList(false);
			AppSessionState.getInstance().clearInProgress();
		}
		if (UiHelper.isNetworkAvailable(this)) {
			netWarningViewLayout.setVisibility(View.GONE);
		} else {
			netWarningViewLayout.setVisibility(View.VISIBLE);
		}
		// An auto-enter request from the launching intent. The extra is removed once handled so
		// later resumes do not reopen it, but an id with no matching conversation returns first
		// and leaves the extra in place.
		final int chatId = getIntent().getIntExtra("chat_id", -999);
		if (chatId != -999) {
			Conversation conversation = getConversationById(chatId);
			if(null == conversation) return;
			if (MXUIEngine.getInstance().getChatManager().isAppMessage(MXChatActivity.this, conversation)) {
				launchAppById(conversation);
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						autoEnterConversation(MXChatActivity.this, chatId);
					}
				});
			}
			getIntent().removeExtra("chat_id");
		}
	}

	/**
	 * Linear search of ChatManager's org conversation list for the first non-null entry with this
	 * id; returns null when the list is null or nothing matches.
	 */
	private Conversation getConversationById(int id) {
		List<Conversation> all = chatManager.getOrgConversationList(MXChatActivity.this);
		if (null == all) return null;
		for (int i = 0; i < all.size(); i++) {
			Conversation c = all.get(i);
			if (c != null && c.getConversation_id() == id) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Searches the org list again when the posted task runs, opens the first match in
	 * ConversationActivity and reloads the list; with no match nothing happens.
	 */
	private void autoEnterConversation(Context context, int id) {
		List<Conversation> all = chatManager.getOrgConversationList(MXChatActivity.this);
		if (null == all) return;
		for (int i = 0; i < all.size(); i++) {
			Conversation c = all.get(i);
			if (c != null && c.getConversation_id() == id) {
				Intent intent = new Intent(context,ConversationActivity.class);
				UiHelper.onConversationOpened(context, c, intent);
				intent.putExtra("conversation_object", c);
				context.startActivity(intent);
				loadConversationList(false);
				break;
			}
		}
	}

	@Override
	public void onRefresh() {
		// With or without a network the refresh is finished through onLoadFinish; only with a
		// network is pull-to-refresh kept on and the list jumped to the top first.
		if (!UiHelper.isNetworkAvailable(this)) {
			onLoadFinish();
			return;
		}
		xlist.setPullRefreshEnable(true);
		xlist.setSelection(0);
		onLoadFinish();
	}

	@Override
	public void onLoadMore() {

	}

	private void onLoadFinish() {

		// Calls ChatManager's refresh listener, stops the refresh header, and stamps the refresh
		// time with the month-day format string.
		chatManager.getOnChatListRefreshListener().onChatListRefresh();
		xlist.stopRefresh();
		xlist.setRefreshTime(UiHelper
				.formatCurrentDate(getString(R.string.mx_refresh_format_m_d)));
	}

	@Override
	protected void onPause() {
		// Mirrors onResume: the activity is detached and the switch listener cleared before
		// super.onPause runs.
		if (chatManager != null) {
			chatManager.detachActivity();
			chatManager.setNetworkSwitchListener(null);
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result with no data intent is dropped whatever its request code.
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case 0:
			// Request code 0 flags the session for reload and marks the circle as unread for the
			// current identity's id.
			AppSessionState.getInstance().setNeedsReload();
			PreferenceEngine.getInstance(this).setCircleUnread(
					String.valueOf(CacheManager.getInstance()
							.getUserAccount().getCurrentIdentity().getId()));
			break;
		case REQUEST_CODE_NEW_CONVERSATION:
			Intent intent = new Intent(this, ConversationActivity.class);

			ContactsResult result = (ContactsResult) data
					.getSerializableExtra("result_for_choice");
			// Exactly one person and no departments means a one-to-one chat: an existing
			// conversation found by the user id and current identity id is reused, otherwise a
			// local draft is built.
			if (result.getPersonResult().size() == 1
					&& result.getDepartmentResult().isEmpty()) {
				WBPersonPO user = result.getPersonResult().get(0);
				Conversation conversation = DBStoreHelper.getInstance(this)
						.getConversationByGraphId(user.getId(),
								currentUserInfo.getCurrentIdentity().getId(),
								null);

				if (conversation != null) {
					intent.putExtra("conversation_object",
							conversation);
					UiHelper.onConversationOpened(this, conversation,
							intent);
				} else {
					conversation = new Conversation();
					conversation.setMulti_user(String.valueOf(false));
					conversation.setInterlocutor_user_ids(String.valueOf(user
							.getId()));
					conversation.setCreator_id(currentUserInfo
							.getCurrentIdentity().getId());
					conversation.setTop_at("");
					conversation.setUpdate_at(String.valueOf(System
							.currentTimeMillis()));
					conversation.setDraft(String.valueOf(true));
					conversation.setCurrent_user_id(currentUserInfo
							.getCurrentIdentity().getId());
					// The draft has no server id yet, so its own hash code is used as the
					// conversation id.
					conversation.setConversation_id(conversation
							.hashCode());

					intent.putExtra("conversation_object",
							conversation);
				}

				startActivity(intent);
			} else {
				// Any other choice creates a group conversation on the server, which needs the
				// network; without one the user gets a toast and nothing is sent.
				if (!UiHelper.isNetworkAvailable(this)) {
					UiHelper.showToast(
							this,
							getString(R.string.mx_toast_network_unavaliable_pls_try_later),
							Toast.LENGTH_SHORT);
					return;
				}

				String useids = result.getUseridSB().toString();
				String deptid = result.getDeptidSB().toString();

				firstloading.setVisibility(View.VISIBLE);
				ConversationService cs = new ConversationService();
				cs.createMultiConversation(useids, deptid, new ToastCallBack(this) {

					@Override
					public void success(Object object) {
						super.success(object);
						if (object != null) {
							firstloading.setVisibility(View.GONE);
							// Marking the session in progress makes the next onResume reload the
							// list so the new group appears.
							AppSessionState.getInstance().markInProgress();
							intent.putExtra(
									"conversation_object",
									(Conversation) object);
							startActivity(intent);
						} else {
							// A success callback with a null object is treated as a failed
							// creation and reported by toast.
							firstloading.setVisibility(View.GONE);
							UiHelper.showToast(
									MXChatActivity.this,
									getString(R.string.mx_toast_conversation_creat_fail),
									Toast.LENGTH_SHORT);
						}
					}

					@Override
					public void failure(MXError mxError) {
						super.failure(mxError);
						firstloading.setVisibility(View.GONE);
					}

				});
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(refreshBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * The argument is not read; the new network id is taken from the cached account, and the
	 * reload scrolls the list to the top.
	 */
	private void netWorkChange(int newCurrentId) {
		currentUserInfo = CacheManager.getInstance().getUserAccount();
		if (currentUserInfo == null
				|| currentUserInfo.getCurrentIdentity() == null) {
			return;
		}
		// The empty-state image is hidden before the reload; onLoad shows it again if the new
		// network has no conversations.
		nodata.setVisibility(View.GONE);
		currentNetId = currentUserInfo.getCurrentIdentity()
				.getNetwork_id();
		loadConversationList(true);
	}

	/**
	 * Back handling goes to ChatManager's back listener; without one it returns false.
	 */
	protected boolean handleBack() {
		ChatManager.HomeScreenBackListener l = chatManager.getBackListener();
		if (l != null) {
			return l.onBack(MXChatActivity.this);
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// For the back key the result of handleBack is returned and super.onKeyDown is not
			// called.
			return handleBack();
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public void scrollToTop() {
		// The null check covers calls made before onCreate has created the handler.
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					xlist.setSelection(0);
				}
			});
		}
	}

	/**
	 * Lets a host run the resume logic without attaching this activity to ChatManager; the flag
	 * stays false for all later resumes.
	 */
	public void invisibleOnScreen() {
		needSetActivity = false;
		onResume();
	}

	public void goneOnScreen() {
		// Runs onPause, which detaches from ChatManager whatever needSetActivity is.
		onPause();
	}

	public void fakeOnActivityResult(int requestCode, int resultCode, Intent data) {
		// Lets a host forward activity results to this screen's handling.
		onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
