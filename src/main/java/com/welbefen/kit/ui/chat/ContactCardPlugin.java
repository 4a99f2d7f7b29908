/*
 * Sends and displays business-card messages in a chat. createPluginMessage opens the
 * address-contact picker and sends one message per chosen contact, each carrying a JSON payload of
 * name and mobile. getPluginView parses such a payload. Without a businessCardType key, it shows a
 * phone card whose tap offers add-to-contacts or dial. With that key, it shows an avatar card
 * whose tap opens the person's detail page. The messages sent here carry no businessCardType, so
 * they always display as phone cards.
 */
package com.welbefen.kit.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.AvatarLoader;
import com.welbefen.kit.ContactsManager;
import com.welbefen.kit.Constants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.AddressContact;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.AddressContactsCallback;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送名片
 */
public class ContactCardPlugin extends MXChatPlugin {

	/**
	 * Returns null when param fails to parse as JSON (the exception is only printed) or parses to
	 * null, so callers must handle a missing view.
	 */
	@Override
	public View getPluginView(final Context context, final String param) {
		View view = null;
		JSONObject contactsJson = null;
		try {
			contactsJson = JSONObject.parseObject(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(contactsJson != null){
			// Inflated without a parent, so the caller decides where the view is attached.
			view = LayoutInflater.from(context).inflate(R.layout.mx_chat_plugin_card, null);
			TextView name_tv = (TextView) view.findViewById(R.id.name);
			TextView phone_number_tv = (TextView) view.findViewById(R.id.phone);
			ImageView avatar_iv = (ImageView)view.findViewById(R.id.avatar);
			String businessCardType = contactsJson.getString("businessCardType");
			// An absent or empty businessCardType selects the phone-card layout: avatar hidden,
			// mobile number shown.
			if(TextUtils.isEmpty(businessCardType)){
				final String name = contactsJson.getString("name");
				final String mobile = contactsJson.getString("mobile");
				avatar_iv.setVisibility(View.GONE);
				name_tv.setText(name);
				phone_number_tv.setText(mobile);
				phone_number_tv.setVisibility(View.VISIBLE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						// The item order fixes the meaning of which: index 0 adds to contacts, and
						// any other index dials.
						builder.setItems(new String[]{
								context.getString(R.string.mx_dialog_operation_item_add_to_contacts)
								,context.getString(R.string.mx_dialog_operation_item_dial)
						},new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									if(which == 0){
										// An empty name or a null or empty mobile is rejected. An
										// absent name key gives null, which is passed on to addContact.
										if("".equals(name) || TextUtils.isEmpty(mobile)){
											UiHelper.showToast(context,context.getString(R.string.mx_toast_please_complete_contact_info), Toast.LENGTH_SHORT);
											return;
										}
										ContactsManager.getInstance().addContact(context, name, mobile,null);
										UiHelper.showToast(context,context.getString(R.string.mx_toast_have_been_added), Toast.LENGTH_SHORT);
										dialog.dismiss();
									}else{
										// Dialing happens only with a non-empty mobile, but the
										// dialog is dismissed either way.
										if(mobile != null && !"".equals(mobile)){
											UiHelper.dialPhone(context,mobile);
										}
										dialog.dismiss();
									}
							}
						});
						builder.show();
					}
				});
			}else{
				// The avatar card shows name and avatar and hides the phone number, even though
				// the number is still set on its view.
				final String avatar = contactsJson.getString("avatar");
				final String name = contactsJson.getString("name");
				final String phone_number = contactsJson.getString("mobile");
				final String personId = contactsJson.getString("personID");
				name_tv.setText(name);
				phone_number_tv.setText(phone_number);
				avatar_iv.setVisibility(View.VISIBLE);
				phone_number_tv.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(AvatarLoader.getAvatarUrl(avatar), avatar_iv, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// personId must parse as an int. For a value such as "12a" the parse
						// exception is swallowed and the tap does nothing.
						if(!TextUtils.isEmpty(personId)){
							try {
								int id = Integer.parseInt(personId);
								UiHelper.openPersonDetail(context, id);
							} catch (Exception e) {
							}
						}
					}
				});
			}
		}
		return view;
	}

	@Override
	public void createPluginMessage(final Context context, final MXChatPluginMessageSender sender) {
		// The picker result arrives asynchronously through the callback, and only onResult acts on
		// it.
		MXAPI.getInstance(context).selectAddressContacts(context,context.getString(R.string.mx_title_send_business_card), new AddressContactsCallback() {
			
			@Override
			public void onSuccess() {
			}
			
			@Override
			public void onResult(List<AddressContact> addressContacts) {
				// A null or empty selection sends nothing. Otherwise every contact becomes one
				// message, and all are sent together in a single sendMultiMessage call.
				if(addressContacts != null && !addressContacts.isEmpty()){
					List<MXChatPluginMessge> messages = new ArrayList<MXChatPluginMessge>();
					for (AddressContact addressContact : addressContacts) {
						JSONObject param = new JSONObject();
						param.put("name", addressContact.getName());
						param.put("mobile", addressContact.getPhoneNumber());
						// Each message is tagged with this plugin's key, so the chat routes it
						// back to getPluginView for display.
						MXChatPluginMessge message = new MXChatPluginMessge(param.toJSONString(), getKey());
						messages.add(message);
					}
					sender.sendMultiMessage(messages);
				}
			}
			
			@Override
			public void onLoading() {
			}
			
			// Failures are ignored, and no message or toast results.
			@Override
			public void onFail(MXError error) {
			}
		});
	}

}
