/*
 * Shows the members of a group conversation, lets the user search them and open a member's
 * profile, lets an admin remove members with a long press, and offers a button that adds members
 * through the contact picker. Members arrive as a serialized list in the starting intent and are
 * kept in allPeople, in peopleByKey under a combined search key, and as id strings in
 * selectedUserIds; each add or delete updates all three. The ListView adapter is bound to
 * displayedPeople, which prepareViewData refills from visiblePeople, the current search or full
 * result. Searches run on a thread pool and post back to the main thread, where a generation
 * counter drops stale results. When membership changed, going back returns the updated
 * Conversation with RESULT_OK.
 */
package com.welbefen.kit.internal.im;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.ContactAdapter;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 显示讨论组成员的界面.
 * 
 */
@SuppressLint("UseSparseArrays")
public class ConversationSettingAllUserActivity extends BaseActivity {

	public static final String EXTRA_CONVERSATION = "conversation_key";

	public static final String EXTRA_RESULT = "conversation_result_key";

	public static final String EXTRA_CONVERSATION_USERS = "conversation_users_key";

	public static final String EXTRA_IS_ADMIN = "conversation_is_admin";

	/**
	 * Read from the intent in handleIntentData, replaced by the server's copy after an invite
	 * succeeds, and returned to the caller under EXTRA_RESULT.
	 */
	private Conversation mConversation = null;

	/**
	 * Set once a delete or invite succeeds; handleBack then returns a result instead of just
	 * finishing.
	 */
	private boolean conversationChanged = false;

	private boolean isAdmin = false;

	/**
	 * Backing list of the adapter; only prepareViewData changes it, always followed by
	 * notifyDataSetChanged.
	 */
	private List<ContactPeople> displayedPeople = new ArrayList<ContactPeople>();

	private List<ContactPeople> visiblePeople = new ArrayList<ContactPeople>(); // 当前搜索到的人员列表

	private List<ContactPeople> allPeople = new ArrayList<ContactPeople>(); // 全部的成员列表

	// 用于弹出选人对话框过滤
	private List<String> selectedUserIds = new ArrayList<String>();

	/**
	 * Keys are "name|id", with "|shortPinyin" and "|pinyin" appended when those are non-empty,
	 * e.g. "Wang|42|w|wang"; searchPeople matches keywords as substrings of the key. A
	 * ConcurrentHashMap because pool threads iterate it while the main thread may add or remove
	 * entries.
	 */
	private Map<String, ContactPeople> peopleByKey = new ConcurrentHashMap<String, ContactPeople>();

	// Number of the latest search; results of older searches are dropped.
	private int searchGeneration = 0;

	// 用于显示的的列表
	private ListView listView = null;

	private EditText searchEditText = null;

	private ImageButton leftbutton = null;

	private ImageButton rightButton = null;

	private ImageView clearSearchIcon = null;

	private ImageView nodata = null;

	// 返回给上一界面的结果码
	private int resultCode = 0;

	/**
	 * Used to start the contact picker and to recognise its result in onActivityResult.
	 */
	private static final int REQUEST_CODE_CHOOSE_PEOPLE = 1010;

	/**
	 * Intent,传递各种返回值
	 */
	private Intent resultIntent = new Intent();

	/**
	 * 处理搜索关键字的Handler
	 */
	private Handler searchHandler = null;

	/**
	 * 查询的结果返回
	 */
	private Handler searchResultHandler = null;

	private ContactAdapter adapter = null;

	private ConversationService service = null;

