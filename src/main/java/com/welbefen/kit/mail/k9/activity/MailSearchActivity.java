/*
 * Runs a keyword search over one mail account's local message database and shows the hits in a
 * list with two tabs: all folders, and only the folder the screen was opened for. Typing queues a
 * delayed handler message; the handler clears the shared result lists and calls runSearch, which
 * builds SQL from seven CONTAINS conditions, then queryDatabase fills resultList and
 * allMessageRefs row by row and adds hits found by attachment name. Hits in a trash folder are
 * held in trashResults and taken out of the list. selectTab rebuilds what the adapter shows for
 * each tab, and onItemClick opens the message whose reference sits at the clicked position.
 */
package com.welbefen.kit.mail.k9.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.MessageReference;
import com.welbefen.kit.SearchResultAdapter2;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.Folder;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.mail.store.LockableDatabase;
import com.welbefen.kit.mail.k9.mail.store.UnavailableStorageException;
import com.welbefen.kit.mail.k9.search.SearchResult;
import com.welbefen.kit.mail.k9.search.SearchSpecification;
import com.welbefen.kit.StringUtils2;
import com.welbefen.kit.CursorUtils;
import com.welbefen.kit.MimeDecoder;
import com.welbefen.kit.MessageReference2;
import com.welbefen.kit.SqlQueryBuilder;
import com.welbefen.kit.MailPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Search screen for one account; started through start() with the account uuid, the current folder
 * name and a thread flag as extras.
 */
