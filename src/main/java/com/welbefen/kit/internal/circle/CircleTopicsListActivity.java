/*
 * Shows a list of topics and lets the user filter it by keyword. Startup and clearing the search
 * box fetch the first page through loadTopics. Scrolling to the end pulls further pages through
 * loadMoreTopics. Typed text is debounced through searchHandler into autocomplete requests. The
 * counters pendingRequests, searchSeq and searchGeneration decide which responses may still change
 * topics, and updateTopicList then copies topics into shownTopics, the list the adapter displays.
 */
package com.welbefen.kit.internal.circle;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.TopicAttachmentAdapter;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CircleTopicsListActivity extends BaseActivity {

	private CircleMessageService messageApi;
	private ImageButton backButton;
	private TextView titleName;
	private ListView listView;
	private TopicAttachmentAdapter topicAdapter;
	private ProgressBar firstloading;
	private ImageView nodata;
	private EditText searchInput;
	private Handler searchHandler = null;
	private ImageView remove_icon;
	private long lastSearchTime = 0;

	/**
	 * Backs the adapter and changes only in updateTopicList, which refills it from topics.
	 */
	private List<TopicAttachmentPO> shownTopics = new ArrayList<TopicAttachmentPO>();
	/**
	 * Working list the requests fill: the first page replaces it, later pages append to it, and a
	 * keyword search clears it before sending. The id of its last element is the cursor for the
	 * next page.
	 */
	private List<TopicAttachmentPO> topics = new ArrayList<TopicAttachmentPO>();
	/**
	 * Set true only by a page that returned rows, and cleared by searches, failures and each
	 * scroll trigger, so reaching the bottom sends at most one page request until that page
	 * answers.
	 */
	private boolean hasMore = false;
	/**
	 * Counts this activity's keyword searches in flight; page loading is skipped while it is
	 * above zero, and clearing the text resets it to 0.
	 */
	private int pendingRequests = 0;
	/** Identifies the latest search; clearing the text also moves it on. */
	private int searchSeq = 0;
	/** Moved on when the text is cleared; searches started before then are no longer counted. */
	private int searchGeneration = 0;
	/**
	 * Static, so all instances of this activity share one single-thread queue; its tasks only post
	 * work back to the UI thread.
	 */
	private static ExecutorService searchExecutor = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard stays hidden on entry, and the window is not resized when it opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.mx_message_topic_list);
		this.messageApi = new CircleMessageService();
		this.backButton = (ImageButton) this.findViewById(R.id.title_left_button);
		titleName = (TextView) this.findViewById(R.id.title_name);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CircleTopicsListActivity.this.finish();
			}
		});
		this.listView = (ListView) this.findViewById(R.id.list);
		this.firstloading = (ProgressBar) this.findViewById(R.id.firstloading);
		this.nodata = (ImageView) this.findViewById(R.id.nodata);
		this.searchInput = (EditText) this.findViewById(R.id.searchName);
		this.remove_icon = (ImageView) this.findViewById(R.id.remove_icon);

		this.searchInput.setHint(R.string.mx_hint_search_topic);
		this.searchInput.setCursorVisible(false);
		searchInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchInput.setCursorVisible(true);
			}
		});

		this.topicAdapter = new TopicAttachmentAdapter(this, this.shownTopics, 0);
		this.listView.setAdapter(this.topicAdapter);
		titleName.setText(R.string.mx_work_circle_message_topics);
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (searchInput != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				}
				// Returning false lets the list still handle the touch, so it scrolls while the
				// keyboard is dismissed.
				return false;
			}
		});
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Fires only when scrolling has stopped with the last row on screen.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listView.getLastVisiblePosition() == listView.getCount() - 1) {

					if (hasMore && pendingRequests == 0) {
						loadMoreTopics();
						// Cleared right after the call so further idle events at the bottom send
						// no second request.
						hasMore = false;
					}

				}

			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
			}
		});
		this.searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// A blank box undoes the search: pendingRequests is reset and searchGeneration and
				// searchSeq move on, so answers to searches still in flight are ignored. An
				// immediate message with no keyword then makes the handler reload the first page.
				if (s.toString().trim().length() == 0) {
					remove_icon.setVisibility(View.GONE);
					pendingRequests = 0;
					searchGeneration++;
					searchSeq++;
					searchHandler.removeMessages(0);
					Message msg = searchHandler.obtainMessage(0, s.toString());
					searchHandler.sendMessage(msg);

				} else {
					remove_icon.setVisibility(View.VISIBLE);
					final long now = System.currentTimeMillis();
					// Each keystroke posts its search 500 ms later, and a keystroke within 500 ms
					// of the previous one drops the queued message. Keys at 0 and 300 ms leave one
					// search, sent at 800 ms. Keys at 0 and 600 ms send both, and the first answer
					// is dropped if it arrives after the second search started.
					if (now - lastSearchTime < 500) { // 500ms内重复输入则取消尚未执行的搜索
						searchHandler.removeMessages(0);
					}
					lastSearchTime = now;
					Message msg = searchHandler.obtainMessage(0, s.toString());
					searchHandler.sendMessageDelayed(msg, 500);
				}
			}
		});

		remove_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodata.setVisibility(View.GONE);
				// This runs the text watcher's blank branch, which reloads the first page.
				searchInput.setText("");
				pendingRequests = 0;
			}
		});
		this.searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final String keyword = (String) msg.obj;
				if (keyword == null || keyword.trim().length() == 0) {
					loadTopics();
				} else {
					// The task only posts back to the UI thread, so the counters below change
					// there, in the order the searches were posted.
					searchExecutor.submit(new Runnable() {
						@Override
						public void run() {

							try {
								CircleTopicsListActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {

										// Each search takes the next searchSeq and remembers the
										// current searchGeneration; the callbacks compare both to
										// spot stale answers.
										CircleTopicsListActivity.this.pendingRequests++;
										final int requestSeq = ++searchSeq;
										final int requestGeneration = searchGeneration;
										// The spinner stays until pendingRequests drops back to 0.
										firstloading.setVisibility(View.VISIBLE);

										// Cleared before the request; only the response to the
										// latest search appends its matches.
										topics.clear();

										CircleTopicsListActivity.this.messageApi.autocompleteTopics(keyword,
												new ToastCallBack(CircleTopicsListActivity.this) {
													@Override
													public void success(Object topicAttachmentPOs) {
														// A search started before the box was cleared
														// returns here without decrementing, because the
														// clear already set pendingRequests to 0.
														if (requestGeneration != searchGeneration) {
															return;
														}
														pendingRequests--;
														if (pendingRequests == 0) {
															firstloading.setVisibility(View.GONE);
														}
														// For example, searches A (seq 1) and B (seq 2) are
														// in flight with pendingRequests at 2. A answers
														// first: the count drops to 1, the spinner stays,
														// and A returns here. B then brings the count to 0,
														// hides the spinner and shows its rows.
														if (requestSeq != searchSeq) {
															return;
														}
														if (topicAttachmentPOs != null) {
															List<TopicAttachmentPO> array = (List<TopicAttachmentPO>) topicAttachmentPOs;
															if (array != null && !array.isEmpty()) {
																topics.addAll(array);
															}
														}
														// Search results are not paged, so the bottom of the
														// list loads nothing more.
														hasMore = false;
														updateTopicList();
													}

													@Override
													public void failure(MXError error) {
														super.failure(error);
														if (requestGeneration != searchGeneration) {
															return;
														}
														pendingRequests--;
														if (pendingRequests == 0) {
															firstloading.setVisibility(View.GONE);
														}
													}
												});
									}
								});
							} catch (Exception e) {
								// Only the posting to the UI thread is inside this try; exceptions
								// thrown later in the callbacks do not reach it.
								e.printStackTrace();
							}
						}
					});

				}
			}
		};

		loadTopics();
	}

	/**
	 * Copies rather than shares topics, so a search that cleared topics leaves the shown rows in
	 * place until a response calls this. An empty result shows the no-data image.
	 */
	private void updateTopicList() {
		this.shownTopics.clear();
		this.shownTopics.addAll(topics);
		if (shownTopics.isEmpty()) {
			nodata.setVisibility(View.VISIBLE);
			topicAdapter.notifyDataSetChanged();
		} else {
			nodata.setVisibility(View.GONE);
			topicAdapter.notifyDataSetChanged();
		}
	}

	public void loadTopics() {
		// Captured so the answer is dropped if a search starts or the box is cleared meanwhile.
		// The -1 cursor is the same value loadMoreTopics sends when topics is empty.
		final int requestSeq = searchSeq;
		firstloading.setVisibility(View.VISIBLE);
		nodata.setVisibility(View.GONE);
		this.messageApi.listTopics(-1, new ToastCallBack(CircleTopicsListActivity.this) {
			@Override
			public void success(Object topicAttachmentPOs) {
				if (requestSeq != searchSeq) {
					return;
				}
				firstloading.setVisibility(View.GONE);
				if (topicAttachmentPOs != null) {
					List<TopicAttachmentPO> array = (List<TopicAttachmentPO>) topicAttachmentPOs;
					if (array != null && !array.isEmpty()) {
						// A non-empty first page replaces topics and turns paging on.
						topics.clear();
						topics.addAll(array);
						hasMore = true;
					} else {
						hasMore = false;
					}
				} else {
					hasMore = false;
				}

				updateTopicList();
			}

			@Override
			public void failure(MXError error) {
				hasMore = false;
				firstloading.setVisibility(View.GONE);
				super.failure(error);
			}
		});
	}

	private synchronized void loadMoreTopics() {
		final int requestSeq = searchSeq;

		// Cursor is the id of the last loaded topic, or -1 when topics is empty or its last entry
		// is null.
		int lastMessageId = -1;
		if (!this.topics.isEmpty()) {
			TopicAttachmentPO lastTopic = this.topics.get(this.topics.size() - 1);
			if (lastTopic != null) {
				lastMessageId = lastTopic.getId();
			}
		}

		// No page request is sent while any search is in flight.
		if (pendingRequests > 0) {
			return;
		}

		firstloading.setVisibility(View.VISIBLE);
		this.messageApi.listTopics(lastMessageId, new ToastCallBack(CircleTopicsListActivity.this) {
			@Override
			public void success(Object topicAttachmentPOs) {
				if (requestSeq != searchSeq) {
					return;
				}
				firstloading.setVisibility(View.GONE);
				// A page is appended only while no search runs; an empty page ends paging.
				if (topicAttachmentPOs != null && pendingRequests == 0) {
					List<TopicAttachmentPO> array = (List<TopicAttachmentPO>) topicAttachmentPOs;
					if (!array.isEmpty()) {
						topics.addAll(array);
						updateTopicList();
						hasMore = true;
					} else {
						hasMore = false;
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				CircleTopicsListActivity.this.finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
