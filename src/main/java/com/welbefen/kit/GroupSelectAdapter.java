/*
 * Lists groups so one can be picked. Each row shows the group's avatar and name, a lock icon for
 * non-public groups, and a checkmark on the group whose id equals selectedGroupId. Rows are
 * recycled through a holder kept in the view's tag.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.GroupPO;

import java.util.List;

public class GroupSelectAdapter extends BaseAdapter {

    Context mContext;

    List<GroupPO> groups;

    int selectedGroupId;

    /**
     * Only stores the id; the caller calls notifyDataSetChanged to move the checkmark.
     */
    public void setSelectedGroupId(int selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
    }

    /**
     * The caller's list itself is kept, so getCount and getView follow any later changes to it.
     */
    public GroupSelectAdapter(Context context, List<GroupPO> groups, int selectedGroupId) {
        this.mContext = context;
        this.groups = groups;
        this.selectedGroupId = selectedGroupId;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupPO group = groups.get(position);

        GroupViewHolder holder = null;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_group_select_item, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.head);
            holder.groupName = (TextView) convertView.findViewById(R.id.name);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock);
            holder.checkmark = (ImageView) convertView.findViewById(R.id.checkmark);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Avatar paths are relative and joined to the configured server host.
        String avatarUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + group.getAvatar_url();
        UiHelper.displayAvatar(avatarUrl, holder.avatar);

        holder.groupName.setText(group.getName());

        if (!group.isPublic_group()) {
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }

        // Overwrites the checkmark's view id with the row position; later access to this view goes
        // through the holder, not through its layout id.
        holder.checkmark.setId(position);

        // Matching is by group id, not row position, so the checkmark stays with its group if the
        // list order changes.
        if (group.getId() == selectedGroupId) {
            holder.checkmark.setVisibility(View.VISIBLE);
        } else {
            holder.checkmark.setVisibility(View.GONE);
        }

        return convertView;
    }

    class GroupViewHolder {

        ImageView avatar;

        TextView groupName;

        ImageView lockIcon;

        ImageView checkmark;

    }
}
