/*
 * Shows a list of networks with avatar, name, a lock for permission 0 and a button whose look
 * follows the joined state. Tapping the button asks NetworkManager to join or leave, updates the
 * item's joined value from the reply, then refreshes the user account and redraws the list once
 * that succeeds. The list passed in is stored as is, so changes to its entries show after the
 * redraw.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ExternalNetworkPO;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class NetworkListAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<ExternalNetworkPO> items;
	
	public NetworkListAdapter(Context context,ArrayList<ExternalNetworkPO> items) {
		this.mContext = context;
		
		// A null list is replaced by an empty one so getCount returns 0.
		if(items == null){
			items = new ArrayList<ExternalNetworkPO>();
		}
		this.items = items;
	}
	class ViewHolder{
		ImageView avatarView;
		TextView nameView;
		Button joinButton;
		ImageView lockView;
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The position doubles as the id, so ids don't follow an item when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final ExternalNetworkPO network = items.get(position);
		// Views are recycled: a new row is inflated and its children cached in a ViewHolder only
		// when no convertView is given.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mx_net_item, null);
			viewHolder.avatarView = (ImageView) convertView
					.findViewById(R.id.net_thumbnail);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.net_name);
			viewHolder.joinButton = (Button) convertView
					.findViewById(R.id.join_or_quit);
			viewHolder.lockView = (ImageView) convertView.findViewById(R.id.lock);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.nameView.setText(network.getName());
		if(network.getPermission() == 0){
			viewHolder.lockView.setVisibility(View.VISIBLE);
		}else{
			viewHolder.lockView.setVisibility(View.GONE);
		}
		// The default avatar is set first so a recycled row doesn't keep the previous network's
		// image while the new one loads.
		viewHolder.avatarView.setImageResource(R.drawable.mx_default_icon_avatar);
		
		ImageLoader.getInstance().displayImage(network.getAvatar_url(),
				viewHolder.avatarView, null,
				Constants.DEFAULT_IMAGE_LOADING_LISTENER);
		
		String joined = network.getJoined();
		
		// Only 'true', 'false' and 'pending' change the button; any other value leaves the
		// recycled row's previous style, text and enabled state.
		if(joined.equals("true")){
			viewHolder.joinButton.setBackgroundResource(R.drawable.mx_comm_red_button);
			viewHolder.joinButton.setText(R.string.mx_quit);
			viewHolder.joinButton.setEnabled(true);
		}
		if(joined.equals("false")){
			viewHolder.joinButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
			viewHolder.joinButton.setText(R.string.mx_request_in);
			viewHolder.joinButton.setEnabled(true);
		}
		if(joined.equals("pending")){
			viewHolder.joinButton.setBackgroundResource(R.drawable.mx_bg_button_disabled);
			viewHolder.joinButton.setText(R.string.mx_pending);
			viewHolder.joinButton.setEnabled(false);
		}
		
		
		viewHolder.joinButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				NetworkManager networkManager = new NetworkManager();
				// The second argument is the opposite of the current state: 'true' gives false
				// (leave), while 'false' and 'pending' both give true (join).
				networkManager.joinOrLeaveNetwork(String.valueOf(network.getId()), !Boolean.valueOf(network.getJoined()), new ToastCallBack(mContext,true,mContext.getResources().getString(R.string.mx_warning_dialog_title),mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)){

					@Override
					public void success(Object t) {
						if(t == null){
							return;
						}
						
						ExternalNetworkPO externalNetworkPO = (ExternalNetworkPO) t;
						// A missing or empty joined value in the reply is taken as the state the request asked for.
						if(externalNetworkPO.getJoined() != null && !"".equals(externalNetworkPO.getJoined())){
							network.setJoined(externalNetworkPO.getJoined());
						}else{
							network.setJoined(String.valueOf(!Boolean.valueOf(network.getJoined())));
						}
						// Refresh the account before updating the list
						UserService userService = new UserService();
						userService.fetchUserAccount(new ToastCallBack(mContext){

							@Override
							public void success(Object t) {
								UiHelper.showToast(mContext, mContext.getResources().getString(R.string.mx_tip_handle_success), Toast.LENGTH_SHORT);
								// The row redraws only after the account refresh succeeds; the
								// joined value was already changed above, so a failed refresh
								// leaves the new state unshown until the next redraw.
								NetworkListAdapter.this.notifyDataSetChanged();
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}});
					}
				});
				
			}
		});
		
		return convertView;
	}
	
	
}
