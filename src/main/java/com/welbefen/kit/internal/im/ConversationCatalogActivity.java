/*
 * Lists the conversations of one catalog, given by the catalog_id and catalog_name extras, and
 * lets the user open, delete or pin them. reloadConversations posts to mHandler. Its Runnable
 * reads the catalog's conversations for the current identity from DBStoreHelper, refills the
 * adapter's list in place and then posts an unread-count broadcast. Reloads happen on creation,
 * after a delete or pin toggle, on a refresh broadcast, and on resume while AppSessionState
 * reports work in progress. A tap opens ConversationActivity. A long press offers delete, plus pin
 * or unpin for conversations whose display order is not positive.
 */
package com.welbefen.kit.internal.im;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.ConversationListAdapter2;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话分组对应的会话列表
 */
public class ConversationCatalogActivity extends BaseActivity {

	private ImageButton leftBtn = null;

	private TextView title = null;

	private ListView catalogList;

	/**
	 * Held by the adapter, so showConversations only changes it in place with clear and addAll,
	 * followed by notifyDataSetChanged.
	 */
	private List<Conversation> conversations = new ArrayList<Conversation>();

	private ConversationListAdapter2 adapter;

	private BroadcastReceiver refreshBroadcastReceiver;

	/**
	 * Created on the main thread in onCreate. Reloads and the unread broadcast are posted through
	 * it, so they run on that thread after the current callback returns.
	 */
	private Handler mHandler = null;

	/**
	 * Re-read in onCreate, onResume and every query, so a changed account or identity is picked
	 * up.
	 */
	private UserAccount currentUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentUserInfo = CacheManager.getInstance().getUserAccount();

		setContentView(R.layout.mx_conversation_catalog_list);

		title = (TextView) findViewById(R.id.title_name);
		title.setText(getIntent().getStringExtra("catalog_name"));

		leftBtn = (ImageButton) findViewById(R.id.title_left_button);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mHandler = new Handler();
		catalogList = (ListView) findViewById(R.id.list);
		adapter = new ConversationListAdapter2(this, conversations);
		catalogList.setAdapter(adapter);

		catalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (position == conversations.size()) {
					// 不处理会话列表之外的点击事件。
					return;
				}
				
