/*
 * Lets the user choose people to @-mention in a group and returns them to the calling activity.
 * Group members come from ContactApi one page at a time. They are shown below an optional "@
 * current group" row. Typing in the search box waits briefly, then asks the server and shows only
 * its results. Selection lives in three collections keyed by person id: an id list shared with the
 * adapter, a person map in selection order and a map of avatar views, with a horizontal avatar
 * strip mirroring them. Finishing wraps the chosen people in a ContactsResult under
 * "result_for_choice" with RESULT_OK, while the group row returns one entry holding only the group
 * name.
 */
package com.welbefen.kit.internal.circle;

import android.annotation.SuppressLint;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.AtPersonAdapter;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.Constants;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Description:选择@的人
 */
@SuppressLint("UseSparseArrays")
public class CircleAtPersonActivity extends BaseActivity {

	/**
	 * Intent extra holding the GroupPO; when it is absent, groupId stays -1 and no "@ current
	 * group" row is built.
	 */
	public static final String GROUP_OBJECT_KEY = "group_object";// 圈子对象key 特殊群组

	/**
	 * The adapter receives this same list in its constructor, so adding or removing ids here
	 * changes which rows draw as checked; it must stay in step with the two maps below.
	 */
	private List<String> selectedPersonIds = new ArrayList<String>();// 已选的人ID列表
	/**
	 * LinkedHashMap keeps the order in which people were picked, and that order becomes the order
	 * of the returned person list.
	 */
	private Map<String, ContactPeople> selectedPeople = new LinkedHashMap<String, ContactPeople>();// 已选的人对象列表
	/**
	 * Avatar view per person id, kept so deselecting from any place can find and remove the
	 * matching avatar from the strip.
	 */
	private Map<String, View> selectedViews = new HashMap<String, View>();// 已选人头像的view

	/**
	 * The adapter holds this exact list, so refreshList clears and refills it in place rather than
	 * replacing it.
	 */
	private List<IContact> displayedContacts = new ArrayList<IContact>();// 显示的联系人列表（有过滤操作）
	private List<ContactOption> optionContacts = new ArrayList<ContactOption>();//选项联系人
	/**
	 * Members loaded so far, across all pages; its size decides which page getNextPage requests.
	 */
	private List<IContact> peopleContacts = new ArrayList<IContact>();//人员联系人

	private List<IContact> searchResults = new ArrayList<IContact>();// 搜索结果

	private ListView listView = null;

	private EditText searchInput = null;
	private ImageButton leftbutton = null; // 左上角的取消键
	private Button finishButton = null; // 完成选择按钮

	private ImageView clearSearchIcon = null; // 清楚搜索内容的图标

	private ImageView nodata = null; // 无数据时显示的图标
	private ProgressBar firstloading = null; // 第一次加载数据时显示的图标

	private LinearLayout selectLayout = null;
	private LinearLayout selectedAvatarLayout = null;
	private ImageView placeHolderIcon;// 选择时的占位符
	private HorizontalScrollView selectedScrollView = null;// 选择框

	private int resultCode = 0;
	private Intent resultIntent = new Intent();
	private ContactApi circleService = null;
	private AtPersonAdapter contactAdapter = null;

	private GroupPO currentGroup = null;// 当前群组
	/**
	 * Stays -1 when no group was passed in; it is still sent to both server queries as is.
	 */
	private int groupId = -1;
	/**
	 * Set true only when a page comes back with exactly PAGE_SIZE items, and cleared as soon as a
	 * load-more is started.
	 */
	private boolean hasMore = false;// 是否有下一页

	private boolean isSearching = false; // 是否是搜索状态
	/**
	 * Cleared on the first tap of the finish button, so a second tap before the activity closes
	 * cannot submit twice.
	 */
	private boolean finishEnabled = true;

	// edittext输入延迟搜索
	private Handler searchHandler = null;
	private long lastSearchTime = 0;// 上次搜索的毫秒数
	/**
	 * Static, so it is shared by every instance; each task it runs only hands work back to the UI
	 * thread.
	 */
	private static ExecutorService searchExecutor = Executors.newSingleThreadExecutor();// 搜索线程池
	private boolean shouldSearch = true;// 是否应该执行搜索操作
	private static final int PAGE_SIZE = 15;// 每页显示多少该人员数据
	private static final int SEARCH_PAGE_SIZE = 30;// 每页显示多少搜索数据

