/*
 * Shows a dropdown popup listing the current identity's group categories and display groups, and
 * reports the chosen group to a caller-supplied Handler. The constructor wires the fixed controls:
 * creating a new circle, opening the group list, and a mask that dismisses the popup. init() then
 * rebuilds the rows from the cached user account and the group cache, which is captured once at
 * construction. A group row posts message 1 carrying the GroupPO, and the "all" row posts an empty
 * message 0. setswitchPopHandler must therefore be called before any row is tapped, and the
 * context must be an Activity, because several clicks cast it to start activities for a result.
 */
package com.welbefen.kit.api.bean;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.internal.common.GroupActivity;
import com.welbefen.kit.internal.common.GroupMembersActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserGroupCategory;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.contact.NewCircleChoiceContactsActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作圈弹出窗口
 */
public class CirclePopCenter extends PopupWindow {

    private Context mContext;

    private LinearLayout all_my_attention;

    private LinearLayout new_workcircle_btn = null;

    private LinearLayout view_group_list;

    private LinearLayout all_groups_layout;

    private View mask_area = null;

    private View view_divider = null;

    private ScrollView all_group_scroll;

    private LinearLayout all_group_scroll_layout;

    private LinearLayout circle_option_layout;

    /**
     * Category id whose row is currently marked; -1 means no category is marked (the "all" state).
     */
    private int selectedCategoryID = -1;

    /**
     * Group sent with message 1 by sendGroupSelectResult; a group row sets it just before sending,
     * and the "all" row clears it to null.
     */
    private GroupPO selectedGroup = null;

    private Handler switchPopHandler;

    /**
     * Maps a category id to its inflated row; addCategorys fills it, and refreshPopLayout looks
     * rows up here, so any id it is given other than -1 must be a key.
     */
    private Map<Integer, View> catagoryMap = new HashMap<Integer, View>();

    private LayoutInflater mInflater = null;

    /**
     * Group cache keyed by group id string; category and display group ids are resolved against
     * it, and ids it lacks are skipped.
     */
    private HashMap<String, GroupPO> cachedGroups = null;

