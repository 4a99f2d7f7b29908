/*
 * List adapter with two row types: PEOPLE contacts use the person layout with a check icon, and
 * every other contact is cast to ContactOption and uses the option layout. The adapter does not
 * observe either list. After a caller changes contacts or selectedIds, the rows change only when
 * the list view binds them again, for example after notifyDataSetChanged.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.welbefen.kit.internal.common.bean.contact.ContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;

import java.util.List;

/**
 * Rows of the @ person picker: the "@ current group" option row and person rows with a check box.
 * A person is shown checked while its id (decimal string) is in selectedIds. Both lists are the
 * caller's own and are read on every bind.
 */
public class AtPersonAdapter extends BaseAdapter {

    private Context mContext;
    private List<IContact> contacts;
    private List<String> selectedIds;

    public AtPersonAdapter(Context context, List<IContact> contacts, List<String> selectedIds) {
        this.mContext = context;
        this.contacts = contacts;
        this.selectedIds = selectedIds;
    }

    @Override
    public int getViewTypeCount() {
        // Pairs with getItemViewType's 0 and 1. Views are recycled only within one type, so a
        // recycled view's holder always fits the row's layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-PEOPLE type maps to 1, and getView casts such items to ContactOption; another
        // IContact type would throw ClassCastException.
        return contacts.get(position).getContactType() == IContact.ContactType.PEOPLE ? 0 : 1;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the other methods, which do not check for null, are not
        // reached.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        IContact item = contacts.get(position);
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            if (item.getContactType() == IContact.ContactType.PEOPLE) {
                view = LayoutInflater.from(mContext).inflate(R.layout.mx_cmcontact_person_item, null);
                holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                // Only person rows find selectIcon; option holders leave it null, and the option
                // branch below never touches it.
                holder.selectIcon = (ImageView) view.findViewById(R.id.selectIcon);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.mx_cmcontact_option_item, null);
                holder.avatar = (ImageView) view.findViewById(R.id.option_icon);
                holder.nameView = (TextView) view.findViewById(R.id.option_name);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (item.getContactType() == IContact.ContactType.PEOPLE) {
            ContactPeople person = (ContactPeople) item;
            holder.nameView.setText(person.getPerson_name());
            ImageLoader.getInstance().displayImage(person.getAvatar_url(), holder.avatar,
                    MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            // Visibility and the icon are set on every bind, so a recycled row never keeps the
            // previous person's check state.
            holder.selectIcon.setVisibility(View.VISIBLE);
            // Matches on the id's decimal string: person 42 shows as checked when selectedIds
            // contains "42", but "042" does not match.
            if (selectedIds.contains(String.valueOf(person.getPerson_id()))) {
                holder.selectIcon.setImageResource(R.drawable.mx_icon_checkbox_selected);
            } else {
                holder.selectIcon.setImageResource(R.drawable.mx_icon_checkbox_normal);
            }
        } else {
            ContactOption option = (ContactOption) item;
            holder.nameView.setText(option.getName());
            ImageLoader.getInstance().displayImage(option.getAvatarUrl(), holder.avatar,
                    MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
        }
        return view;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView nameView;
        ImageView selectIcon;
    }
}
