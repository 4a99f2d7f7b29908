/*
 * Shows the work-circle message feed for the signed-in identity in an XListView backed by a
 * MessageListAdapter, and keeps it in step with a cache entry per identity and group. Query
 * results from CircleMessageService go into the adapter. Messages whose group is neither joined by
 * the identity nor public are pruned, and the first page is written back to CacheManager under a
 * key made of the identity id, "group" and the group id. Pull-to-refresh anchors on the top of the
 * list, load-more on the last item, and group or network switches reset the shared CircleManager's
 * query type before reloading. Broadcasts, activity results and the group pop-up handler all lead
 * into these same load paths, and each feed query callback drops its result if the current
 * identity changed while the request was in flight.
 */
package com.welbefen.kit.ui.circle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.MessageListAdapter;
import com.welbefen.kit.MessageActionListener;
import com.welbefen.kit.api.bean.CirclePopCenter;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.FileClickPopupMenu;
import com.welbefen.kit.MessageOptionMenu;
import com.welbefen.kit.ShareMenu;
import com.welbefen.kit.WorkCircleMenu;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.GroupManager;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserGroupCategory;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadStatusPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.MessageActionListener2;
import com.welbefen.kit.MessageShareActions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Serves both as the list's pull/load listener and as the adapter's action listener, so delete,
 * share, attachment, scroll and data-change callbacks from list items arrive here.
 */
