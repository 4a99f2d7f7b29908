/*
 * Acts as an invisible relay between a caller and the kit's own screens. onCreate reads the
 * "app2appType" extra. For a share or a plugin message it forwards the data to a conversation or
 * circle screen and finishes at once; for a contact or address picker it starts the picker for a
 * result and stays open. onActivityResult then copies the picker's records into the public MXUser
 * or AddressContact beans, fetches the caller's callback from MXCallbackHost by key, calls it and
 * finishes. Exceptions in either step are printed and swallowed.
 */
package com.welbefen.kit.api.internal;

import android.content.Intent;
import android.os.Bundle;

import com.welbefen.kit.api.bean.AddressContact;
import com.welbefen.kit.api.bean.MXUser;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.AddressContactsCallback;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.api.callback.UserCallback;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.NewMessageShareGraphActivity;
import com.welbefen.kit.internal.common.bean.LocalContact;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.contact.LocalContactListActivity;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import java.util.ArrayList;
import java.util.List;

public class App2AppBlankActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle paramBundle) {
		try {
			super.onCreate(paramBundle);
			// -1 marks a missing type, which falls to the default branch and finishes at once.
			int appInvokerType = getIntent().getIntExtra("app2appType", -1);
			String appName = getIntent().getStringExtra("com.welbefen.intent.share.APP_NAME");
			// Key under which the caller's callback is held; it is handed to the picker, and
			// onActivityResult reads it back from the result's "callbackIndex" extra.
			String callbackIndex = getIntent().getStringExtra("callbackKey");
			switch (appInvokerType) {
			case 100:
				boolean isMultiSelect = getIntent().getBooleanExtra("mxinterface_selectuser", false);
				boolean isAllPeople = getIntent().getBooleanExtra("mxinterface_selectuser_all", false);
				// Person ids to show as already selected; when the extra is absent, the builder
				// keeps its default.
				List<String> selectedList = (List<String>) getIntent().getSerializableExtra("mxinterface_selectuser_person_id");
				String selectContactTitle = getIntent().getStringExtra("mxinterface_selectuser_title");

				ContactsParams.Builder builder = new ContactsParams.Builder();
				builder.setCallbackIndex(callbackIndex);
				builder.setAllDept(isAllPeople);
				// A null or empty title keeps the picker's default heading.
				if (null != selectContactTitle && !"".equals(selectContactTitle)) {
					builder.setHeadTitle(selectContactTitle);
				}
				if (null != selectedList) {
					builder.setSelectedPersons(selectedList);
				}

				// 18882 returns a list of users, 18881 a single user
				if (isMultiSelect) {
					builder.setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE);
					// Unlike the share branches, this one does not finish: the activity waits for
					// the picker's result.
					MXContactsActivity.startContactActivityForResult(this, builder.build(this), 18882);
				} else {
					builder.setMode(ContactsParams.CONTACT_SINGLE_CHOICE_MODE);
					MXContactsActivity.startContactActivityForResult(this, builder.build(this), 18881);
				}
				break;
			case 101:
				// Shares to a conversation. The link is forwarded with data type 4, the confirm
				// flag and the app name, and this activity finishes without waiting.
				ShareLink shareLink = (ShareLink) getIntent().getSerializableExtra("SHARE_LINK");
				Intent intent = new Intent(App2AppBlankActivity.this, ConversationSelecterActivity.class);
				intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
				intent.putExtra("app2app_data_type", 4);
				intent.putExtra("is_need_share_confirm", getIntent().getBooleanExtra("app2app_confirm_after_share", false));
				intent.putExtra("com.welbefen.intent.share.APP_NAME", appName);
				startActivity(intent);
				App2AppBlankActivity.this.finish();
				break;
			case 102:
				// Same link, app name, confirm flag and data type as type 101, but sent to the
				// circle's new-message screen instead of the conversation picker.
				ShareLink shareLinkSN = (ShareLink) getIntent().getSerializableExtra("SHARE_LINK");
				Intent intentSN = new Intent(App2AppBlankActivity.this, NewMessageShareGraphActivity.class);
				intentSN.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLinkSN);
				intentSN.putExtra("com.welbefen.intent.share.APP_NAME", appName);
				intentSN.putExtra("app2app_confirm_after_share", getIntent().getBooleanExtra("app2app_confirm_after_share", false));
				intentSN.putExtra("app2app_data_type", 4);
				startActivity(intentSN);
				App2AppBlankActivity.this.finish();
				break;
			case 103:
				// Opens the local address book picker; its result comes back under request code
				// 18884.
				Intent intentSA = new Intent(App2AppBlankActivity.this, LocalContactListActivity.class);
				intentSA.putExtra("callbackIndex", callbackIndex);
				intentSA.putExtra("page_title", getIntent().getStringExtra("mxinterface_select_address_title"));
				startActivityForResult(intentSA, 18884);
				break;
			case 104:
				// Plugin messages go to the conversation picker with data type 6, without the app
				// name or the confirm flag.
				MXChatPluginMessge pluginMessage = (MXChatPluginMessge) getIntent().getSerializableExtra("CUSTOM_MESSAGE");
				Intent intentPI = new Intent(App2AppBlankActivity.this, ConversationSelecterActivity.class);
				intentPI.putExtra("MXKIT_PLUGIN_MESSAGE", pluginMessage);
				intentPI.putExtra("app2app_data_type", 6);
				startActivity(intentPI);
				App2AppBlankActivity.this.finish();
				break;
			default:
				finish();
				break;
			}

		} catch (Exception e) {
			// This handler does not finish the activity.
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Without result data, no callback is fetched or called and the activity just
			// finishes.
			if (data == null) {
				finish();
				return;
			}
			switch (requestCode) {
			case 18881:
				ContactsResult contactResultSingle = (ContactsResult) data.getSerializableExtra("result_for_choice");
				List<WBPersonPO> selectedListSingle = contactResultSingle.getPersonResult();
				// An empty single selection skips the callback, but the break still reaches finish
				// below.
				if (selectedListSingle.isEmpty()) {
					break;
				}
				WBPersonPO personSingle = selectedListSingle.get(0);
				String callbackIndex = data.getStringExtra("callbackIndex");
				MXUser singleUser = new MXUser();
				singleUser.setId(personSingle.getId());
				singleUser.setEmail(personSingle.getEmail());
				singleUser.setName(personSingle.getName());
				singleUser.setLoginName(personSingle.getLogin_name());
				singleUser.setAvatarUrl(personSingle.getAvatar_url());
				singleUser.setDept_id(personSingle.getDept_id());
				singleUser.setDept_code(personSingle.getDept_code());
				singleUser.setDept_name(personSingle.getDept_name());
				singleUser.setMobile(personSingle.getCellvoice1());
				// The callback is fetched by key and called only if it is a UserCallback; a
				// callback of any other type gets no result.
				MXApiCallback callback = MXCallbackHost.getInstance().popCallback(callbackIndex);
				if (callback != null && callback instanceof UserCallback) {
					((UserCallback) callback).onResult(singleUser);
				}
				break;
			case 18882:
				ContactsResult contactResultMulti = (ContactsResult) data.getSerializableExtra("result_for_choice");
				List<WBPersonPO> selectedListMulti = contactResultMulti.getPersonResult();
				List<MXUser> userListMulti = new ArrayList<MXUser>();
				// Each picked WBPersonPO is copied field by field in order, with cellvoice1 used
				// as the mobile number; an empty selection still calls back with an empty list.
				for (int i = 0; i < selectedListMulti.size(); i++) {
					MXUser mxUser = new MXUser();
					mxUser.setId(selectedListMulti.get(i).getId());
					mxUser.setEmail(selectedListMulti.get(i).getEmail());
					mxUser.setName(selectedListMulti.get(i).getName());
					mxUser.setLoginName(selectedListMulti.get(i).getLogin_name());
					mxUser.setAvatarUrl(selectedListMulti.get(i).getAvatar_url());
					mxUser.setDept_id(selectedListMulti.get(i).getDept_id());
					mxUser.setDept_code(selectedListMulti.get(i).getDept_code());
					mxUser.setDept_name(selectedListMulti.get(i).getDept_name());
					mxUser.setMobile(selectedListMulti.get(i).getCellvoice1());
					userListMulti.add(mxUser);
				}
				String callbackIndexMT = data.getStringExtra("callbackIndex");
				MXApiCallback callbackMT = MXCallbackHost.getInstance().popCallback(callbackIndexMT);
				if (callbackMT != null && callbackMT instanceof UserCallback) {
					((UserCallback) callbackMT).onResult(userListMulti);
				}
				break;
			case 18884:
				// Only name and phone of each LocalContact are carried into the AddressContact.
				List<LocalContact> selectedContacts = (List<LocalContact>) data.getSerializableExtra("selected_local_contacts");

				List<AddressContact> contacts = new ArrayList<AddressContact>();
				for (int i = 0; i < selectedContacts.size(); i++) {
					AddressContact contact = new AddressContact();
					contact.setName(selectedContacts.get(i).getName());
					contact.setPhoneNumber(selectedContacts.get(i).getPhone());
					contacts.add(contact);
				}

				String callbackIndexAC = data.getStringExtra("callbackIndex");
				MXApiCallback callbackAC = MXCallbackHost.getInstance().popCallback(callbackIndexAC);
				if (callbackAC != null && callbackAC instanceof AddressContactsCallback) {
					((AddressContactsCallback) callbackAC).onResult(contacts);
				}

				break;
			// Unknown request codes still fall through to finish.
			default:
				break;
			}

			finish();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