				Conversation conversation = conversations.get(position);
				Intent intent = new Intent(ConversationCatalogActivity.this,
						ConversationActivity.class);
				UiHelper.onConversationOpened(ConversationCatalogActivity.this, conversation, intent);
				// The tapped row's unread badges are hidden at once. The null checks allow row
				// layouts that lack these views.
				View smsNumView = view.findViewById(R.id.sms_num);
				if(smsNumView != null){
					smsNumView.setVisibility(View.GONE);
				}
				View unreadImageView = view.findViewById(R.id.sms_unread_image);
				if(unreadImageView != null){
					unreadImageView.setVisibility(View.GONE);
				}
				intent.putExtra("conversation_object", conversation);
				startActivity(intent);
				// Sets the flag that onResume checks, so the list is re-read when the user comes
				// back from the conversation.
				AppSessionState.getInstance().markInProgress();

			}
		});

		catalogList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == conversations.size()) {
					return true;
				}

				final Conversation selected = conversations.get(position);

				// 1 offers delete plus pin/unpin, and 0 offers delete only. A display order of 3
				// gives 0; an order of 0 or below keeps 1.
				int which = 1;

				if (selected.getDisplay_order() > 0) {
					which = 0;
				}

				final AlertDialog.Builder dialog = new AlertDialog.Builder(
						ConversationCatalogActivity.this);

				dialog.setTitle(getConversationName(selected, view));

				if (which == 1) {
					dialog.setItems(
							new String[] {
									getString(R.string.mx_ask_delete_conversation),
									selected.isTop() ? getString(R.string.mx_ask_untop_conversation)
											: getString(R.string.mx_ask_top_conversation) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int bindex) {
									DBStoreHelper dbStoreHelper = DBStoreHelper
											.getInstance(ConversationCatalogActivity.this);
									// bindex follows the items array above: 0 deletes and 1
									// toggles the pin.
									if (bindex == 0) {
										new ConversationService().deleteConversationWithCheck( ConversationCatalogActivity.this,
												selected, new ToastCallBack(ConversationCatalogActivity.this, true,
														ConversationCatalogActivity.this.getResources().getString(R.string.mx_warning_dialog_title),	ConversationCatalogActivity.this.getString(R.string.mx_dialog_delete_inprogress_please_wait)) {
													@Override
													public void success(Object data ) {
														// The list is re-read only on success; on failure a
														// toast is shown and the rows stay as they are.
														reloadConversations();
													}
													@Override
													public void failure(MXError error){
														UiHelper.showToastRes(this.mContext, R.string.mx_conversation_delete_disable_alert, Toast.LENGTH_SHORT);
													}
														  
												});
										dialog.dismiss();
									} else {
										// The pin state is changed in the database, and the list
										// is then re-read from it.
										dbStoreHelper.toggleTop(selected);
										reloadConversations();
										dialog.dismiss();
									}

									// Runs for both choices; for delete it runs right after the
									// request is made, not in its callback.
									AppSessionState.getInstance().markInProgress();
								}
							});
				}

				if (which == 0) {
					dialog.setItems(
							new String[] { getString(R.string.mx_ask_delete_conversation) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int wich) {
									new ConversationService().deleteConversationWithCheck(ConversationCatalogActivity.this,selected,
													new ToastCallBack(ConversationCatalogActivity.this, true,
															ConversationCatalogActivity.this.getResources().getString(R.string.mx_warning_dialog_title),ConversationCatalogActivity.this.getString(R.string.mx_dialog_delete_inprogress_please_wait)) {
														@Override
														public void success(Object data ) {
															reloadConversations();
															// In this delete-only menu the flag is set only once
															// the delete has succeeded.
															AppSessionState.getInstance().markInProgress();
														}
														@Override
														public void failure(MXError error){
															UiHelper.showToastRes(this.mContext, R.string.mx_conversation_delete_disable_alert, Toast.LENGTH_SHORT);
														}
													}
											);
									dialog.dismiss();
								}
							});
				}

				dialog.show();
				return true;
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welbefen.action.conversationList.refresh");
		refreshBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				 
				if ("com.welbefen.action.conversationList.refresh".equals(action)) {
					reloadConversations();
				}
			}
		};
		// Only senders holding the app's signature permission can trigger a reload; the receiver
		// is unregistered in onDestroy.
		registerReceiver(refreshBroadcastReceiver, filter, MXKit.getInstance().getAppSignaturePermission(), null);

		// Initial load. It is posted, so it runs after onCreate returns.
		reloadConversations();
	}

	/**
	 * For a group chat the title is its name, or a default label when the name is null, followed
	 * by the member count in a format string. The count is the number of comma-separated ids, so
	 * 12,34,56 gives 3. For a one-to-one chat the text is read back from the row's own name view.
	 */
	private String getConversationName(Conversation conversation, View view) {
		if (conversation.isMultiUser()) {
			if(conversation.getConversation_name() != null){
				return conversation.getConversation_name() 	+ String.format(getString(R.string.mx_conversation_multi_title_detail), conversation.getInterlocutor_user_ids().split(",").length);	
			}else{
				return getString(R.string.mx_conversation_multi_title_label) 	+ String.format(getString(R.string.mx_conversation_multi_title_detail), conversation.getInterlocutor_user_ids().split(",").length);
			}
		} else {
			return ((TextView)view.findViewById(R.id.conversation_name)).getText().toString();
		}
	}

	
	private List<Conversation> queryConversations(String categoryId) {
		
		// Read again on each query, so a reload after a sign-out or identity switch sees the
		// current state.
		currentUserInfo = CacheManager.getInstance().getUserAccount();
		
		// Without a session or identity this returns null, and showConversations treats that as an empty list.
		if(currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null){
			return null;
		}
		
		DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(this);
		List<Conversation> conversations = dbStoreHelper
				.getConversationsByCatalog(currentUserInfo.getCurrentIdentity().getId(),
						categoryId);

		return conversations;
	}

	private void onLoad() {
		// Posted rather than called directly, so the unread broadcast runs after the list has been
		// refilled and notified.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handleTotalUnreadCount();
			}
		});
	}
   
	private void handleTotalUnreadCount() {
		UiHelper.sendUnreadBroadcast(this, false);
	}

	private void reloadConversations() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				showConversations(getIntent().getStringExtra("catalog_id"));
			}
		});
	}

	private void showConversations(String categoryId) {
		List<Conversation> conversationList = queryConversations(categoryId);

		// Both branches clear the list before notifying, so a null or empty query result leaves an
		// empty screen rather than the old rows.
		if (conversationList != null && !conversationList.isEmpty()) {
			conversations.clear();
			conversations.addAll(conversationList);
			adapter.notifyDataSetChanged();
		} else {
			conversations.clear();
			adapter.notifyDataSetChanged();
		}
		onLoad();
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentUserInfo = CacheManager.getInstance().getUserAccount();
		if(currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null){
			return;
		}
		
		// Reloads only when something marked work in progress, such as opening or deleting a
		// conversation; this method does not clear the flag.
		if (AppSessionState.getInstance().isInProgress()) {
			reloadConversations();
		} 
		 
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(refreshBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back just closes this list; it sets no result.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
