/*
 * List adapter that keeps circle search results in memory and builds one row per result for the
 * search screen. The activity fills it through update, append and clear, each of which notifies
 * the list so it redraws. getView reuses rows through a ViewHolder kept in the view tag. It fills
 * each row from the result plus cached data: the sender's name and avatar from PersonCache, and
 * the group name from CacheManager. Clicks on a row's content text are forwarded to the listener
 * set with setContentClicklListener.
 */
package com.welbefen.kit.ui.circle;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.Constants;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.MessageType;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.CircleSearchResult;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CircleSearchResultAdapter extends BaseAdapter {

	private List<CircleSearchResult> resultList = new ArrayList<CircleSearchResult>();

	/**
	 * Holder of the row being bound. Each getView call reassigns it, so it is only meaningful
	 * within that call.
	 */
	private ViewHolder holder;

	private Context mContext;

	private AdapterView.OnItemClickListener onContentClicklListener;

	public CircleSearchResultAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public Object getItem(int position) {
		return resultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the result's own id, not its position.
		return ((CircleSearchResult) getItem(position)).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CircleSearchResult circleSearchResult = (CircleSearchResult) getItem(position);

		// A new row is inflated and its child views are looked up once, then kept in the tag for
		// reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mx_circle_search_result_item, null);
			holder.contentText = (SpannableTextView) convertView
					.findViewById(R.id.content);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.createdAtText = (TextView) convertView.findViewById(R.id.created_at);
			holder.messageTypeText = (TextView) convertView.findViewById(R.id.message_type);
			holder.groupNameText = (TextView) convertView.findViewById(R.id.group_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CachePerson cachePerson = PersonCache.getInstance().getPerson(mContext,
				circleSearchResult.getSender_id());

		// A new listener is set on each bind so a reused row reports its current position. The
		// forwarded call has a null parent and id 0.
		holder.contentText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(onContentClicklListener != null){
					onContentClicklListener.onItemClick(null, v, position, 0);
				}
			}
		});

		MessageType messageType = UiHelper.parseMessageType(circleSearchResult.getApp_type());
		String messageTypeStr = "";
		// Types not listed here leave messageTypeStr empty, so the type label shows nothing and
		// gets no brackets.
		switch (messageType){
			case MESSAGE_TYPE_TEXT:
				messageTypeStr = mContext.getResources().getString(R.string.mx_message_type_text);
				break;
			case MESSAGE_TYPE_TASK:
				messageTypeStr = mContext.getResources().getString(R.string.mx_message_type_task);
				break;
			case MESSAGE_TYPE_ACTIVITY:
				messageTypeStr = mContext.getResources().getString(R.string.mx_message_type_event);
				break;
			case MESSAGE_TYPE_POLL:
				messageTypeStr = mContext.getResources().getString(R.string.mx_message_type_vote);
				break;
			case MESSAGE_TYPE_ANNOUCEMENT:
				messageTypeStr = mContext.getResources().getString(R.string.mx_message_type_annoucement);
				break;
		}

		// A non-empty label is shown inside square brackets; the empty one stays empty.
		if(!TextUtils.isEmpty(messageTypeStr)){
			messageTypeStr = "[" + messageTypeStr + "]";
		}

		holder.messageTypeText.setText(messageTypeStr);

		holder.contentText.setText(circleSearchResult.getBody());
		ImageLoader imageLoader = ImageLoader.getInstance();
		String avatar_url = null;
		avatar_url = cachePerson.getAvatar_url();
		// With no avatar URL, the image view is reset so a recycled row does not keep the image it
		// last showed.
		if (avatar_url != null) {
			imageLoader.displayImage(avatar_url, holder.avatar, MXKit
							.getInstance().getAvatarDisplayImageOptions(),
					Constants.DEFAULT_IMAGE_LOADING_LISTENER);
		} else {
			imageLoader.displayImage(null, holder.avatar, MXKit
					.getInstance().getAvatarDisplayImageOptions());
		}
		holder.nameText.setText(cachePerson.getName());
		String createTime = DateUtils.formatDateString(circleSearchResult.getCreated_at(), "M月d日 HH:mm");
		holder.createdAtText.setText(createTime);

		// The group cache is keyed by the group id as a string, so id 42 is looked up as "42".
		GroupPO groupPO = CacheManager.getInstance().getGroups().get(String.valueOf(circleSearchResult.getGroup_id()));
		// If the group is not in the cache, the text is cleared so a recycled row's old group name
		// is not shown.
		if(groupPO != null){
            holder.groupNameText.setText(groupPO.getName());
        } else {
            holder.groupNameText.setText("");
        }

		return convertView;
	}

	/**
	 * Replaces every held result with the given list.
	 */
	public void update(ArrayList<CircleSearchResult> circels) {
		resultList.clear();
		resultList.addAll(circels);
		notifyDataSetChanged();
	}

	/**
	 * Adds a further page after the current results.
	 */
	public void append(ArrayList<CircleSearchResult> circels) {
		resultList.addAll(circels);
		notifyDataSetChanged();
	}

	public void clear() {
		this.resultList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Child views of one row, kept in the row's tag so getView does not search the layout again.
	 */
	class ViewHolder {
		SpannableTextView contentText;
		ImageView avatar;
		TextView nameText;
		TextView createdAtText;
		TextView messageTypeText;
		TextView groupNameText;

		private ViewHolder() {
		}
	}

	/**
	 * The activity passes the same listener it uses for row clicks, so tapping the text and
	 * tapping the row open the same thread.
	 */
	public void setContentClicklListener(AdapterView.OnItemClickListener onContentClicklListener){
		this.onContentClicklListener = onContentClicklListener;
	}

}
