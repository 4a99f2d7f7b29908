/*
 * Shows the signed-in identity's VIP contacts as a sorted list with a letter index bar and a
 * debounced search box. loadData reads the local VIP table, and on its first run per activity
 * instance it hands the local ids to a server sync whose callbacks set synced and reload, so later
 * runs only read locally. Search text goes through searchHandler on the main thread to a
 * background executor that queries locally, then back to the UI thread. Results land in the shared
 * contacts list, which prepareViewData sorts and onLoad indexes by first letter for the index bar.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.VipContactAdapter;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.ContactPeopleComparator;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint({ "UseSparseArrays" })
public class VipContactActivity extends BaseActivity {
	// Backs the adapter directly and is refilled in place with clear and addAll, so the adapter
	// always sees the same list instance.
	private List<ContactPeople> contacts = new ArrayList<ContactPeople>();
	private ListView listView = null;
	//搜索
	private EditText searchEdit = null;
	private ImageButton leftbutton = null;
	private ImageView clearSearchButton = null;
	private ProgressBar firstloading = null;
	private TextView emptyView = null;
	private LinearLayout indexBar = null;
	// Main-thread handler that takes message code 0 with the query text as its object; created in
	// initView.
	private Handler searchHandler = null;
	// Time of the previous non-blank keystroke, used to cancel a still-pending search.
	private long lastSearchTime = 0L;
	
	// Static and single-threaded, so searches from any instance run one at a time in submission
	// order.
	private static ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
	//数据
	private ContactApi vipManager = null;
	private VipContactAdapter adapter = null;

	// Set by either sync callback, so the server sync is attempted at most once per instance
	// unless the network was down.
	private boolean synced = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which initView calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Read before initView because the search handler and loadData use the current identity
		// id.
		currentUserInfo = CacheManager.getInstance().getUserAccount();
		initView();

		vipManager = new ContactApi();
		adapter = new VipContactAdapter(this, contacts);
		listView.setAdapter(adapter);
		setListItemListeners();
	}

	private void setListItemListeners() {
		this.listView.setLongClickable(true);
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// A position equal to the contact count has no contact behind it, so it is
				// consumed here instead of reaching contacts.get out of range.
				if (position == contacts.size()) {
					return true;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(VipContactActivity.this);
				// Captured at long-click time so the dialog acts on this row even if the list is
				// reloaded meanwhile.
				final ContactPeople people = contacts.get(position);
				builder.setMessage(R.string.mx_ask_delete_vip);
				builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The server removal goes first; the local row is deleted and the list
						// reloaded only on success, so a failed call leaves the local table
						// unchanged.
						vipManager.syncVipContactToServer(false,people.getPerson_id(), new ToastCallBack(VipContactActivity.this) {
							@Override
							public void success(Object result) {
								vipManager.deleteVipContact(VipContactActivity.this,currentUserInfo.getCurrentIdentity().getId(), people.getPerson_id());
								// 刷新列表
								loadData();
							}						
						});						
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				return true;
			}

		});
		
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Same out-of-range guard as the long-click handler.
				if (position == contacts.size()) {
					return;
				}
				ContactPeople people = contacts.get(position);

				openContactDetail(people.getPerson_id());
			}
			
		});

	}

	private void initView() {
		this.setContentView(R.layout.mx_vip_contacts);
		emptyView = (TextView) findViewById(R.id.nodata);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		listView = (ListView) findViewById(R.id.contact_list);
		indexBar = (LinearLayout) findViewById(R.id.index_bar);
		indexHint = (LinearLayout) findViewById(R.id.index);
		indexHintText = (TextView) findViewById(R.id.show_head_toast_text);

		//搜索
		searchEdit = (EditText) findViewById(R.id.searchName);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Consumes the keyboard's Next and Done actions so they do nothing; searching is
				// driven by text changes instead.
				if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					return true;
				}
				return false;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Blank text cancels any delayed search and posts an empty query at once, which
				// makes the handler reload the full list.
				if (s.toString().trim().length() == 0) {
					clearSearchButton.setVisibility(View.GONE);
					searchHandler.removeMessages(0);
					Message msg = searchHandler.obtainMessage(0, s.toString());
					searchHandler.sendMessage(msg);
				} else {
					clearSearchButton.setVisibility(View.VISIBLE);
					long currentTime = System.currentTimeMillis();
					// Debounce: typing within 500 ms of the previous keystroke drops the pending
					// search, so keystrokes at 0 ms and 300 ms yield one search at 800 ms.
					if (currentTime - lastSearchTime < 500L) {
						searchHandler.removeMessages(0);
					}
					lastSearchTime = currentTime;

					Message msg = searchHandler.obtainMessage(0, s.toString());
					searchHandler.sendMessageDelayed(msg, 500L);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		clearSearchButton = (ImageView) findViewById(R.id.remove_icon);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emptyView.setVisibility(View.GONE);
				searchEdit.setText("");
			}
		});
		// Built with the no-argument constructor, so it runs on the thread that created it, the
		// main thread here.
		searchHandler = new Handler() {
			public void handleMessage(Message msg) {
				String searchString = (String) msg.obj;
				if ((searchString == null) || (searchString.trim().length() == 0)) {
					loadData();
				} else {
					// The local query runs off the UI thread; the spinner and list changes are
					// posted back with runOnUiThread.
					searchExecutor.submit(new Runnable() {
						public void run() {
							try {
								runOnUiThread(new Runnable() {
									public void run() {
										firstloading.setVisibility(View.VISIBLE);
									}
								});
								// The search of the local VIP table, shown in place of the list.
								final List<ContactPeople> found = vipManager.getLocalContactsByDept(VipContactActivity.this,
										currentUserInfo.getCurrentIdentity().getId(), searchString);
								runOnUiThread(new Runnable() {
									public void run() {
										firstloading.setVisibility(View.GONE);
										// Drops a result whose query no longer matches the box, so
										// a slow older search cannot overwrite a newer one.
										if (!searchString.equals(searchEdit.getText().toString())) {
											return;
										}
										contacts.clear();
										contacts.addAll(found);
										prepareViewData();
										onLoad();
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
		initTitleBar();
	}

	/**
	 * 头部布局初始化 左边返回按钮，中间标题
	 */
	private void initTitleBar() {
		this.leftbutton = (ImageButton) this.findViewById(R.id.title_left_button);
		this.leftbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBack();
			}

		});

		TextView titleName = (TextView) this.findViewById(R.id.title_name);
		titleName.setText(R.string.mx_vip_contact);
		
	}
	
	@Override
	protected void onResume() {
		// Reloads on every resume so changes made in other screens, such as a VIP removed from a
		// detail page, show up.
		loadData();
		super.onResume();
		// delay to show index bar
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				updateIndexBar();
			}
		}, 250L);
	}
	
	// Reads the local VIP rows for the current identity. Before the first sync it starts
	// syncVipContacts and returns, leaving onLoad to the sync path; afterwards it shows local data
	// only.
	private void loadData()
	{
		List<ContactPeople> localcontacts = this.vipManager.getLocalVipContacts(VipContactActivity.this, currentUserInfo.getCurrentIdentity().getId());
		if(localcontacts != null && localcontacts.size() != 0)
		{
			contacts.clear();
			contacts.addAll(localcontacts);
			prepareViewData();
			// The local list is shown at once and the sync then refreshes it; its ids tell the
			// server what is already held.
			if(!this.synced)
			{
				syncVipContacts(localcontacts);
				return;
			}
		}
		else
		{
			// With no local rows, the sync is tried before the empty state is shown.
			if(!this.synced)
			{
				syncVipContacts(null);
				return;
			}
			contacts.clear();
			prepareViewData();
		}
		// Reached only after a sync has completed, whether the local table had rows or not.
		onLoad();
		
	}
	
	private void onLoad()
	{
		// Rebuilds letterPositions from the sorted list, keeping only the first index per letter:
		// contacts sorted as Ann, Bob, Bill give A to 0 and B to 1.
		if(this.contacts != null && this.contacts.size() > 0)
		{
			this.emptyView.setVisibility(View.GONE);
			this.letterPositions.clear();
     		for(int i = 0;i< this.contacts.size(); i++)
     		{
     			ContactPeople p = this.contacts.get(i);
        		String letter = StringUtils.getFirstLetter(p.getShort_pinyin());
        	//mapping index bar key to list position
            if (!this.letterPositions.keySet().contains(letter)) {
                letterPositions.put(letter, i);
            }
     		}
     		// Lays the index bar out again once the letter map is current.
     		this.updateIndexBar();
		}
		else
		{
			this.emptyView.setVisibility(View.VISIBLE);
			//隐藏字母
			this.indexBar.setVisibility(View.GONE);
		}
	}
	
	private void syncVipContacts(List<ContactPeople> localcontacts)
	{
		// Offline, the current list is shown as is and synced stays false, so the next loadData
		// tries the sync again.
		if(!UiHelper.isNetworkAvailable(VipContactActivity.this))
		{
			onLoad();
			return;
		}
		firstloading.setVisibility(View.VISIBLE);
        
		// Person ids are sent as strings; a null or empty local list sends an empty id list.
		List<String> ids = new ArrayList<String>();
		if(localcontacts != null && !localcontacts.isEmpty())
		{
			for(ContactPeople p:localcontacts)
			{
				ids.add(String.valueOf(p.getPerson_id()));
			}
		}
		vipManager.syncVipContactsFromServer(currentUserInfo.getCurrentIdentity().getId(),ids, new ToastCallBack(VipContactActivity.this)
		{	
			@Override
			public void success(Object result)
			{
				firstloading.setVisibility(View.GONE);
				//刷新vip列表
				synced = true;
				loadData();
				
			}
			
			@Override
			public void failure(MXError error) {
				// Marked synced even on failure so loadData does not retry in a loop; the
				// inherited failure handler reports the error.
				synced = true;
				super.failure(error);
				firstloading.setVisibility(View.GONE);
				
			}
			
		});
	}
	
	
	private void prepareViewData() {
		// Only the sort depends on the check; notifyDataSetChanged runs on every call, including
		// for an empty list.
		if(contacts != null && !contacts.isEmpty())
			Collections.sort(contacts, new ContactPeopleComparator());
			adapter.notifyDataSetChanged();
	}

	
	//右侧
	private Map<String, Integer> letterPositions = new HashMap<String, Integer>();
	// Overlay that shows the touched letter while the index bar is pressed.
	private LinearLayout indexHint = null;
	private TextView indexHintText = null;
	/**
	 * 当前登录身份
	 */
	private UserAccount currentUserInfo;
	// # + A-Z
	private String[] indexLetters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	// index bar letter item height
	private int indexItemHeight = 0;
	// Splits the bar's height evenly over the 27 index letters. A bar under 27 px tall, as before
	// layout, gives height 0, so the bar stays invisible and the check repeats every second.
	private void updateIndexBar() {
		indexBar.setVisibility(View.INVISIBLE);
		// Integer division: a 540 px bar gives 20 px per letter.
		indexItemHeight = indexBar.getHeight() / indexLetters.length;
		if (indexItemHeight > 0) {
			indexBar.setVisibility(View.VISIBLE);
			buildIndexBar();
		}
		// we cannot calculate proper text size and height, delay to reBuild gets proper size
		else {
			indexBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateIndexBar();
				}
			}, 1000);
		}
	}
	// Replaces any previous letter views, so calling it after a resize does not stack duplicates.
	private void buildIndexBar() {
		if (indexLetters == null)
			return;
		indexBar.removeAllViews();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, indexItemHeight);
		for (int index = 0; index < indexLetters.length; ++index) {
			TextView indexItem = new TextView(this);
			indexItem.setLayoutParams(lp);
			indexItem.setPadding(0, 0, 0, 0);
			// Text is three quarters of the item height in pixels, 15 px for a 20 px item.
			indexItem.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, indexItemHeight * 3 / 4);
			indexItem.setText(indexLetters[index]);
			indexBar.addView(indexItem);
		}
		indexBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Maps the touch y to a letter: y of 65 with 20 px items gives index 3, the letter
				// C.
				int index = (int) (event.getY() / indexItemHeight);
				if ((index > -1) && (index < indexLetters.length)) {
					String key = indexLetters[index];
					if (letterPositions.containsKey(key)) {
						int pos = letterPositions.get(key).intValue();
						// Header rows come before the contacts in the ListView, so their count is
						// added to the list position.
						if (listView.getHeaderViewsCount() > 0)
							listView.setSelectionFromTop(pos + listView.getHeaderViewsCount(), 0);
						else {
							listView.setSelectionFromTop(pos, 0);
						}
					} else if (key.equals("#")) {
						listView.setSelectionFromTop(0, 0);
					}
					indexHint.setVisibility(View.VISIBLE);
					indexHintText.setText(indexLetters[index]);
				}

				// Any touch on a letter moves the list; the action only changes the pressed
				// background and hides the hint on release.
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					indexBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mx_contact_sidebar));
					break;
				case MotionEvent.ACTION_UP:
					indexBar.setBackgroundResource(0);
					indexHint.setVisibility(View.GONE);
				}
				// Returning true keeps the following move and up events coming to this listener.
				return true;
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// delay to fix proper index bar height
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			// Rebuilds the bar after the 250 ms delay, once the new configuration's height is
			// known.
			public void run() {
				updateIndexBar();
			}
		}, 250L);
	}
	
	// Click to open person info
	private void openContactDetail(int id){
		// Opens the detail screen for the person id of the tapped row.
		UiHelper.openPersonDetail(this, id);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is routed through handleBack, which consumes it.
			return handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private boolean handleBack() {
		// With search text present, back only clears it, which triggers a reload of the full list
		// through the text watcher; with none it closes the screen.
		if ((searchEdit.getText().toString() != null) && (!"".equals(searchEdit.getText().toString().trim()))) {
			searchEdit.setText("");
		} else {
			finish();
		}
		return true;
	}
}
