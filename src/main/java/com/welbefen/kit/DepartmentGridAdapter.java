/*
 * Fills a grid with department cells, each showing a shortened department name and the same
 * department icon. Inflated cells are reused through a ViewHolder kept in each view's tag.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DepartmentGridAdapter extends BaseAdapter {

    private Context ctx;
    private ViewHolder holder;
    private List<ContactDepartment> data = null;

    public DepartmentGridAdapter(Context ctx, List<ContactDepartment> list) {
        this.ctx = ctx;
        this.data = list;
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

    @Override
    public int getItemViewType(int position) {
        // There is only one layout, so any recycled view can be rebound directly.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /*
    * (non-Javadoc)
    * @see android.widget.Adapter#getView(int, android.view.View,
    * android.view.ViewGroup)
    */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactDepartment department = this.data.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_conversation_message_setting_dept_grid_item, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.dept_name);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.dept_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameText.setVisibility(View.VISIBLE);
        holder.nameText.setText(shortenName(department.getShort_name()));
        // The bundled icon goes through the image loader as a drawable URI, so it uses the same
        // display options as the avatars.
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.mx_icon_department, holder.avatarView, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
        return convertView;
    }

    /**
     * Names longer than four characters keep their first three, followed by "...".
     */
    private String shortenName(String name) {
        // Names up to four characters stay whole; longer ones keep three characters plus "...", so
        // "Sale" stays "Sale" while "Sales" becomes "Sal...". No result is longer than six
        // characters.
        int nameMaxLength = 4;
        if (name.length() > nameMaxLength) {
            return name.substring(0, 3) + "...";
        } else
            return name;
    }

    class ViewHolder {

        TextView nameText;
        ImageView avatarView;
    }
}
