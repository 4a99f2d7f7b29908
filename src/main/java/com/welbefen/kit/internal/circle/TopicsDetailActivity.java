/*
 * Shows one topic in two tabs: the messages about it and the files linked to it, each built as a
 * screen view inside contentLayout. onCreate reads the topic id and name from the launching
 * intent. initView binds the title bar and the shared loading and no-data views, and initScreen
 * installs the tab listener and shows the message tab first. Each tab tap builds a fresh screen
 * that replaces whatever contentLayout held. Results from activities started here go through
 * UiHelper, together with the latest message screen.
 */
package com.welbefen.kit.internal.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.FileClickMenu2;
import com.welbefen.kit.OnFileClickListener;
import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.view.DetailFileListScreen;
import com.welbefen.kit.internal.common.view.DetailMessageScreen;
import com.welbefen.kit.internal.common.view.TabSwitcher;

/**
 * This activity is for show the topic messages and the file list related to the
 * topic.
 */
public class TopicsDetailActivity extends BaseActivity {

	public static final String TOPIC_ID = "topic_id";
	public static final String TOPIC_NAME = "topic_name";
	public static final String SEARCHED_PERSON_DETAIL = "searched_person_detail";
	private LinearLayout contentLayout = null;
	private ImageButton titleLeftButton = null;
	private TextView titleName = null;

	/**
	 * -1 when the intent has no topic id; it is passed unchanged to both screens.
	 */
	private int topicId;
	private String topicName;
	/**
	 * Replaced each time tab 0 is chosen. onActivityResult uses the latest instance even while the
	 * file tab is showing.
	 */
	private DetailMessageScreen messageScreen = null;
	private DetailFileListScreen fileListScreen = null;
	private TabSwitcher tabSwitcher;
	/**
	 * The nodata and firstloading views are shared by both screens through their constructors.
	 */
	private LinearLayout nodata;
	private ProgressBar firstloading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_topic_switch_detail);
		// Bound before initScreen, which adds the first screen into it.
		contentLayout = (LinearLayout) findViewById(R.id.contact_detail_content);
		topicId = getIntent().getIntExtra(TOPIC_ID, -1);
		topicName = getIntent().getStringExtra(TOPIC_NAME);
		initView();
		initScreen();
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
		tabSwitcher = (TabSwitcher) findViewById(R.id.topic_detail_switcher);
		nodata = (LinearLayout) findViewById(R.id.nodata);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
	}

	private void initScreen() {
		// Without a name extra, the title keeps its layout text.
		if (topicName != null) {
			titleName.setText(topicName);
		}
		// One params object, filling the parent in both directions, is reused for every screen
		// added.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Without a switcher, no tab listener is set and only the message screen appears.
		if (tabSwitcher != null) {
			tabSwitcher.setOnItemClickLisener(new TabSwitcher.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					// Hides the shared indicators before the new screen is built, so the previous
					// tab's loading or empty state does not carry over.
					nodata.setVisibility(View.GONE);
					firstloading.setVisibility(View.GONE);
					switch (position) {
					case 0:
						// A new screen is made on every tap, so returning to a tab queries it
						// again.
						messageScreen = new DetailMessageScreen(TopicsDetailActivity.this, firstloading, nodata);
						messageScreen.setQuery(topicId, MessageQueryType.MESSAGE_QUERY_TYPE_ABOUT_TOPIC);
						contentLayout.removeAllViews();
						contentLayout.addView(messageScreen, params);
						break;
					case 1:
						fileListScreen = new DetailFileListScreen(TopicsDetailActivity.this, firstloading, nodata);
						// The click listener is attached before init(topicId) loads the files.
						fileListScreen.setOnFileClickListener(new OnFileClickListener() {
							@Override
							public void onFileClick(final ProgressBar progressBar, final FilePO filePO) {
								FileClickMenu2 actionMenu = new FileClickMenu2(
										TopicsDetailActivity.this, filePO);
								// The menu's download action gives the row's progress bar to the
								// file screen so progress shows on that row.
								actionMenu.setDownloadClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										fileListScreen.showFileProgress(progressBar, filePO);
									}
								});
								if (!actionMenu.isShowing()) {
									// Anchored at the bottom and lifted by the navigation bar's
									// height.
									actionMenu.showAtLocation(fileListScreen, Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(TopicsDetailActivity.this));
								}
							}
						});
						fileListScreen.init(topicId);
						contentLayout.removeAllViews();
						contentLayout.addView(fileListScreen, params);
						break;
					default:
						break;
					}

				}
			});
		}
		// The message tab is shown directly, without going through the switcher's listener.
		messageScreen = new DetailMessageScreen(this, firstloading, nodata);
		messageScreen.setQuery(topicId, MessageQueryType.MESSAGE_QUERY_TYPE_ABOUT_TOPIC);
		contentLayout.removeAllViews();
		contentLayout.addView(messageScreen, params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the activity and consumes the event. Other keys get the default handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (messageScreen != null) {
			// Hands the result to UiHelper, along with the current message screen's message list,
			// adapter and group id.
			UiHelper.handleMessageActivityResult(this, messageScreen.getMessages(), messageScreen.getAdapter(), requestCode, resultCode, data, messageScreen.getGroupId());
		}
	}
}
