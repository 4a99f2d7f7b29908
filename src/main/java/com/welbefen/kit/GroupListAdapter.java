/*
 * Lists groups with avatar, name, a lock icon for non-public groups and, when the group allows
 * free leaving, a join or quit button. The button's state comes from the string fields
 * has_joined_by and has_joined: "true" in either gives quit, "pending" gives a disabled pending
 * button, and anything else gives a join request. joinOrQuit calls GroupManager; on success it
 * updates the GroupPO in place and reports to the handler with a message code chosen by listType
 * and the action. setHandler and setListType must both be called before a request can succeed.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.GroupActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {

    /**
     * Held by reference; joinOrQuit changes these objects in place, so the caller's list sees the
     * new join state.
     */
    private List<GroupPO> groups;
    class ViewHolder {
        ImageView avatar;
        TextView nameText;
        ImageView lockIcon;
        Button joinButton;
    }
    private Context mContext;
    private GroupActivity.GroupListType listType;
    private Handler handler;

    public GroupListAdapter(Context context, List<GroupPO> groups) {
        this.mContext = context;
        this.groups = groups;
    }

    public void setHandler(Handler handler) {
        this.handler=handler;
    }

    public void setListType(GroupActivity.GroupListType listType) {
        this.listType = listType;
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
        final GroupPO groupItem = this.groups.get(position);
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_group_item, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.joinButton = (Button) convertView.findViewById(R.id.join_or_quit);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameText.setText(groupItem.getName());
        // The default avatar is set before loading so a recycled cell does not keep the previous
        // group's picture.
        holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        // The avatar URL is treated as relative and prefixed with the configured server host.
        ImageLoader.getInstance().displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + groupItem.getAvatar_url(), holder.avatar,
                MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);

        String has_joined_by = groupItem.getHas_joined_by();
        String has_joined = groupItem.getHas_joined();

        // 如果是可退出的话
        if (groupItem.isFree_leave()) {
            holder.joinButton.setVisibility(View.VISIBLE);
            // The string literal is compared first, so null fields fall through to the
            // join-request branch.
            if ("true".equals(has_joined_by) || "true".equals(has_joined)) {
                holder.joinButton.setBackgroundResource(R.drawable.mx_comm_red_button);
                holder.joinButton.setText(R.string.mx_quit);
                holder.joinButton.setEnabled(true);
                holder.joinButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        joinOrQuit(groupItem, false);
                    }
                });
            } else {
                if ("pending".equals(has_joined_by)) {
                    holder.joinButton.setBackgroundResource(R.drawable.mx_comm_gray_button2);
                    holder.joinButton.setText(R.string.mx_pending);
                    // The disabled button may keep a listener from an earlier bind, but a disabled
                    // button does not fire it.
                    holder.joinButton.setEnabled(false);
                } else {
                    holder.joinButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
                    holder.joinButton.setText(R.string.mx_request_in);
                    holder.joinButton.setEnabled(true);
                    holder.joinButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            joinOrQuit(groupItem, true);
                        }
                    });
                }
            }
        } else {
            holder.joinButton.setVisibility(View.GONE);
        }

        if (!groupItem.isPublic_group()) {
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * join set to true requests to join, and false leaves.
     */
    public void joinOrQuit(final GroupPO groupObject, final boolean join) {
        GroupManager groupManager = new GroupManager();
        groupManager.joinOrLeaveGroup(String.valueOf(groupObject.getId()), join, new ToastCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title),
                mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

            @Override
            public void success(Object result) {
                // A null result ends here with no state change, no message and no toast.
                if (result == null) {
                    return;
                }
                // listType is switched on directly, so it must be set before any request
                // completes.
                switch (listType) {
                    case ALL_GROUP:
                        if (join) {
                            // Joining a public group counts at once and sends what 1 with the
                            // group. A private group becomes "pending" and only sends an empty
                            // what 0.
                            if (groupObject.isPublic_group()) {
                                groupObject.setHas_joined_by("true");
                                Message msg = handler.obtainMessage(1, groupObject);
                                handler.sendMessage(msg);
                            } else {
                                groupObject.setHas_joined_by("pending");
                                handler.sendEmptyMessage(0);
                            }
                        } else {
                            // Both fields are set to "false" so the redrawn button offers to join
                            // again; what 2 carries the group.
                            groupObject.setHas_joined_by("false");
                            groupObject.setHas_joined("false");
                            Message msg = handler.obtainMessage(2, groupObject);
                            handler.sendMessage(msg);
                        }
                        break;
                    case JOINED_GROUP:
                        // In the joined list only leaving is reported, as what 3; a join success
                        // there changes nothing but still shows the toast.
                        if (!join) {
                            Message msg = handler.obtainMessage(3, groupObject);
                            handler.sendMessage(msg);
                        }
                        break;
                }
                // Shown for every non-null result, whatever branch ran.
                UiHelper.showToast(mContext, mContext.getResources().getString(R.string.mx_tip_handle_success), Toast.LENGTH_SHORT);
            }

            @Override
            public void failure(MXError error) {
                // Failures are left entirely to ToastCallBack.
                super.failure(error);
            }
        });
    }
}