    public CirclePopCenter(final Context context, View view, int width,
            int height) {
        // The final true makes the popup focusable, so it takes key and touch focus while shown.
        super(view, width, height, true);

        this.mContext = context;
        mInflater = LayoutInflater.from(this.mContext);
        cachedGroups = CacheManager.getInstance().getGroups();
        all_group_scroll = ((ScrollView) view
                .findViewById(R.id.all_group_scroll));
        all_group_scroll_layout = ((LinearLayout) view
                .findViewById(R.id.all_group_scroll_layout));
        all_groups_layout = (LinearLayout) view
                .findViewById(R.id.all_groups_layout);
        view_group_list = (LinearLayout) view
                .findViewById(R.id.view_group_list);
        new_workcircle_btn = (LinearLayout) view
                .findViewById(R.id.new_workcircle_btn);
        mask_area = view.findViewById(R.id.mask_area);
        view_divider = view.findViewById(R.id.view_divider);

        // 设置外部可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // PopupWindow needs a background drawable set for outside touches to dismiss it, so an
        // empty BitmapDrawable is supplied.
        this.setBackgroundDrawable(new BitmapDrawable());
        circle_option_layout = (LinearLayout) view
                .findViewById(R.id.circle_option_layout);
        new_workcircle_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选择人员界面
                ContactsParams params = new ContactsParams.Builder()
                        .setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE)
                        .setHeadTitle(
                                mContext.getString(R.string.mx_contact_new_group_title))
                        .setAllowSelectNoPerson(true).build(mContext);
                // Request code 10001 returns the contact choice to the host Activity's
                // onActivityResult; the popup closes right after launching it.
                NewCircleChoiceContactsActivity.startContactActivityForResult(
                        (Activity) mContext, params,
                        10001);
                dismiss();
            }
        });
        view_group_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到群组列表界面
                Intent intent = new Intent(mContext, GroupActivity.class);
                mContext.startActivity(intent);
                dismiss();
            }
        });
        // The mask area behind the content closes the popup when tapped.
        mask_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭弹出窗口
                dismiss();
            }
        });
    }

    /**
     * Fixes the height of the scrolling group list to a dimension that depends on whether
     * DisplayUtils reports a tablet; it only matters for the scroll layout that init uses for more
     * than six entries.
     */
    public void resetAllGroupHeight(Context context) {
        ViewGroup.LayoutParams layout = all_group_scroll.getLayoutParams();
        layout.width = LinearLayout.LayoutParams.MATCH_PARENT;
        if (DisplayUtils.isTablet(context)) {
            layout.height = context.getResources().getDimensionPixelSize(
                    R.dimen.mx_circle_pop_center_horizontal);
        } else {
            layout.height = context.getResources().getDimensionPixelSize(
                    R.dimen.mx_circle_pop_center_vertical);
        }
        all_group_scroll.setLayoutParams(layout);
    }

    public void setswitchPopHandler(Handler handler) {
        this.switchPopHandler = handler;
    }

    /**
     * Moves the category highlight: it returns at once if the id is already selected, restores the
     * previously selected row to a white background with the down icon, then either whitens every
     * category row (for -1) or records the new id and sets its icon.
     */
    private void refreshPopLayout(int categroyID) {
        if (this.selectedCategoryID == categroyID) {
            return;
        }
        if (this.selectedCategoryID != -1) {
            View orgCategory = catagoryMap.get(this.selectedCategoryID);
            orgCategory.setBackgroundColor(mContext.getResources().getColor(
                    R.color.mx_white));
            TextView categoryName = (TextView) orgCategory
                    .findViewById(R.id.groups_category_name);
            categoryName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.mx_mm_submenu_down, 0);

        }
        if (categroyID == -1) {
            // 所有分类
            Collection<View> views = catagoryMap.values();
            for (View v : views) {
                v.setBackgroundColor(mContext.getResources().getColor(
                        R.color.mx_white));
            }
        } else {
            this.selectedCategoryID = categroyID;
            TextView selectedCategory = (TextView) catagoryMap.get(
                    this.selectedCategoryID).findViewById(
                    R.id.groups_category_name);
            selectedCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.mx_mm_submenu_down, 0);
        }
    }

    /**
     * Rebuilds the popup content from the current identity and does nothing when there is no
     * account or no current identity. Joined groups plus categories decide the layout: for
     * example, 4 joined groups and 2 categories give 6, so the plain layout is used, while 5 and 2
     * give 7 and switch to the scroll layout.
     */
    public void init() {
        UserAccount user = CacheManager.getInstance().getUserAccount();
        if (user == null || user.getCurrentIdentity() == null) {
            return;
        }
        UserIdentity identity = user.getCurrentIdentity();
        List<UserGroupCategory> categorys = identity
                .getDisplayGroupCategories();
        int id = -1;
        List<String> displayGroups = identity.getDisplayGroups();
        // getJoined_groups() is read without a null check, so the identity must supply a list.
        int joined_group_size = identity.getJoined_groups().size();
        if (categorys != null && !categorys.isEmpty()) {
            joined_group_size += categorys.size();
        }
        if (joined_group_size <= 6) {
            // 如果群组少于等于6个，则采用普通布局
            all_group_scroll.setVisibility(View.GONE);
            all_groups_layout.setVisibility(View.VISIBLE);
            // Each container is cleared before refilling, so init can be called repeatedly without
            // duplicating rows.
            all_groups_layout.removeAllViews();
            createAllMyAttention();
            all_groups_layout.addView(all_my_attention);

            id = addCategorys(categorys, all_groups_layout);
            addDisplayGroups(displayGroups, all_groups_layout);
        } else {
            all_group_scroll.setVisibility(View.VISIBLE);
            all_groups_layout.setVisibility(View.GONE);
            all_group_scroll_layout.removeAllViews();
            createAllMyAttention();
            all_group_scroll_layout.addView(all_my_attention);

            id = addCategorys(categorys, all_group_scroll_layout);
            addDisplayGroups(displayGroups, all_group_scroll_layout);
        }
        // With no joined groups and no categories, the "all" row is the only entry, so its divider
        // is hidden.
        if (joined_group_size == 0) {
            all_my_attention.findViewById(R.id.group_divider).setVisibility(
                    View.GONE);
        }
        // id is the first category that has group ids, or -1; the highlight is refreshed only
        // after at least one category row exists.
        if (!catagoryMap.isEmpty()) {
            refreshPopLayout(id);
        }
    }

    /**
     * Posts message what=1 with obj set to selectedGroup to the switch handler.
     */
    private void sendGroupSelectResult() {
        Message message = switchPopHandler.obtainMessage(1, selectedGroup);
        switchPopHandler.sendMessage(message);
    }

    /**
     * Shows the popup anchored below the given view.
     */
    public void show(View v) {
        this.showAsDropDown(v);
    }

    /**
     * Inflates a fresh "all groups" row on each call, hiding the member icon and lock, which apply
     * only to real groups.
     */
    private void createAllMyAttention() {
        all_my_attention = (LinearLayout) mInflater.inflate(
                R.layout.mx_pop_work_circle_group_item, null);
        View attention_icon = all_my_attention
                .findViewById(R.id.member_icon);
        attention_icon.setVisibility(View.GONE);
        View lock = all_my_attention.findViewById(R.id.lock);
        lock.setVisibility(View.GONE);

        TextView group_name = (TextView) all_my_attention
                .findViewById(R.id.name);
        group_name.setText(R.string.mx_work_circle_group_all);

        // Tapping it clears both selections and sends an empty message 0, which the handler
        // receives instead of a group.
        all_my_attention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回消息，用以切换全部群组列表
                selectedCategoryID = -1;
                selectedGroup = null;
                refreshPopLayout(-1);
                switchPopHandler.sendEmptyMessage(0);
            }
        });

    }

    /**
     * Adds one row per category to layout and registers every category in catagoryMap, even those
     * without groups. It returns the id of the first category with a non-empty group id list, or
     * -1 if there is none. That category is chosen even if none of its ids resolve in the cache.
     */
    private int addCategorys(List<UserGroupCategory> categorys,
            LinearLayout layout) {
        int id = -1;
        if (categorys != null && !categorys.isEmpty()) {
            for (int i = 0; i < categorys.size(); i++) {
                final UserGroupCategory category = categorys.get(i);
                // view
                final View categroyview = mInflater.inflate(
                        R.layout.mx_pop_work_circle_category_item, null);
                catagoryMap.put(category.getId(), categroyview);
                TextView categoryName = (TextView) categroyview
                        .findViewById(R.id.groups_category_name);
                categoryName.setText(category.getName());
                List<String> groupIds = category.getGroups();
                // 分类下有群组时才添加群组，否则忽略
                if (groupIds != null && !groupIds.isEmpty()) {
                    categoryName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.mx_mm_submenu_down, 0);
                    if (id == -1) {
                        id = category.getId();
                    }
                    // 先清空群组
                    LinearLayout groupLayout = (LinearLayout) categroyview
                            .findViewById(R.id.catagory_groups_layout);
                    // The child container is emptied before filling, in case the inflated layout
                    // has default children.
                    groupLayout.removeAllViews();
                    // 添加群组
                    View lastGroupView = null;
                    // Groups keep the category's own order, and ids missing from the cache are
                    // silently skipped.
                    for (int j = 0; j < groupIds.size(); j++) {
                        final GroupPO groupPO = cachedGroups
                                .get(groupIds.get(j));
                        if (groupPO == null)
                            continue;

                        // 创建view
                        View groupview = mInflater.inflate(
                                R.layout.mx_pop_work_circle_category_group_item,
                                null);
                        final boolean isPublic = groupPO.isPublic_group();
                        ImageView lock = (ImageView) groupview
                                .findViewById(R.id.lock);
                        if (isPublic) {
                            lock.setVisibility(View.GONE);
                        } else {
                            lock.setVisibility(View.VISIBLE);
                        }

                        TextView group_name = (TextView) groupview
                                .findViewById(R.id.name);
                        group_name.setText(groupPO.getName());
                        // 给群组条目加事件
                        groupview.setOnClickListener(new View.OnClickListener() {
                            // Unlike display groups, this click leaves selectedCategoryID as it is
                            // and only sets the group before sending.
                            @Override
                            public void onClick(View v) {
                                // 返回消息，以切换群组
                                selectedGroup = groupPO;
                                sendGroupSelectResult();
                            }
                        });
                        // 给右侧群成员图标加事件
                        ImageView groupMember = (ImageView) groupview
                                .findViewById(R.id.member_icon);
                        // Main groups get no member icon; for other groups the icon opens the
                        // member list with the group id, name and public flag, using request code
                        // 10002.
                        if (groupPO.isMain()) {
                            groupMember.setVisibility(View.GONE);
                        } else {
                            groupMember
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // 请求成员列表
                                            Intent intent = new Intent(
                                                    mContext,
                                                    GroupMembersActivity.class);
                                            intent.putExtra("group_id",
                                                    groupPO.getId());
                                            intent.putExtra("group_name",
                                                    groupPO.getName());
                                            intent.putExtra("is_public",
                                                    isPublic);
                                            ((Activity) mContext).startActivityForResult(
                                                    intent,
                                                    10002);
                                            dismiss();
                                        }
                                    });
                        }
                        groupLayout.addView(groupview);
                        lastGroupView = groupview;
                    }
                    // Only the last row actually added loses its divider, so trailing ids missing
                    // from the cache do not leave a divider at the bottom.
                    if (lastGroupView != null) {
                        View div = lastGroupView
                                .findViewById(R.id.group_divider);
                        div.setVisibility(View.GONE);
                    }
                }
                layout.addView(categroyview);
            }
        }
        return id;
    }

    /**
     * Adds the identity's display groups as top-level rows. Ids are resolved through the cache,
     * unknown ids are dropped, and the rest are sorted by GroupPO's natural ordering before their
     * rows are built.
     */
    private void addDisplayGroups(List<String> groups, LinearLayout layout) {
        if (groups == null || groups.isEmpty()) {
            return;
        }
        List<GroupPO> displayGroups = new ArrayList<GroupPO>();
        for (int i = 0; i < groups.size(); i++) {
            GroupPO group = cachedGroups.get(groups.get(i));
            if (group != null) {
                displayGroups.add(group);
            }
        }
        // If no id resolved, nothing is added, not even an empty section.
        if (displayGroups.isEmpty()) {
            return;
        }
        Collections.sort(displayGroups);
        for (int i = 0; i < displayGroups.size(); i++) {
            final GroupPO groupPO = displayGroups.get(i);
            final boolean isPublic = groupPO.isPublic_group();
            // view
            View groupview = mInflater.inflate(
                    R.layout.mx_pop_work_circle_group_item, null);
            ImageView lock = (ImageView) groupview.findViewById(R.id.lock);
            if (isPublic) {
                lock.setVisibility(View.GONE);
            } else {
                lock.setVisibility(View.VISIBLE);
            }

            TextView group_name = (TextView) groupview.findViewById(R.id.name);
            group_name.setText(groupPO.getName());
            // 给群组条目加事件
            groupview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 返回消息，以切换群组
                    selectedCategoryID = -1;
                    selectedGroup = groupPO;
                    sendGroupSelectResult();
                }
            });
            // 给右侧群成员图标加事件
            ImageView groupMember = (ImageView) groupview
                    .findViewById(R.id.member_icon);
            if (groupPO.isMain()) {
                groupMember.setVisibility(View.GONE);
            } else {
                groupMember.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 请求成员列表
                        Intent intent = new Intent(mContext,
                                GroupMembersActivity.class);
                        intent.putExtra("group_id", groupPO.getId());
                        intent.putExtra("group_name", groupPO.getName());
                        intent.putExtra("is_public", isPublic);
                        ((Activity) mContext)
                                .startActivityForResult(
                                        intent,
                                        10002);
                        dismiss();
                    }
                });
            }
            // The index refers to the filtered and sorted list: for ids [a, b, c] with b missing,
            // two rows are built and the divider is hidden on the second.
            if (i == displayGroups.size() - 1) {
                View div = groupview.findViewById(R.id.group_divider);
                div.setVisibility(View.GONE);
            }
            layout.addView(groupview);
        }
    }

    /**
     * Shows or hides the group option area below the list.
     */
    public void handleGroupOptionBtn(boolean shouldShow) {
        circle_option_layout.setVisibility(shouldShow ? View.VISIBLE
                : View.GONE);
    }

    /**
     * The create-circle button and its divider are toggled together so no orphan divider remains
     * when the button is hidden.
     */
    public void handleCreateCicleBtn(boolean shouldShow) {
        new_workcircle_btn.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        view_divider.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

}
