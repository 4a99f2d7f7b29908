/*
 * Shows each AppInfo as a row with its name, an avatar loaded through ImageLoader and a checkbox,
 * and collects the checked items in selectedApps. Rows are recycled through a ViewHolder kept as
 * the view's tag, and every bind rebinds the click handler and restores the checkbox from
 * selectedApps. After each toggle the listener hears whether the selection has become empty, so
 * setListener must be called before the first checkbox click.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.Constants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AppsAddAdapter extends BaseAdapter {

    private List<AppInfo> data = null;

    private Context ctx;

    /**
     * Reused scratch field rather than a local; it only holds the holder of the row being bound in
     * the current getView call.
     */
    private ViewHolder holder;

    /**
     * Selection lives here, not in the CheckBox views, so it survives row recycling; membership
     * uses contains/remove, which rely on AppInfo.equals.
     */
    private List<AppInfo> selectedApps = new ArrayList<AppInfo>();

    private AppsAddActivity.OnCheckBoxClickListener listener;

    public AppsAddAdapter(Context ctx, List<AppInfo> data) {
        super();
        this.ctx = ctx;
        this.data = data;
    }

    public int getCount() {
        return this.data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            final AppInfo appInfo = data.get(position);
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_cmcontact_public_item, null);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.mx_apps_add_check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ImageLoader imageLoader = ImageLoader.getInstance();

            holder.nameView.setText(appInfo.getName());
            if (appInfo.getAvatar_url() != null) {
                imageLoader.displayImage(appInfo.getAvatar_url(), holder.avatar, MXKit
                        .getInstance().getAvatarDisplayImageOptions(),
                        Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            }

            // A new handler is set on every bind, so a recycled checkbox always toggles the item
            // at the position it was last bound to.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Toggle: an item already in the list is removed and unchecked, otherwise
                    // added and checked; checking then unchecking the only item makes size 0, so
                    // the listener gets true.
                    if (selectedApps.contains(data.get(position))) {
                        ((CheckBox) view).setChecked(false);
                        selectedApps.remove(data.get(position));
                    } else {
                        ((CheckBox) view).setChecked(true);
                        selectedApps.add(data.get(position));
                    }

                    // Tell the listener whether the selection is now empty
                    if (selectedApps.size() == 0) {
                        listener.onCheckBoxClick(true);
                    } else {
                        listener.onCheckBoxClick(false);
                    }
                }
            });

            // Recycled views keep the checked state of whatever row they showed before, so it is
            // reset from selectedApps on every bind.
            if (selectedApps.contains(data.get(position))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } catch (OutOfMemoryError e) {
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class ViewHolder {

        ImageView avatar;
        TextView nameView;
        CheckBox checkBox;

        private ViewHolder() {
        }
    }

    /**
     * Returns the field itself, so callers see later toggles and any change they make alters the
     * adapter's selection.
     */
    public List<AppInfo> getSelectedApps() {
        return selectedApps;
    }

    public void setListener(AppsAddActivity.OnCheckBoxClickListener listener) {
        this.listener = listener;
    }

}
