/*
 * Shows one person's details, taking the person's id from the launching intent and the viewer's id
 * from the cached user account, then asking ContactApi for that person's info. When the info
 * arrives, the contact and VIP flags are looked up and initScreen fills the content area with the
 * screen for the current tab: 0 is the account screen, 1 the person's messages and 2 the files
 * they own. The tab switcher swaps which view sits in the single content container. The shared
 * loading and empty-state views are handed to the message and file screens so those screens can
 * drive them. The switcher only shows when the work-circle module is licensed.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.OnFileClickListener;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.FileClickMenu2;
import com.welbefen.kit.ModuleLicenseChecker;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.view.DetailFileListScreen;
import com.welbefen.kit.internal.common.view.DetailMessageScreen;
import com.welbefen.kit.internal.common.view.TabSwitcher;

@SuppressLint("UseSparseArrays") public class ContactDetailActivity extends BaseActivity {

	private ContactDetailAccountScreen accountScreen = null;
	private DetailMessageScreen messageScreen = null;
	private DetailFileListScreen fileListScreen = null;
	/**
	 * Stays -999 when the intent carries no PERSON_ID_EXTRA; the same value is used as the
	 * "unknown" marker for currentUserID.
	 */
	private int personID = -999;
	private WBPersonExtension personInfo = null;
	/**
	 * Both flags stay false unless the viewer's identity is known, because the lookups in the
	 * success callback are skipped otherwise.
	 */
	private boolean inContacts = false;
	private boolean isVip = false;

	private LinearLayout contentContainer = null;
	private ImageButton titleLeftButton = null;
	private TextView titleName = null;
	private TabSwitcher tabSwitcher;
	private LinearLayout nodata;
	private ProgressBar firstloading;

	public static final String PERSON_ID_EXTRA = "person_id";
	public static final String SEARCHED_PERSON_DETAIL_EXTRA = "searched_person_detail";

	private ContactApi contactService = null;
	/**
	 * Remains -999 when there is no cached account or no current identity; that value is still
	 * sent to getPersonalInfo as the viewer.
	 */
	private int currentUserID = -999;

	/**
	 * Written by the placeholder tab listener while the detail is still loading, so initScreen can
	 * open the tab the user picked during the wait; the listener installed later does not update
	 * it.
	 */
	private int currentTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mx_contact_switch_detail);
		contentContainer = (LinearLayout) findViewById(R.id.contact_detail_content);

		personID = getIntent().getIntExtra(PERSON_ID_EXTRA, -999);

		UserAccount account = CacheManager.getInstance().getUserAccount();
		if (account != null) {
			if (account.getCurrentIdentity() != null) {
				currentUserID = account.getCurrentIdentity().getId();
			}
		}

		contactService = new ContactApi();

		// initView must run before loadPersonDetail, since loading immediately shows firstloading,
		// which initView looks up.
		initView();
		loadPersonDetail();
	}

	private void initView() {
		titleName = (TextView) findViewById(R.id.title_name);
		titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
		titleLeftButton.setVisibility(View.VISIBLE);

		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tabSwitcher = (TabSwitcher) findViewById(R.id.person_detail_switcher);

		// With the switcher gone no tab click can happen, so currentTab stays 0 and only the
		// account screen is ever shown.
		if (ModuleLicenseChecker.getInstance(this).isWorkCircleLicensed()) {
			tabSwitcher.setVisibility(View.VISIBLE);
		} else {
			tabSwitcher.setVisibility(View.GONE);
		}

		nodata = (LinearLayout) this.findViewById(R.id.nodata);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);

		if (tabSwitcher != null) {
			// Placeholder until personInfo exists: it only records the chosen tab and hides the
			// indicators, building no content, because the screens need data that has not arrived
			// yet.
			tabSwitcher.setOnItemClickLisener(new TabSwitcher.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					nodata.setVisibility(View.GONE);
					firstloading.setVisibility(View.GONE);
					currentTab = position;

				}
			});
		}

	}

	private void loadPersonDetail() {

		firstloading.setVisibility(View.VISIBLE);

		ToastCallBack callback = new ToastCallBack(this) {
			@Override
			public void success(Object result) {
				super.success(result);
				personInfo = (WBPersonExtension) result;

				// Contact and VIP lookups need a real viewer id, so they run only once the current
				// identity has been resolved.
				if (currentUserID != -999) {
					inContacts = contactService.hasContact(ContactDetailActivity.this, currentUserID, personID);
					isVip = contactService.hasVipContact(ContactDetailActivity.this, currentUserID, personID);
				}

				// initScreen reads personInfo and both flags, so it has to run after they are set
				// in this callback.
				initScreen();
				firstloading.setVisibility(View.GONE);
			}

			@Override
			public void failure(MXError error) {
				// On failure the spinner is hidden, ToastCallBack reports the error, and the
				// activity closes instead of showing an empty detail page.
				firstloading.setVisibility(View.GONE);
				super.failure(error);
				finish();
			}
		};

		contactService.getPersonalInfo(personID, currentUserID, callback);
	}

	private void initScreen() {

		// Viewing your own profile shows a fixed account-info title instead of the person's name.
		if (personID == currentUserID) {
			titleName.setText(R.string.mx_more_current_account_info);
		} else {
			titleName.setText(personInfo.getName());
		}

		// One full-size layout is shared by every tab view added to contentContainer.
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// This replaces the placeholder listener from initView now that personInfo and the contact
		// and VIP flags exist for the account screen.
		if (tabSwitcher != null) {
			tabSwitcher.setOnItemClickLisener(new TabSwitcher.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					nodata.setVisibility(View.GONE);
					firstloading.setVisibility(View.GONE);
					// Each case empties the container before adding its view, so only one tab's
					// screen is ever attached.
					switch (position) {
						case 0:

							// The account screen is built once and kept, so later tab switches
							// show the same instance and its contact or VIP state.
							if (accountScreen == null) {
								accountScreen = new ContactDetailAccountScreen(
										ContactDetailActivity.this, personInfo, inContacts, isVip);
							}

							contentContainer.removeAllViews();
							contentContainer.addView(accountScreen, layoutParams);

							break;
						case 1:
							// A new message screen is built on every visit to this tab, so its
							// query runs again; the field always points at the latest one, which
							// onActivityResult uses.
							messageScreen = new DetailMessageScreen(ContactDetailActivity.this, firstloading, nodata);
							messageScreen.setQuery(personID,
									MessageQueryType.MESSAGE_QUERY_TYPE_USER_MESSAGE_LIST);
							contentContainer.removeAllViews();
							contentContainer.addView(messageScreen, layoutParams);
							break;
						case 2:
							// The file list is also rebuilt on every visit; its click listener
							// works with whichever instance the field holds at that moment.
							fileListScreen = new DetailFileListScreen(ContactDetailActivity.this, firstloading,
									nodata);
							fileListScreen.setOnFileClickListener(new OnFileClickListener() {
								@Override
								public void onFileClick(final ProgressBar progressBar, final FilePO file) {
									FileClickMenu2 fileClickMenu = new FileClickMenu2(ContactDetailActivity.this,
											file);
									fileClickMenu.setDownloadClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											// A download tap hands the tapped row's progress bar
											// to the list screen so the progress shows on that
											// row.
											fileListScreen.showFileProgress(progressBar, file);
										}
									});
									// The menu opens at the bottom, lifted by the navigation bar
									// height so it sits above the bar.
									if (!fileClickMenu.isShowing()) {
										fileClickMenu.showAtLocation(fileListScreen, Gravity.BOTTOM, 0,
												UiHelper.getNavigationBarHeight(ContactDetailActivity.this));
									}
								}
							});
							fileListScreen.setQuery(personID, FileQueryType.FILE_OWN_BY_USERS);
							contentContainer.removeAllViews();
							contentContainer.addView(fileListScreen, layoutParams);
							break;
					}
				}
			});
		}

		// Builds the first content the same way the listener does, for the tab chosen while
		// loading; for example, tapping tab 2 during the load leaves currentTab at 2, so the file
		// list appears first.
		if (currentTab == 0) {

			if (accountScreen == null) {
				accountScreen = new ContactDetailAccountScreen(this, personInfo, inContacts, isVip);
			}

			contentContainer.removeAllViews();
			contentContainer.addView(accountScreen, layoutParams);
		} else if (currentTab == 1) {
			messageScreen = new DetailMessageScreen(ContactDetailActivity.this, firstloading, nodata);
			messageScreen.setQuery(personID, MessageQueryType.MESSAGE_QUERY_TYPE_USER_MESSAGE_LIST);
			contentContainer.removeAllViews();
			contentContainer.addView(messageScreen, layoutParams);
		} else if (currentTab == 2) {
			fileListScreen = new DetailFileListScreen(ContactDetailActivity.this, firstloading, nodata);
			fileListScreen.setOnFileClickListener(new OnFileClickListener() {
				@Override
				public void onFileClick(final ProgressBar progressBar, final FilePO file) {
					FileClickMenu2 fileClickMenu = new FileClickMenu2(ContactDetailActivity.this, file);
					fileClickMenu.setDownloadClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							fileListScreen.showFileProgress(progressBar, file);
						}
					});
					if (!fileClickMenu.isShowing()) {
						fileClickMenu.showAtLocation(fileListScreen, Gravity.BOTTOM, 0,
								UiHelper.getNavigationBarHeight(ContactDetailActivity.this));
					}
				}
			});
			fileListScreen.setQuery(personID, FileQueryType.FILE_OWN_BY_USERS);
			contentContainer.removeAllViews();
			contentContainer.addView(fileListScreen, layoutParams);
		}
	}

	/**
	 * Back finishes the activity directly and consumes the key; other keys get the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are passed to the message handler only after the message tab has been opened at
		// least once, because messageScreen is null until then.
		if (messageScreen != null) {
			UiHelper.handleMessageActivityResult(ContactDetailActivity.this, messageScreen.getMessages(),
					messageScreen.getAdapter(), requestCode, resultCode, data, messageScreen.getGroupId());
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change the switcher's indicator line is measured again, moved and
		// redrawn so it matches the new width.
		tabSwitcher.setLineWidth();
		tabSwitcher.animateIndicator();
		tabSwitcher.invalidate();
	}

}
