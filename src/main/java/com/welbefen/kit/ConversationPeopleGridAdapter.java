/*
 * Feeds a grid of conversation members in which entries with special placeholder ids become add
 * and remove buttons instead of people. Each cell click becomes a message sent to the Handler from
 * setHandler, and the code and argument sent depend on the cell type and on selectMode. The remove
 * button flips a shared delete state and redraws the grid, so every person cell except the current
 * user's shows a delete icon. The add button clears that state. setHandler must be called before
 * any cell is clicked.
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

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.im.ConversationSettingActivity;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ConversationPeopleGridAdapter extends BaseAdapter {

	private List<ContactPeople> data = null;
	private Context ctx;
	private Handler handler;
	/**
	 * True while the grid shows delete icons; the remove cell toggles it and the add cell clears
	 * it.
	 */
	private boolean isDeleteStatus = false;
	// 选择模式，增删人员时发送不同的消息
	private boolean selectMode = false;

	public ConversationPeopleGridAdapter(Context ctx, List<ContactPeople> data) {
		this.ctx = ctx;
		this.data = data;
	}

	public List<ContactPeople> getData() {
		return data;
	}

	public void setData(List<ContactPeople> data) {
		this.data = data;
	}

	public void setHandler(Handler h) {
		handler = h;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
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

	/**
	 * Maps each item to a layout: 1 for either add placeholder id, 2 for either remove placeholder
	 * id, and 0 for real people and for null data or null items. Values must stay in 0 to 2, the
	 * range set by getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		if (data == null) {
			return 0;
		}
		ContactPeople p = data.get(position);
		if (p == null) {
			return 0;
		}
		if (p.getPerson_id() == ConversationSettingActivity.ADD_MEMBER_PLACEHOLDER_ID
				|| p.getPerson_id() == ConversationSettingActivity.ADD_VIP_PLACEHOLDER_ID) {
			return 1;
		} else if (p.getPerson_id() == ConversationSettingActivity.REMOVE_MEMBER_PLACEHOLDER_ID
				|| p.getPerson_id() == ConversationSettingActivity.REMOVE_VIP_PLACEHOLDER_ID) {
			return 2;
		} else {
			return 0;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return, so the list
		// recycles a view only into a cell of the same type.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			final ContactPeople contact = data.get(position);

			PeopleItemHolder holder;

			// A holder fills only the fields for its own type, and recycling by view type keeps a
			// person holder from reaching a button cell.
			if (convertView == null) {
				holder = new PeopleItemHolder();
				switch (getItemViewType(position)) {
				case 0: {
					convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_conversation_message_setting_people_grid_item, null);

					holder.personAvatar = (ImageView) convertView.findViewById(R.id.person_avatar);

					holder.deleteIcon = (TextView) convertView.findViewById(R.id.person_del);

					holder.personName = (TextView) convertView.findViewById(R.id.person_name);
				}
					break;
				case 1: {
					convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_conversation_message_setting_add_grid_item, null);
					holder.addButton = (ImageView) convertView.findViewById(R.id.person_add_btn);
				}
					break;
				case 2: {
					convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_conversation_message_setting_delete_grid_item, null);
					holder.deleteButton = (ImageView) convertView.findViewById(R.id.person_delete_btn);
				}
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (PeopleItemHolder) convertView.getTag();
			}

			// pid and uid let the current user's own cell skip the delete icon.
			int pid = contact.getPerson_id();

			UserAccount ua = CacheManager.getInstance().getUserAccount();

			int uid = ua.getCurrentIdentity().getId();

			switch (getItemViewType(position)) {
			case 0: {
				if (contact.getAvatar_url() != null && !"".equals(contact.getAvatar_url())) {
					ImageLoader.getInstance().displayImage(contact.getAvatar_url(), holder.personAvatar, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
				} else {
					ImageLoader.getInstance().displayImage("drawable://" + R.drawable.mx_default_icon_avatar, holder.personAvatar, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
				}

				// Listeners are set on every bind, not only on inflate, because a recycled view
				// may now show a different contact. Message 1 carries the person id as a string.
				holder.personAvatar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Message msg = handler.obtainMessage(1, String.valueOf(contact.getPerson_id()));
						handler.sendMessage(msg);
					}
				});

				holder.personName.setVisibility(View.VISIBLE);
				holder.personName.setText(contact.getPerson_name());

				// The else branch hides the icon explicitly because a recycled cell may still have
				// it visible.
				if (isDeleteStatus && pid != uid) {
					holder.deleteIcon.setVisibility(View.VISIBLE);

					holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Deleting sends code 4 in select mode and code 2 otherwise, both with
							// the person id as a string.
							if (selectMode) {
								Message msg = handler.obtainMessage(4, String.valueOf(contact.getPerson_id()));
								handler.sendMessage(msg);
							} else {
								Message msg = handler.obtainMessage(2, String.valueOf(contact.getPerson_id()));
								handler.sendMessage(msg);
							}
						}
					});
				} else {
					holder.deleteIcon.setVisibility(View.GONE);
				}
			}
				break;
			case 1: {
				holder.addButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isDeleteStatus) {
							isDeleteStatus = false;
						}

						// Adding sends empty message 3 in select mode and 0 otherwise.
						if (selectMode) {
							handler.sendEmptyMessage(3);
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				});
			}
				break;
			case 2: {
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isDeleteStatus = !isDeleteStatus;
						// Redraws so getView shows or hides the delete icons for the new state.
						notifyDataSetChanged();
					}
				});
			}
				break;
			default:
				break;
			}

		} catch (OutOfMemoryError e) {
			Runtime.getRuntime().gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return convertView;
	}

	class PeopleItemHolder {
		ImageView personAvatar;
		TextView deleteIcon;
		TextView personName;
		ImageView addButton;
		ImageView deleteButton;

		private PeopleItemHolder() {
		}
	}
}