	/**
	 * 执行搜索的线程池.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(10);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		handleIntentData();// 接受参数数据

		// Must run after handleIntentData, because the title is formatted with allPeople.size()
		// inside initView.
		initView();// 初始化界面控件

		service = new ConversationService();

		// The adapter holds displayedPeople itself, so later changes to that list appear after
		// notifyDataSetChanged.
		adapter = new ContactAdapter(ConversationSettingAllUserActivity.this, displayedPeople); // 当前显示的人员列表
		View footerView = LayoutInflater.from(this).inflate(R.layout.mx_list_divider_footer, null);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		// Needs both adapter and nodata, so it can only run after initView and the adapter exist;
		// at start it shows all members.
		prepareViewData();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long paramLong) {
				// The footer row sits at index displayedPeople.size(), so a tap on it is ignored.
				if (position == displayedPeople.size())
					return;
				ContactPeople contactPeople = displayedPeople.get(position);

				UiHelper.openPersonDetail(ConversationSettingAllUserActivity.this, contactPeople.getPerson_id());
			}
		});
		// The delete gesture is installed for admins only; other users can still tap members to
		// open their details.
		if (isAdmin) {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View arg1, int position, long paramLong) {
					// Same footer guard as the tap handler; returning false leaves the footer's
					// long press unhandled.
					if (position == displayedPeople.size())
						return false;
					// A long press on the signed-in user's own row is consumed without a dialog,
					// so an admin cannot remove themselves here.
					if (displayedPeople.get(position).getPerson_id() == CacheManager.getInstance().getUserAccount()
							.getCurrentIdentity().getId())
						return true;

					AlertDialog.Builder builder = new AlertDialog.Builder(ConversationSettingAllUserActivity.this);
					final ContactPeople people = displayedPeople.get(position);
					builder.setMessage(R.string.mx_message_setting_alluser_ask_delete);
					builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// The removal goes to the server first; local lists change only in
							// success, so a failure leaves the screen as it was.
							service.deletePeople(mConversation.getConversation_id(), people.getPerson_id(),
									new ToastCallBack(ConversationSettingAllUserActivity.this, true, "提示", "正在处理") {
										@Override
										public void success(Object result) {
											conversationChanged = true;

											// Local state is updated in this order: the picker
											// filter, the conversation's id string and names, the
											// search map, then allPeople (inside removeUserId) and
											// the visible list.
											String[] strIds = mConversation.getInterlocutor_user_ids().split(",");

											selectedUserIds.remove(String.valueOf(people.getPerson_id()));
											mConversation.setInterlocutor_user_ids(removeUserId(strIds, people.getPerson_id()));

											mConversation.convertInterlocutor_user_name(mContext);

											// Rebuilt exactly as in handleIntentData, since the
											// map entry can only be removed by its full key.
											String keyName = people.getPerson_name() + "|" + people.getPerson_id();
											if (people.getShort_pinyin() != null && !"".equals(people.getShort_pinyin())) {
												keyName += "|" + people.getShort_pinyin();
											}
											if (people.getPinyin() != null && !"".equals(people.getPinyin())) {
												keyName += "|" + people.getPinyin();
											}

											peopleByKey.remove(keyName);

											// Resets to the full member list, so any active search
											// filter is dropped after a delete.
											visiblePeople.clear();
											visiblePeople.addAll(allPeople);

											((TextView) findViewById(R.id.title_name)).setText(String.format(
													getString(R.string.mx_message_setting_alluser_title), allPeople.size()));

											prepareViewData();
										}

										@Override
										public void failure(MXError error) {
											super.failure(error);
										}
									});
						}
					});

					builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}
			});
		}
	}

	/**
	 * 接受参数数据
	 */
	@SuppressWarnings("unchecked")
	private void handleIntentData() {
		// Defaults to false when the extra is absent, which hides the delete gesture.
		isAdmin = getIntent().getBooleanExtra(EXTRA_IS_ADMIN, false);

		Serializable users = getIntent().getSerializableExtra(EXTRA_CONVERSATION_USERS);
		if (users != null) {
			// Expects a List of ContactPeople; null entries are skipped.
			List<ContactPeople> userList = (List<ContactPeople>) users;
			if (userList != null && !userList.isEmpty()) {
				for (ContactPeople contactPeople : userList) {
					if (contactPeople != null) {
						String keyName = contactPeople.getPerson_name() + "|" + contactPeople.getPerson_id();
						if (contactPeople.getShort_pinyin() != null && !"".equals(contactPeople.getShort_pinyin())) {
							keyName += "|" + contactPeople.getShort_pinyin();
						}
						if (contactPeople.getPinyin() != null && !"".equals(contactPeople.getPinyin())) {
							keyName += "|" + contactPeople.getPinyin();
						}
						// A later person with an identical key replaces the earlier one in the map
						// but still gets its own entries in the three lists.
						peopleByKey.put(keyName, contactPeople);
						allPeople.add(contactPeople);
						// Ids are stored as decimal strings so they compare with the picker's ids
						// in onActivityResult and can be passed to the picker as preselected.
						selectedUserIds.add(String.valueOf(contactPeople.getPerson_id()));
						visiblePeople.add(contactPeople);
					}
				}
			}
		}
		mConversation = (Conversation) getIntent().getSerializableExtra(EXTRA_CONVERSATION);
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {
		setContentView(R.layout.mx_conversation_at_people);
		setupTitleAndButtons();

		nodata = (ImageView) findViewById(R.id.nodata);

		listView = (ListView) findViewById(R.id.contact_list);

		searchEditText = (EditText) this.findViewById(R.id.searchName);
		// The watcher refers to clearSearchIcon and searchHandler, which are assigned further
		// down; this works because no text change occurs before they are set.
		searchEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().trim().length() == 0) {
					clearSearchIcon.setVisibility(View.GONE);
				} else {
					clearSearchIcon.setVisibility(View.VISIBLE);
				}
				// Every change, including clearing the box, posts the trimmed text; an empty
				// string restores the full list.
				Message msg = searchHandler.obtainMessage(0, s.toString().trim());
				searchHandler.sendMessage(msg);
			}
		});

		clearSearchIcon = (ImageView) this.findViewById(R.id.remove_icon);
		clearSearchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});

		/**
		 * 响应当前用户搜索事件的handler
		 */
		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The list is cleared on the main thread at once. Results from the pool replace
				// it later through searchResultHandler, also on the main thread.
				visiblePeople.clear();
				final String keyword = (String) msg.obj;
				// Every new search, empty or not, gets a higher number; e.g. typing "a" then "ab"
				// gives generations 1 and 2, so if the "a" result arrives last,
				// searchResultHandler sees arg1 1 != 2 and drops it.
				final int generation = ++searchGeneration;
				if (keyword == null || keyword.trim().length() == 0) {
					visiblePeople.addAll(allPeople);
					prepareViewData();
				} else {
					// Only non-empty keywords go to the pool; visiblePeople stays empty until the
					// result arrives, while the shown rows stay as they were because
					// prepareViewData is not called here.
					executor.submit(new Runnable() {
						@Override
						public void run() {
							try {
								List<ContactPeople> response = searchPeople(keyword);
								if (response != null) {
									// The generation travels in arg1 and the list in obj; a null
									// result sends nothing.
									Message resultMessage = searchResultHandler.obtainMessage(0, generation, 0, response);
									searchResultHandler.sendMessage(resultMessage);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		};

		searchResultHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Both handlers run on the main thread, so reading the counter here needs no
				// locking.
				if (msg.arg1 != searchGeneration)
					return;
				visiblePeople.clear();
				visiblePeople.addAll((List<ContactPeople>) msg.obj);
				prepareViewData();
			}
		};
	}

	private List<ContactPeople> searchPeople(String keyword) {
		List<ContactPeople> searchPeople = new ArrayList<ContactPeople>();
		for (Map.Entry<String, ContactPeople> entry : peopleByKey.entrySet()) {
			// Case-sensitive substring test on the whole key, so "42" matches by id and "w" by
			// short pinyin; a keyword containing "|" can match across fields. Results follow the
			// map's iteration order, not member order.
			if (entry.getKey().contains(keyword)) {
				searchPeople.add(entry.getValue());
			}
		}
		return searchPeople;
	}

	/**
	 * 处理标题
	 */
	private void setupTitleAndButtons() {

		((TextView) findViewById(R.id.title_name)).setText(String.format(getString(R.string.mx_message_setting_alluser_title),
				allPeople.size()));

		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		leftbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handleBack();
			}
		});

		// 右上角的添加成员按钮
		rightButton = (ImageButton) findViewById(R.id.right_btn_new_public_account);
		// The add button is shown to every user, not only admins.
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 打开选人界面
				ContactsParams params = new ContactsParams.Builder().setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE).setSelectedPersons(selectedUserIds)
						.build(ConversationSettingAllUserActivity.this);
				// Current member ids are passed as already selected; the choice comes back in
				// onActivityResult under REQUEST_CODE_CHOOSE_PEOPLE.
				MXContactsActivity.startContactActivityForResult(ConversationSettingAllUserActivity.this, params,
						REQUEST_CODE_CHOOSE_PEOPLE);
			}
		});
	}

	/**
	 * 刷新显示的人员列表.
	 */
	private void prepareViewData() {

		displayedPeople.clear();

		// The empty-state image shows when the search or member list yields nobody.
		if (!visiblePeople.isEmpty()) {
			nodata.setVisibility(View.GONE);
			displayedPeople.addAll(visiblePeople);
		} else {
			nodata.setVisibility(View.VISIBLE);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * 更新操作结果，返回到上一界面.
	 */
	private void setResultAndFinish() {
		// 返回值
		resultCode = RESULT_OK;

		// Carries the possibly replaced conversation with its updated member ids and names.
		resultIntent.putExtra(EXTRA_RESULT, mConversation);

		setResult(resultCode, resultIntent);

		finish();
	}

	/**
	 * 物理键盘监听事件，比如点击返回键等
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is always consumed here; handleBack decides whether a result is set.
			return handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回处理.
	 */
	private boolean handleBack() {
		if (conversationChanged) {
			setResultAndFinish();
		} else {
			finish();
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Interrupts running searches and drops queued ones when the screen is destroyed.
		executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// 返回的Intent为空的话，直接返回
		if (intent == null) {
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_CHOOSE_PEOPLE:
			// The picker's choice may include people who are already members, so those are
			// filtered out below.
			ContactsResult result = (ContactsResult) intent.getSerializableExtra("result_for_choice");
			final List<WBPersonPO> personResults = result.getPersonResult();

			final List<String> addedUserIds = new ArrayList<String>();
			for (int i = 0; i < personResults.size(); i++) {
				String personId = String.valueOf(personResults.get(i).getId());
				// 只选择当前群组中没有的成员
				if (!selectedUserIds.contains(personId)) {
					addedUserIds.add(personId);
				}
			}

			// With nobody new chosen, no request is made.
			if (addedUserIds.isEmpty())
				return;

			service.inviteMembers(mConversation.getConversation_id(), addedUserIds,
					new ToastCallBack(ConversationSettingAllUserActivity.this, true, "提示", "正在处理") {
						@Override
						public void success(Object conversationResult) {
							if (conversationResult == null)
								return;

							// The server's conversation replaces the local one, after its notify,
							// top and state values are copied from the old object.
							Conversation conversation = (Conversation) conversationResult;
							// 对群组的操作，客户端则认为是群组变更了
							conversationChanged = true;
							conversation.setNotify(mConversation.getNotify());
							conversation.setTop_at(mConversation.getTop_at());
							conversation.setState(mConversation.getState());
							mConversation = conversation;

							// Uses the same filter as above; selectedUserIds is only extended
							// after this loop, so the people added here match addedUserIds.
							for (int j = 0; j < personResults.size(); j++) {
								String personId = String.valueOf(personResults.get(j).getId());
								// 只选择当前群组中没有的成员
								if (!selectedUserIds.contains(personId)) {
									ContactPeople people =  new ContactPeople(IContact.ContactType.PEOPLE);
									people.setPerson_id(personResults.get(j).getId());
									people.setPerson_name(personResults.get(j).getName());
									people.setLogin_name(personResults.get(j).getLogin_name());
									people.setAvatar_url(personResults.get(j).getAvatar_urlForDB());
									people.setPinyin(personResults.get(j).getPinyin());
									people.setShort_pinyin(personResults.get(j).getShort_pinyin());

									String keyName = people.getPerson_name() + "|" + people.getPerson_id();
									if (people.getShort_pinyin() != null && !"".equals(people.getShort_pinyin())) {
										keyName += "|" + people.getShort_pinyin();
									}
									if (people.getPinyin() != null && !"".equals(people.getPinyin())) {
										keyName += "|" + people.getPinyin();
									}
									peopleByKey.put(keyName, people);
									allPeople.add(people);
								}
							}

							selectedUserIds.addAll(addedUserIds);
							visiblePeople.clear();
							visiblePeople.addAll(allPeople);

							((TextView) findViewById(R.id.title_name)).setText(String.format(
									getString(R.string.mx_message_setting_alluser_title), allPeople.size()));

							prepareViewData();

							// 清除讨论组头像的缓存
							UiHelper.removeImageCache(MXKit.getInstance().getKitConfiguration().getServerHost()
									+ mConversation.getAvatar_url());
						}

						@Override
						public void failure(MXError error) {
							super.failure(error);
						}
					});

			break;

		default:
			break;
		}
	}

	/**
	 * 删除人员的ID
	 */
	private String removeUserId(String[] userIds, int deleteUserId) {
		// Besides building the string, removes the first member with that id from allPeople.
		for (int i = 0; i < allPeople.size(); i++) {
			if (allPeople.get(i).getPerson_id() == deleteUserId) {
				allPeople.remove(i);
				break;
			}
		}
		StringBuffer remainingIds = new StringBuffer();
		for (int i = 0; i < userIds.length; i++) {
			// Each part must parse as an int; kept parts get a trailing comma.
			if (deleteUserId != Integer.parseInt(userIds[i])) {
				remainingIds.append(userIds[i]).append(",");
			}
		}
		String result = remainingIds.toString();
		// Drops the final comma, e.g. ids "3,7,9" with 7 deleted give "3,9," and then "3,9"; if
		// every id was removed the result stays "".
		if (result.indexOf(",") != -1) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
