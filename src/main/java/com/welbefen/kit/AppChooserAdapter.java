/*
 * Feeds a list of AppInfo entries to a list view, showing each app's name and icon in a one-row
 * layout. When the entry has an avatar URL, the icon is fetched through the shared ImageLoader
 * with the kit's app-icon options. When it has none, the icon is set to a bundled default picture.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AppChooserAdapter extends BaseAdapter {

    private List<AppInfo>  apps;
    private LayoutInflater inflater;
    private ImageLoader    imageLoader;
    private Context mContext;

    public AppChooserAdapter(Context ctx, List<AppInfo> data) {
        mContext = ctx;
        apps = data;
        this.inflater = LayoutInflater.from(ctx);
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppInfo item = apps.get(position);
        // A fresh row is inflated on every call and convertView is never reused, so no state from
        // an earlier row can carry over. Attaching to parent is false because the list view adds
        // the row itself.
        convertView = inflater.inflate(R.layout.item_dialog_cm_saveto, parent, false);
        TextView tv = ((TextView) convertView.findViewById(R.id.tv_name_app));
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imv_icon_app);
        if(null != item.getAvatar_url()) {
            imageLoader.displayImage(item.getAvatar_url(), imageView, MXKit.getInstance()
                    .getAppIconImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
        }else {
            imageView.setImageResource(R.drawable.mx_brand_default_head);
        }
        tv.setText(item.getName());
        return convertView;
    }


}
