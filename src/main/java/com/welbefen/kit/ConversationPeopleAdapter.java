/*
 * Supplies the cells of a conversation's member grid, where two entries with placeholder ids
 * become an add button and a remove button and every other entry becomes an avatar with a name.
 * Clicks are not acted on here; they are passed as messages to the Handler given through
 * setHandler: what 0 from the add button, and what 1 (tap a member) or 2 (delete a member) with
 * the person id as a String. Tapping the remove button flips a delete mode shared by all cells and
 * redraws, so member cells other than the current identity show a delete button. Click listeners
 * use the handler directly, so setHandler must be called before any cell is clicked.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.im.ConversationSettingActivity;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ConversationPeopleAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * Reassigned on every getView call, so it is only valid for the cell being bound at that
     * moment.
     */
    private ViewHolder holder;
    private List<ContactPeople> data = null;
    private Handler handler;
    /**
     * Shared by all cells; the remove placeholder toggles it, and the add placeholder clears it.
     */
    private boolean isDeleteStatus = false;

    public ConversationPeopleAdapter(Context ctx, List<ContactPeople> list) {
        this.ctx = ctx;
        this.data = list;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /*
    * (non-Javadoc)
    * @see android.widget.Adapter#getCount()
    */
    @Override
    public int getCount() {
        return data.size();
    }

    /*
    * (non-Javadoc)
    * @see android.widget.Adapter#getItem(int)
    */
    @Override
    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    /*
    * (non-Javadoc)
    * @see android.widget.Adapter#getItemId(int)
    */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 1 is the add placeholder, type 2 the remove placeholder and type 0 a member. This keeps
     * recycled views in separate pools, which is why getViewTypeCount returns 3.
     */
    @Override
    public int getItemViewType(int position) {
        ContactPeople people = data.get(position);
        if (people.getPerson_id() == ConversationSettingActivity.ADD_MEMBER_PLACEHOLDER_ID) {
            return 1;
        } else if (people.getPerson_id() == ConversationSettingActivity.REMOVE_MEMBER_PLACEHOLDER_ID) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /*
    * (non-Javadoc)
    * @see android.widget.Adapter#getView(int, android.view.View,
    * android.view.ViewGroup)
    */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int currentId;
        try {
            final ContactPeople person = this.data.get(position);

            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent, so the item root's layout params are not applied from
                // the grid.
                convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_conversation_message_setting_people_grid_item, null);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.person_avatar);
                holder.deleteButton = (TextView) convertView.findViewById(R.id.person_del);
                holder.nameText = (TextView) convertView.findViewById(R.id.person_name);
                holder.adminFlag = (LinearLayout) convertView.findViewById(R.id.admin_flag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String personName = null;
            int personId = person.getPerson_id();

            // Read on every bind, so a change of identity takes effect at the next redraw; it
            // keeps the delete button off the user's own cell.
            currentId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
            // A recycled cell may have shown the admin flag, so it is hidden first and shown again
            // only for admins.
            holder.adminFlag.setVisibility(View.GONE);
            if (personId == ConversationSettingActivity.ADD_MEMBER_PLACEHOLDER_ID) {
                holder.avatarView.setImageResource(R.drawable.mx_btn_bg_grid_add_selector);
                holder.nameText.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.avatarView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Delete mode is cleared here without a redraw, so delete buttons already
                        // shown stay until the next notifyDataSetChanged.
                        if (isDeleteStatus) {
                            isDeleteStatus = false;
                        }
                        handler.sendEmptyMessage(0);
                    }
                });
            } else if (personId == ConversationSettingActivity.REMOVE_MEMBER_PLACEHOLDER_ID) {
                holder.avatarView.setImageResource(R.drawable.mx_btn_bg_grid_remove_selector);
                holder.deleteButton.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.GONE);
                holder.avatarView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The redraw makes every member cell re-check the delete mode, so all
                        // delete buttons appear or disappear together.
                        isDeleteStatus = !isDeleteStatus;
                        notifyDataSetChanged();
                    }
                });
            } else {
                String iconURL = null;
                ImageLoader imageLoder = ImageLoader.getInstance();

                // A null avatar URL falls back to the bundled default head rather than going
                // through the image loader.
                if (person.getAvatar_url() != null) {
                    iconURL = person.getAvatar_url();
                    imageLoder.displayImage(iconURL, holder.avatarView, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                } else {
                    holder.avatarView.setImageResource(R.drawable.mx_brand_default_head);
                }
                holder.avatarView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Message msg = handler.obtainMessage(1, String.valueOf(person.getPerson_id()));
                        handler.sendMessage(msg);
                    }
                });
                personName = person.getPerson_name();
                // Placeholder cells hide the name, so it must be made visible again when a
                // recycled view is rebound to a member.
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(personName);
                if(person.isAdmin())
                    holder.adminFlag.setVisibility(View.VISIBLE);
                // For example, with currentId 42 and delete mode on, every member shows the delete
                // button except person 42.
                if (isDeleteStatus && personId != currentId) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Message msg = handler.obtainMessage(2, String.valueOf(person.getPerson_id()));
                            handler.sendMessage(msg);
                        }
                    });
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }
            }
        } catch (OutOfMemoryError error) {
            Runtime.getRuntime().gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    class ViewHolder {

        LinearLayout adminFlag;
        ImageView avatarView;
        TextView nameText;
        TextView deleteButton;
    }
}
