/*
 * Lists public-account owners as rows with an avatar and a name, recycling rows through a holder
 * kept in each view's tag. The row layout carries a checkbox that this adapter hides on every
 * bind.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PublicContactAdapter extends BaseAdapter {

    private List<ConversationOCUOwner> data = null;

    private Context ctx;

    /**
     * Holds the holder of the row being bound; it is reassigned on every getView call.
     */
    private PublicContactHolder holder;

    public PublicContactAdapter(Context ctx, List<ConversationOCUOwner> data) {
        super();
        this.ctx = ctx;
        // The list is the caller's own; getCount and getItem read it live.
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int index) {
        return data.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        try {
            final ConversationOCUOwner owner = data.get(position);
            if (view == null) {
                holder = new PublicContactHolder();

                view = LayoutInflater.from(ctx).inflate(R.layout.mx_cmcontact_public_item, null);

                holder.avatar = (ImageView) view.findViewById(R.id.avatar);

                holder.nameView = (TextView) view.findViewById(R.id.name);

                holder.checkBox = (CheckBox) view.findViewById(R.id.mx_apps_add_check);

                view.setTag(holder);
            } else {
                holder = (PublicContactHolder) view.getTag();
            }

            // Hidden on every bind, so the checkbox never appears in these rows, whatever state a
            // recycled view had.
            holder.checkBox.setVisibility(View.GONE);

            ImageLoader imageLoader = ImageLoader.getInstance();

            // The name is set before the avatar, so it shows even if the avatar step throws and is
            // caught below.
            holder.nameView.setText(owner.getPerson_name());

            // An avatar is requested only when a URL exists; otherwise the row shows the
            // options' empty-URL image instead of a previous owner's avatar.
            if (owner.getAvatar_url() != null) {
                imageLoader.displayImage(owner.getAvatar_url(), holder.avatar,
                        MXKit.getInstance().getAvatarDisplayImageOptions(), ImageListeners.animateFirstListener);
            } else {
                imageLoader.displayImage(null, holder.avatar,
                        MXKit.getInstance().getAvatarDisplayImageOptions());
            }
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError triggers a garbage-collection request, and the partly bound row
            // is still returned.
            Runtime.getRuntime().gc();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return view;
    }

    private class PublicContactHolder {
        ImageView avatar;
        TextView nameView;
        CheckBox checkBox;
    }
}
