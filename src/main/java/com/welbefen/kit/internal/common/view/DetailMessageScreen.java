/*
 * Shows a pageable list of circle messages in a pull-to-refresh list and handles the actions
 * raised from each item. setQuery stores the source and query type, shows the first-load spinner
 * and calls onRefresh. onRefresh replaces the list with the newest page of 10, and onLoadMore adds
 * the page older than the last loaded message. After each successful load, messages from groups
 * the current identity has not joined are dropped, the list is sorted, and onLoad resets the
 * spinner, the refresh indicators and the empty view. Delete, share, option and attachment actions
 * open popups anchored at the bottom of the list, which casts the context to Activity, so the
 * context must be one.
 */
package com.welbefen.kit.internal.common.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.FileClickPopupMenu;
import com.welbefen.kit.MessageActionListener;
import com.welbefen.kit.MessageActionListener2;
import com.welbefen.kit.MessageListAdapter;
import com.welbefen.kit.MessageOptionMenu;
import com.welbefen.kit.MessageShareActions;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ShareMenu;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.WorkCircleMenu;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadStatusPO;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is built with this screen as its MessageActionListener, so item actions come back
 * here; XListViewListener delivers the pull-to-refresh and load-more gestures.
 */
public class DetailMessageScreen extends RelativeLayout implements
		MessageActionListener, XListView.XListViewListener{

	Context context;
	MessageListAdapter adapter;
	/**
	 * Adapter size captured when onLoadMore starts; the page that arrives is inserted at this
	 * index.
	 */
	int currentSize = 0;
	// id of the oldest loaded message; older messages are fetched from here.
	int older_than = -1;
    /**
     * Passed to every query and returned by getGroupId; it starts at -1 and nothing in this class
     * changes it.
     */
    int groupId = -1;
	private XListView listView;
	CircleMessageService messageLoader;
	int messageSource;
	MessageQueryType queryType;
    /**
     * The spinner and the empty-state view come from the host, not from the inflated layout, and
     * this class only toggles their visibility.
     */
    ProgressBar firstloading;
    LinearLayout nodata ;
    private WorkCircleMenu popMenu;
    private ShareMenu sharePopMenu;
    private MessageOptionMenu optionPopMenu;

    /**
     * Inflates the list layout, applies the watermark background scaled by screen density, and
     * wires the adapter and refresh listener before adding the inflated view full size.
     */
    public DetailMessageScreen(Context context, ProgressBar firstloading, LinearLayout nodata) {
		super(context);
		messageLoader = new CircleMessageService();
		this.context = context;
        this.firstloading = firstloading;
        this.nodata = nodata;
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.mx_contact_message_screen, null);
		listView = (XListView) view.findViewById(R.id.xlist);
        UiHelper.setWatermarkBackground(listView, DisplayUtils.getDisplayMetrics(context).density);
		adapter = new MessageListAdapter(context, this);
		// Load-more stays off until onLoad finds at least one message.
		listView.setPullLoadEnable(false);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		this.addView(view, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
	}

	/**
	 * Must run before any refresh, because onRefresh reads messageSource and queryType; the
	 * spinner shown here is hidden again by onLoad or by an empty load-more page.
	 */
	public void setQuery(int messageSource, MessageQueryType queryType) {
		this.messageSource = messageSource;
		this.queryType = queryType;
        firstloading.setVisibility(View.VISIBLE);
		onRefresh();
	}

	public MessageListAdapter getAdapter() {
		return adapter;
	}

	public ArrayList<MessagePO> getMessages() {
		return adapter.getMessages();
	}

	public int getGroupId() {
		return groupId;
	}

	/**
	 * Called when a message changes from the list: redraws, marks the session for reload, and sets
	 * the circle-unread preference keyed by the current identity id as a string.
	 */
	@Override
	public void messageDataChange(Object arg) {
		adapter.notifyDataSetChanged();
        AppSessionState.getInstance().setNeedsReload();
        PreferenceEngine.getInstance(context).setCircleUnread(String.valueOf(CacheManager.getInstance()
                .getUserAccount().getCurrentIdentity().getId()));
    }
	
	/**
	 * Finishes a load: stops both list indicators and stamps the refresh time using the month-day
	 * format resource.
	 */
	private void onLoad() {
        firstloading.setVisibility(View.GONE);
        listView.stopRefresh();
		listView.stopLoadMore();
		String value = context.getString(R.string.mx_refresh_format_m_d);
		String timestamp = UiHelper.formatCurrentDate(value);
		listView.setRefreshTime(timestamp);
		// When the screen is not visible, the load-more switch and the empty view are left as they
		// were.
		if(!isShown()){
            return;
        }
		// Any message at all enables load-more and hides the empty view; an empty adapter does the
		// reverse.
		if(adapter.getCount()>0){
			listView.setPullLoadEnable(true);
			nodata.setVisibility(View.GONE);
		}else{
            listView.setPullLoadEnable(false);
			nodata.setVisibility(View.VISIBLE);
		}

	}


	@Override
    public void onRefresh() {
		// Resetting to -1 makes the query start from the newest messages rather than after the
		// last loaded one.
		older_than = -1;
		messageLoader.queryMessages(queryType, groupId,this.messageSource, -1, 
                older_than,-1, null,null, 10, new ToastCallBack(context) {
                    @Override
                    public void success(Object t) {
                        ArrayList<MessagePO> data = (ArrayList<MessagePO>) t;
                        // The new page replaces everything loaded before, so earlier pages are
                        // dropped on refresh.
                        adapter.replaceMessages(data);
                        keepJoinedGroupMessages(data);
                        adapter.sort();
                        adapter.notifyDataSetChanged();
                        onLoad();
                    }

                    @Override
                    public void failure(MXError error) {
                        // onLoad also runs on failure, so the spinner and refresh indicator stop
                        // either way.
                        super.failure(error);
                        onLoad();
                    }
                });
    }


	@Override
    public void onLoadMore() {
        // Uses the last adapter item as the boundary: with 10 messages loaded, the item at index 9
        // gives older_than, and the new page is inserted at index 10.
        currentSize = adapter.getCount();
        if (currentSize > 0) {
            MessagePO last = (MessagePO) adapter.getItem(currentSize - 1);
            older_than = last.getMessageItemPO().getId();
        } else {
            // With an empty list the query is the same as a refresh.
            older_than = -1;
        }
        messageLoader.queryMessages(queryType, groupId, this.messageSource, -1, older_than, -1,
                null, null, 10, new ToastCallBack(context) {
                    @Override
                    public void success(Object t) {
                        ArrayList<MessagePO> data = (ArrayList<MessagePO>) t;
                        // An empty page means no older messages: the indicators stop and load-more
                        // is turned off, while the list and the empty view stay as they were.
                        if (data == null || data.isEmpty()) {
                            firstloading.setVisibility(View.GONE);
                            listView.stopRefresh();
                            listView.stopLoadMore();
                            listView.setPullLoadEnable(false);
                            return;
                        }
                        // Inserts at the size captured before the request, after the messages
                        // present at that time.
                        adapter.insertMessages(currentSize, data);

                        // The filter scans every message in the adapter, not just the new page,
                        // and sorting follows so the inserted items take their place in order.
                        keepJoinedGroupMessages(data);
                        adapter.sort();
                        adapter.notifyDataSetChanged();
                        onLoad();
                    }

                    @Override
                    public void failure(MXError error) {
                        // Only the load-more indicator is stopped here; onLoad is not called.
                        super.failure(error);
                        listView.stopLoadMore();
                    }
                });


    }

    /**
     * Opens a new confirmation menu for each request; the server delete starts only when the menu
     * calls updateDataAfterChange.
     */
    @Override
    public void messageRemoved(final MessagePO message) {
        popMenu = new WorkCircleMenu(context);
        popMenu.setDeleteListener(new WorkCircleMenu.DeleteListener() {
            @Override
            public void updateDataAfterChange() {
                messageLoader.deleteMessage(message.getMessageItemPO().getId(),
                        new ToastCallBack(context, true, context.getResources()
                                .getString(R.string.mx_warning_dialog_title), context.getResources()
                                .getString(R.string.mx_warning_dialog_in_progress)) {
                            @Override
                            public void success(Object t) {
                                // The message leaves the local list only after the server reports
                                // success; on failure the list is unchanged.
                                adapter.removeMessage(message);
                                adapter.notifyDataSetChanged();
                                AppSessionState.getInstance().setNeedsReload();
                                PreferenceEngine.getInstance(context).setCircleUnread(String.valueOf(CacheManager.getInstance()
                                        .getUserAccount().getCurrentIdentity().getId()));
                            }

                            @Override
                            public void failure(MXError error) {
                                super.failure(error);
                            }
                        });
            }
        });
        // Shown at the bottom of the list, raised by the navigation bar height.
        if (!popMenu.isShowing())
            popMenu.showAtLocation(listView, Gravity.BOTTOM, 0, UiHelper
                    .getNavigationBarHeight((Activity) context));
    }

    /**
     * Deletes a reply by the reply's own id and, on success, updates the parent message in place.
     */
    @Override
    public void messageReplyRemoved(final MessagePO message, final MessagePO reply) {
        popMenu = new WorkCircleMenu(context);
        popMenu.setTitle(R.string.mx_work_circle_delete_message_reply);
        popMenu.setDeleteListener(new WorkCircleMenu.DeleteListener() {

            @Override
            public void updateDataAfterChange() {
                messageLoader.deleteMessage(reply.getMessageItemPO().getId(),
                        new ToastCallBack(context, true, context.getResources()
                                .getString(R.string.mx_warning_dialog_title), context.getResources()
                                .getString(R.string.mx_warning_dialog_in_progress)) {
                            @Override
                            public void success(Object t) {
                                // The reply is removed from the parent's reply list, and the
                                // parent's update count drops by one but never below zero: 3
                                // becomes 2, while 0 would give -1 and is stored as 0.
                                message.getReplyList().remove(reply);
                                WBThreadStatusPO stats = message.getThreadVO()
                                        .getStats();
                                int count = stats.getUpdates() - 1;
                                if (count >= 0) {
                                    stats.setUpdates(count);
                                } else {
                                    stats.setUpdates(0);
                                }
                                adapter.notifyDataSetChanged();
                                AppSessionState.getInstance().setNeedsReload();
                                PreferenceEngine.getInstance(context).setCircleUnread(String.valueOf(CacheManager.getInstance()
                                        .getUserAccount().getCurrentIdentity().getId()));
                            }

                            @Override
                            public void failure(MXError error) {
                                super.failure(error);

                            }
                        });
            }
        });
        if (!popMenu.isShowing())
            popMenu.showAtLocation(listView, Gravity.BOTTOM, 0, UiHelper
                    .getNavigationBarHeight((Activity) context));

    }

	/**
	 * Drops every adapter message whose group id, as a string, is not in the current identity's
	 * joined groups. For example, with joined groups "12" and "40", a message in group 7 is
	 * removed. Messages are collected first and removed in one call after the loop. With no
	 * account or identity, nothing is filtered.
	 */
	private void keepJoinedGroupMessages(ArrayList<MessagePO> data){
        ArrayList<MessagePO> shouldBeRemoved = new ArrayList<MessagePO>();
        ArrayList<MessagePO> allMessages = adapter.getMessages();
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null || account.getCurrentIdentity() == null)
            return;
        List<String> joinedGroups = account.getCurrentIdentity().getJoined_groups();
        for(MessagePO message: allMessages){
            if(!(joinedGroups.contains(String.valueOf(message.getGroupPO().getId())))){
                shouldBeRemoved.add(message);
            }
        }
        adapter.removeMessages(shouldBeRemoved);
    }

    @Override
    public void messageShare(MessagePO messagePO) {
        sharePopMenu = new ShareMenu(context);
        // The share actions are bound to this Activity and to the chosen message.
        sharePopMenu.setShareListener(new MessageShareActions((Activity) context, messagePO));
        if (!sharePopMenu.isShowing())
            sharePopMenu.showAtLocation(listView, Gravity.BOTTOM, 0, UiHelper
                    .getNavigationBarHeight((Activity) context));
    }

    /**
     * Scroll requests from the adapter are ignored here.
     */
    @Override
    public void onScrollTo(MessagePO messagePO) {

    }

    @Override
    public void messageMoreOption(MessagePO messagePO) {

        // The current identity id is passed to the option menu along with the message.
        int identityId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        // The action listener gets this screen, so actions chosen in the menu can report back
        // through the listener methods above.
        optionPopMenu = new MessageOptionMenu(context, identityId, messagePO, new MessageActionListener2(context,
                messagePO, this));
        if (!optionPopMenu.isShowing())
            optionPopMenu.showAtLocation(listView, Gravity.BOTTOM, 0, UiHelper
                    .getNavigationBarHeight((Activity) context));
    }

    @Override
    public void onMessageAttachClick(WBNormalMessageAttachmentPO wbNormalMessageAttachmentPO) {
        // Opens a popup for the tapped attachment, anchored the same way as the other menus.
        FileClickPopupMenu clickPopupMenu = new FileClickPopupMenu(context, wbNormalMessageAttachmentPO);
        if (!clickPopupMenu.isShowing()) {
            clickPopupMenu.showAtLocation(listView, Gravity.BOTTOM, 0, UiHelper
                    .getNavigationBarHeight((Activity) context));
        }
    }
}