public class MXCircleActivity extends BaseActivity implements
		MessageActionListener, XListView.XListViewListener {

	private XListView xlist;
	private ImageView nodata, circle_delete;
	private MessageListAdapter adapter;
	private CircleMessageService messageService;
	/**
	 * Adapter size captured when load-more starts; the success callback inserts the older page at
	 * this index, so it must not be changed while that request is pending.
	 */
	private int currentSize = 0;
	/**
	 * Id of the last listed message, sent as the older-than bound of load-more; -1 when the list
	 * is empty.
	 */
	private int older_than = -1;
	/**
	 * Network id of the last load; it starts at 0, so onResume treats any nonzero network id as a
	 * change and reloads.
	 */
	private int currentNetId = 0;

	private BroadcastReceiver refreshBroadcastReceiver;
	// 操作菜单
	private WorkCircleMenu popMenu;
	// 分享菜单
	private ShareMenu sharePopMenu;
	// 其它消息操作菜单
	private MessageOptionMenu optionPopMenu;
	/**
	 * The two group request codes are matched in onActivityResult; REQUEST_POST_ERROR shares the
	 * branch used for request codes 0 to 3.
	 */
	public static final int REQUEST_NEW_GROUP_CODE = 10001;
	public static final int REQUEST_CHANGE_GROUP_CODE = 10002;
	public static final int REQUEST_POST_ERROR = 10003;
	/**
	 * Message currently carrying the new-items mark after a refresh; onActivityResult clears its
	 * mark before applying a result.
	 */
	private MessagePO markNewMessage = null;
	private UserAccount currentUserInfo;
	private RelativeLayout headerContainer;
	private CircleManager circleManager;
	private RelativeLayout rootLayout;
	private LinearLayout search_btn;
	/**
	 * Id of the top message when a time-ordered refresh starts, used to flag the user's own top
	 * post as a draft so it is not used as a refresh anchor.
	 */
	private int mFirstMessageId;

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // Back is handed to CircleManager's back listener; with no listener this returns false
	     // without calling super, so the key is left unhandled here.
	     switch (keyCode) {
	     case KeyEvent.KEYCODE_BACK:
	         CircleManager.HomeScreenBackListener backListener = circleManager.getBackListener();
	         if(backListener!=null){
	        	 return backListener.onBack(this);
	         }else return false;
	     default:
	         return super.onKeyDown(keyCode, event);
	     }
	 }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registers this instance with the shared manager; later code in onCreate uses
		// circleManager without a null check.
		circleManager = MXUIEngine.getInstance().getCircleManager();
		if (circleManager != null) {
			circleManager.setCircleActivity(this);
		}
		currentUserInfo = CacheManager.getInstance().getUserAccount();
		rootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(
			R.layout.mx_tab_circle, null);
		setContentView(
				rootLayout);
		// A pending switch group takes priority and is consumed (set to null) so it applies only
		// once, and the feed opens in group-message mode; otherwise the current group is shown in
		// my-attention mode.
		GroupPO group = circleManager.getSwitchGroup();
		if (group != null) {
			circleManager.setSwitchGroup(null);
			circleManager
					.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST);
			circleManager.notifyGroupChange(group);
		} else {
			circleManager
					.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION);
			circleManager.notifyGroupChange(circleManager.getCurrentGroup());
		}

		nodata = (ImageView) rootLayout.findViewById(
				com.welbefen.kit.R.id.nodata);
		circle_delete = (ImageView) rootLayout.findViewById(
				com.welbefen.kit.R.id.circle_delete);
		search_btn = (LinearLayout) rootLayout.findViewById(
				com.welbefen.kit.R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MXCircleActivity.this,
						CircleSearchActivity.class);
				startActivity(intent);
			}
		});
		messageService = new CircleMessageService();
		// The pop-up is attached to the manager's custom activity when one exists, else to this
		// activity; -1 and -2 have the values of MATCH_PARENT and WRAP_CONTENT.
		CirclePopCenter popCenter = null;
		Activity customCircleActivity = MXUIEngine.getInstance()
				.getCircleManager().getCustomActivity();
		if (customCircleActivity != null) {
			popCenter = new CirclePopCenter(customCircleActivity, LayoutInflater
					.from(this).inflate(R.layout.mx_pop_work_circle, null), -1,
					-2);

		} else {
			popCenter = new CirclePopCenter(this, LayoutInflater.from(this)
					.inflate(R.layout.mx_pop_work_circle, null), -1, -2);
		}
		// Must be set before initMePop, which reads the pop-up back from the manager and installs
		// its handler.
		circleManager.setCirclePopCenter(popCenter);
		xlist = (XListView) rootLayout.findViewById(com.welbefen.kit.R.id.xlist);
		// Load-more stays off until onLoad finds at least one item in the adapter.
		xlist.setPullLoadEnable(false);
		adapter = new MessageListAdapter(this, this);
		xlist.stopRefresh();
		xlist.setAdapter(adapter);
		xlist.setXListViewListener(this);
		// 设置默认背景
		UiHelper.setWatermarkBackground(xlist,
				DisplayUtils.getDisplayMetrics(this).density);
		// Without a cached account nothing is loaded here; onResume and the broadcasts can still
		// trigger loads later.
		if (currentUserInfo != null)
			initMessageList(currentUserInfo.getCurrentIdentity().getId());
		initMePop();

		IntentFilter broadcastFilter = new IntentFilter();
		broadcastFilter.addAction("com.welbefen.refreshhome");
		broadcastFilter.addAction("com.welbefen.refreshUserInfo");
		broadcastFilter.addAction("com.welbefen.forcerefresh");

		refreshBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// forcerefresh always scrolls to the top and refreshes; refreshhome does the same
				// unless a switch group is pending, which onResume will apply instead.
				if (intent.getAction().equals(
						"com.welbefen.forcerefresh")) {
					xlist.setSelection(0);
					onRefresh();
				} else if (intent.getAction().equals(
						"com.welbefen.refreshhome")) {
					if (circleManager != null
							&& circleManager.getSwitchGroup() != null)
						return;
					xlist.setSelection(0);
					onRefresh();
				} else if (intent.getAction().equals(
						"com.welbefen.refreshUserInfo")) {
					// refreshUserInfo reloads the account, then replaces the group pop-up and
					// re-prunes the feed against the reloaded memberships.
					currentUserInfo = CacheManager.getInstance()
							.getUserAccount();
					CirclePopCenter popCenter = null;
					CirclePopCenter prePopCenter = circleManager
							.getCirclePopCenter();
					// The old pop-up is dismissed before it is replaced, so it is not left on
					// screen without an owner.
					if (prePopCenter != null && prePopCenter.isShowing()) {
						prePopCenter.dismiss();
					}
					Activity customCircleActivity = MXUIEngine.getInstance()
							.getCircleManager().getCustomActivity();
					if (customCircleActivity != null) {
						popCenter = new CirclePopCenter(customCircleActivity,
								LayoutInflater.from(MXCircleActivity.this)
										.inflate(R.layout.mx_pop_work_circle,
												null), -1, -2);

					} else {
						popCenter = new CirclePopCenter(MXCircleActivity.this,
								LayoutInflater.from(MXCircleActivity.this)
										.inflate(R.layout.mx_pop_work_circle,
												null), -1, -2);
					}
					circleManager.updateCirclePopCenter(popCenter);
					initMePop();
					// 重新加载数据
					if (circleManager.isAllGroupSelected()) {
						refreshCurrentMessages();
					} else {
						UserAccount accout = currentUserInfo;
						if (currentUserInfo == null) {
							accout = null;
						}
						List<String> joined_groups = currentUserInfo
								.getCurrentIdentity().getJoined_groups();
						GroupPO currentGroup = circleManager
								.getCurrentGroup();
						// The current group is still joined: prune the list and re-announce the
						// group using its cached GroupPO, if the cache has one.
						if (joined_groups != null && !joined_groups.isEmpty()
								&& joined_groups.contains(String
										.valueOf(currentGroup.getId()))) {
							// 刷新本地的消息列表
							refreshCurrentMessages();
							// 重新查询这个组
							GroupPO groupPO = CacheManager.getInstance()
									.getGroups()
									.get(String.valueOf(currentGroup.getId()));
							if (groupPO != null) {
								circleManager.notifyGroupChange(groupPO);
							}
						} else {
							// A public group stays readable without membership. Otherwise the list
							// is emptied and the circle_delete image is shown in place of the
							// no-data image.
							if (currentGroup.isPublic_group()) {
								refreshCurrentMessages();
							} else {
								adapter.clear();
								adapter.notifyDataSetChanged();
								xlist.stopRefresh();
								xlist.stopLoadMore();
								String currentDate = UiHelper
										.formatCurrentDate(getString(R.string.mx_refresh_format_m_d));
								xlist.setRefreshTime(currentDate);
								xlist.setPullLoadEnable(false);
								nodata.setVisibility(View.GONE);
								circle_delete.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		};
		// The broadcast-permission argument limits delivery to senders that hold the app's
		// signature permission.
		registerReceiver(refreshBroadcastReceiver, broadcastFilter, MXKit.getInstance().getAppSignaturePermission(), null);
		// This create has just loaded the feed, so the reload flag that onResume checks is
		// cleared.
		AppSessionState.getInstance().clearNeedsReload();
		initHeaderView();
	}

	/**
	 * The header view belongs to CircleManager and may still sit in an earlier container; it is
	 * detached first because Android throws when adding a view that already has a parent.
	 */
	private void initHeaderView() {
		headerContainer = (RelativeLayout) rootLayout
				.findViewById(com.welbefen.kit.R.id.view_header);
		View headerView = circleManager.getHeaderView();
		if (headerView != null) {
			headerContainer.removeAllViews();
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			if (headerView.getParent() != null) {
				((ViewGroup) headerView.getParent()).removeView(headerView);
			}
			headerContainer.addView(headerView, layoutParams);
		}
	}

	/**
	 * Ends both the refresh and load-more spinners, stamps the refresh time, and sets load-more
	 * and the no-data image from the item count. The circle_delete image is always hidden here;
	 * only the refreshUserInfo branch shows it.
	 */
	private void onLoad() {
		xlist.stopRefresh();
		xlist.stopLoadMore();
		String currentDate = UiHelper
				.formatCurrentDate(getString(R.string.mx_refresh_format_m_d));
		xlist.setRefreshTime(currentDate);
		if (adapter.getCount() > 0) {
			xlist.setPullLoadEnable(true);
			nodata.setVisibility(View.GONE);
			circle_delete.setVisibility(View.GONE);
		} else {
			xlist.setPullLoadEnable(false);
			nodata.setVisibility(View.VISIBLE);
			circle_delete.setVisibility(View.GONE);
		}
	}

	/**
	 * The unread flag is stored per identity id; the unread broadcast goes out only when the flag
	 * was set, so repeated calls do not rebroadcast.
	 */
	public void clearUnreadMessageCount() {
		if (PreferenceEngine.getInstance(MXCircleActivity.this).isCircleUnread(
				String.valueOf(
						currentUserInfo.getCurrentIdentity().getId()))) {
			PreferenceEngine.getInstance(MXCircleActivity.this)
					.clearCircleUnread(
							String.valueOf(
									currentUserInfo.getCurrentIdentity().getId()));
			UiHelper.sendUnreadBroadcast(MXCircleActivity.this, false);
		}
	}

	/**
	 * The cache key joins identity and group, for example identity 12 and group 5 give "12group5".
	 * On a cache hit the cached list is shown at once and onRefresh fetches newer items; on a miss
	 * the list is cleared and a first page of 10 is queried.
	 */
	private void initMessageList(final int identityId) {
		String key = identityId
				+ "group"
				+ circleManager.getCurrentGroup().getId();
		List<MessagePO> messageList = CacheManager.getInstance().getMessages(
				key);
		if (messageList != null && messageList.size() > 0) {
			circle_delete.setVisibility(View.GONE);
			nodata.setVisibility(View.GONE);
			adapter.replaceMessages(messageList);
			adapter.notifyDataSetChanged();
			xlist.setSelection(0);
			onRefresh();
		} else {
			adapter.clear();
			adapter.notifyDataSetChanged();
			// When offline, onLoad shows the empty state and no request is made.
			if (!UiHelper.isNetworkAvailable(this)) {
				onLoad();
				return;
			}
			xlist.startRefresh();
			// Passes -1 for every id bound and null for the modified time and state list, so none
			// of the anchors that onRefresh and onLoadMore supply are sent.
			messageService.queryMessages(circleManager.getCurrentMessageQueryType(),
					circleManager.getCurrentGroup().getId(), -1, -1, -1,
					-1, null, null, 10, new ToastCallBack(MXCircleActivity.this) {
						@Override
						public void success(Object result) {
							// Results for an identity that is no longer current are dropped.
							if (currentUserInfo
									.getCurrentIdentity().getId() != identityId) {
								return;
							}
							markNewMessage = null;
							ArrayList<MessagePO> messagePOs = (ArrayList<MessagePO>) result;
							adapter.replaceMessages(messagePOs);
							List<String> joined_groups = currentUserInfo
									.getCurrentIdentity().getJoined_groups();
							ArrayList<MessagePO> toRemove = new ArrayList<MessagePO>();
							for (MessagePO messagePO : adapter.getMessages()) {
								GroupPO groupPO = messagePO.getGroupPO();
								// Keeps messages from joined or public groups and clears their new
								// mark; the rest are collected and removed after the loop, because
								// removing inside the for-each would break its iteration.
								if (joined_groups.contains(String.valueOf(groupPO.getId())) || groupPO.isPublic_group()) {
									messagePO.setNewsMarkItem(false);
								} else {
									toRemove.add(messagePO);
								}
							}
							adapter.removeMessages(toRemove);
							adapter.sort();
							// The cache is written before the UI update posted to the UI thread.
							cacheMessageList(currentUserInfo
									.getCurrentIdentity().getId());
							MXCircleActivity.this
									.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											adapter.notifyDataSetChanged();
											xlist.setSelection(0);
											onLoad();
										}
									});
							clearUnreadMessageCount();
						}

						@Override
						public void failure(MXError error) {
							super.failure(error);
							xlist.stopRefresh();
						}
					});
		}
	}

	/**
	 * 缓存现有的数据
	 * 
	 * @param identityId
	 */
	private void cacheMessageList(int identityId) {
		// For more than 20 items the first 21 are copied (subList's end is exclusive), so 35 items
		// store 21; 20 or fewer store the adapter's list itself.
		String key = identityId
				+ "group"
				+ circleManager.getCurrentGroup().getId();
		ArrayList<MessagePO> cacheMessageList = null;
		if (adapter.getCount() > 20) {
			cacheMessageList = new ArrayList<MessagePO>(
					adapter.getMessages().subList(0,21));
		} else {
			cacheMessageList = adapter.getMessages();
		}
		CacheManager.getInstance().saveMessages(key, cacheMessageList);
	}

	@Override
	public void onRefresh() {

		// Start time for the refresh-duration event sent in the success callback.
		final long startTime = System.currentTimeMillis();

		if (!UiHelper.isNetworkAvailable(this)) {
			onLoad();
			return;
		}
		if (currentUserInfo == null)
			return;
		final int identityId = currentUserInfo.getCurrentIdentity().getId();
		int lastMessageId = -1;
		String last_modified_at = null;
		long lastDate = 0;
		StringBuilder user_states = new StringBuilder();
		// The "thread" order preference switches how anchors are built and how results are merged.
		String circleOrder = PreferenceEngine.getInstance(this).getCircleOrder(currentUserInfo.getAccount_id());
		boolean isThreadOrder = false;
		if(circleOrder!=null&&!"".equals(circleOrder)&&"thread".equals(circleOrder)){
			isThreadOrder = true;
		}
		if (isThreadOrder) {
			if (adapter.getCount() > 0) {
				// Thread order: the first non-draft item supplies the message-id and last-modified
				// anchors. Every item adds its last reply's id, or its own id, to user_states,
				// giving for example "31,27," with a trailing comma.
				for (MessagePO messagePO : adapter.getMessages()) {
					if(!messagePO.isDraftItem()&&lastMessageId==-1){
						MessageItemPO messageItemPO = messagePO.getMessageItemPO();
						lastMessageId = messageItemPO.getId();
						last_modified_at = String.valueOf(messagePO.getThreadVO().getLast_modified_at());
					}
					if(messagePO.getReplyList()!=null&&!messagePO.getReplyList().isEmpty()){
						MessagePO messagePO1 = messagePO.getReplyList().get(messagePO.getReplyList().size()-1);
						MessageItemPO messageItemPO2 = messagePO1.getMessageItemPO();
						user_states.append(
								messageItemPO2.getId()).append(",");
					}else{
						user_states.append(
								messagePO.getMessageItemPO().getId()).append(",");
					}
				}
			}
		} else {
			if (adapter.getCount() > 0) {
				MessagePO messagePO = adapter.getMessages().get(0);
				// Time order: any item that has the top item's id and was sent by the current
				// identity is flagged as a draft, and the first non-draft item supplies
				// lastMessageId, using its last reply's id when it has replies.
				mFirstMessageId = messagePO.getMessageItemPO().getId();
				//检查是否存在草稿消息
				for(MessagePO messagePO2:adapter.getMessages()){
					if(mFirstMessageId == messagePO2.getMessageItemPO()
							.getId() && messagePO2.getMessageItemPO().getSender_id()
							== currentUserInfo.getCurrentIdentity().getId()){
						messagePO2.setDraftItem(true);
					}
					if(!messagePO2.isDraftItem()){
						if(messagePO2.getReplyList()!=null&&!messagePO2.getReplyList().isEmpty()){
							lastMessageId = messagePO2.getReplyList().get(messagePO2.getReplyList().size()-1).getMessageItemPO().getId();
						}else{
							lastMessageId = messagePO2.getMessageItemPO().getId();
						}
						break;
					}
				}
				// 缓存最后的更新时间
				if (messagePO.getThreadVO().getUpdated_time() != 0) {
					lastDate = messagePO.getThreadVO().getUpdated_time();
				} else {
					String target = DateUtils.formatDateString(messagePO
							.getThreadVO().getUpdated_at(), null);
					if (target != null && !"".equals(target)) {
						lastDate = Long.parseLong(target);
					}
				}
				// Sorts by last-modified time, newest first, only to find the newest non-draft
				// modified time, then restores the adapter's own order with sort().
				adapter.sort(new Comparator<MessagePO>() {
					@Override
					public int compare(MessagePO lhs, MessagePO rhs) {
						return (int) (rhs.getThreadVO().getLast_modified_at() - lhs
								.getThreadVO().getLast_modified_at());
					}
				});
				for (MessagePO messagePO2 : adapter.getMessages()) {
					if (!messagePO2.isDraftItem()) {
						last_modified_at = String.valueOf(messagePO2.getThreadVO()
								.getLast_modified_at());
						break;
					}
				}
				adapter.sort();
			}
		}
		// Copied into a final local so the callback can compare thread update times against the
		// baseline taken before the request.
		final long lastModifiedNumber = lastDate;
		xlist.startRefresh();
		messageService.queryMessages(circleManager.getCurrentMessageQueryType(),
				circleManager.getCurrentGroup().getId(), -1,
				-1, -1, lastMessageId, last_modified_at, user_states.toString(),
				20, new ToastCallBack(MXCircleActivity.this) {
					@Override
					public void success(Object result) {
						final long endTime = System.currentTimeMillis();
						HashMap<String, String> attrs = new HashMap<String, String>();
						MXKit.getInstance().callBackCountDurationEvent(context, "mx_circles_refresh", attrs, DateUtils.differenceMillis(endTime,startTime));
						if (currentUserInfo
								.getCurrentIdentity().getId() != identityId) {
							return;
						}
						ArrayList<MessagePO> messagePOs = new ArrayList<MessagePO>();
						ArrayList<MessagePO> resultMessagePOs = (ArrayList<MessagePO>) result;
						// Deleted results are filtered out for the replace path; the merge path
						// below walks the unfiltered results so that deletions can remove their
						// threads.
						for (int i = 0; i < resultMessagePOs.size(); i++) {
							if (!resultMessagePOs.get(i).isDeleted()) {
								messagePOs.add(resultMessagePOs.get(i));
							}
						}
						int mOrderType = 0;
						// The order preference is read again here, not captured from the request.
						String circleOrder = PreferenceEngine.getInstance(MXCircleActivity.this).getCircleOrder(currentUserInfo.getAccount_id());
						if(circleOrder!=null&&!"".equals(circleOrder)&&"thread".equals(circleOrder)){
							mOrderType = 1;
						}
						// In time order a page of 20 or more non-deleted results replaces the
						// whole list, followed by pruning; for example 20 results replace it while
						// 7 are merged. Thread order always merges.
						if (messagePOs.size() >= 20&&mOrderType==0) {
							adapter.replaceMessages(messagePOs);

							List<String> joined_groups = currentUserInfo
									.getCurrentIdentity().getJoined_groups();
							ArrayList<MessagePO> toRemove = new ArrayList<MessagePO>();
							for (int i = 0; i < adapter.getCount(); i++) {
								MessagePO messagePO = (MessagePO) adapter
										.getItem(i);
								GroupPO groupPO = messagePO.getGroupPO();
								if (!joined_groups.contains(String
										.valueOf(groupPO.getId()))
										&& !groupPO.isPublic_group()) {
									toRemove.add(messagePO);
								}
							}
							adapter.removeMessages(toRemove);
							adapter.sort();
						} else{
							// Thread id of the top item before merging; in thread order, threads
							// with a higher id count as new.
							int mLastThreadId = -1;
							if(!adapter.isEmpty()){
								MessagePO topMessagePO = (MessagePO) adapter.getItem(0);
								mLastThreadId = topMessagePO.getThreadVO().getId();
							}
							// Each result first removes the listed message of the same thread and
							// is then re-added unless deleted, so a thread appears at most once.
							for (MessagePO resultMessagePO : resultMessagePOs) {
								MessageItemPO messageItemPO = resultMessagePO
										.getMessageItemPO();
								if (messageItemPO != null) {
									MessagePO po = circleManager.getMessageByThreadId(adapter.getMessages(), messageItemPO.getThread_id());
									adapter.removeMessage(po);
									boolean isDelete = resultMessagePO.isDeleted();
									if (!isDelete) {
										adapter.addOrMoveMessage(resultMessagePO);
									}
								}
							}
							adapter.sort();
							List<String> joined_groups = currentUserInfo
									.getCurrentIdentity().getJoined_groups();
							ArrayList<MessagePO> toRemove = new ArrayList<MessagePO>();
							// 当前可以移除的消息,如果群已经不可见---需要用户手动刷新了
							MessagePO markNewMessage = null;
							for (int i = 0; i < adapter.getCount(); i++) {
								MessagePO messagePO = (MessagePO) adapter
										.getItem(i);
								GroupPO groupPO = messagePO.getGroupPO();
								if(joined_groups.contains(String
										.valueOf(groupPO.getId()))
										|| groupPO.isPublic_group()){
									if(mOrderType!=0){
										if(messagePO.getThreadVO().getId()>mLastThreadId){
											markNewMessage = messagePO;
										}else {
											messagePO.setNewsMarkItem(false);
										}
									}else{
										long lastDate = 0;
										if (messagePO.getThreadVO()
												.getUpdated_time() != 0) {
											lastDate = messagePO.getThreadVO()
													.getUpdated_time();
										} else {
											String target = DateUtils
													.formatDateString(messagePO
																	.getThreadVO()
																	.getUpdated_at(),
															null);
											if (target != null
													&& !"".equals(target)) {
												lastDate = Long
														.parseLong(target);
											}
										}
										// In time order an item is new when its thread was updated
										// after the baseline and it was not sent by the current
										// identity.
										if (lastDate > lastModifiedNumber
												&& messagePO
												.getMessageItemPO()
												.getSender_id() != currentUserInfo
												.getCurrentIdentity().getId()
												) {
											markNewMessage = messagePO;
										} else {
											messagePO.setNewsMarkItem(false);
										}
									}
								}else {
									toRemove.add(messagePO);
								}
							}
							adapter.removeMessages(toRemove);
							// The field is cleared and then set to the single newly marked item,
							// if any.
							MXCircleActivity.this.markNewMessage = null;
							if (markNewMessage != null) {
								markNewMessage.setNewsMarkItem(true);
								MXCircleActivity.this.markNewMessage = markNewMessage;
							}
						}
						// Caches under the identity captured at request time, which the check
						// above has confirmed is still current.
						cacheMessageList(identityId);
						MXCircleActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								xlist.setSelection(0);
								onLoad();
							}
						});
						clearUnreadMessageCount();
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
						onLoad();
					}
				});
	}

	/**
	 * Local-only re-prune with no network call: clears the new marks on kept items, drops items
	 * from inaccessible groups, re-caches and redraws.
	 */
	private void refreshCurrentMessages() {
		List<String> joined_groups = currentUserInfo
				.getCurrentIdentity().getJoined_groups();
		ArrayList<MessagePO> toRemove = new ArrayList<MessagePO>();
		for (MessagePO messagePO : adapter.getMessages()) {
			GroupPO groupPO = messagePO.getGroupPO();
			if (joined_groups.contains(String.valueOf(groupPO.getId()))
					|| groupPO.isPublic_group()) {
				messagePO.setNewsMarkItem(false);
			} else {
				toRemove.add(messagePO);
			}
		}
		adapter.removeMessages(toRemove);
		cacheMessageList(currentUserInfo
				.getCurrentIdentity().getId());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
		if (!UiHelper.isNetworkAvailable(this)) {
			onLoad();
			return;
		}
		// Captured so a result that arrives after an identity switch is ignored.
		final int identityId = currentUserInfo.getCurrentIdentity().getId();
		currentSize = adapter.getCount();
		if (currentSize > 0) {
			// For example, with 30 items the id of item 29 becomes the older-than bound.
			older_than = ((MessagePO) adapter.getItem(currentSize - 1))
					.getMessageItemPO().getId();
		} else {
			older_than = -1;
		}
		messageService.queryMessages(circleManager.getCurrentMessageQueryType(),
				circleManager.getCurrentGroup().getId(), -1, -1,
				older_than, -1, null, null, 10,
				new ToastCallBack(MXCircleActivity.this) {
					@Override
					public void success(Object result) {
						if (currentUserInfo == null || currentUserInfo
								.getCurrentIdentity() == null)
							return;
						if (currentUserInfo
								.getCurrentIdentity().getId() != identityId) {
							return;
						}
						ArrayList<MessagePO> messagePOs = (ArrayList<MessagePO>) result;
						if (messagePOs != null && !messagePOs.isEmpty()) {
							// Older messages are inserted at the end captured before the request,
							// then sorted into place.
							adapter.insertMessages(currentSize, messagePOs);
							adapter.sort();
							cacheMessageList(currentUserInfo
									.getCurrentIdentity().getId());
							MXCircleActivity.this
									.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											adapter.notifyDataSetChanged();
											onLoad();
										}
									});
						} else {
							// An empty page marks the end of the history and turns load-more off
							// until onLoad turns it back on.
							xlist.setHasMore(false);
							xlist.stopRefresh();
							xlist.stopLoadMore();
							xlist.setPullLoadEnable(false);
						}
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
						xlist.stopLoadMore();
					}
				});
	}

	public void initMePop() {
		// Handles choices from the group pop-up: what 0 selects all groups in my-attention mode,
		// what 1 selects the GroupPO in msg.obj in group-message mode, and what 2 changes nothing.
		// Every case then dismisses the pop-up and reloads through initMessageList. The
		// no-argument Handler binds to the looper of the calling thread.
		Handler switchPopHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				GroupPO groupPO;
				switch (msg.what) {
				// 切换到工作圈模式
				case 0:
					circleManager.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION);
					groupPO = circleManager.createTypeAllGroup();
					circleManager.notifyGroupChange(groupPO);
					xlist.setHasMore(true);
					break;
				case 1:
					groupPO = (GroupPO) msg.obj;
					circleManager
							.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST);
					circleManager.notifyGroupChange(groupPO);
					xlist.setHasMore(true);
					break;
					case 2:
						//不需要处理
						break;
				}
				circleManager.getCirclePopCenter().dismiss();
				xlist.setHasMore(true);
				initMessageList(currentUserInfo.getCurrentIdentity()
						.getId());
			}
		};

		// Assumes a pop-up has already been stored in the manager, as onCreate and every rebuild
		// path do before calling here.
		CirclePopCenter popCenter = circleManager
				.getCirclePopCenter();
		popCenter.setswitchPopHandler(switchPopHandler);
		popCenter.init();

	}

	@Override
	public void messageDataChange(Object data) {
		// Adapter-side edits are saved to the cache before the list is redrawn.
		cacheMessageList(currentUserInfo.getCurrentIdentity().getId());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns true for all groups, a public group or a joined group. Otherwise, as a side effect,
	 * it switches the manager to the all-groups my-attention view and returns false so the caller
	 * reloads.
	 */
	private boolean isCurrentGroupJoined() {
		List<String> joined_groups = currentUserInfo
				.getCurrentIdentity().getJoined_groups();
		if (circleManager.isAllGroupSelected()) {
			return true;
		} else {
			GroupPO selectGroupPO = circleManager.getCurrentGroup();
			if (selectGroupPO.isPublic_group()) {
				return true;
			} else {
				if (joined_groups != null
						&& !joined_groups.isEmpty()
						&& joined_groups.contains(String
								.valueOf(selectGroupPO.getId()))) {
					return true;
				} else {
					circleManager
							.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION);
					selectGroupPO = circleManager.createTypeAllGroup();
					circleManager.notifyGroupChange(selectGroupPO);
				}
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Results from message screens: the new mark is cleared, UiHelper applies the result to
		// the list for the current group, and the cache is rewritten when an identity is present.
		case 0:
		case 2:
		case 1:
		case 3:
		case REQUEST_POST_ERROR:
			if (markNewMessage != null) {
				markNewMessage.setNewsMarkItem(false);
			}
			UiHelper.handleMessageActivityResult(this,
					adapter.getMessages(), adapter, requestCode, resultCode,
					data, circleManager.getCurrentGroup().getId());
			onLoad();
			if (currentUserInfo==null||currentUserInfo.getCurrentIdentity()==null) {
				return;
			}
			cacheMessageList(currentUserInfo.getCurrentIdentity().getId());
			break;
		case REQUEST_NEW_GROUP_CODE:
			if (resultCode != RESULT_OK)
				return;
			CirclePopCenter oldPopCenter = circleManager.getCirclePopCenter();
			if (oldPopCenter != null && oldPopCenter.isShowing()) {
				oldPopCenter.dismiss();
			}
			// The chosen people become a comma-separated id list for the new group. On success the
			// pop-up is rebuilt so it can reflect the account's groups.
			String group_name = data.getStringExtra("group_name");
			ContactsResult result = (ContactsResult) data
					.getSerializableExtra("result_for_choice");
			List<WBPersonPO> persons = result.getPersonResult();

			GroupManager groupManager = new GroupManager();
			groupManager.createGroup(
					group_name,
					handleNewGroupUsers(persons),
					new ToastCallBack(MXCircleActivity.this, true,
							getResources().getString(
									R.string.mx_warning_dialog_title),
							getResources().getString(
									R.string.mx_warning_dialog_in_progress)) {

						@Override
						public void success(Object result) {
							UiHelper.showToastRes(MXCircleActivity.this,
									R.string.mx_message_group_created,
									Toast.LENGTH_SHORT);
							CirclePopCenter circlePopCenter = null;
							Activity customCircleActivity = MXUIEngine
									.getInstance().getCircleManager()
									.getCustomActivity();
							if (customCircleActivity != null) {
								circlePopCenter = new CirclePopCenter(
										customCircleActivity, LayoutInflater
												.from(MXCircleActivity.this)
												.inflate(
														R.layout.mx_pop_work_circle,
														null), -1, -2);

							} else {
								circlePopCenter = new CirclePopCenter(MXCircleActivity.this,
										LayoutInflater
												.from(MXCircleActivity.this)
												.inflate(
														R.layout.mx_pop_work_circle,
														null), -1, -2);
							}
							circleManager
									.updateCirclePopCenter(circlePopCenter);
							initMePop();
						}

						@Override
						public void failure(MXError error) {
							super.failure(error);
						}
					});

			break;
		case REQUEST_CHANGE_GROUP_CODE:
			if (resultCode != RESULT_OK)
				return;
			if (data == null) {
				return;
			}
			CirclePopCenter popCenter = circleManager.getCirclePopCenter();
			if (popCenter != null && popCenter.isShowing()) {
				popCenter.dismiss();
			}
			// Only results flagged need_reload act. A returned group id is removed from the local
			// account, the pop-up is rebuilt, and if the current group is no longer readable the
			// feed is reloaded on the all-groups view that isCurrentGroupJoined switched to.
			boolean needReload = data.getBooleanExtra("need_reload", false);
			if (needReload) {

				int groupId = data.getIntExtra("group_id", -1);
				if (groupId != -1) {
					handleRemoveGroup(groupId);
				}
				CirclePopCenter circlePopCenter = null;
				Activity customCircleActivity = MXUIEngine.getInstance()
						.getCircleManager().getCustomActivity();
				if (customCircleActivity != null) {
					circlePopCenter = new CirclePopCenter(customCircleActivity,
							LayoutInflater.from(MXCircleActivity.this).inflate(
									R.layout.mx_pop_work_circle, null), -1, -2);

				} else {
					circlePopCenter = new CirclePopCenter(this, LayoutInflater
							.from(this).inflate(
									R.layout.mx_pop_work_circle, null), -1, -2);
				}
				circleManager.updateCirclePopCenter(circlePopCenter);
				initMePop();
				if (!isCurrentGroupJoined()) {
					if (currentUserInfo != null && currentUserInfo
							.getCurrentIdentity() != null) {
						initMessageList(currentUserInfo.getCurrentIdentity()
								.getId());
					}
				}
				refreshCurrentMessages();
			}
			break;
		}
	}

	/**
	 * Removes the group id string from the joined groups, the display groups and every display
	 * category, stores the identity back in the identity map under its network id, and saves the
	 * account to the cache.
	 */
	private void handleRemoveGroup(int group_id) {
		UserIdentity identity = currentUserInfo
				.getCurrentIdentity();
		List<UserGroupCategory> groupCategories = identity
				.getDisplayGroupCategories();
		identity.getJoined_groups().remove(String.valueOf(group_id));
		identity.getDisplayGroups().remove(String.valueOf(group_id));
		if (groupCategories != null && !groupCategories.isEmpty()) {
			Iterator<UserGroupCategory> categoryIterator = groupCategories
					.iterator();
			while (categoryIterator.hasNext()) {
				UserGroupCategory category = categoryIterator.next();
				category.getGroups().remove(String.valueOf(group_id));
			}
			identity.setDisplayGroupCategories(groupCategories);
		}
		currentUserInfo.getIdentityMap().put(
				String.valueOf(identity.getNetwork_id()), identity);
		CacheManager.getInstance().saveUserAccount(currentUserInfo);
	}

	/**
	 * For example, ids 4 and 9 build "4,9," and the trailing comma is cut to give "4,9"; null or
	 * empty input gives null.
	 */
	private String handleNewGroupUsers(List<WBPersonPO> persons) {

		if (persons == null || persons.isEmpty()) {
			return null;
		} else {
			StringBuffer ids = new StringBuffer();
			Iterator<WBPersonPO> it = persons.iterator();
			while (it.hasNext()) {
				WBPersonPO person = it.next();
				ids.append(person.getId()).append(",");
			}
			String result = ids.toString();
			if (result.indexOf(",") != -1) {
				result = result.substring(0, result.length() - 1);
			}
			return result;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration and the network listener are undone in onPause, so only a resumed instance
		// receives manager callbacks.
		if (circleManager != null) {
			circleManager.setCircleActivity(this);
			circleManager
					.setNetworkSwitchListener(new MXUIEngine.NetworkSwitchListener() {
						@Override
						public void switchNetwork(int networkId) {
							netWorkChange(networkId);
						}
					});

		}

		currentUserInfo = CacheManager.getInstance().getUserAccount();
		if (currentUserInfo == null
				|| currentUserInfo.getCurrentIdentity() == null)
			return;

		// netWorkChange reads the new network id from the account, not from its argument, and
		// stores it in currentNetId, so this branch runs once per change.
		if (currentNetId != currentUserInfo
				.getCurrentIdentity().getNetwork_id()) {
			netWorkChange(currentNetId);
		}

		GroupPO switchGroup = circleManager.getSwitchGroup();
		if (switchGroup != null) {
			GroupPO selectGroup = circleManager
					.getCurrentGroup();
			// A switch group that is already selected is left pending and nothing is reloaded;
			// while it stays pending the refreshhome broadcast is ignored.
			if (selectGroup != null
					&& switchGroup.getId() == selectGroup.getId()) {
				return;
			}
			circleManager.setSwitchGroup(null);
			circleManager
					.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST);
			circleManager.notifyGroupChange(switchGroup);
			initMessageList(currentUserInfo.getCurrentIdentity()
					.getId());
		} else {
			boolean circleUnread = PreferenceEngine.getInstance(this)
					.isCircleUnread(
							String.valueOf(
									currentUserInfo.getCurrentIdentity().getId()));
			boolean needsReload = AppSessionState.getInstance().isNeedsReload();
			// Refreshes when the unread flag and the session reload flag are both set; only when
			// that pair is false is isCurrentGroupJoined evaluated, which may itself switch the
			// view to all groups.
			if ((circleUnread && needsReload) || !isCurrentGroupJoined()) {
				xlist.setSelection(0);
				onRefresh();
				AppSessionState.getInstance().clearNeedsReload();
			} else if (circleManager.isAllGroupSelected()) {
				//不需要处理
			}
		}
	}

	@Override
	protected void onPause() {
		if (circleManager != null) {
			// Detaches from the manager so callbacks are not delivered to a paused activity.
			circleManager.clearCircleActivity();
			circleManager.setNetworkSwitchListener(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (refreshBroadcastReceiver != null)
			unregisterReceiver(refreshBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * The delete request runs only when the user confirms in the bottom menu.
	 */
	@Override
	public void messageRemoved(final MessagePO message) {

		popMenu = new WorkCircleMenu(this);
		popMenu.setDeleteListener(new WorkCircleMenu.DeleteListener() {
			@Override
			public void updateDataAfterChange() {
				messageService.deleteMessage(message.getMessageItemPO()
						.getId(), new ToastCallBack(MXCircleActivity.this,
						true, getString(R.string.mx_warning_dialog_title),
						getResources().getString(
								R.string.mx_warning_dialog_in_progress)) {

					@Override
					public void success(Object result) {
						// On success every shared copy of the deleted message in the list has its
						// text replaced with the deleted-message string, the item is removed, and
						// the current group's cache is rewritten.
						ArrayList<MessagePO> messagePOs = adapter.getMessages();
						for (int i = 0; i < messagePOs.size(); i++) {
							MessagePO messagePO = messagePOs.get(i);
							MessageItemPO sharedMessagePO = messagePO
									.getSharedMessagePO();
							if (sharedMessagePO != null
									&& sharedMessagePO.getId() == message
											.getMessageItemPO().getId()) {
								sharedMessagePO.getBody().setPlain(
										getString(R.string.mx_warnning_message_have_been_deleted));
								sharedMessagePO.getBody().setRich(
										getString(R.string.mx_warnning_message_have_been_deleted));
							}
						}
						adapter.removeMessage(message);
						cacheMessageList(currentUserInfo
								.getCurrentIdentity().getId());
						// The cache of the message's own group is also edited, which can differ
						// from the current group in the all-groups view; the first entry with a
						// matching id is removed.
						String key = currentUserInfo
								.getCurrentIdentity().getId()
								+ "group"
								+ message.getMessageItemPO().getGroup_id();
						List<MessagePO> messageList = CacheManager
								.getInstance().getMessages(key);
						if (messageList != null && messageList.size() > 0) {
							for (int i = 0; i < messageList.size(); i++) {
								if (message.getMessageItemPO().getId() == messageList
										.get(i).getMessageItemPO().getId()) {
									messageList.remove(i);
									break;
								}
							}
							CacheManager.getInstance().saveMessages(key,
									messageList);
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
					}
				});
			}
		});
		if (!popMenu.isShowing()) {
			popMenu.showAtLocation(xlist, Gravity.BOTTOM, 0,
					UiHelper.getNavigationBarHeight(this));
		}
	}

	@Override
	public void messageReplyRemoved(final MessagePO parent, final MessagePO reply) {
		messageService.deleteMessage(
				reply.getMessageItemPO().getId(),
				new ToastCallBack(this, true, getResources().getString(
						R.string.mx_warning_dialog_title), getResources()
						.getString(R.string.mx_warning_dialog_in_progress)) {

					@Override
					public void success(Object result) {

						parent.getReplyList().remove(reply);
						WBThreadStatusPO stats = parent.getThreadVO()
								.getStats();
						// The thread's update count goes down by one, clamped at 0.
						int updates = stats.getUpdates() - 1;
						if (updates >= 0) {
							stats.setUpdates(updates);
						} else {
							stats.setUpdates(0);
						}
						cacheMessageList(currentUserInfo
								.getCurrentIdentity().getId());
						adapter.notifyDataSetChanged();

					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
					}
				});
	}

	@Override
	public void onMessageAttachClick(WBNormalMessageAttachmentPO attachmentPO) {
		FileClickPopupMenu fileClickPopupMenu = new FileClickPopupMenu(this,
				attachmentPO);
		if (!fileClickPopupMenu.isShowing()) {
			fileClickPopupMenu.showAtLocation(xlist, Gravity.BOTTOM, 0,
					UiHelper.getNavigationBarHeight(this));
		}
	}

	@Override
	public void onScrollTo(MessagePO messagePO) {
		// Bodies longer than 750 characters after trimming move the list to the message's adapter
		// index plus one; shorter ones only redraw the list.
		if (messagePO.getMessageItemPO().getBody().getPlain().trim().length() > 750) {
			if (xlist == null || adapter == null) {
				return;
			}
			ArrayList<MessagePO> messagePOs = adapter.getMessages();
			if (messagePOs.isEmpty()) {
				return;
			}
			int position = messagePOs.indexOf(messagePO);
			if (position == -1) {
				return;
			}
			xlist.setSelection(position + 1);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void messageShare(MessagePO messagePO) {
		sharePopMenu = new ShareMenu(this);
		sharePopMenu.setShareListener(new MessageShareActions(this, messagePO));
		if (!sharePopMenu.isShowing()) {
			sharePopMenu.showAtLocation(xlist, Gravity.BOTTOM, 0,
					UiHelper.getNavigationBarHeight(this));
		}
	}

	@Override
	public void messageMoreOption(MessagePO messagePO) {
		optionPopMenu = new MessageOptionMenu(this,
				currentUserInfo.getCurrentIdentity().getId(), messagePO,
				new MessageActionListener2(this, messagePO, this));
		if (!optionPopMenu.isShowing()) {
			optionPopMenu.showAtLocation(xlist, Gravity.BOTTOM, 0,
					UiHelper.getNavigationBarHeight(this));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it instead of the launching one.
		setIntent(intent);
	}

	/**
	 * Resets to the all-groups my-attention view, installs a fresh pop-up handler, and loads the
	 * feed for the identity on the new network.
	 */
	protected void netWorkChange(int newNetworkId) {
		currentUserInfo = CacheManager.getInstance().getUserAccount();
		if (currentUserInfo == null
				|| currentUserInfo.getCurrentIdentity() == null)
			return;

		currentNetId = currentUserInfo
				.getCurrentIdentity().getNetwork_id();
		circleManager
				.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION);
		GroupPO groupPO = circleManager.createTypeAllGroup();
		circleManager.notifyGroupChange(groupPO);
		initMePop();
		initMessageList(currentUserInfo.getCurrentIdentity()
				.getId());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group 0, item 0 copies the text view's plain text with the legacy android.text
		// ClipboardManager; item 1 hands reply deletion to the manager's listener, if one is set.
		// Returning false lets other handlers still process the item.
		if (item.getGroupId() == 0 && item.getItemId() == 0) {
			SpannableTextView.TextContextMenuInfo info = (SpannableTextView.TextContextMenuInfo) item.getMenuInfo();
			String str = info.textView.getPlainText();
			ClipboardManager clipManager = (ClipboardManager) this
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipManager.setText(str);
			UiHelper.showToast(this,
					getString(R.string.mx_toast_have_copy_to_clipboard),
					Toast.LENGTH_SHORT);
		} else if (item.getGroupId() == 0 && item.getItemId() == 1) {
			CircleManager.ReplyMessageDeleteListener replyMessageDeleteListener = MXUIEngine.getInstance()

					.getCircleManager()

					.getReplyMessageDeleteListener();
			if (replyMessageDeleteListener != null) {
				replyMessageDeleteListener.onDelete();
			}

		}

		return false;
	}

	/**
	 * Let a host drive the pause and resume logic directly, which detaches or reattaches the
	 * manager callbacks and reruns the resume-time reload checks.
	 */
	public void goneOnScreen() {
		onPause();
	}

	public void invisibleOnScreen() {
		onResume();
	}

	/**
	 * 使工作圈Activity直接可以获得OnActivityResult回调
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	public void fakeOnActivityResult(int requestCode, int resultCode,
			Intent intent) {
		onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Time of the last handled configuration change; changes less than one second apart are
	 * skipped, so changes at 0 ms and 400 ms reset the pop-up's group heights only once.
	 */
	private long lastConfigChangeTime = 0L;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		long now = System.currentTimeMillis();
		if (now - lastConfigChangeTime < 1000) {
			return;
		}
		lastConfigChangeTime = now;
		CirclePopCenter circlePopCenter = circleManager.getCirclePopCenter();
		if (circlePopCenter != null) {
			circlePopCenter.resetAllGroupHeight(this);
		}
	}
}
