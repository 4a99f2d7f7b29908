/*
 * Supplies the cells of a smiley picker grid, one image per ConversationSmiley; entries without a
 * key become blank cells.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;

import java.util.List;

public class SmileyGridAdapter extends BaseAdapter {
	private List<ConversationSmiley> data;
	private LayoutInflater inflater;

	public SmileyGridAdapter(Context ctx, List<ConversationSmiley> emotions) {
		this.inflater = LayoutInflater.from(ctx);
		this.data = emotions;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationSmiley smiley = data.get(position);
		SmileyItemHolder holder;
		if (convertView == null) {
			holder = new SmileyItemHolder();
			convertView = inflater.inflate(R.layout.mx_smiley_grid_item_s, null);
			holder.emojiIcon = (ImageView) convertView.findViewById(R.id.art_emoji_icon_iv);
			convertView.setTag(holder);
		} else {
			holder = (SmileyItemHolder) convertView.getTag();
		}

		// A smiley with a key shows its image and is stored as the image view's tag. An empty or
		// null key clears both, so a recycled cell never keeps the picture or tag of a smiley
		// shown before, and code reading the tag can treat null as a blank cell.
		if (smiley.getKey() != null && !"".equals(smiley.getKey())) {
			holder.emojiIcon.setTag(smiley);
			holder.emojiIcon.setImageResource(smiley.getImageID());
		} else {
			holder.emojiIcon.setTag(null);
			holder.emojiIcon.setImageDrawable(null);
		}

		return convertView;
	}

	class SmileyItemHolder {
		public ImageView emojiIcon;
	}
}
