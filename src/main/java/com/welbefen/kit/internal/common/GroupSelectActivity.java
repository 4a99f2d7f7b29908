/*
 * Lets the user pick one of their joined groups that they are allowed to post to, and hands it
 * back to the caller. loadJoinedGroups builds the list from the cached identity and group map and
 * chooses the initial selection, which the adapter highlights. Tapping a group, the back button
 * and the back key all end in returnSelectedGroup, which returns the current selection with
 * RESULT_OK.
 */
package com.welbefen.kit.internal.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.GroupSelectAdapter;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GroupSelectActivity extends BaseActivity {

    ImageButton backButton;

    Button rightButton;

    TextView titleView;

    ListView listView;

    GroupSelectAdapter groupAdapter;

    List<GroupPO> groups = new ArrayList<GroupPO>();

    /**
     * The group returned to the caller. It stays null when no group was preset and no group
     * qualifies.
     */
    GroupPO selectedGroup;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back returns the current selection instead of cancelling. false is returned after
            // finish has already been called.
            case KeyEvent.KEYCODE_BACK:
                returnSelectedGroup();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    void returnSelectedGroup() {
        Intent intent = new Intent();
        // The extra is put even when selectedGroup is null.
        intent.putExtra("group", selectedGroup);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mx_group_select);

        backButton = (ImageButton) findViewById(R.id.title_left_button);
        backButton.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setText(R.string.mx_sendto);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                returnSelectedGroup();
            }
        });
        listView = (ListView) findViewById(R.id.list);
        int currentGroupId = loadJoinedGroups();
        groupAdapter = new GroupSelectAdapter(this, groups, currentGroupId);
        listView.setAdapter(groupAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap selects the group and returns it at once, without a separate confirm step.
                GroupPO group = groups.get(position);
                int groupId = group.getId();
                groupAdapter.setSelectedGroupId(groupId);
                selectedGroup = group;
                groupAdapter.notifyDataSetChanged();
                returnSelectedGroup();
            }
        });
    }

    /**
     * Reads the preset id from the groupId extra, where -1 means none. A joined group is listed
     * when posting is unlimited, or when its can-post list holds the current user's id as a
     * string.
     */
    private int loadJoinedGroups() {
        int currentGroupId = getIntent().getIntExtra("groupId", -1);
        List<String> joinedGroups = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getJoined_groups();
        HashMap<String, GroupPO> groupsData = CacheManager.getInstance().getGroups();
        Iterator<String> iterator = joinedGroups.iterator();
        while (iterator.hasNext()) {
            int groupId;
            String groupIdStr = iterator.next();
            GroupPO group = groupsData.get(groupIdStr);
            if (!group.isLimit_post()) {
                groups.add(group);
            } else {
                String currentUserID = Integer.toString(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
                if (group.getCan_post_user_ids().contains(currentUserID)) {
                    groups.add(group);
                }
            }
            // The preset group becomes selectedGroup even when the posting rule kept it out of the
            // list.
            if (currentGroupId != -1) {
                groupId = Integer.parseInt(groupIdStr);
                if (currentGroupId == groupId) {
                    selectedGroup = group;
                }
            }
        }
        // With no preset, the first listed group is selected and its id returned. For example,
        // listed groups 4 and 9 give 4.
        if ((currentGroupId == -1) && (groups.size() > 0)) {
            currentGroupId = groups.get(0).getId();
            selectedGroup = groups.get(0);
        }
        return currentGroupId;
    }
}
