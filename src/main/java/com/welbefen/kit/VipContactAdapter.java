package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Lists people as rows with an avatar, a name and a letter section label taken from each person's
 * short pinyin. Only one row type exists, so any recycled view can be rebound to any position.
 * getView stores the current holder in a field that updateIndexLabel writes to, so the label
 * helper must be called after the holder is set.
 */
public class VipContactAdapter extends BaseAdapter {

    private List<ContactPeople> data = null;

    private Context ctx;

    private VipHolder holder;

    public VipContactAdapter(Context ctx, List<ContactPeople> data) {
        super();
        this.ctx = ctx;
        this.data = data;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        try {
            final ContactPeople people = data.get(position);
            if (view == null) {
                holder = new VipHolder();

                view = LayoutInflater.from(ctx).inflate(R.layout.mx_cmcontact_vip_item, null);

                holder.avatar = (ImageView) view.findViewById(R.id.avatar);

                holder.nameView = (TextView) view.findViewById(R.id.name);

                holder.indexLabel = (TextView) view.findViewById(R.id.index_label);

                view.setTag(holder);
            } else {
                holder = (VipHolder) view.getTag();
            }

            ImageLoader imageLoader = ImageLoader.getInstance();

            holder.nameView.setText(people.getPerson_name());

            // A null URL still goes to the loader, so the options' empty-URL image replaces a
            // recycled avatar.
            if (people.getAvatar_url() != null) {
                imageLoader.displayImage(people.getAvatar_url(), holder.avatar,
                        MXKit.getInstance().getAvatarDisplayImageOptions(), ImageListeners.animateFirstListener);
            } else {
                imageLoader.displayImage(null, holder.avatar,
                        MXKit.getInstance().getAvatarDisplayImageOptions());
            }

            // Runs inside the try, so a failure in the label step is caught along with the rest of
            // the bind.
            updateIndexLabel(people, position);

        } catch (OutOfMemoryError e) {
            Runtime.getRuntime().gc();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return view;
    }

    private void updateIndexLabel(ContactPeople people, int position) {
        String nowIndexLabel = null, preIndexLabel = null;
        // Without a short pinyin the row has no label at all, and the comparison with the previous
        // row is skipped.
        if (people.getShort_pinyin() != null && !"".equals(people.getShort_pinyin())) {
            nowIndexLabel = StringUtils.getFirstLetter(people.getShort_pinyin());
        } else {
            holder.indexLabel.setVisibility(View.GONE);
            return;
        }
        if ((position - 1) >= 0) {
            Object tempObj = data.get(position - 1);
            if (tempObj instanceof ContactPeople) {
                ContactPeople tempPeople = (ContactPeople) tempObj;
                // A previous entry of any type other than PEOPLE leaves preIndexLabel null, so
                // this row always shows its label.
                if (tempPeople.getContactType() == IContact.ContactType.PEOPLE) {
                    preIndexLabel = StringUtils.getFirstLetter(tempPeople.getShort_pinyin());
                }
            } else {
                preIndexLabel = " ";
            }
        } else {
            // The first row compares against a space, so it shows its label unless that label is
            // itself a space.
            preIndexLabel = " ";
        }

        // Example: if getFirstLetter returns the first letters of the short pinyins zs, zw and ls,
        // labels appear on rows 0 and 2 only.
        if (preIndexLabel != null && preIndexLabel.equals(nowIndexLabel)) {
            holder.indexLabel.setVisibility(View.GONE);
        } else {
            holder.indexLabel.setVisibility(View.VISIBLE);
            holder.indexLabel.setText(nowIndexLabel);
        }
    }

    private class VipHolder {
        ImageView avatar;
        TextView nameView;
        TextView indexLabel;
    }
}
