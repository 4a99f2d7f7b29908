/*
 * Lists the conversations of one graph, chosen by the integer id in the intent, and merges a
 * server fetch with the current user's locally stored multi-user conversations. Each onResume
 * clears the list and starts the fetch. Whether the fetch succeeds or fails, onLoad then adds the
 * matching cached entries and switches between the list with its count footer and the empty view.
 * Tapping a row stores that conversation locally and opens it in ConversationActivity.
 */
package com.welbefen.kit.internal.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ConversationServerAdapter;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.im.ConversationActivity;

import java.util.ArrayList;
import java.util.List;

public class GraphGroupConversationActivity extends BaseActivity {
	/**
	 * Intent extra that holds the graph id; a missing extra reads as -1, and then nothing is
	 * loaded.
	 */
	public static final String graphIdExtraKey = "intent_graph_id";
	private List<Conversation> conversations = new ArrayList<Conversation>();
	private ConversationServerAdapter adapter;
	private ListView listView = null;
	private TextView emptyView = null;
	private ImageButton leftButton = null;

	private View footerView = null;
	private TextView contactCountView = null;

	/**
	 * -999 marks that no identity has been found yet; loadCurrentConversations retries the lookup
	 * while the field still holds this value.
	 */
	private int currentUserID = -999;
	private ProgressBar firstloading = null;
	private int graphId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_activity_graph_group_conversation);

		graphId = getIntent().getIntExtra(graphIdExtraKey, -1);

		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		if (userAccount != null && userAccount.getCurrentIdentity() != null) {
			currentUserID = userAccount.getCurrentIdentity().getId();
		}

		listView = (ListView) findViewById(R.id.list);
		footerView = LayoutInflater.from(this).inflate(
				R.layout.mx_group_contact_footer, null);
		contactCountView = (TextView) footerView
				.findViewById(R.id.contact_count);

		firstloading = (ProgressBar) findViewById(R.id.firstloading);

		emptyView = (TextView) findViewById(R.id.nodata);

		adapter = new ConversationServerAdapter(this, conversations);
		// The footer follows all conversation rows, so its position equals conversations.size(),
		// and the click listener relies on that.
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list_view, View currentItem,
									int position, long curItemID) {
				// the footer row has no conversation
				if (position == conversations.size()) {
					return;
				}
				Conversation selectedConversation = conversations.get(position);
				DBStoreHelper helper = DBStoreHelper
						.getInstance(GraphGroupConversationActivity.this);
				// The chosen conversation is stored locally before the chat screen opens.
				helper.saveConversation(selectedConversation, false);

				AppSessionState.getInstance().markInProgress();
				Intent intent = new Intent(
						GraphGroupConversationActivity.this,
						ConversationActivity.class);
				UiHelper
						.onConversationOpened(
								GraphGroupConversationActivity.this,
								selectedConversation, intent);
				intent.putExtra("conversation_object",
						selectedConversation);
				// CLEAR_TOP brings an existing ConversationActivity in the task to the front and
				// finishes the activities above it, rather than stacking another copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		leftButton = (ImageButton) findViewById(R.id.title_left_button);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishActivity();

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	private void refreshData() {
		// Clearing and notifying first keeps the adapter from showing old rows while the fetch
		// runs. It also stops server results from piling onto those of an earlier resume.
		conversations.clear();
		adapter.notifyDataSetChanged();
		loadGraphConversations();
	}

	/**
	 * Appends the current user's cached multi-user conversations of this graph that the server
	 * did not return. The footer count shows the combined size, and the empty view appears only
	 * when both are empty.
	 */
	private void onLoad() {
		// 先读取缓存数据
		List<Conversation> cvs = this.loadCurrentConversations();
		if (cvs != null && !cvs.isEmpty()) {
			for (Conversation cv : cvs) {
				// Graph ids are stored as strings, so graphId 42 matches only a cached
				// conversation whose graph id is the text "42"; contains relies on
				// Conversation.equals to skip rows the server already returned.
				if (String.valueOf(graphId).equals(cv.getGraph_id()) && !conversations.contains(cv)) {
					conversations.add(cv);
				}
			}
			contactCountView.setText(getString(
					R.string.mx_group_contact_count, conversations.size()));
		}
		if (conversations != null && conversations.size() > 0) {
			emptyView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			footerView.setVisibility(View.VISIBLE);
			contactCountView.setText(getString(
					R.string.mx_group_contact_count, conversations.size()));
		} else {
			emptyView.setVisibility(View.VISIBLE);
			footerView.setVisibility(View.GONE);
		}

	}

	private void loadGraphConversations() {
		// With no graph id no request is made and onLoad is not called.
		if(graphId == -1)
			return;
		firstloading.setVisibility(View.VISIBLE);
		new ConversationService().getGraphMulti(new ToastCallBack(this) {
			@Override
			public void success(Object data) {
				firstloading.setVisibility(View.GONE);
				List<Conversation> remoteConversations = (List<Conversation>) data;
				// Server rows go in first, and onLoad then appends only the cached rows that are
				// not already present.
				conversations.addAll(remoteConversations);
				onLoad();
			}

			@Override
			public void failure(MXError error) {
				firstloading.setVisibility(View.GONE);
				super.failure(error);
				firstloading.setVisibility(View.GONE);
				// On failure the list still gets this graph's cached rows through onLoad.
				onLoad();
			}
		}, graphId);
	}

	private List<Conversation> loadCurrentConversations() {
		// Retries the account lookup when onCreate found no identity; if it still finds none, the
		// query runs with -999.
		if (currentUserID == -999) {
			UserAccount userAccount = CacheManager.getInstance()
					.getUserAccount();
			if (userAccount != null && userAccount.getCurrentIdentity() != null) {
				currentUserID = userAccount.getCurrentIdentity().getId();
			}
		}
		DBStoreHelper helper = DBStoreHelper
				.getInstance(GraphGroupConversationActivity.this);
		return helper.getMultiUserConversations(currentUserID);
	}


	private boolean finishActivity() {
		finish();
		return true;
	}
}
