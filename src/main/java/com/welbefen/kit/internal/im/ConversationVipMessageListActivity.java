/*
 * Lists the messages sent by a given set of senders in one conversation, read from the local
 * database, and returns the tapped message to the calling activity. The caller passes the
 * conversation id, a search start id and a string of sender ids under the public extra keys.
 * refreshMessages refills the shared messages list that the adapter is bound to. A tap sets
 * RESULT_OK and finishes with the message under SELECTED_VIP_MESSAGE_RESULT. Back or the title
 * button finish without calling setResult.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.R;
import com.welbefen.kit.SearchResultAdapter;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.ArrayList;
import java.util.List;

public class ConversationVipMessageListActivity extends BaseActivity {

	public static final String VIP_MESSAGE_CONVERSATION_ID = "vip_message_conversation_id";

	public static final String VIP_MESSAGE_SEARCH_START_ID = "vip_message_search_start_id";

	public static final String VIP_MESSAGE_VIP_IDS = "vip_message_vip_ids";

	public static final String SELECTED_VIP_MESSAGE_RESULT = "selectedVipMessageResult";

	private ImageButton leftBtn = null;

	private TextView title = null;

	private ListView listView;

	/**
	 * The adapter holds this same list instance, so it is always changed in place followed by
	 * notifyDataSetChanged, never replaced.
	 */
	private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
	private SearchResultAdapter messageAdapter;

	private UserAccount currentUserInfo;

	private Handler mHandler = null;

	/**
	 * Stays RESULT_CANCELED until an item is tapped, when it becomes RESULT_OK just before
	 * finishWithResult.
	 */
	private int resultCode = RESULT_CANCELED;

	private Intent resultIntent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentUserInfo = CacheManager.getInstance().getUserAccount();

		setContentView(R.layout.mx_conversation_vip_message_list);

		title = (TextView) findViewById(R.id.title_name);
		title.setText(R.string.mx_vip_contact);

		leftBtn = (ImageButton) findViewById(R.id.title_left_button);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mHandler = new Handler();
		listView = (ListView) findViewById(R.id.list);
		messageAdapter = new SearchResultAdapter(ConversationVipMessageListActivity.this, messages);
		listView.setAdapter(messageAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A position equal to the list size has no message behind it, so the tap is
				// ignored.
				if (position == messages.size()) {
					// position past the last message
					return;
				}
				ConversationMessage msg = messages.get(position);
				if (msg != null) {
					resultCode = RESULT_OK;
					finishWithResult(msg);
				}
			}

		});

		refreshMessages();
	}

	/**
	 * setResult has to come before finish so the caller receives the message and RESULT_OK.
	 */
	private void finishWithResult(ConversationMessage selectedVipMessage) {
		resultIntent.putExtra(SELECTED_VIP_MESSAGE_RESULT, selectedVipMessage);
		setResult(resultCode, resultIntent);
		finish();
	}

	/**
	 * Returns null when no user or identity is cached, or when either id extra is missing (-1).
	 * The sender id string is passed on as given, even if null.
	 */
	private List<ConversationMessage> queryVipMessages() {
		if (currentUserInfo != null && currentUserInfo.getCurrentIdentity() != null) {
			int conversationId = getIntent().getIntExtra(
					VIP_MESSAGE_CONVERSATION_ID, -1);
			int searchStartId = getIntent().getIntExtra(
					VIP_MESSAGE_SEARCH_START_ID, -1);
			String vipMessageIds = getIntent().getStringExtra(VIP_MESSAGE_VIP_IDS);
			
			if (conversationId != -1 && searchStartId != -1) {
				return DBStoreHelper.getInstance(this)
						.getMessagesFromSenders(conversationId,
								currentUserInfo.getCurrentIdentity().getId(),
								searchStartId, vipMessageIds);
			}
		}
		return null;
	}

	private void refreshMessages() {
		// The Handler was created in onCreate on the main thread, so the database query runs on
		// the UI thread after onCreate returns.
		mHandler.post(new Runnable() {
			public void run() {
				List<ConversationMessage> vipMessages = queryVipMessages();
				if (vipMessages != null && !vipMessages.isEmpty()) {
					messages.clear();
					for (ConversationMessage m : vipMessages) {
						// Revoked and system messages are dropped; a query returning 5 messages
						// with 1 revoked shows 4.
						if (!"revoked_message".equals(m.getMessage_type()) 
								&& !"system_message".equals(m.getMessage_type())) {
							messages.add(m);
						}
					}
					messageAdapter.notifyDataSetChanged();
				} else {
					// A null or empty result still clears the list, so no stale rows remain.
					messages.clear();
					messageAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity. Every key returns false without reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
}