	/**
	 * Order matters: the intent must be read before loadData builds the group row, and the adapter
	 * must exist before initFooterView attaches it and refreshList notifies it.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		handleIntentData();
		initView();
		circleService = new ContactApi();
		contactAdapter = new AtPersonAdapter(this, displayedContacts, selectedPersonIds);
		initFooterView();
		loadData();
		setupListeners();
	}

	/**
	 * 初始化ListFooterView
	 */
	private void initFooterView() {
		// The footer adds one row after the contacts, so item positions run up to
		// displayedContacts.size(); it is added before setAdapter, as older ListView versions
		// require.
		View footerView = LayoutInflater.from(this).inflate(R.layout.mx_list_divider_footer, null);
		listView.addFooterView(footerView);
		listView.setAdapter(contactAdapter);
	}

	private void setupListeners() {
		listView.setLongClickable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click at this position is the footer row, which has no contact behind it.
				if (position == displayedContacts.size()) {
					return;
				}
				final IContact contact = displayedContacts.get(position);
				switch (contact.getContactType()) {
					// The group row exists only when currentGroup is non-null, so the name lookup
					// is covered; the activity returns right away with a single person that
					// carries just that name.
					case OPTION_AT:
						List<WBPersonPO> personList = new ArrayList<WBPersonPO>();
						WBPersonPO person = new WBPersonPO();
						person.setName(currentGroup.getName());
						personList.add(person);
						ContactsResult result = new ContactsResult();
						result.setPersonResult(personList);
						resultIntent.putExtra("result_for_choice", result);

						resultCode = RESULT_OK;
						setResult(resultCode, resultIntent);
						finish();
						break;
					case PEOPLE:
						// Selection is a toggle driven by whether the person's id is already in
						// selectedPersonIds.
						ImageView selectIcon = (ImageView) view.findViewById(R.id.selectIcon);
						ContactPeople contactPeople = (ContactPeople) contact;
						if (selectedPersonIds.contains(String.valueOf(contactPeople.getPerson_id()))) {
							CircleAtPersonActivity.this.setPersonSelected(false, contactPeople, selectIcon);
						} else {
							CircleAtPersonActivity.this.setPersonSelected(true, contactPeople, selectIcon);
						}
						break;
					default:
						break;
				}
			}

		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// 当不滚动时
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断是否滚动到底部
					if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
						if (hasMore && !isSearching) {//搜索时不加载更多
							loadMorePeople();
							hasMore = false;
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
				//nothing to do
			}
		});
	}

	/**
	 * 处理传递的数据
	 */
	private void handleIntentData() {
		currentGroup = (GroupPO) getIntent().getSerializableExtra(GROUP_OBJECT_KEY);
		if (currentGroup != null) {
			groupId = currentGroup.getId();
		}
	}

	private void initView() {
		setContentView(R.layout.mx_circle_at_people);
		nodata = (ImageView) findViewById(R.id.nodata);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		listView = (ListView) findViewById(R.id.contact_list);

		selectLayout = (LinearLayout) findViewById(R.id.contact_select_layout);
		selectedAvatarLayout = (LinearLayout) findViewById(R.id.address_selectd_avatar);
		placeHolderIcon = (ImageView) findViewById(R.id.seleced_place_holder_icon);
		selectedScrollView = (HorizontalScrollView) findViewById(R.id.address_selectd_scroll);

		searchInput = (EditText) findViewById(R.id.searchName);
		// Empty text cancels any pending search and posts an empty message at once, which restores
		// the member list. Non-empty text is debounced: a change within 500 ms of the previous one
		// removes the pending message before a new one is queued with a 500 ms delay. Example: "a"
		// at 0 ms and "ab" at 300 ms leave only "ab", which fires at about 800 ms.
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				if (arg0.toString().trim().length() == 0) {
					clearSearchIcon.setVisibility(View.GONE);
					isSearching = false;
					searchHandler.removeMessages(0);
					if (shouldSearch) {
						Message msg = searchHandler.obtainMessage(0, arg0.toString());
						searchHandler.sendMessage(msg);
					}
				} else {
					clearSearchIcon.setVisibility(View.VISIBLE);
					long currentTime = System.currentTimeMillis();
					if (currentTime - lastSearchTime < 500) {
						searchHandler.removeMessages(0);// 如果距离上一次查询时间没有超过半秒，那么把上一次的查询移除，重新添加新的查询
					}
					lastSearchTime = currentTime;
					Message msg = searchHandler.obtainMessage(0, arg0.toString());
					/** 延迟搜索，间隔为500毫秒 */
					searchHandler.sendMessageDelayed(msg, 500);
				}
				shouldSearch = true;
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		clearSearchIcon = (ImageView) findViewById(R.id.remove_icon);
		clearSearchIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchInput.setText("");
				isSearching = false;
				nodata.setVisibility(View.GONE);
			}
		});

		// An empty or whitespace-only query switches back to the normal list without a request;
		// any other query goes through the executor and back onto the UI thread.
		searchHandler = new Handler() {
			public void handleMessage(Message msg) {
				final String searchText = (String) msg.obj;
				if (searchText == null || searchText.trim().length() == 0) {
					refreshList(false);
					return;
				}
				searchExecutor.submit(new Runnable() {

					@Override
					public void run() {
						try {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The query is read again from the box, so a message that
									// arrives late still searches the current text; if the box has
									// been emptied, the message is dropped.
									final String query = searchInput.getText().toString().trim();
									if (query.length() == 0) {
										return;
									}
									isSearching = true;
									searchResults.clear();
									firstloading.setVisibility(View.VISIBLE);
									// 执行服务器搜索
									circleService.searchAutocompleteByQuery(groupId, SEARCH_PAGE_SIZE, query, new ToastCallBack(CircleAtPersonActivity.this) {

										@Override
										public void success(Object ret) {
											firstloading.setVisibility(View.GONE);
											// Drops a response that is out of date: the search was
											// ended, or the text has changed since the request.
											// Example: results for "ab" that arrive after the user
											// typed "abc" are ignored.
											if (!isSearching || !query.equals(searchInput.getText().toString().trim())) {
												return;
											}
											searchResults.clear();

											List<ContactPeople> contactPeopleList = (List<ContactPeople>) ret;

											if (contactPeopleList != null && !contactPeopleList.isEmpty()) {
												searchResults.addAll(contactPeopleList);
											}
											if (searchResults.isEmpty()) {
												nodata.setVisibility(View.VISIBLE);
											} else {
												nodata.setVisibility(View.GONE);
											}
											refreshList(true);
										}

										@Override
										public void failure(MXError error) {
											super.failure(error);
											firstloading.setVisibility(View.GONE);
										}

									});

								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			}
		};
		initTitleBar();
	}

	private void initTitleBar() {
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.mx_conversation_at_person);

		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		leftbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The title bar's back button behaves exactly like the hardware back key.
				clearSearchOrFinish();
			}
		});

		finishButton = (Button) findViewById(R.id.address_select_finish_btn);
		selectLayout.setVisibility(View.VISIBLE);
		updateFinishButton();
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// There is no else branch, so with nothing selected only the flag is cleared; the
				// button is disabled in that state anyway.
				if (finishEnabled) {
					finishEnabled = false;
					if (!selectedPeople.isEmpty()) {
						resultCode = RESULT_OK;
						submitSelectedPeople(selectedPeople);
					}
				}
			}
		});
	}

	/**
	 * 设置选择/取消选择的人员
	 */
	private void setPersonSelected(boolean isSelected, final ContactPeople people, final ImageView selectIcon) {
		// The new avatar gets its place and margin from the current selection count, so the maps
		// are updated only after the view is added.
		if (isSelected) {
			selectIcon.setImageResource(R.drawable.mx_icon_checkbox_selected);
			LinearLayout selectedPersonLayout = (LinearLayout) View.inflate(this, R.layout.mx_contact_list_selected_item, null);
			ImageView selectedAvatar = (ImageView) selectedPersonLayout.findViewById(R.id.seleced_avatar);
			TextView selectedName = (TextView) selectedPersonLayout.findViewById(R.id.seleced_name);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The first avatar has no left margin; every later one gets 10 px on both sides.
			if (selectedPeople.size() > 0) {
				params.setMargins(10, 0, 10, 0);
			} else {
				params.setMargins(0, 0, 10, 0);
			}
			selectedPersonLayout.setLayoutParams(params);

			// 加载头像
			ImageLoader.getInstance().displayImage(people.getAvatar_url(),
					selectedAvatar, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
			selectedName.setText(people.getPerson_name());

			// Index selectedPeople.size() places the new avatar after the avatars already present,
			// ahead of any other child of the layout.
			selectedAvatarLayout.addView(selectedPersonLayout, selectedPeople.size());

			selectedPersonLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CircleAtPersonActivity.this.setPersonSelected(false, people, selectIcon);
				}
			});

			selectedPersonIds.add(String.valueOf(people.getPerson_id()));
			selectedPeople.put(String.valueOf(people.getPerson_id()), people);
			selectedViews.put(String.valueOf(people.getPerson_id()), selectedPersonLayout);

			scrollSelectedToEnd();
		} else {
			selectIcon.setImageResource(R.drawable.mx_icon_checkbox_normal);

			// The argument is a String, so this is List.remove(Object) and removes the id by
			// value, not by index.
			selectedPersonIds.remove(String.valueOf(people.getPerson_id()));
			selectedPeople.remove(String.valueOf(people.getPerson_id()));

			View selectedView = selectedViews.get(String.valueOf(people.getPerson_id()));
			if (selectedView != null) {
				selectedAvatarLayout.removeView(selectedView);
				selectedViews.remove(String.valueOf(people.getPerson_id()));
			}

		}
		// 隐藏软键盘

		if (this.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}

		updateFinishButton();
	}

	/**
	 * Scrolls the avatar strip to its right end after a 10 ms delay, which leaves time for a new
	 * avatar to be measured. Overflow is the content width minus the viewport width, clamped at 0,
	 * and 25 px are added when it is positive. Example: 500 px of avatars in a 320 px viewport
	 * scrolls to 205.
	 */
	private void scrollSelectedToEnd() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					int x = selectedAvatarLayout.getMeasuredWidth() - selectedScrollView.getWidth();
					if (x < 0)
						x = 0;
					else if (x > 0) {
						x += 25;
					}
					selectedScrollView.smoothScrollTo(x, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 10L);
	}

	private void updateFinishButton() {
		int selectedNum = selectedPeople.size();
		// The label shows the selection count, and the button is enabled only when at least one
		// person is selected.
		finishButton.setText(String.format(getString(R.string.mx_ok_number), selectedPeople.size()));

		if (selectedNum == 0) {
			finishButton.setEnabled(false);
		} else {
			finishButton.setEnabled(true);
		}
	}

	/**
	 * The first page loads asynchronously, so refreshList shows only the group row (or the no-data
	 * icon) until the response arrives.
	 */
	private void loadData() {
		nodata.setVisibility(View.GONE);
		buildOptionContacts();
		loadFirstPage();//加载第一页数据
		refreshList(false);
	}

	private void buildOptionContacts() {
		optionContacts.clear();
		boolean showGroupAllowAtAll = MXUIEngine.getInstance().getCircleManager().isShowGroupAllowAtAll();
		if (currentGroup != null && showGroupAllowAtAll) {
			ContactOption atOption = new ContactOption(IContact.ContactType.OPTION_AT);
			atOption.setName("@" + getString(R.string.mx_at_current_group));
			atOption.setAvatarUrl(MXKit.getInstance().getKitConfiguration().getServerHost() + currentGroup.getAvatar_url());
			optionContacts.add(atOption);
		}
	}

	/**
	 * Page numbers start at 1 and come from the number of members already held. Example: 0 loaded
	 * gives page 1 and 30 loaded gives page 3; a short page such as 20 would give 2, but then
	 * hasMore is already false.
	 */
	private int getNextPage() {
		int size = peopleContacts.size();
		int currentPageSize = PAGE_SIZE;
		return (size / currentPageSize) + 1;
	}

	/**
	 * 加载人员的第一页信息
	 */
	private void loadFirstPage() {
		firstloading.setVisibility(View.VISIBLE);
		// Replaces the member list with the response and scrolls to the top. A null or empty
		// result clears hasMore, and only a full page of PAGE_SIZE enables loading more.
		circleService.searchAutocompleteByUser(groupId, PAGE_SIZE, getNextPage(), new ToastCallBack(CircleAtPersonActivity.this) {

			@Override
			public void success(Object results) {
				firstloading.setVisibility(View.GONE);
				if (results != null) {
					List<ContactPeople> newPeopleContacts = (List<ContactPeople>) results;
					if (newPeopleContacts == null || newPeopleContacts.isEmpty()) {
						//数据为空
						refreshList(false);
						hasMore = false;
					} else {
						peopleContacts.clear();
						peopleContacts.addAll(newPeopleContacts);
						refreshList(false);
						listView.setSelection(0);
						if (newPeopleContacts.size() == PAGE_SIZE) {
							hasMore = true;
						} else {
							hasMore = false;
						}
					}
				} else {
					peopleContacts.clear();
					refreshList(false);
					hasMore = false;
				}
			}

			@Override
			public void failure(MXError error) {
				hasMore = false;
				super.failure(error);
				firstloading.setVisibility(View.GONE);
			}

		});
	}

	/**
	 * 获取更多的人员
	 */
	private synchronized void loadMorePeople() {
		if (isSearching) {
			return;
		}
		firstloading.setVisibility(View.VISIBLE);
		circleService.searchAutocompleteByUser(groupId, PAGE_SIZE, getNextPage(), new ToastCallBack(CircleAtPersonActivity.this) {

			@Override
			public void success(Object results) {
				firstloading.setVisibility(View.GONE);
				if (results != null && !isSearching) { //注意，可能在结果返回时用户切换至搜索状态，此时不需要再展示刷新列表
					List<ContactPeople> newPeopleContacts = (List<ContactPeople>) results;
					if (newPeopleContacts == null || newPeopleContacts.isEmpty()) {
						//数据为空
						hasMore = false;
					} else {
						peopleContacts.addAll(newPeopleContacts);
						refreshList(false);
						if (newPeopleContacts.size() == PAGE_SIZE) {
							hasMore = true;
						} else {
							hasMore = false;
						}
					}
				} else {
					hasMore = false;
				}
			}

			@Override
			public void failure(MXError error) {
				hasMore = false;
				super.failure(error);
				firstloading.setVisibility(View.GONE);
			}

		});
	}

	/**
	 * The parameter hides the field of the same name, so only the argument chooses between search
	 * results alone and the group row followed by members.
	 */
	private void refreshList(boolean isSearching) {
		displayedContacts.clear();
		if (isSearching) {//搜索状态时，仅显示搜索结果数据
			displayedContacts.addAll(searchResults);
		} else {
			displayedContacts.addAll(optionContacts);
			displayedContacts.addAll(peopleContacts);
		}
		if (displayedContacts.isEmpty()) {
			nodata.setVisibility(View.VISIBLE);
		} else {
			nodata.setVisibility(View.GONE);
		}
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * 复制联系人到数据库对象中
	 */
	private void copyPersonToPo(ContactPeople person, WBPersonPO persondb) {
		persondb.setId(person.getPerson_id());
		persondb.setName(person.getPerson_name());
		persondb.setAvatar_url(person.getAvatar_urlForDB());
		persondb.setPinyin(person.getPinyin());
		persondb.setRole_code(person.getRole_code());
		persondb.setShort_pinyin(person.getShort_pinyin());
		persondb.setEmail(person.getEmail());
		persondb.setLogin_name(person.getLogin_name());
		persondb.setDept_id(person.getParentDeptID());
		persondb.setDept_name(person.getDept_name());
		persondb.setDept_code(person.getDept_code());
	}

	/**
	 * 提交选定的人员
	 */
	private void submitSelectedPeople(Map<String, ContactPeople> curPersonList) {
		List<WBPersonPO> personList = new ArrayList<WBPersonPO>();
		for (Map.Entry<String, ContactPeople> entry : curPersonList.entrySet()) {
			ContactPeople person = entry.getValue();
			WBPersonPO personDb = new WBPersonPO();
			copyPersonToPo(person, personDb);
			personList.add(personDb);
		}
		ContactsResult result = new ContactsResult();
		result.setPersonResult(personList);
		resultIntent.putExtra("result_for_choice", result);

		setResult(resultCode, resultIntent);
		finish();
	}

	/**
	 * 返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return clearSearchOrFinish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With blank text the activity closes without calling setResult, so the caller gets the
	 * default canceled result. Otherwise, clearing the box fires the text watcher, which posts an
	 * empty query that brings back the member list.
	 */
	private boolean clearSearchOrFinish() {
		String search = searchInput.getText().toString();
		if (search == null || "".equals(searchInput.getText().toString().trim())) {
			finish();
		} else {
			searchInput.setText("");
			nodata.setVisibility(View.GONE);
		}
		return true;
	}
}
