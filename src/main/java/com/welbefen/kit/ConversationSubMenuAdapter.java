/*
 * Lists the titles of a conversation's custom sub menu and can compute the pixel height the list
 * needs to show every item without scrolling.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;

import java.util.List;

public class ConversationSubMenuAdapter extends BaseAdapter {
	private Context mContext;
	private List<ConversationOcuMenu> menus;
	/**
	 * Used only as the parent passed to getView while measuring.
	 */
	private ListView listView;

	public ConversationSubMenuAdapter(Context context, List<ConversationOcuMenu> menus, ListView listView) {
		this.mContext = context;
		this.menus = menus;
		this.listView = listView;
	}

	public int getCount() {
		return menus.size();
	}

	public Object getItem(int position) {
		return menus.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SubMenuItemHolder holder;
		ConversationOcuMenu menu = menus.get(position);
		if (convertView == null) {
			holder = new SubMenuItemHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_message_footer_custom_submenu_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.conversation_footer_submenu_title);

			convertView.setTag(holder);
		} else {
			holder = (SubMenuItemHolder) convertView.getTag();
		}
		holder.title.setText(menu.getName());

		if (menu.getMenu_type() == 1 || menu.getMenu_type() == 2) {
		}

		return convertView;
	}

	/**
	 * Inflates a fresh view for each item with the list as parent, measures it unconstrained and
	 * sums the heights, then adds one divider between each pair of items. For example, three items
	 * of 48 px with a 1 px divider give 144 + 2 = 146, and an empty list gives 0.
	 */
	public int measureTotalHeight() {
		int totalHeight = 0;
		for (int i = 0; i < getCount(); i++) {
			View listItem = getView(i, null, listView);

			listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += listItem.getMeasuredHeight();
		}

		// 最后一项不加分隔线的高度
		int dividerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mx_ocu_sub_menu_devider_height);
		totalHeight += dividerHeight * (getCount() > 0 ? getCount() - 1 : 0);

		return totalHeight;
	}

	/**
	 * True only for position count minus one, so with three items only position 2 qualifies.
	 */
	public boolean isLastPosition(int position) {
		if (getCount() == (position + 1)) {
			return true;
		}
		return false;
	}

	class SubMenuItemHolder {
		TextView title;
	}
}
