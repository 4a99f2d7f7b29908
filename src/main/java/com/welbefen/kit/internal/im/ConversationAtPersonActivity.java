/*
 * Lets the user pick one contact to @-mention or, when the new-admin flag is set, to become the
 * new admin, and returns the pick to the calling activity as a result. The contact list arrives
 * serialized in the starting intent. handleIntentData copies it, minus the current user, into
 * allPeople, filteredPeople and the keyword-keyed searchIndex. Typing posts the trimmed query to
 * searchHandler, which either restores the full list or runs searchPeople on a pool thread and
 * passes the hits to resultHandler. Both paths end in prepareViewData, which copies filteredPeople
 * into shownPeople, the list the adapter holds.
 */
package com.welbefen.kit.internal.im;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.ContactAdapter;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 选择要@的联系人或新管理员
 */
@SuppressLint("UseSparseArrays")
public class ConversationAtPersonActivity extends BaseActivity  {

	public static final String CONTACT_PEOPLES = "contact_peoples"; //源》标志，联系人数据

	public static final String CONTACT_PEOPLES_TITLE = "contact_peoples_title";//title 

	/**
	 * Read from the starting intent and copied unchanged into the result, as -1 when the caller
	 * did not supply it.
	 */
	public static final String CONTACT_AT_INDEX = "contact_at_index";//源》@位置

	public static final String CONVERSATION_AT_RESULT = "conversation_at_result";//结果》标志，@人名字
	
	public static final String CONVERSATION_PEOPLE_RESULT = "conversation_people_result"; //结果》标志，被@的联系人
	

	public static final String CONTACT_USER_ID = "contact_user_id";//结果》标志，@人userId

	public static final String NEW_ADMIN = "new_admin";//源》标志，新管理员

	// 显示联系人的列表
	private List<ContactPeople> shownPeople = new ArrayList<ContactPeople>();

	/**
	 * Copied from the NEW_ADMIN extra; when true, a row tap opens a confirmation dialog instead of
	 * returning the person at once.
	 */
	private boolean isNewAdmin;
	
	private ListView listView = null; // 联系人列表

	private EditText searchBox = null; // 抬头搜索框
	
	private ImageButton  leftbutton = null;// 抬头左边的回退按钮
	
	private ImageView clearIcon = null;
	
	private ImageView nodata = null;
	
	/**
	 * Stays 0 (RESULT_CANCELED) until a pick sets it to RESULT_OK just before returnResult.
	 */
	private int resultCode = 0;
	
	private Intent resultIntent = new Intent();
	
	private Handler searchHandler = null;
	
	private Handler resultHandler = null;
	
	/**
	 * Working list for the current query: it is cleared for each query, then refilled either from
	 * allPeople or from a background hit list. The adapter only sees it through the copy
	 * prepareViewData makes into shownPeople.
	 */
	private List<ContactPeople> filteredPeople = new ArrayList<ContactPeople>();
	
	private List<ContactPeople> allPeople = new ArrayList<ContactPeople>();
	
	/**
	 * Maps the combined name/pinyin key built in handleIntentData to its person; searchPeople
	 * scans these keys.
	 */
	private Map<String,ContactPeople> searchIndex = new HashMap<String,ContactPeople>(); 
	
	private ContactAdapter adapter = null;
	
	/**
	 * Runs searchPeople off the main thread with up to ten searches at once. A newer query does
	 * not cancel an older one, so stale replies are filtered by searchSeq instead.
	 */
	private ExecutorService searchExecutor = Executors.newFixedThreadPool(10);

