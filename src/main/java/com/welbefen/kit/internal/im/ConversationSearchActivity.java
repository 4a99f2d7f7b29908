/*
 * Searches the current user's conversations and text messages as the user types, shows up to five
 * hits of each in two result sections, and opens the chosen conversation. onCreate first caches
 * the organisation's conversations in conversationMap by id, then wires a TextWatcher that
 * debounces input through searchHandler. Each debounced keyword runs both database queries on one
 * background thread. highlightMatch marks matched text with HTML font tags, buildSearchResults
 * turns message hits into conversation entries, and the results are posted back to the UI thread.
 * Taps on results reach SearchResultHandler, which either hands custom conversations to their own
 * launcher or starts ConversationActivity.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.view.SearchResultConversation;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.ui.chat.ChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConversationSearchActivity extends BaseActivity {

	private ImageButton leftBtn = null;

	private TextView title = null;

	private TextView cancel_btn = null;

	private EditText search_input = null;

	private ImageView remove_icon = null;

	private LinearLayout nodata;

	private SearchResultConversation searchResultMessage;

	private SearchResultConversation searchResultConversation;

	private Handler searchHandler = null;

	/**
	 * Time of the previous keystroke, used to cancel a search that is still pending when the next
	 * keystroke arrives within 500 ms.
	 */
	private long lastSearchTime = 0;

	/**
	 * Static and single-threaded, so searches from every instance of this screen run one at a time
	 * in submission order, and a slow query delays the next one.
	 */
	private static ExecutorService searchExecutor = Executors.newSingleThreadExecutor();

	private Handler mHandler = null;

	private int currentUserID = -1;

	/**
	 * Keyed by conversation id as a string; only conversations found here can appear as
	 * message-content hits.
	 */
	private Map<String, Conversation> conversationMap = new HashMap<String, Conversation>();

	private LinearLayout default_tips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_conversation_search);
		// The window keeps the keyboard hidden on entry; the delayed post at the end of onCreate
		// then forces it open for the search field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();

		// Null entries are skipped, and a later conversation with the same id replaces the earlier
		// one in the map.
		List<Conversation> orgConversationList = MXUIEngine.getInstance().getChatManager().getOrgConversationList(this);
		if (orgConversationList != null) {
			for (Conversation conversation : orgConversationList) {
				if (conversation == null) {
					continue;
				}
				conversationMap.put(String.valueOf(conversation.getConversation_id()), conversation);
			}
		}

		title = (TextView) findViewById(R.id.title_name);
		title.setText(R.string.mx_common_search);

		default_tips = (LinearLayout) findViewById(R.id.default_tips);

		leftBtn = (ImageButton) findViewById(R.id.title_left_button);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		cancel_btn = (TextView) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nodata = (LinearLayout) findViewById(R.id.nodata);

		search_input = (EditText) findViewById(R.id.search_input);
		// The watcher uses remove_icon and searchHandler, which are assigned further down; this
		// works only because no text change reaches the watcher before onCreate finishes.
		search_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Clearing the field, or leaving only spaces, drops any pending search, hides the
				// no-data view and empties both result sections.
				if (s.toString().trim().length() == 0) {
					remove_icon.setVisibility(View.GONE);
					searchHandler.removeMessages(0);
					nodata.setVisibility(View.GONE);
					default_tips.setVisibility(View.VISIBLE);
					searchResultConversation.showResults(null, false);
					searchResultMessage.showResults(null, false);
				} else {
					remove_icon.setVisibility(View.VISIBLE);
					default_tips.setVisibility(View.GONE);

					long now = System.currentTimeMillis();

					// Debounce example: typing at 0 ms and again at 300 ms removes the first
					// pending message and reposts for 800 ms, so only the last keyword of a burst
					// is searched.
					if (now - lastSearchTime < 500) {
						searchHandler.removeMessages(0);
					}

					lastSearchTime = now;

					// The untrimmed text is what gets searched, so leading and trailing spaces
					// become part of the keyword.
					Message message = searchHandler.obtainMessage(0, s.toString());
					searchHandler.sendMessageDelayed(message, 500);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		remove_icon = (ImageView) findViewById(R.id.remove_icon);
		remove_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search_input.setText("");
			}
		});

		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final String keyword = (String) msg.obj;

				// Keywords made only of whitespace never reach the database.
				if (keyword != null && keyword.trim().length() > 0) {
					searchExecutor.submit(new Runnable() {

						@Override
						public void run() {
							// Both queries run on the executor thread and ask for at most five
							// rows each; highlightMatch and buildSearchResults also run here,
							// before anything is posted to the UI.
							final List<Conversation> conversationList = DBStoreHelper.getInstance(ConversationSearchActivity.this).searchConversations(currentUserID, keyword, 5);

							highlightConversationMatches(keyword, conversationList);

							List<ConversationMessage> messages = DBStoreHelper.getInstance(ConversationSearchActivity.this).searchTextMessages(currentUserID, keyword, 5);

							final List<Conversation> messageConversations = buildSearchResults(keyword, messages, conversationMap);

							try {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {

										// Results that arrive after the user has cleared the field
										// are dropped, so they do not refill the emptied sections.
										if (search_input.getText().toString().trim().length() == 0) {
											return;
										}

										// Each section label opens ConversationSearchListActivity
										// with the same keyword and a type constant, which shows
										// the full result list.
										searchResultMessage.showLabel(getString(R.string.mx_label_conversation_content), new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												Intent intent = new Intent(ConversationSearchActivity.this, ConversationSearchListActivity.class);
												intent.putExtra("conversation_search_label",
														getString(R.string.mx_label_conversation_content));
												intent.putExtra("conversation_search_condition", keyword);
												intent.putExtra("conversation_search_type", ConversationSearchListActivity.TYPE_MESSAGE);
												startActivity(intent);
											}
										});

										searchResultMessage.showResults(messageConversations, true);

										searchResultConversation.showLabel(getString(R.string.mx_common_conversation), new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												Intent intent = new Intent(ConversationSearchActivity.this, ConversationSearchListActivity.class);
												intent.putExtra("conversation_search_label",
														getString(R.string.mx_common_conversation));
												intent.putExtra("conversation_search_condition", keyword);
												intent.putExtra("conversation_search_type", ConversationSearchListActivity.TYPE_CONVERSATION);
												startActivity(intent);
											}
										});

										searchResultConversation.showResults(conversationList, false);

										// The no-data view appears only when both lists are null
										// or empty.
										if ((conversationList == null || conversationList.isEmpty())
												&& (messageConversations == null || messageConversations.isEmpty())) {
											nodata.setVisibility(View.VISIBLE);
										} else {
											nodata.setVisibility(View.GONE);
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		};

		searchResultMessage = (SearchResultConversation) findViewById(R.id.search_result_message);
		searchResultConversation = (SearchResultConversation) findViewById(R.id.search_result_conversation);

		mHandler = new SearchResultHandler();

		searchResultMessage.setHandler(mHandler);
		searchResultConversation.setHandler(mHandler);

		// Forces the keyboard open 200 ms after onCreate, overriding the hidden state set on the
		// window.
		new Handler(getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);
			}
		}, 200);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and every key, back included, returns false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}

		return false;
	}

	/**
	 * Rewrites the conversations in place. searchHitName gets the highlighted conversation name,
	 * and last_msg_text gets the matching contact names, or null when no name matches.
	 */
	private void highlightConversationMatches(String keyword, List<Conversation> conversationList) {
		if (conversationList == null || conversationList.isEmpty()) {
			return;
		}

		for (Conversation conversation : conversationList) {

			if (conversation == null || keyword == null) {
				continue;
			}

			String conversation_name = conversation.getConversation_name();

			if (conversation_name != null && !"".equals(conversation_name)) {
				String highlightedName = highlightMatch(new StringBuilder(conversation_name), keyword, 0);
				conversation.setSearchHitName(highlightedName);
			}

			boolean hasContainResult = false;
			StringBuilder secondName = new StringBuilder();
			String interlocutor_user_name = conversation.getInterlocutor_user_name();
			if (interlocutor_user_name != null && !"".equals(interlocutor_user_name)) {
				// interlocutor_user_name is treated as a comma-separated list. Each entry
				// containing the keyword is highlighted, the entries are joined with commas, and
				// the mx_label_contain string is put in front once. For example, "Jo" in
				// "Jo,Al,Jon" yields that label, then tagged Jo, a comma and tagged Jon.
				String[] strArray = interlocutor_user_name.split(",");
				for (int i = 0; i < strArray.length; i++) {
					if (strArray[i].indexOf(keyword) != -1) {
						String highlightedSecondName = highlightMatch(new StringBuilder(strArray[i]), keyword, 0);

						if (!hasContainResult) {
							secondName.append(getString(R.string.mx_label_contain));
							hasContainResult = true;
							secondName.append(highlightedSecondName);
						} else {
							secondName.append(",");
							secondName.append(highlightedSecondName);
						}
					}
				}
			}

			if (hasContainResult) {
				conversation.setLast_msg_text(secondName.toString());
			} else {
				conversation.setLast_msg_text(null);
			}
		}
	}

	/**
	 * Returns a new list, empty rather than null when there are no messages; messages whose
	 * conversation is not in the map are left out.
	 */
	private List<Conversation> buildSearchResults(String keyword, List<ConversationMessage> messageList, Map<String, Conversation> conversationMap) {

		List<Conversation> conversationList = new ArrayList<Conversation>();

		if (messageList == null || messageList.isEmpty()) {
			return conversationList;
		}

		for (ConversationMessage message : messageList) {
			if (message == null || keyword == null) {
				continue;
			}

			// HTML is stripped before highlighting, so the only tags in the result are the font
			// tags added here. When the keyword is not found in the stripped text, body_text keeps
			// its original value.
			String messageText = StringUtils.stripHtml(message.getBody_text());

			if (messageText != null && !"".equals(messageText)) {
				String highlightedContent = highlightMatch(new StringBuilder(messageText), keyword, 0);
				if (!TextUtils.isEmpty(highlightedContent)) {
					message.setBody_text(highlightedContent);
				}
			}

			Conversation conversationData = conversationMap.get(String.valueOf(message
					.getConversation_id()));
			if (conversationData != null) {
				// Message fields are written to the object returned by clone(), not to the
				// conversationMap entry looked up above.
				conversationData = (Conversation) conversationData.clone();
				conversationData.setLast_msg_id(message.getMessage_id());
				conversationData.setLast_msg_row_id(message.getId());
				conversationData.setLast_msg_text(message.getBody_text());
				conversationData.setLast_msg_type(message.getMessage_type());
				conversationData.setUpdate_at(message.getCreated_at());

				conversationList.add(conversationData);
			}
		}

		return conversationList;
	}

	/**
	 * Marks only the first occurrence at or after searchStartPosition and returns null when there
	 * is none. In the short case the given builder itself is modified, so callers pass a fresh
	 * one.
	 */
	private String highlightMatch(StringBuilder messageBuilder, String keyword, int searchStartPosition) {
		String FONT_START = "<font color='#1a85ff'>";
		String FONT_END = "</font>";
		String ELLIPSIS = "...";
		// characters kept before the match when the text is shortened
		int LEADING_CONTEXT = 7;
		int HIGHLIGHT_START = 0;

		StringBuilder content = new StringBuilder(ELLIPSIS);
		int matchStart = messageBuilder.indexOf(keyword, searchStartPosition);
		if (matchStart == -1) {
			return null;
		}

		// Matches past index 7 are shortened to "..." plus seven characters of context. For
		// example, "bar" in "hello world foo bar" is at 16, so the text becomes "...ld foo bar"
		// and the tags wrap "bar" at index 10.
		if (matchStart > LEADING_CONTEXT) {
			content.append(messageBuilder.substring(matchStart - LEADING_CONTEXT));
			int highlightStartOffset = HIGHLIGHT_START;

			int highlightStart = content.indexOf(keyword, highlightStartOffset);
			content.insert(highlightStart, FONT_START);
			// The end tag goes after the keyword plus the start tag's length, because inserting
			// the start tag shifts the keyword to the right.
			content.insert(highlightStart + keyword.length() + FONT_START.length(), FONT_END);
		} else {
			// Matches at index 7 or earlier keep the whole text: "a bar" comes back as "a "
			// followed by the tagged "bar".
			int highlightStart = matchStart;
			messageBuilder.insert(highlightStart, FONT_START);
			messageBuilder.insert(highlightStart + keyword.length() + FONT_START.length(), FONT_END);
			return messageBuilder.toString();
		}

		return content.toString();
	}

	class SearchResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// what identifies which section the tap came from, and obj carries the tapped
			// conversation.
			int hitKind = msg.what;
			Conversation conversation = (Conversation) msg.obj;

			if ("custom_conversation".equals(conversation.getType())) {
				/**
				 * 点击事件处理：
				 *
				 * 判断custom_key是否以mxmail://开头，如果是则拉起应用
				 * 反之，回调IM启动时注册的监听器
				 */
				String custom_key = conversation.getCustom_key();

				if (custom_key == null || "".equals(custom_key)) {
					return;
				}

				if (custom_key.startsWith("mxmail://")) {
					String accountEmail = Uri.parse(custom_key).getAuthority();
					AppLoadingActivity.loadAppForAccount(ConversationSearchActivity.this, null, accountEmail);
				} else {
					ChatManager.CustomConversationClickListener customConversationClickListener = MXUIEngine.getInstance()
							.getChatManager().getCustomConversationClickListener();

					if (customConversationClickListener != null) {
						customConversationClickListener.onClick(ConversationSearchActivity.this, conversation.getCustom_key());
					}
				}

				// Custom conversations stop here and never open ConversationActivity.
				return;
			}

			Intent intent = new Intent(ConversationSearchActivity.this, ConversationActivity.class);

			UiHelper.onConversationOpened(ConversationSearchActivity.this, conversation, intent);

			// A message-content hit (what 1) marks the opened conversation as a search result.
			if (hitKind == 1) {
				conversation.setSearchResult(true);
			}

			// The conversation is put on the intent after setSearchResult, so the extra carries
			// the flag.
			intent.putExtra("conversation_object", conversation);
			startActivity(intent);
		}
	}

}
