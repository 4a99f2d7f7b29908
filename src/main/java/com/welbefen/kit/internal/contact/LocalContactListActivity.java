/*
 * Loads the device's contacts on a background thread and shows them in a checkbox list, so the
 * user can pick several and return them to the caller. The full sorted list lives in allContacts,
 * and displayedContacts is the adapter's backing list, swapped between the full list and search
 * matches. Typing in the search box is debounced by 500 ms through searchHandler, and the
 * filtering runs on a shared single-thread executor. When the full list is shown, a side bar of 27
 * index letters scrolls to the first contact under the touched letter. The OK button returns the
 * selection as a Serializable list, in the order the contacts were picked.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.NameFormatter;
import com.welbefen.kit.ContactsManager;
import com.welbefen.kit.LocalContactAdapter;
import com.welbefen.kit.R;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.LocalContact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("UseSparseArrays")
public class LocalContactListActivity extends BaseActivity {

	/**
	 * Kept in step with selectedContacts by setContactSelected: this list answers the "is it
	 * selected" test on click, while the LinkedHashMap keyed by id keeps the contacts in click
	 * order for the result.
	 */
	private List<String> selectedContactIds = new ArrayList<String>();
	private Map<String, LocalContact> selectedContacts = new LinkedHashMap<String, LocalContact>();
	/**
	 * The adapter holds this same list, so it is always changed in place with clear and addAll,
	 * followed by notifyDataSetChanged, and never reassigned.
	 */
	private List<LocalContact> displayedContacts = new ArrayList<LocalContact>();

	private List<LocalContact> allContacts = new ArrayList<LocalContact>();

	private EditText search_input = null;
	private ImageView remove_icon = null;
	private ListView listView = null;
	private ImageButton leftbutton = null;
	private Button rightButton = null;
	private ProgressBar firstloading = null;
	private LinearLayout indexBar = null;
	/**
	 * Only the OK button changes this to RESULT_OK, just before returnSelectedContacts sends it.
	 */
	private int resultCode = Activity.RESULT_CANCELED;
	private Intent resultIntent = new Intent();

	private LocalContactAdapter adapter = null;

	private Handler searchHandler = null;
	// 自动搜索需要的一些 参数
	// 上次执行搜索的时间
	private long lastSearchTime = 0;

	// 处理搜索任务的后台线程池
	private static ExecutorService searchExecutor = Executors
			.newSingleThreadExecutor();

	/**
	 * The bar's height is divided by these 27 entries to get one letter's height, and a touch's Y
	 * divided by that height maps back into this array.
	 */
	private String indexLetters[] = new String[] { "#", "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private int indexItemHeight = 0;
	/**
	 * Maps a first letter to the list position of the first contact under it; buildIndex only adds
	 * keys and never overwrites or removes them.
	 */
	private Map<String, Integer> indexPositions = new HashMap<String, Integer>();
	private LinearLayout indexHint = null;
	private TextView headToastText = null;
	private TextView emptyWarningText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		initView();

		 // Created after initView so that listView exists, and before loadData because
		 // prepareViewData notifies this adapter.
		 adapter = new LocalContactAdapter(this,
				 displayedContacts, selectedContacts);

		// 在ListView的尾部添加一个footer
		View footerView = LayoutInflater.from(this).inflate(
				R.layout.mx_list_divider_footer, null);
		// The footer occupies the row just after the last contact, at position
		// displayedContacts.size(), which the click handler skips.
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);

		// 设置ListView的点击事件

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// With no header view, a click position equals the index into displayedContacts;
				// the footer row is the only position beyond it.
				if (position == displayedContacts.size()) {
					// foot部分被点击
					return;
				}

				LocalContact person = displayedContacts
						.get(position);

				// The checkbox of the clicked row is updated directly, without a full adapter
				// refresh.
				ImageView selectIcon = (ImageView) view
						.findViewById(R.id.selectIcon);

				if (selectedContactIds.contains(person.getId())) {
					setContactSelected(false, person, selectIcon);
				} else {
					setContactSelected(true, person, selectIcon);
				}
			}
		});

		loadData();
	}

	private void initView() {

		this.setContentView(R.layout.mx_local_contact_list);

		firstloading = (ProgressBar) findViewById(R.id.firstloading);

		listView = (ListView) findViewById(R.id.contact_list);

		indexBar = (LinearLayout) findViewById(R.id.index_bar);

		indexHint = (LinearLayout) findViewById(R.id.index);

		headToastText = (TextView) findViewById(R.id.show_head_toast_text);

		emptyWarningText = (TextView) findViewById(R.id.contacts_empty_warnning);

		initTitleBar();

		search_input = (EditText) findViewById(R.id.search_input);
		search_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String keyword = s.toString();
				// Whitespace-only text counts as empty: any pending search is dropped and the
				// full, unfiltered list is restored at once.
				if (keyword.trim().length() == 0) {
					LocalContactListActivity.this.remove_icon
							.setVisibility(View.GONE);
					LocalContactListActivity.this.searchHandler
							.removeMessages(0);
					prepareViewData();
				} else {
					remove_icon.setVisibility(View.VISIBLE);
					long currentTime = System.currentTimeMillis();
					// Debounce example: typing "a" at t=0 queues a search for 500 ms; typing "ab"
					// at t=300 removes it, so only "ab" is searched, at t=800.
					if (currentTime - lastSearchTime < 500) {
						// 在500毫秒内有新的搜索任务提交则移除掉上条搜索消息
						searchHandler.removeMessages(0);
					}
					lastSearchTime = currentTime;
					Message msg = searchHandler
							.obtainMessage(0, s.toString());
					searchHandler.sendMessageDelayed(msg, 500);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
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

		// Built without a Looper argument inside onCreate, so its messages are handled on the main
		// thread; message what=0 carries the query text.
		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final String query = (String) msg.obj;
				if (query != null && query.trim().length() > 0) {
					// Matching runs on the shared single-thread executor, so searches run one at a
					// time in the order they were submitted.
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							final List<LocalContact> matchedContacts = new ArrayList<LocalContact>();
							for (LocalContact contact : allContacts) {
								// A case-sensitive substring test on the raw name; contacts with
								// an empty name never match.
								if (!TextUtils.isEmpty(contact.getName())
										&& contact.getName().contains(query)) {
									matchedContacts.add(contact);
								}
							}

							// The results are applied on the UI thread because displayedContacts
							// backs the adapter.
							LocalContactListActivity.this
									.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// A search box cleared meanwhile already shows the full list.
											if (search_input.getText().toString().trim().length() == 0) {
												return;
											}
											displayedContacts.clear();
											displayedContacts
													.addAll(matchedContacts);
											// The index bar is hidden for search results because
											// the positions in indexPositions refer to the full
											// list.
											adapter.setSearchResult(true);
											adapter.notifyDataSetChanged();
											indexBar.setVisibility(View.GONE);
										}
									});
						}
					};

					LocalContactListActivity.searchExecutor.submit(runnable);
				}
			}
		};

	}

	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.title_name);

		Intent intent = getIntent();
		String pageTitle = intent.getStringExtra("page_title");

		title.setText(pageTitle);

		leftbutton = (ImageButton) findViewById(R.id.title_left_button);

		leftbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalContactListActivity.this.exitActivity();
			}
		});

		rightButton = (Button) findViewById(R.id.title_right_button);
		rightButton.setText(R.string.mx_ok);
		rightButton.setVisibility(View.VISIBLE);

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap with nothing selected does nothing: the screen stays open and no result is
				// set.
				if (LocalContactListActivity.this.selectedContacts.isEmpty()) {
					return;
				}
				resultCode = Activity.RESULT_OK;

				// 准备选择好的联系人信息并关闭本Activity，返回数据
				returnSelectedContacts(selectedContacts);
			}
		});
	}

	/**
	 * The click handler only adds an id that is not already selected, which keeps the id list free
	 * of duplicates.
	 */
	private void setContactSelected(boolean selected, LocalContact person,
			ImageView selectIcon) {
		if (selected) {
			selectIcon.setImageResource(R.drawable.mx_icon_checkbox_selected);

			selectedContactIds.add(person.getId());
			selectedContacts.put(person.getId(), person);

		} else {
			selectIcon.setImageResource(R.drawable.mx_icon_checkbox_normal);
			selectedContactIds.remove(person.getId());
			selectedContacts.remove(person.getId());
		}

	}

	private void loadData() {
		loadContactList();
	}

	private void loadContactList() {

		loadContactsInBackground();
	}

	private void loadContactsInBackground() {

		// The spinner shows before the thread starts and is hidden on the UI thread once loading
		// succeeds.
		firstloading.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			public void run() {
				try {
					// data init
					allContacts.clear();
					
					Log.i("LocalContactService", "loadLocalSimpleMBContactsList start!!!!");
					// The loader's list replaces allContacts; sorting it by LocalContact's natural
					// order gives the sequence that buildIndex records positions against.
					allContacts = ContactsManager.getInstance().loadLocalContacts(LocalContactListActivity.this);
					Log.i("LocalContactService", "loadLocalSimpleMBContactsList end!!!!");
					Collections.sort(allContacts);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							firstloading.setVisibility(View.GONE);
							prepareViewData();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					// Runs whether loading succeeded or threw: an empty list shows the warning,
					// formatted with the app name filled into all three of its placeholders, and
					// hides the index bar.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (allContacts.isEmpty()) {
								String appName = getString(R.string.mx_app_name);
								String warnningMsg = String
										.format(getString(R.string.contacts_empty_warnning_msg),
												appName, appName, appName);
								emptyWarningText.setText(warnningMsg);
								emptyWarningText.setVisibility(View.VISIBLE);
								indexBar.setVisibility(View.GONE);
							} else {
								emptyWarningText.setVisibility(View.GONE);
								indexBar.setVisibility(View.VISIBLE);
							}

						}

					});

				}

			}
		}).start();

	}

	/**
	 * Restores the full list and leaves search mode; the index is built and shown only when there
	 * is at least one contact.
	 */
	private void prepareViewData() {

		displayedContacts.clear();
		displayedContacts.addAll(allContacts);
		adapter.setSearchResult(false);
		adapter.notifyDataSetChanged();
		if (!displayedContacts.isEmpty()) {
			buildIndex(displayedContacts);
			showIndexBar();
		}

	}

	/*
	 * Build IndexBar
	 */
	private void buildIndex(List<LocalContact> contacts) {
		// Walks the list in order and keeps only the first position for each letter. Example:
		// contacts at positions 0 and 1 starting with A and one at 2 starting with B give A→0 and
		// B→2.
		for (int i = 0; i < contacts.size(); i++) {
			String formattedName = NameFormatter.format(contacts.get(i).getName());
			String first = StringUtils.getFirstLetter(formattedName);
			if (!indexPositions.keySet().contains(first)) {
				indexPositions.put(first, i);
			}
		}
	}

	/**
	 * Before layout the bar's height is 0, so this retries every 1000 ms. Example: a height of 540
	 * gives 540 / 27 = 20 px per letter; any height below 27 still gives 0 and keeps retrying.
	 */
	private void showIndexBar() {
		// This is a hack.
		// Wait for the indexBar.getHeight() != 0
		indexBar.setVisibility(View.INVISIBLE);
		indexItemHeight = indexBar.getHeight() / indexLetters.length;
		if (indexItemHeight > 0) {
			indexBar.setVisibility(View.VISIBLE);
			setupIndexBar();
		} else {
			indexBar.postDelayed(new Runnable() {
				public void run() {
					showIndexBar();
				}
			}, 1000);
		}
	}
	
	/**
	 * Copies the map's values in insertion order into an ArrayList put under
	 * "selected_local_contacts"; "callbackIndex" is echoed back only when the launching intent had
	 * a non-empty one.
	 */
	private void returnSelectedContacts(final Map<String, LocalContact> selectedContacts){
		List<LocalContact> resultContacts = new ArrayList<LocalContact>();
		for(Map.Entry<String, LocalContact> entry : selectedContacts.entrySet()){
			resultContacts.add(entry.getValue());
		}
		
		resultIntent.putExtra("selected_local_contacts", (Serializable)resultContacts);
		
		String callbackIndex = getIntent().getStringExtra("callbackIndex");
		if (callbackIndex != null && !"".equals(callbackIndex)) {
			resultIntent.putExtra("callbackIndex", callbackIndex);
		}
		LocalContactListActivity.this.setResult(resultCode,
				resultIntent);
		LocalContactListActivity.this.finish();
	}

	/**
	 * Back finishes without calling setResult, so the caller receives the activity default,
	 * RESULT_CANCELED.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return this.exitActivity();
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private boolean exitActivity() {
		LocalContactListActivity.this.finish();
		return true;
	}

	/**
	 * 设置IndexTextView的事件等待者, 使其对indexBar上所有的TextView有效果的事件处理程序
	 */
	private void setupIndexBar() {
		if (indexLetters == null) {
			return;
		}
		indexBar.removeAllViews();

		// Each letter view gets exactly indexItemHeight, so a touch's Y divided by that height
		// lands on the letter under the finger.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, indexItemHeight);
		for (int i = 0; i < indexLetters.length; i++) {
			TextView tv = new TextView(this);
			tv.setLayoutParams(params);
			tv.setPadding(0, 0, 0, 0);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
					R.dimen.mx_contact_sidebar_font_size));
			tv.setText(indexLetters[i]);
			indexBar.addView(tv);
		}
		indexBar.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Example: with 20 px letters, a touch at Y=45 gives index 2, which is "B".
				int index = (int) (event.getY() / indexItemHeight);
				if (index > -1 && index < indexLetters.length) {
					String key = indexLetters[index];
					if (indexPositions.containsKey(key)) {
						int pos = indexPositions.get(key);
						// Header rows are added to the offset so the stored contact index lines up
						// with the ListView's own positions.
						if (listView.getHeaderViewsCount() > 0) {
							listView.setSelectionFromTop(pos
									+ listView.getHeaderViewsCount(), 0);
						} else {
							listView.setSelectionFromTop(pos, 0);
						}
					} else if (key.equals("#")) {
						listView.setSelectionFromTop(0, 0);
					}

					// The large letter hint shows on every touch inside the bar; ACTION_UP hides
					// it and clears the highlight background set on ACTION_DOWN.
					indexHint.setVisibility(View.VISIBLE);
					headToastText.setText(indexLetters[index]);
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					indexBar.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.mx_contact_sidebar));
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					indexBar.setBackgroundResource(0);
					indexHint.setVisibility(View.GONE);
					break;
				}
				// Returning true consumes the whole gesture, so the MOVE and UP events keep
				// arriving at this listener.
				return true;
			}
		});
	}

}
