/*
 * Fills a grid of panel actions from ConversationMenuInfo entries; each cell has an icon, a
 * caption and a click overlay, and taps are reported to a Handler supplied through setHandler. The
 * entry's resource ID decides the case. Zero means a remote item whose icon is loaded from its
 * avatar URL, several known drawables map to fixed captions and message codes, and any other ID is
 * shown with the entry's own name. Taps send message 10 with the whole entry for remote items, 11
 * to 14 for expression, picture, video and file, and 100 with the entry's type for the fallback
 * case.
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
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MenuGridAdapter extends BaseAdapter {
    private Context                   ctx;
    private List<ConversationMenuInfo> data    = null;
    /**
     * Holds the cell bound most recently and is reassigned on each getView call.
     */
    private GridItemHolder            holder;
    /**
     * Stays null until setHandler is called. The fixed-action and fallback listeners ignore taps
     * while it is null.
     */
    private Handler                   handler;

    public MenuGridAdapter(Context ctx, List<ConversationMenuInfo> data) {
        this.ctx = ctx;
        this.data = data;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                holder = new GridItemHolder();
                convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_app_grid_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.app_grid_item_icon);
                holder.iconMask = (ImageView) convertView.findViewById(R.id.app_grid_item_icon_mask);
                holder.name = (TextView) convertView.findViewById(R.id.app_grid_item_name);
                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }

            // The listener is cleared first because the cell may be recycled. The share and
            // timeline cases set no listener, so without this step they would keep the action of
            // whichever entry used the cell before.
            holder.iconMask.setOnClickListener(null);
            int resId = data.get(index).getResId();
            // Zero marks an entry with no bundled drawable. Its tap passes the entry itself as the
            // message object, so the receiver can read any of its fields.
            if (resId == 0) {
                final ConversationMenuInfo menuInfo = data.get(index);
                ImageLoader.getInstance().displayImage(menuInfo.getAvatar_url(), holder.icon, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                holder.name.setText(menuInfo.getName());
                holder.iconMask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Message m = handler.obtainMessage(10, menuInfo);
                        handler.sendMessage(m);
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_expression_normal) {

                holder.icon.setImageResource(R.drawable.mx_icon_panel_expression_normal);
                holder.name.setText(R.string.mx_app_panel_item_expression);
                holder.iconMask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (handler != null)
                            handler.sendEmptyMessage(11);
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_image_normal) {
                holder.icon.setImageResource(R.drawable.mx_icon_panel_image_normal);
                holder.name.setText(R.string.mx_app_panel_item_picture);
                holder.iconMask.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (handler != null)
                            handler.sendEmptyMessage(12);
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_video_normal) {
                holder.icon.setImageResource(R.drawable.mx_icon_panel_video_normal);
                holder.name.setText(R.string.mx_app_panel_item_video);
                holder.iconMask.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (handler != null)
                            handler.sendEmptyMessage(13);
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_file_normal) {
                holder.icon.setImageResource(R.drawable.mx_icon_panel_file_normal);
                holder.name.setText(ctx.getString(R.string.mx_toast_file));
                holder.iconMask.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (handler != null)
                            handler.sendEmptyMessage(14);
                    }
                });
            } else if (resId == R.drawable.mx_as_share) {
                // Share and timeline items only set an icon and a caption. Tapping them does
                // nothing here because the overlay's listener was cleared above.
                holder.icon.setImageResource(R.drawable.mx_as_share);
                holder.name.setText(R.string.mx_readerapp_menu_transmit);
            } else if (resId == R.drawable.mx_as_moment) {
                holder.icon.setImageResource(R.drawable.mx_as_moment);
                holder.name.setText(R.string.mx_readerapp_alert_share_to_timeline);
            } else {
                // This is the fallback for bundled icons not listed above. info is captured as
                // final, so the listener keeps this entry; binding the cell to another entry
                // replaces the listener.
                final ConversationMenuInfo info = data.get(index);
                holder.icon.setImageResource(info.getResId());
                holder.name.setText(info.getName());
                holder.iconMask.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(100, info.getType());
                            handler.sendMessage(msg);
                        }
                    }
                });
            }

        } catch (OutOfMemoryError oome) {
            // On OutOfMemoryError, a garbage collection is requested and the partly bound cell is
            // returned, or null if inflation failed. Other exceptions are printed.
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class GridItemHolder {
        ImageView icon;
        TextView  name;
        ImageView iconMask;
    }
}