public class MailSearchActivity extends K9FragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageButton leftBtn = null;

	private TextView title = null;

	private TextView cancel_btn = null;

	private EditText search_input = null;

	private ImageView remove_icon = null;

	private ImageView nodata;

	private XListView search_result_list;

	/**
	 * Live result rows, handed to the adapter at construction and refilled by each search; tab 1
	 * may append trash hits to it, and tab 0 removes them again.
	 */
	private List<SearchResult> resultList = new ArrayList<SearchResult>();
	
	/**
	 * Results whose folder is named "Deleted Messages" or the localized trash name; they are kept
	 * out of resultList after a search so the all tab hides them.
	 */
	private List<SearchResult> trashResults = new ArrayList<SearchResult>();

	private SearchResultAdapter2 resultAdapter;

	private ProgressBar firstloading = null;

	private LinearLayout default_tips;

	private LinearLayout resultTabs;

	private RelativeLayout allTabLayout;

	private RelativeLayout presentTabLayout;

	private View allTabIndicator;

	private View presentTabIndicator;

	private TextView allTabLabel;

	private TextView presentTabLabel;

	/**
	 * Intent extra keys; start() writes all three, and initViews reads them back.
	 */
	public static final String SEARCH_ACCOUNT_UUID_EXTRA = "com.fsck.k9.search_account_uuid";

	private static final String SEARCH_FOLDER_EXTRA = "com.fsck.k9.search_folder";

	private static final String SEARCH_THREAD_EXTRA = "com.fsck.k9.search_thread";

	private ActionBar actionBar;

	/**
	 * Keyword of the search the handler last ran; also used as the attachment-name filter.
	 */
	private String condition;

	private String accountUuid;

	private Account mAccount;

	private String folderName;

	private boolean searchThread;

	/**
	 * Message references in the same order as resultList, so onItemClick can use the list position
	 * as an index on tab 0.
	 */
	private ArrayList<MessageReference> allMessageRefs = new ArrayList<MessageReference>();

	/**
	 * References for the rows shown on tab 1, rebuilt in that tab's order each time selectTab(1)
	 * runs.
	 */
	private ArrayList<MessageReference> presentMessageRefs = new ArrayList<MessageReference>();

	private Handler searchHandler = null;

	public static final String MESSAGE_REFERENCE = "message_reference";

	public static final String IS_FROM_SEARCH = "is_from_search";

	public static final int REQUEST_MESSAGE_VIEW = 1;

	public static final String MESSAGE_UID = "message_uid";

	/**
	 * Columns for the main search query; positions 15 and 16 come from the joined threads table.
	 */
	private static String GET_MESSAGES_COLS = "subject, " + "sender_list, "
			+ "date, uid, flags, " + "messages.id, to_list, cc_list, "
			+ "bcc_list, reply_to_list, attachment_count, "
			+ "internal_date, messages.message_id, folder_id, preview, "
			+ "threads.id, threads.root, deleted, read, flagged, answered,forwarded ";

	private static String ACCOUNT_FOLDER_COLS = "account_uuid, "
			+ "thread_count," + " name";

	/**
	 * Projection for the attachment lookup; each position matches GET_MESSAGES_COLS for every COL_
	 * constant read in addResult, so one set of indexes serves both cursors.
	 */
	private String[] MESSAGE_COLS = new String[] { "subject",
			"sender_list", "date",
			 "uid", "flags",
			"messages.id", "to_list", "cc_list", "bcc_list",
			"reply_to_list", "attachment_count", "internal_date",
			"messages.message_id", "folder_id", // 13
			"preview", "messages.id", "messages.id", "deleted", "read",
			"flagged", "answered", "forwarded" };

	private static final int COL_SUBJECT = 0;

	private static final int COL_SENDER_LIST = 1;

	private static final int COL_DATE = 2;

	private static final int COL_UID = 3;

	private static final int COL_TO_LIST = 6;

	private static final int COL_CC_LIST = 7;

	private static final int COL_ATTACHMENT_COUNT = 10;

	private static final int COL_FOLDER_ID = 13;

	private static final int COL_READ = 18;

	private static final int COL_ANSWERED = 20;

	private static final int COL_PREVIEW = 14;

	private static final int COL_ACCOUNT_UUID = 16;

	private static final int COL_DELETED = 17;

	private static final int COL_THREAD_COUNT = 21;
	
	/**
	 * 0 while the all-folders tab is shown, 1 for the present-folder tab; decides which reference
	 * list onItemClick reads.
	 */
	private int currentTab = 0;

	/**
	 * NEW_TASK lets this start from a non-activity context, and SINGLE_TOP reuses the screen if it
	 * is already on top.
	 */
	public static void start(Context context, String accountUuid,
			String folderName, boolean searchThread) {
		Intent i = new Intent(context, MailSearchActivity.class);
		i.putExtra(SEARCH_ACCOUNT_UUID_EXTRA, accountUuid);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra(SEARCH_FOLDER_EXTRA, folderName);
		i.putExtra(SEARCH_THREAD_EXTRA, searchThread);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_activity_mail_search);
		initViews();
	}

	private void initViews() {
		// The keyboard starts hidden with no layout resize; the delayed runnable further down then
		// forces it open.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		title = (TextView) findViewById(R.id.title_name);
		title.setText(R.string.mx_common_search);
		leftBtn = (ImageButton) findViewById(R.id.title_left_button);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MailSearchActivity.this.finish();
			}
		});
		cancel_btn = (TextView) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MailSearchActivity.this.finish();
			}
		});
		setupActionBar();
		nodata = (ImageView) findViewById(R.id.nodata);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		search_input = (EditText) findViewById(R.id.search_input);
		default_tips = (LinearLayout) findViewById(R.id.default_tips);
		resultTabs = (LinearLayout) findViewById(R.id.ll_mx_activity_mail_search_tab);
		allTabLayout = (RelativeLayout) findViewById(R.id.rl_mx_activity_mail_search_tab_folder_all);
		presentTabLayout = (RelativeLayout) findViewById(R.id.rl_mx_activity_mail_search_tab_folder_present);
		allTabIndicator = findViewById(R.id.view_scroll_bar_bottom_all);
		presentTabIndicator = findViewById(R.id.view_scroll_bar_bottom_present);
		allTabLabel = (TextView) findViewById(R.id.tv_folder_all);
		presentTabLabel = (TextView) findViewById(R.id.tv_folder_present);
		search_result_list = (XListView) findViewById(R.id.search_result_list);
		remove_icon = (ImageView) findViewById(R.id.remove_icon);
		remove_icon.setOnClickListener(this);
		allTabLayout.setOnClickListener(this);
		presentTabLayout.setOnClickListener(this);
		accountUuid = getIntent().getStringExtra(SEARCH_ACCOUNT_UUID_EXTRA);
		mAccount = MailAccountManager.getInstance(this).getAccount(accountUuid);
		folderName = getIntent().getStringExtra(SEARCH_FOLDER_EXTRA);
		searchThread = getIntent().getBooleanExtra(SEARCH_THREAD_EXTRA, false);
		// Opens the account's local database for raw queries; if this throws, database stays null
		// and every later search fails in queryDatabase with a MessagingException that the handler
		// catches and prints.
		try {
			LocalStore localStore = new LocalStore(mAccount, getApplication());
			database = new LockableDatabase(getApplication(),
					mAccount.getUuid(), localStore.new StoreSchemaDefinition());
			database.setStorageProviderId(mAccount.getLocalStorageProviderId());
			database.open();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		search_input
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard's search action is consumed; it hides the keyboard and
						// queues a search like a typed change would.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									getCurrentFocus().getWindowToken(), 0);
							scheduleSearch(v.getText().toString());
							return true;
						}
						return false;
					}
				});
		search_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start,
					int before, int count) {
				// Whitespace-only text counts as empty: results, tabs and the no-data image are
				// hidden and the default tips return.
				if (text.toString().trim().length() == 0) {
					search_result_list.setPullLoadEnable(false);
					remove_icon.setVisibility(View.GONE);
					nodata.setVisibility(View.GONE);
					default_tips.setVisibility(View.VISIBLE);
					resultTabs.setVisibility(View.GONE);
					if (trashResults != null) {
						trashResults.clear();
					}
					resultAdapter.clear();
					resultAdapter.notifyDataSetChanged();
				} else {
					// Each non-empty change queues its own delayed search, and earlier ones are
					// not removed, so every queued keyword runs in turn; each run clears the lists
					// first, so only the last run's rows remain.
					if (trashResults != null) {
						trashResults.clear();
					}
					scheduleSearch(text.toString());
					remove_icon.setVisibility(View.VISIBLE);
					default_tips.setVisibility(View.GONE);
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
		// The handler is built without a looper, so it binds to the thread running onCreate and
		// each search runs on that thread.
		searchHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Skips the search if the field was cleared during the 500 ms delay.
				if (TextUtils.isEmpty(search_input.getText().toString())) {
					return;
				}
				condition = (String) msg.obj;
				resultAdapter.setKeyword(condition);
				// Each new search resets to the all tab and empties resultList, allMessageRefs and
				// trashResults so the new rows and references start aligned at index 0.
				if (condition != null && condition.trim().length() > 0) {
					try {
						firstloading.setVisibility(View.GONE);
						resultTabs.setVisibility(View.VISIBLE);
						highlightAllTab();
						currentTab = 0;
						resultAdapter.setTabIndex(0);
						if (resultList != null && resultList.size() > 0) {
							resultList.clear();
						}
						if (allMessageRefs != null && allMessageRefs.size() > 0) {
							allMessageRefs.clear();
						}
						if (trashResults != null && trashResults.size() > 0) {
							trashResults.clear();
						}
						runSearch(condition);
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				}
			}
		};

		// 200 ms after setup the keyboard is forced open on the search field.
		new Handler(getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(search_input,
						InputMethodManager.SHOW_FORCED);
			}
		}, 200);
		// The adapter gets resultList itself, so later changes to that list show after
		// notifyDataSetChanged.
		resultAdapter = new SearchResultAdapter2(this, resultList, accountUuid, folderName);
		search_result_list.setPullRefreshEnable(false);
		search_result_list.setPullLoadEnable(false);
		search_result_list.setAdapter(resultAdapter);
		search_result_list.setOnItemClickListener(this);
		resultAdapter.setSearchThread(searchThread);
		resultAdapter.setTabIndex(0);
		search_result_list.setOnScrollListener(new XListView.OnXScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onXScrolling(View view) {
			}

			// Any scroll state change hides the keyboard.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						0);

			}
		});
		nodata.setVisibility(View.GONE);
	}

	@Override
	protected void setupActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.drawable.mx_icon_title_bar_folder);
		actionBar.setCustomView(R.layout.mx_mail_actionbar_custom);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.hide();
	}

	private void highlightAllTab() {
		allTabIndicator.setBackgroundColor(getResources().getColor(
				R.color.mx_title_bar_color));
		presentTabIndicator.setBackgroundColor(getResources().getColor(
				R.color.mx_mail_search_tab_bottom_gray));
		presentTabLabel.setTextColor(getResources().getColor(R.color.mx_black));
		allTabLabel.setTextColor(getResources().getColor(
				R.color.mx_title_bar_color));
	}

	private void highlightPresentTab() {
		allTabIndicator.setBackgroundColor(getResources().getColor(
				R.color.mx_mail_search_tab_bottom_gray));
		presentTabIndicator.setBackgroundColor(getResources().getColor(
				R.color.mx_title_bar_color));
		presentTabLabel.setTextColor(getResources().getColor(
				R.color.mx_title_bar_color));
		allTabLabel.setTextColor(getResources().getColor(R.color.mx_black));
	}

	/**
	 * Rebuilds the adapter data for a tab; position 0 shows resultList without trash hits, and
	 * position 1 shows only hits whose folder name equals folderName.
	 */
	private void selectTab(int position) {
		switch (position) {
		case 0:
			currentTab = 0;
			highlightAllTab();
			
			// Removes trash hits that an earlier visit to tab 1 appended to resultList.
			if(trashResults != null && trashResults.size() > 0){
				for ( int i = 0 ; i < trashResults.size() ; i++){
					resultList.remove(trashResults.get(i));
				}
			}
			
			if (resultList != null && resultList.size() == 0) {
				nodata.setVisibility(View.VISIBLE);
			} else {
				nodata.setVisibility(View.GONE);
			}
			resultAdapter.setTabIndex(0);
			resultAdapter.setData(resultList);
			resultAdapter.notifyDataSetChanged();
			break;
		case 1:
			currentTab = 1;
			highlightPresentTab();
			
			// presentMessageRefs is rebuilt below in the same order as itemsPresent so positions
			// match on click.
			if (presentMessageRefs != null && presentMessageRefs.size() > 0) {
				presentMessageRefs.clear();
			}
			List<SearchResult> itemsPresent = new ArrayList<SearchResult>();
			
			// Trash hits are appended back to resultList, skipping ones already there, so the
			// present tab can list them when the screen was opened on a trash folder; they are not
			// added to allMessageRefs.
			if(trashResults != null && trashResults.size() > 0){
				for ( int i = 0 ; i < trashResults.size() ; i++){
					if(!resultList.contains(trashResults.get(i))){
						resultList.add(trashResults.get(i));
					}
				}
			}
			
			// Each row's folder is opened by id to read its name; a row whose folder fails to open
			// is skipped.
			for (int i = 0; i < resultList.size(); i++) {
				long folder_id = resultList.get(i).getFolder_id();
				LocalStore localStore;
				try {
					localStore = new LocalStore(mAccount, getApplication());
					LocalStore.LocalFolder localFolder = localStore.new LocalFolder(
							folder_id);
					localFolder.open(Folder.OPEN_MODE_RW);
					String localFolderName = localFolder.getName();
					if (!TextUtils.isEmpty(localFolderName)
							&& localFolderName.equals(folderName)) {
						itemsPresent.add(resultList.get(i));
						MessageReference refer = new MessageReference();
						refer.folderName = localFolder.getName();
						refer.accountUuid = localFolder.getAccount().getUuid();
						refer.uid = resultList.get(i).getUid();
						presentMessageRefs.add(refer);
					}
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
			if (itemsPresent != null && itemsPresent.size() == 0) {
				nodata.setVisibility(View.VISIBLE);
			} else {
				nodata.setVisibility(View.GONE);
			}
			resultAdapter.setTabIndex(1);
			resultAdapter.setData(itemsPresent);
			resultAdapter.notifyDataSetChanged();
			break;
		default:

			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_mx_activity_mail_search_tab_folder_all) {
			selectTab(0);
		} else if (v.getId() == R.id.rl_mx_activity_mail_search_tab_folder_present) {
			selectTab(1);
		} else if (v.getId() == R.id.remove_icon) {
			// Clearing the text triggers the text watcher's empty branch, which hides the results
			// and tabs.
			search_input.setText("");
			currentTab = 0 ;
		}
	}

	/**
	 * The keyword travels as msg.obj and reaches handleMessage 500 ms later.
	 */
	private void scheduleSearch(String keyword) {
		Message messageToSearch = searchHandler.obtainMessage(0, keyword);
		searchHandler.sendMessageDelayed(messageToSearch, 500);

	}

	/**
	 * Matches the keyword against sender, subject, to, cc, bcc, contents and preview, combined
	 * with OR, then runs the SQL through queryDatabase.
	 */
	private void runSearch(String condition) throws MessagingException {

		MessageReference2 searchAccount = new MessageReference2(
				getString(R.string.mx_mail_search_results));
		searchAccount.setManualSearch(true);

		searchAccount.or(new SearchSpecification.SearchCondition(
				SearchSpecification.Searchfield.SENDER,
				SearchSpecification.Attribute.CONTAINS, condition));
		searchAccount.or(new SearchSpecification.SearchCondition(
				SearchSpecification.Searchfield.SUBJECT,
				SearchSpecification.Attribute.CONTAINS, condition));

		searchAccount.or(new SearchSpecification.SearchCondition(
				SearchSpecification.Searchfield.TO,
				SearchSpecification.Attribute.CONTAINS, condition));
		searchAccount.or(new SearchSpecification.SearchCondition(
				SearchSpecification.Searchfield.CC,
				SearchSpecification.Attribute.CONTAINS, condition));
		searchAccount.or(new SearchSpecification.SearchCondition(
				SearchSpecification.Searchfield.BCC,
				SearchSpecification.Attribute.CONTAINS, condition));
		searchAccount.or(new SearchSpecification.SearchCondition(
				SearchSpecification.Searchfield.MESSAGE_CONTENTS,
				SearchSpecification.Attribute.CONTAINS, condition));
		searchAccount.or(new SearchSpecification.SearchCondition(
				SearchSpecification.Searchfield.PREVIEW,
				SearchSpecification.Attribute.CONTAINS, condition));
		// SqlQueryBuilder.buildWhereClause writes the clause text into query and its bound values
		// into queryArgs, for this account.
		searchAccount.addAccountUuid("allAccounts");
		StringBuilder query = new StringBuilder();
		List<String> queryArgs = new ArrayList<String>();
		SqlQueryBuilder.buildWhereClause(mAccount, searchAccount.getConditions(),
				query, queryArgs);
		String[] sqlProjection = { "id" };
		// The column id in the clause is given the messages. prefix, as the joins below bring in
		// threads and folders.
		String sqlQuery = SqlQueryBuilder.addPrefixToSelection(sqlProjection, "messages.",
				query.toString());
		StringBuilder msgSqlBuilder = new StringBuilder();
		// Always excludes rows flagged empty and rows marked deleted; the keyword clause is
		// appended only when it is not empty, and newest messages come first.
		msgSqlBuilder
				.append("SELECT ")
				.append(GET_MESSAGES_COLS)
				.append("FROM messages ")
				.append("LEFT JOIN threads ON (threads.message_id = messages.id) ")
				.append("LEFT JOIN folders ON (folders.id = messages.folder_id) WHERE ")
				.append("((empty IS NULL OR empty != 1) AND deleted = 0)")
				.append(StringUtils2.isEmpty(sqlQuery) ? "" : (" AND ("
						+ sqlQuery + ")"))
				.append(" ORDER BY date DESC");
		String sql = msgSqlBuilder.toString();
		if(MXMail.DEBUG)
			Log.d("MXMail", "Query = " + sql);
		queryDatabase(null, condition, sql, queryArgs.toArray(EMPTY_STRING_ARRAY));
	}

	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	private LockableDatabase database;

	/**
	 * Runs inside database.execute; any exception in the body is logged and swallowed, the finally
	 * block closes the last cursor, and the list, adapter and no-data image are updated from here.
	 */
	private void queryDatabase(final LocalStore.LocalFolder folder,
			final String attachmentQuery, final String sql,
			final String[] selectionArgs) throws MessagingException {

		if (database == null) {
			throw new MessagingException("Search database is not open");
		}
		database.execute(false, new LockableDatabase.DbCallback() {
			public Integer queryMessages(SQLiteDatabase db)
					throws LockableDatabase.WrappedException {
				int resultCount = 0;
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(sql, selectionArgs);
					// addResult and addMessageReference run for every row, so resultList and
					// allMessageRefs grow together.
					while (cursor.moveToNext()) {
						addResult(cursor, null, false);
						addMessageReference(cursor);
					}
					cursor.close();
					List<Long> attachmentMessageId = new ArrayList<Long>();
					List<String> attachmentName = new ArrayList<String>();
					// The whole attachments table is read; each name is MIME-decoded and matched
					// case-insensitively, so a keyword "pdf" matches an attachment named
					// "Report.PDF".
					cursor = db.query("attachments", new String[] {
							"message_id", "name" }, null, null, null, null,
							null);
					while (cursor.moveToNext()) {
						String name = MimeDecoder.decode(cursor.getString(1));
						if (name != null
								&& name.toLowerCase().contains(
										attachmentQuery.toLowerCase())) {
							attachmentName.add(name);
							attachmentMessageId.add(cursor.getLong(0));
						}
					}
					cursor.close();
					for (int i = 0; i < attachmentMessageId.size(); i++) {
						// Looks up the message owning each matching attachment with the same empty
						// and deleted filters; a message filtered out yields no row and adds
						// nothing.
						cursor = db.query("messages", MESSAGE_COLS,
								"id = ? AND (empty IS NULL OR empty != 1) AND deleted = 0",
								new String[] { Long.toString(attachmentMessageId.get(i)) }, null,
								null, null);
						while (cursor.moveToNext()) {
							String name = attachmentName.get(i);
							addResult(cursor, name, true);
							// A new reference is added only if addResult appended a new row: with
							// 3 rows and 3 references, a hit on an existing uid leaves both at 3
							// and adds nothing, while a new uid makes 4 rows against 3 references
							// and adds one.
							if (allMessageRefs.size() < resultList.size()) addMessageReference(cursor);
						}
						cursor.close();
					}
					// The adapter needs the data set first so getMessage(i) can load each row's
					// message and folder.
					resultAdapter.setData(resultList);
					for (int i = 0; i < resultList.size(); i++) {
						com.welbefen.kit.mail.k9.mail.Message msg = resultAdapter.getMessage(i);
						if (msg != null) {
							String trashName = getString(R.string.mx_mail_special_mailbox_name_trash);
							String name = msg.getFolder().getName();
							// A hit counts as trash if its folder is named "Deleted Messages" or
							// the localized trash name; when folderName is itself a trash folder,
							// hits are collected only while currentTab is 0.
							if ((name.equals("Deleted Messages") || (name.equals(trashName)))) {
								if(folderName.equals("Deleted Messages") || folderName.equals(trashName)){
									if(currentTab == 0){
										if(!trashResults.contains(resultList.get(i))){
											trashResults.add(resultList.get(i));
										}
									}
								}else{
									if(!trashResults.contains(resultList.get(i))){
										trashResults.add(resultList.get(i));
									}
								}
							}
						}
					}
					
					// Trash hits are removed from resultList (the same result, not just the same uid:
					// uids count per folder). allMessageRefs loses the same index, so positions used
					// by onItemClick still line up.
					if(trashResults != null && trashResults.size() > 0){
						for(int i = 0 ; i < trashResults.size() ;i++){
							String trashUid = trashResults.get(i).getUid();
							for(int n = 0 ; n < resultList.size() ; n++){
								if(!TextUtils.isEmpty(trashUid) && trashResults.get(i) == resultList.get(n)){
									resultList.remove(n);
									allMessageRefs.remove(n);
								}
							}
						}
					}
					
					// Pull-to-load is enabled only when rows exist, with setHasMore(false).
					resultAdapter.setData(resultList);
					resultAdapter.notifyDataSetChanged();
					search_result_list.stopRefresh();
					search_result_list.stopLoadMore();
					if (resultAdapter.getCount() > 0) {
						search_result_list.setHasMore(false);
						search_result_list.setPullLoadEnable(true);
						nodata.setVisibility(View.GONE);
					} else {
						search_result_list.setPullLoadEnable(false);
						nodata.setVisibility(View.VISIBLE);
					}
				}

				catch (Exception e) {
					Log.d("MXMail", "Got an exception", e);
				} finally {
					CursorUtils.closeQuietly(cursor);
				}
				return resultCount;
			}

			@Override
			public Object doDbWork(SQLiteDatabase db)
					throws LockableDatabase.WrappedException,
					UnavailableStorageException {
				return queryMessages(db);
			}

		});
	}

	/**
	 * For an attachment hit, every row with the same uid gets the attachment name and nothing new
	 * is added; otherwise a new row is built from the cursor with thread count 1 and appended.
	 */
	private void addResult(Cursor cursor, String name, boolean fromAttachment) {
		boolean shouldAdd = true;
		if (fromAttachment) {
			for (int i = 0; i < resultList.size(); i++) {
				if (resultList.get(i).getUid().equals(cursor.getString(COL_UID))) {
					resultList.get(i).setAttachment_name(name);
					shouldAdd = false;
				}
			}
			if (!shouldAdd) {
				return;
			}
		}
		SearchResult item = new SearchResult();
		item.setAccount_uuid(mAccount.getUuid());
		item.setThread_count(1);
		item.setPreview(cursor.getString(COL_PREVIEW));
		item.setFolder_id(cursor.getLong(COL_FOLDER_ID));
		item.setAttachment_count(cursor.getInt(COL_ATTACHMENT_COUNT));
		item.setAnswer(cursor.getInt(COL_ANSWERED));
		item.setRead(cursor.getInt(COL_READ));
		item.setCc_list(cursor.getString(COL_CC_LIST));
		item.setTo_list(cursor.getString(COL_TO_LIST));
		item.setSender_list(cursor.getString(COL_SENDER_LIST));
		item.setData(cursor.getLong(COL_DATE));
		item.setSubject(cursor.getString(COL_SUBJECT));
		item.setUid(cursor.getString(COL_UID));
		item.setAttachment_name(name);
		resultList.add(item);
	}

	/**
	 * Opens the row's folder by id to fill in account uuid and folder name; if that fails the
	 * reference carries only the uid. Returns the shared list it appended to.
	 */
	public ArrayList<MessageReference> addMessageReference(Cursor cursor) {
		MessageReference refer = new MessageReference();
		int folderId = cursor.getInt(COL_FOLDER_ID);
		LocalStore localStore;
		try {
			localStore = new LocalStore(mAccount, getApplication());
			LocalStore.LocalFolder folder = localStore.new LocalFolder(folderId);
			folder.open(Folder.OPEN_MODE_RW);
			refer.accountUuid = folder.getAccount().getUuid();
			refer.folderName = folder.getName();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		refer.uid = cursor.getString(COL_UID);
		allMessageRefs.add(refer);
		return allMessageRefs;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		MailPreferences.clearBackFromDraft(this);
		Intent intent = new Intent(this, MessageList.class);
		intent.putExtra(IS_FROM_SEARCH, true);
		// The list position is used directly as the index, relying on the reference lists staying
		// in the order of the rows the adapter shows.
		if(currentTab == 0){
			intent.putExtra(MESSAGE_REFERENCE, allMessageRefs.get(position));
		}else{
			intent.putExtra(MESSAGE_REFERENCE, presentMessageRefs.get(position));
		}
		startActivityForResult(intent, REQUEST_MESSAGE_VIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_MESSAGE_VIEW:
			// The viewer returns the uid it showed; every row with that uid is marked read.
			String uid = data.getStringExtra(MESSAGE_UID);
			for (int i = 0; i < resultList.size(); i++) {
				if (resultList.get(i).getUid().equals(uid)) {
					resultList.get(i).setRead(1);
					resultAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
}
