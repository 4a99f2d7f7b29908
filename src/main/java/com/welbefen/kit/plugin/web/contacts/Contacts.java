/*
 * Lets the web page open the native contact picker in single or multi-select mode, or open a
 * public account's detail screen. execute builds a listener bound to the current callbackContext.
 * selectUser then launches the picker for a result with request code 18882 for multi-select or
 * 18881 for single. onActivityResult reads the ContactsResult from the returned intent, turns
 * people and departments into JSON objects and hands them to that listener, which answers the
 * page. Because the listener is replaced on every execute call, a picker result goes to the
 * callback of the most recent call, whatever its action.
 */
package com.welbefen.kit.plugin.web.contacts;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.welbefen.kit.StringUtils;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.welbefen.kit.ui.web.WebManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.engine.mx.MXCordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contacts extends MXCordovaPlugin {

	/**
	 * Null until the first execute call; onActivityResult skips the callback while it is null.
	 */
	private WebManager.OnUserSelectListener onUserSelectListener;

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		// Rebuilt before the action is checked, so calls with an empty or unknown action also
		// replace it.
		onUserSelectListener = new WebManager.OnUserSelectListener() {
			// The String overloads do nothing; only the JSONObject forms, which onActivityResult
			// uses, answer the page.
			@Override
			public void onMutiSelect(String result) {
			}

			@Override
			public void onMutiSelect(JSONObject result) {
				callbackContext.success(result);
			}

			@Override
			public void onSingleSelect(String result) {
			}

			@Override
			public void onSingleSelect(JSONObject result) {
				callbackContext.success(result);
			}
		};

		if (TextUtils.isEmpty(action)) {
			return false;
		}
		// Arguments: [0] whether departments may be picked (required, else JSONException), [1] an
		// optional array of department IDs joined with commas, [2] whether personal contacts are
		// offered (false when absent), [3] whether the user may pick themself.
		if (action.equals("selectUsers")) {
			boolean deptSelectAble = args.getBoolean(0);
			JSONArray customDeptIDsArray = args.optJSONArray(1);
			boolean customGroupEnable = args.optBoolean(2);
			String customDeptIDs = "";
			if (customDeptIDsArray != null) {
				customDeptIDs = StringUtils.joinJsonArray(customDeptIDsArray, ",");
			}
			// Defaults to true; when args[3] is missing or not a boolean, getBoolean throws, the
			// exception is swallowed and true is kept.
			boolean selfEnable = true;
			try {
				selfEnable = args.getBoolean(3);
			} catch (Exception e) {
			}

			selectUser(this.cordova.getActivity(), true, deptSelectAble,
					customGroupEnable, customDeptIDs, selfEnable);
			// Nothing is sent to the page yet; the answer comes only from onActivityResult.
			return true;
		} else if (action.equals("selectUser")) {
			boolean deptSelectAble = args.getBoolean(0);
			JSONArray customDeptIDsArray = args.optJSONArray(1);
			boolean customGroupEnable = args.optBoolean(2);
			String customDeptIDs = "";
			if (customDeptIDsArray != null) {
				customDeptIDs = StringUtils.joinJsonArray(customDeptIDsArray, ",");
			}
			boolean selfEnable = true;
			try {
				selfEnable = args.getBoolean(3);
			} catch (Exception e) {

			}

			selectUser(this.cordova.getActivity(), false, deptSelectAble,
					customGroupEnable, customDeptIDs, selfEnable);
			return true;
		} else if (action.equals("showOCU")) {
			// Opens the public account detail screen for the given id; the page gets no callback
			// for this action.
			String ocuId = args.getString(0);

			Intent intent = new Intent(this.cordova.getActivity().getBaseContext(),
					ContactDetailPublicActivity.class);
			intent.putExtra("public_ocu_id", ocuId);
			intent.putExtra("conversation_back", true);
			this.cordova.getActivity().startActivity(intent);
			return true;
		}

		return false;
	}

	/**
	 * Turns the page's options into ContactsParams and starts the picker; the request code chosen
	 * here is what onActivityResult switches on.
	 */
	private void selectUser(Activity activity, boolean multiSelect,
			boolean deptSelectAble, boolean groupSelectAble, String ids, boolean selfEnable) {

		ContactsParams.Builder builder = new ContactsParams.Builder();

		// A non-empty ID list limits the picker to those departments, starts at the custom start
		// dept and turns IM permission checks off. Personal contacts are added only when
		// groupSelectAble is true. With no IDs the default start dept is used and IM permission is
		// checked.
		if (!TextUtils.isEmpty(ids)) {
			builder.setCustomDept(true);
			builder.setCustomDeptIDs(ids);
			if (groupSelectAble) {
				builder.setCustomPersonalContactEnable(groupSelectAble);
			}
			builder.setStartDeptID(ContactsParams.CUSTOM_START_DEPT_ID);
			builder.setJudgeImPermission(false);
		} else {
			builder.setJudgeImPermission(true);
			builder.setStartDeptID(ContactsParams.DEFLAUT_START_DEPT_ID);
		}
		builder.setAllowSelectSelf(selfEnable);
		builder.setDeptSelectAble(deptSelectAble);
		if (multiSelect) {
			builder.setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE);
			MXContactsActivity.cordovaStartContactActivityForResult(this, activity,this.cordova, builder.build(this.cordova.getActivity()),
					18882);
		} else {
			builder.setMode(ContactsParams.CONTACT_SINGLE_CHOICE_MODE);
			MXContactsActivity.cordovaStartContactActivityForResult(this, activity, this.cordova,builder.build(this.cordova.getActivity()),
					18881);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A result with no intent gets no answer to the page at all.
		if (intent == null) {
			return;
		}

		// A JSONException while building the result is only logged, and the page is then never
		// answered.
		try {

			JSONObject result = null;

			switch (requestCode) {

				// multi select
				case 18882: {
					// People go first, each tagged type user, then departments tagged type
					// department, all in one data array. An empty selection still succeeds, with
					// an empty array.
					ContactsResult contactsResult = (ContactsResult) intent
							.getSerializableExtra("result_for_choice");

					List<WBPersonPO> persons = contactsResult.getPersonResult();

					List<ContactDepartment> departments = contactsResult.getDepartmentResult();

					JSONArray data = new JSONArray();

					if (persons != null) {
						for (int i = 0; i < persons.size(); i++) {

							WBPersonPO person = persons.get(i);

							JSONObject namevaluePair = new JSONObject();

							namevaluePair.put("id", person.getId());

							namevaluePair.put("email", person.getEmail());

							namevaluePair.put("name", person.getName());

							namevaluePair.put("login_name", person.getLogin_name());

							namevaluePair.put("avatar_url", person.getAvatar_url());

							namevaluePair.put("dept_id", person.getDept_id());

							namevaluePair.put("dept_code", person.getDept_code());

							namevaluePair.put("dept_name", person.getDept_name());

							namevaluePair.put("type", "user");

							data.put(namevaluePair);

						}

					}

					if (departments != null) {
						for (ContactDepartment department : departments) {

							JSONObject namevaluePair = new JSONObject();

							namevaluePair.put("id", department.getId());

							namevaluePair.put("full_name", department.getFull_name());

							namevaluePair.put("short_name", department.getShort_name());

							namevaluePair.put("dept_id", department.getDept_id());

							namevaluePair.put("dept_code", department.getDept_code());

							namevaluePair.put("parent_dept_code",
									department.getParent_dept_code());

							namevaluePair.put("parent_dept_id", department.getParentDeptID());

							namevaluePair.put("type", "department");

							data.put(namevaluePair);

						}
					}

					// The success wrapper comes from generateCallBackResult(true, null), and the
					// array is attached to it under data.
					result = generateCallBackResult(true, null);

					result.put("data", data);


					if (onUserSelectListener != null) {
						onUserSelectListener.onMutiSelect(result);
					}

					break;

				}

				// single select
				case 18881: {
					ContactsResult singleResult = (ContactsResult) intent
							.getSerializableExtra("result_for_choice");
					List<WBPersonPO> persons = singleResult.getPersonResult();
					List<ContactDepartment> departments = singleResult.getDepartmentResult();
					WBPersonPO person = null;
					ContactDepartment department = null;

					// A callback fires only when exactly one list is non-empty. If both have
					// entries, or none, nothing is picked.
					if (persons.isEmpty() && !departments.isEmpty()) {
						department = departments.get(0);
					}
					if (departments.isEmpty() && !persons.isEmpty()) {
						person = persons.get(0);
					}

					JSONObject namevaluePair = new JSONObject();

					result = generateCallBackResult(true, null);

					// A person's object here carries no type key, unlike a department's and unlike
					// the multi-select entries.
					if (person != null) {

						namevaluePair.put("id", person.getId());

						namevaluePair.put("email", person.getEmail());

						namevaluePair.put("name", person.getName());

						namevaluePair.put("login_name", person.getLogin_name());

						namevaluePair.put("avatar_url", person.getAvatar_url());

						namevaluePair.put("dept_id", person.getDept_id());

						namevaluePair.put("dept_code", person.getDept_code());

						namevaluePair.put("dept_name", person.getDept_name());

						result.put("data", namevaluePair);

						if (onUserSelectListener != null) {
							onUserSelectListener.onSingleSelect(result);
						}

					} else if (department != null) {

						JSONObject departmentNamevaluePair = new JSONObject();

						departmentNamevaluePair.put("id", department.getId());

						departmentNamevaluePair.put("full_name",
								department.getFull_name());

						departmentNamevaluePair.put("short_name",
								department.getShort_name());

						departmentNamevaluePair.put("dept_id",
								department.getDept_id());

						departmentNamevaluePair.put("dept_code",
								department.getDept_code());

						departmentNamevaluePair.put("parent_dept_code",
								department.getParent_dept_code());

						departmentNamevaluePair.put("parent_dept_id",
								department.getParentDeptID());

						departmentNamevaluePair.put("type", "department");

						result.put("data", departmentNamevaluePair);

						if (onUserSelectListener != null) {
							onUserSelectListener.onSingleSelect(result);
						}

					}

					break;

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public Object onMessage(String id, Object data) {
		// Ignores every message routed to this plugin and returns null for each one.
		return null;
	}
}
