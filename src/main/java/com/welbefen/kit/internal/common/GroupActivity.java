/*
 * Shows a group list with two tabs, all groups and joined groups, in one ListView whose adapter
 * shares displayedGroups. load fills that list for the current tab. The all tab is fetched through
 * groupService once and kept in cachedAllGroups until a message clears it. The joined tab comes
 * from joinedGroups, built from CacheManager's current identity. The adapter reports changes
 * through GroupMessageHandler, which edits joinedGroups or the cache and refreshes or reloads the
 * list.
 */
package com.welbefen.kit.internal.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.GroupListAdapter;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.GroupManager;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.view.TabSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupActivity extends BaseActivity {

	private ImageButton backButton;

	private TextView titleText;

	private TabSwitcher tabSwitcher;

	private ListView listView;

	private GroupListAdapter groupAdapter;

	private ProgressBar firstloading;

	private GroupListType currentListType = GroupListType.ALL_GROUP;

	/**
	 * Shared with GroupListAdapter, so it is always cleared and refilled in place.
	 */
	private List<GroupPO> displayedGroups = new ArrayList<GroupPO>();

	private List<GroupPO> joinedGroups = new ArrayList<GroupPO>();

	/**
	 * Empty means "not fetched"; load refetches whenever it finds this list empty.
	 */
	private List<GroupPO> cachedAllGroups = new ArrayList<GroupPO>();

	private GroupManager groupService;

	private Handler messageHandler = null;

	public enum GroupListType {
		ALL_GROUP, JOINED_GROUP,
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_group);
		groupService = new GroupManager();

		backButton = (ImageButton) findViewById(R.id.title_left_button);
		titleText = (TextView) findViewById(R.id.title_name);

		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText.setText(R.string.mx_group_list);
		tabSwitcher = (TabSwitcher) findViewById(R.id.group_list_switcher);
		tabSwitcher.setOnItemClickLisener(tabSelectListener);

		listView = (ListView) findViewById(R.id.list);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);

		messageHandler = new GroupMessageHandler();

		groupAdapter = new GroupListAdapter(this, displayedGroups);
		groupAdapter.setHandler(messageHandler);
		listView.setAdapter(groupAdapter);

		load();

		// Runs after the first load, which starts on the all tab, so the joined list is ready
		// before the user can switch tabs.
		if (joinedGroups.isEmpty()) {
			joinedGroups.addAll(loadJoinedGroups());
		}

	}

	public void load() {
		firstloading.setVisibility(View.VISIBLE);
		displayedGroups.clear();
		groupAdapter.setListType(currentListType);
		switch (currentListType) {
		case ALL_GROUP: {
			// The network call is made only when nothing is cached; later visits to the all tab
			// reuse cachedAllGroups.
			if (cachedAllGroups.isEmpty()) {
				groupService.getJoinedGroups(new ToastCallBack(this) {
					@Override
					public void success(Object body) {
						@SuppressWarnings("unchecked")
						ArrayList<GroupPO> remoteGroups = (ArrayList<GroupPO>) body;
						// The result is cached first, then copied into the shown list while the all tab is current.
						cachedAllGroups.clear();
						cachedAllGroups.addAll(remoteGroups);
						// The reply may arrive after the user switched to the joined tab, so the
						// shown list is only replaced if the all tab is still current.
						if (currentListType == GroupListType.ALL_GROUP) {
							displayedGroups.clear();
							displayedGroups.addAll(cachedAllGroups);
							groupAdapter.notifyDataSetChanged();
							firstloading.setVisibility(View.GONE);
						}
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
						// On failure the spinner is hidden and the shown list stays empty, and the
						// cache stays empty so the next load retries.
						firstloading.setVisibility(View.GONE);
					}
				});
			} else {
				displayedGroups.addAll(cachedAllGroups);
				groupAdapter.notifyDataSetChanged();
				firstloading.setVisibility(View.GONE);
			}

			break;
		}
		case JOINED_GROUP: {
			displayedGroups.addAll(joinedGroups);
			groupAdapter.notifyDataSetChanged();
			firstloading.setVisibility(View.GONE);
			break;
		}
		}
	}

	/**
	 * Builds the joined list in the order of the identity's joined group ids, looking each id up
	 * in CacheManager's group map.
	 */
	private List<GroupPO> loadJoinedGroups() {
		List<GroupPO> groupResult = new ArrayList<GroupPO>();
		List<String> joined_groups_uuid = CacheManager.getInstance().getUserAccount().getCurrentIdentity()
				.getJoined_groups();

		HashMap<String, GroupPO> groups = CacheManager.getInstance().getGroups();

		for (String groupId : joined_groups_uuid) {
			groupResult.add(groups.get(groupId));
		}

		return groupResult;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		tabSwitcher.setLineWidth();
		tabSwitcher.animateIndicator();
		tabSwitcher.invalidate();
	}

	TabSwitcher.OnItemClickListener tabSelectListener = new TabSwitcher.OnItemClickListener() {

		@Override
		public void onItemClick(View view, int position) {
			// Tab position is used as the enum ordinal: 0 is ALL_GROUP and 1 is JOINED_GROUP.
			currentListType = GroupListType.values()[position];
			load();
		}

	};

	class GroupMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 1 adds a joined group and only redraws. The shown list is not rebuilt, so the joined
			// tab picks it up on its next load.
			case 1: {
				joinedGroups.add((GroupPO) msg.obj);
				groupAdapter.notifyDataSetChanged();
				break;
			}
			// 2 removes the first joined entry with a matching id and clears the all-groups cache.
			// It then reloads, which refetches from the server when the all tab is current.
			case 2: {
				GroupPO quitGroup = (GroupPO) msg.obj;
				for (int i = 0; i < joinedGroups.size(); i++) {
					if (joinedGroups.get(i).getId() == quitGroup.getId()) {
						joinedGroups.remove(i);
						break;
					}
				}
				if (cachedAllGroups != null) {
					cachedAllGroups.clear();
				}
				load();
				break;
			}
			// 3 drops the group from joinedGroups by object and clears the cache, then shows the
			// joined list directly without changing currentListType.
			case 3: {
				cachedAllGroups.clear();
				joinedGroups.remove((GroupPO) msg.obj);
				displayedGroups.clear();
				displayedGroups.addAll(joinedGroups);
				groupAdapter.notifyDataSetChanged();
				break;
			}
			case 0: {
				groupAdapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
			}
		}
	}

}