	// Incremented for every search request; only results of the latest request are shown.
	private int searchSeq = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initView calls setContentView, because Android rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		handleIntentData();
		initView();
		adapter = new ContactAdapter(ConversationAtPersonActivity.this, shownPeople);
		//动态添加尾部
		View footerView = LayoutInflater.from(this).inflate(R.layout.mx_list_divider_footer, null);
		// The footer is added before setAdapter. Its row sits at position shownPeople.size(),
		// which the click handler ignores.
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		// First display of the list that handleIntentData filled before the adapter existed;
		// without this call the screen stays empty until the user types.
		prepareViewData();// 准备底层数据
		bindItemClick();// 绑定点击事件
	}

	/**
	 * 绑定item的点击事件
	 */
	private void bindItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				if (position == shownPeople.size()) {
					// 不再处理人员数组位置之外的事件。
					return;
				}
				if(isNewAdmin){
					String personName = shownPeople.get(position).getPerson_name();
					confirmNewAdmin(position, personName);
				}else {
					ContactPeople result = shownPeople.get(position);
					resultCode = Activity.RESULT_OK;
					returnResult(result);
				}
			}
		});
	}

	private void handleIntentData() {
		isNewAdmin = getIntent().getBooleanExtra(NEW_ADMIN,false);
		Serializable peopleResult = getIntent().getSerializableExtra(CONTACT_PEOPLES);
		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		// Without a current identity nothing is loaded, so the lists and index stay empty and the
		// no-data image is shown.
		if(userAccount != null && userAccount.getCurrentIdentity() != null){
			
			int userId = userAccount.getCurrentIdentity().getId();
			
			if (peopleResult != null) {
				@SuppressWarnings("unchecked")
				List<ContactPeople> peopleResultList = (List<ContactPeople>) peopleResult;
				if (peopleResultList != null && !peopleResultList.isEmpty()) {
					for(ContactPeople people:peopleResultList){
						if(people != null){
							// For name 张三, short pinyin zs and pinyin zhangsan the key becomes
							// 张三|zs|zhangsan, so typing zs or zhang finds the person; a null or
							// empty pinyin part is left out together with its separator.
							String index = people.getPerson_name();
							
							if(people.getShort_pinyin() != null && !"".equals(people.getShort_pinyin())){
								index += "|" + people.getShort_pinyin();
							}
							
							if(people.getPinyin() != null && !"".equals(people.getPinyin())){
								index+= "|" + people.getPinyin();
							}
							
							// Two people with the same key share one entry, and the later one
							// replaces the earlier.
							// The current user is left out of the search index and the selectable lists.
							if(people.getPerson_id() != userId){
								searchIndex.put(index, people);
								// allPeople and filteredPeople keep both people whose keys
								// collide, so the unfiltered list can show a person that a search
								// no longer returns.
								allPeople.add(people);
								filteredPeople.add(people);
							}
						}
						
					}
				} 
			}
			
		}
	}

	private void initView() {
		setContentView(R.layout.mx_conversation_at_people);
		nodata = (ImageView)findViewById(R.id.nodata);
		listView = (ListView) findViewById(R.id.contact_list);
		searchBox = (EditText) findViewById(R.id.searchName);

		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Trimmed, so a query of only spaces counts as empty: the clear icon hides and the
				// full list comes back.
				if (s.toString().trim().length() == 0) {
					clearIcon.setVisibility(View.GONE);
				} else {
					clearIcon.setVisibility(View.VISIBLE);
				}
				// Each change is queued to searchHandler rather than searched here. clearIcon and
				// searchHandler are assigned further down in initView; this callback reads them
				// only when the text changes.
				Message msg = searchHandler.obtainMessage(0,s.toString().trim());
				searchHandler.sendMessage(msg);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		clearIcon = (ImageView) findViewById(R.id.remove_icon);
		clearIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged with an empty query, which restores the
				// full list.
				searchBox.setText("");
			}
		});

		// Both handlers are created on the main thread in onCreate, so their messages run there
		// and can touch the lists and views.
		searchHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Every message starts a new request. The list is emptied and searchSeq advanced
				// before either branch, so a reply still in flight for an earlier keyword carries
				// an older number and is dropped.
				filteredPeople.clear();
				searchSeq++;
				final int seq = searchSeq;
				final String keyword = (String) msg.obj;
				// Empty query: no background work, and the full list is shown at once.
				if(keyword == null || keyword.trim().length() == 0){
					filteredPeople.addAll(allPeople);
					prepareViewData();//准备底层数据
				}else{
					searchExecutor.submit(new Runnable() {
						
						@Override
						public void run() {
							try{
								// Runs on a pool thread and reads only searchIndex, which
								// handleIntentData finished writing before any text change.
								List<ContactPeople> searchedPeople = searchPeople(keyword);
								if(searchedPeople != null){
									// arg1 carries this request's number so resultHandler can
									// compare it with searchSeq.
									Message resultMessage = resultHandler.obtainMessage(0, seq, 0, searchedPeople);
									resultHandler.sendMessage(resultMessage);
								}
							}catch(Exception e){
								// No reply is sent, so the rows shown for the previous query stay
								// on screen.
								e.printStackTrace();
							}
						}
					});
				}
			}
			
		};
		
		resultHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				@SuppressWarnings("unchecked")
				List<ContactPeople> searchedPeople = (List<ContactPeople>)msg.obj;
				// Drops replies to any query older than the latest. For example, typing a then ab
				// makes requests 1 and 2; a late reply for a arrives with arg1 1 while searchSeq
				// is 2.
				if (msg.arg1 != searchSeq) {
					return;
				}
				// filteredPeople was cleared when this same request started, so the hits replace
				// rather than add to older rows.
				filteredPeople.addAll(searchedPeople);
				prepareViewData();//准备底层数据
			}
			
		};
		
		
		initTitleBar();
	}

	/**
	 * Scans every index key with a case-sensitive substring test. The hits come out in HashMap
	 * iteration order, not in the order the caller supplied them.
	 */
	private List<ContactPeople> searchPeople(String keyword){
		List<ContactPeople> people = new ArrayList<ContactPeople>();
		for(Map.Entry<String, ContactPeople> ent:searchIndex.entrySet()){
			if(ent.getKey().contains(keyword)){
				people.add(ent.getValue());
			}
		}
		
		return people;
	}
	
	private void initTitleBar() {
		String contactPeoplesTitle = getIntent().getStringExtra(
				CONTACT_PEOPLES_TITLE);
		// A missing or empty title extra falls back to the default @-person title.
		if (contactPeoplesTitle != null && !"".equals(contactPeoplesTitle)) {
			((TextView) findViewById(R.id.title_name))
					.setText(contactPeoplesTitle);
		} else {
			((TextView) findViewById(R.id.title_name))
					.setText(R.string.mx_conversation_at_person);
		}
		leftbutton = (ImageButton) findViewById( R.id.title_left_button);
		leftbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishActivity();
			}
		});
	}

	/**
	 * 准备界面的底层数据
	 */
	private void prepareViewData() {
		// shownPeople is the list the adapter holds, so it is refilled in place rather than
		// replaced. The no-data image is visible exactly when the filtered list is empty.
		shownPeople.clear();
		if (!filteredPeople.isEmpty()) {
			nodata.setVisibility(View.GONE);
			shownPeople.addAll(filteredPeople);
		} else {
			nodata.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	private void returnResult(ContactPeople result) {		
		// Callers set resultCode to RESULT_OK first. The extras give the person's id, name, the
		// whole ContactPeople and the @ position the caller passed in.
		resultIntent.putExtra(CONTACT_USER_ID, result.getPerson_id());		
		resultIntent.putExtra(CONVERSATION_AT_RESULT, result.getPerson_name());
		resultIntent.putExtra(CONVERSATION_PEOPLE_RESULT, result);
		resultIntent.putExtra(CONTACT_AT_INDEX, getIntent().getIntExtra(CONTACT_AT_INDEX, -1));
		setResult(resultCode,resultIntent);
		finish();
	}
	
	private void confirmNewAdmin(final int position,String newAdminName){
		// The message fills the tapped name into a format string; Cancel only closes the dialog
		// and leaves the picker open.
		new AlertDialog.Builder(ConversationAtPersonActivity.this)
		.setMessage(String.format(getResources().getString(R.string.mx_label_group_select_new_admin_detail),newAdminName))
		.setPositiveButton(getResources().getString(R.string.mx_ok)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {						
						// The person is read from shownPeople when the dialog is confirmed, not
						// when the row was tapped.
						ContactPeople result = shownPeople.get(position);
						resultCode = Activity.RESULT_OK;
						returnResult(result);
					}
				}).setNegativeButton(getResources().getString(R.string.mx_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
						paramDialogInterface.dismiss();
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		// Drops queued queries and shuts the pool down with shutdownNow, which interrupts any
		// search still running.
		searchHandler.removeCallbacksAndMessages(null);
		searchExecutor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		switch (paramInt) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes without setResult, so the caller receives RESULT_CANCELED and no data.
			return finishActivity();
		}
		return super.onKeyDown(paramInt, paramKeyEvent);
	}
	
	/**
	 * Shared by the title-bar back button and the Back key; returning true tells onKeyDown the key
	 * was consumed.
	 */
	private boolean finishActivity(){
		finish();
		return true;
	}
}
