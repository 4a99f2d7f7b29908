/*
 * Shows contacts as rows with an avatar and a name, reusing recycled rows through a PersonHolder
 * kept in the view's tag. Each row comes from a contact-person layout whose call, chat and
 * cell-number views are hidden when the row is first built, so only the avatar and name remain
 * visible.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ContactAdapter extends BaseAdapter {
    private Context           ctx;
    private List<ContactPeople> data = null;
    /**
     * Holds the row bound most recently and is replaced on every getView call, so it only means
     * something inside that call.
     */
    private PersonHolder      holder;

    public ContactAdapter(Context ctx, List<ContactPeople> data) {
        this.ctx = ctx;
        this.data = data;
    }

    @Override
    public int getViewTypeCount() {
        // With a single view type, any recycled row can be bound to any contact.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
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
    public View getView(int index, View convertView, ViewGroup arg2) {
        try {
            ContactPeople person = data.get(index);
            if (convertView == null) {
                holder = new PersonHolder();
                convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_cmcontact_person_item, null);

                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                // These views are hidden only when the row is created. A recycled row keeps them
                // hidden because nothing here makes them visible again.
                convertView.findViewById(R.id.call_icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.chat_icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.cell_num).setVisibility(View.GONE);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (PersonHolder) convertView.getTag();
            }

            ImageLoader imageLoader = ImageLoader.getInstance();

            holder.nameView.setText(person.getPerson_name());
            if(null != person.getAvatar_url()) {
                imageLoader.displayImage(person.getAvatar_url(), holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions(),
                        Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            } else {
                // When there is no avatar URL, any pending load for this recycled ImageView is
                // cancelled and the picture is cleared. This keeps the previous contact's avatar
                // from staying on screen or arriving late.
                imageLoader.cancelDisplayTask(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }

        } catch (OutOfMemoryError oome) {
            // On OutOfMemoryError, a garbage collection is requested and the method returns
            // whatever convertView holds at that point. Other exceptions are printed, and the same
            // view is returned.
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class PersonHolder {

        ImageView avatar;
        TextView  nameView;
    }
}
