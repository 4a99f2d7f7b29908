/*
 * Lists the apps the current identity has not installed, lets the user tick several, and adds them
 * in one request. loadData fetches the apps, and prepareViewData builds an adapter whose checkbox
 * callback shows or hides the confirm button. Confirm runs addApps, which builds the id string and
 * queues type-0 apps in allNeedUpdateDBApps. parseAddResponseObj then merges the server's app
 * records into that queue, stores owner records, hands the queue to AppCenterController, and
 * switches to the main screen. Tapping a row opens AppDetailActivity, and a RESULT_OK from it
 * finishes this screen with RESULT_OK too.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;

import java.util.ArrayList;
import java.util.List;

public class AppsAddActivity extends BaseActivity {

	private ListView listView = null;
	private ImageButton leftbutton = null;
	private TextView system_titleName = null;
	private Button rightButton;
	private ImageView nodata = null;
	private ProgressBar loading = null;
	private UserAccount currentUserInfo = null;
	/**
	 * Apps backing the list rows; cleared and refilled on each load, and a tapped row's position
	 * indexes into it.
	 */
	List<AppInfo> appList = new ArrayList<AppInfo>();
	private AppsAddAdapter adapter = null;
	private AppCenterService appCenterService = null;
	/**
	 * 0 (RESULT_CANCELED) until sendSuccessIntent sets RESULT_OK.
	 */
	private int resultCode = 0;
	/**
	 * Request code for the detail screen; onActivityResult reacts only to this one.
	 */
	private final static int REQUEST_APP_DETAIL = 1003;
	/**
	 * Apps to write locally after an add, filled by addApps and handleAppsObject. Nothing here
	 * clears it, so it keeps entries from earlier confirms in the same activity.
	 */
	private List<AppInfo> allNeedUpdateDBApps = new ArrayList<AppInfo>();
	/**
	 * Called by adapter rows with true when no app is ticked; it drives refreshAddBtn.
	 */
	public interface OnCheckBoxClickListener {
		public void onCheckBoxClick(boolean noneSelected);
	}

	private OnCheckBoxClickListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		appCenterService = new AppCenterService();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looks up the tapped row in appList, the list the adapter was built on.
				AppInfo app = appList.get(position);
				enterAppDetail(app);
			}
		});
		loadData();
	}

	private void initView() {
		setContentView(R.layout.mx_contact_search_star);

		nodata = (ImageView) findViewById(R.id.nodata);
		loading = (ProgressBar) findViewById(R.id.firstloading);
		listView = (ListView) findViewById(R.id.contact_list);
		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		rightButton = (Button) findViewById(R.id.title_right_save_button);
		leftbutton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.mx_app_add_confirm);
		leftbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(resultCode);
				finish();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A confirm before the first successful load has no adapter, so nothing is sent.
				if (adapter == null) {
					return;
				}
				List<AppInfo> selectedApps = adapter.getSelectedApps();
				addApps(selectedApps);
			}
		});
		system_titleName = (TextView) findViewById(R.id.title_name);
		system_titleName.setText(R.string.mx_str_tittle_add_app);
		// Runs after the button was made visible above, so the confirm button starts hidden until
		// an app is ticked.
		refreshAddBtn(true);
		listener = new OnCheckBoxClickListener() {
			@Override
			public void onCheckBoxClick(boolean noneSelected) {
				refreshAddBtn(noneSelected);
			}
		};
	}

	private void enterAppDetail(AppInfo app) {
		Intent intent = new Intent(AppsAddActivity.this, AppDetailActivity.class);
		intent.putExtra(AppDetailActivity.INTENT_APPSTORE_APP, app);
		startActivityForResult(intent, REQUEST_APP_DETAIL);
	}

	private void loadData() {
		appList.clear();
		// This account is reused by addApps for the identity id, so it must have a current
		// identity.
		currentUserInfo = CacheManager.getInstance().getUserAccount();
		ToastCallBack callback = new ToastCallBack(AppsAddActivity.this) {

			@Override
			public void success(Object responseObj) {
				loading.setVisibility(View.GONE);
				// On a null result the list stays empty, because it was cleared above, and the
				// empty marker is shown.
				if (responseObj == null) {
					nodata.setVisibility(View.VISIBLE);
					return;
				}
				// The local list shadows the field, so the field is refilled through
				// AppsAddActivity.this.
				ArrayList<AppInfo> appList = (ArrayList<AppInfo>) responseObj;
				AppsAddActivity.this.appList.clear();
				AppsAddActivity.this.appList.addAll(appList);
				if (AppsAddActivity.this.appList.isEmpty()) {
					nodata.setVisibility(View.VISIBLE);
				} else {
					nodata.setVisibility(View.GONE);
				}
				// A fresh adapter is built on every successful load.
				prepareViewData();
			}

			@Override
			public void failure(MXError error) {
				UiHelper.showToast(context, String.valueOf(error.getMessage()), Toast.LENGTH_SHORT);
				loading.setVisibility(View.GONE);

			}
		};
		AppCenterController.getInstance().loadAppsFromServer(MXInterface.APPSTORE_APPS_NOT_INSTALLED, currentUserInfo.getCurrentIdentity().getId(), -1, callback);
	}

	private void prepareViewData() {
		adapter = new AppsAddAdapter(AppsAddActivity.this, appList);
		adapter.setListener(listener);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(resultCode);
			finish();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void sendSuccessIntent() {
		resultCode = RESULT_OK;
		setResult(resultCode);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful detail screen closes this one; a cancelled one leaves the list open.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_APP_DETAIL:
			sendSuccessIntent();
			break;

		default:
			break;
		}

	}

	/**
	 * Appends each selected id followed by a comma, so "a" and "b" give "a,b,". Type-0 apps are
	 * queued for the local write. If the database already holds that app_id for the user, its
	 * stored child ids are merged in without duplicates; for example, stored [1,2] and selected
	 * [2,3] give [2,3,1]. Other types are queued only when the server returns their record.
	 */
	private void addApps(List<AppInfo> selectedApps) {
		StringBuffer selectedIDs = new StringBuffer();
		for (AppInfo app : selectedApps) {
			selectedIDs.append(app.getApp_id());
			selectedIDs.append(",");
			if (app.getType() == 0) {
				AppInfo appInfo = DBStoreHelper.getInstance(this).getAppByAppId(app.getCurrent_user_id(), app.getApp_id());
				if (appInfo == null) {
					allNeedUpdateDBApps.add(app);
					continue;
				}
				if (appInfo.getApps() != null && !appInfo.getApps().isEmpty()) {
					for (String child : appInfo.getApps()) {
						// The selected app's own apps list must be non-null for this merge.
						if (!app.getApps().contains(child)) {
							app.getApps().add(child);
						}
					}
				}
				allNeedUpdateDBApps.add(app);
			}
		}
		ToastCallBack callback = new ToastCallBack(this) {
			@Override
			public void success(Object responseObj) {
				super.success(responseObj);
				// Only a successful add reaches parsing; a failure gets only the base callback's
				// handling.
				parseAddResponseObj(responseObj);
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
			}
		};
		appCenterService.addAppToMine(selectedIDs.toString(), currentUserInfo.getCurrentIdentity().getId(), callback);
	}

	private void parseAddResponseObj(Object responseObj) {
		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		// Without a current identity nothing is stored and the screen stays open.
		if (userAccount == null || (userAccount != null && userAccount.getCurrentIdentity() == null)) {
			return;
		}
		int userID = userAccount.getCurrentIdentity().getId();
		// Each returned object is handled for its "app" member first and then for its "ocu"
		// member.
		if (responseObj instanceof JSONObject) {
			JSONObject obj = (JSONObject) responseObj;
			handleAppsObject(obj, userID);
			handleOcuObject(obj, userID, AppsAddActivity.this);
		} else if (responseObj instanceof JSONArray) {
			JSONArray result = (JSONArray) responseObj;
			for (int i = 0; i < result.size(); i++) {
				JSONObject obj = result.getJSONObject(i);
				handleAppsObject(obj, userID);
				handleOcuObject(obj, userID, AppsAddActivity.this);
			}
		}
		// The queue is handed over only after every returned record has been merged, and then the
		// screen switches.
		AppCenterController.getInstance().updateAppList(AppsAddActivity.this, allNeedUpdateDBApps);
		MXKit.getInstance().switchToMainScreen(AppsAddActivity.this);
	}

	private void handleAppsObject(JSONObject obj, int userID) {
		// fastjson's getIntValue gives 0 for a missing "status", so only an explicit negative
		// value skips the record.
		int status = obj.getIntValue("status");
		if (status < 0) {
			return;
		}
		JSONObject appObj = (JSONObject) obj.get("app");
		if (appObj != null) {
			// The record is rebuilt from the response fields only, so it carries no child apps
			// list.
			AppInfo app = new AppInfo();
			app.setDescription(appObj.getString("description"));
			app.setApp_id(appObj.getString("app_id"));
			app.setType(appObj.getIntValue("type"));
			app.setOid(appObj.getIntValue("id"));
			app.setAvatar_url(appObj.getString("avatar_url"));
			app.setName(appObj.getString("name"));
			app.setNetwork_id(appObj.getIntValue("network_id"));
			app.setAndroid_launcher(appObj.getString("android_launcher"));
			app.setIs_default_install(appObj.getBooleanValue("is_default_install"));
			app.setPackage_name(appObj.getString("package_name"));
			app.setUpgrade_info_url(appObj.getString("upgrade_info_url"));
			app.setUrl(appObj.getString("url"));
			app.setVersion(appObj.getString("version"));
			app.setVersion_code(appObj.getIntValue("version_code"));
			app.setShow_in_flipper(appObj.getIntValue("show_in_flipper"));
			app.setFlipper_avatar_url(appObj.getString("flipper_avatar_url"));
			app.setCurrent_user_id(userID);
			List<String> categories = new ArrayList<String>();
			JSONArray categoriesArray = appObj.getJSONArray("categories");
			if (categoriesArray != null) {
				for (int j = 0; j < categoriesArray.size(); j++) {
					categories.add(categoriesArray.getString(j));
				}
			}
			app.setCategories(categories);
			// A record with a matching app_id replaces the queued one and moves to the end. For
			// example, queue [X, Y] with a new X' becomes [Y, X'].
			int index = containApp(allNeedUpdateDBApps, app);
			if (index == -1) {
				allNeedUpdateDBApps.add(app);
			} else {
				allNeedUpdateDBApps.remove(index);
				allNeedUpdateDBApps.add(app);
			}
			// The add listener is told about each app parsed from the response.
			AppCenterManager.OnAppAddListener addListener = MXUIEngine.getInstance().getAppCenterManager().getOnAppAddListener();
			if (addListener != null) {
				addListener.onAdd(app);
			}
		}
	}

	/**
	 * Stores the owner described by an "ocu" member with role code 3. When "ocu_info" is present,
	 * it caches that info under two CacheManager keys, linked by the owner's public_person_id.
	 */
	private void handleOcuObject(JSONObject obj, int userID, Context context) {
		JSONObject ocuObj = (JSONObject) obj.get("ocu");
		if (ocuObj == null) {
			return;
		}
		ConversationOCUOwner ocu = new ConversationOCUOwner();
		ocu.setRole_code(3);
		int ocuid = ocuObj.getIntValue("id");
		ocu.setPublic_person_id(ocuid);
		ocu.setAvatar_url(ocuObj.getString("avatar_url"));
		ocu.setPerson_name(ocuObj.getString("name"));
		ocu.setCurrent_user_id(userID);
		JSONObject ocu_info = ocuObj.getJSONObject("ocu_info");
		if (ocu_info != null) {
			ConversationOcuInfo conversationOcuInfo = new ConversationOcuInfo();
			conversationOcuInfo.construct(ocu_info);
			conversationOcuInfo.setOcuUserID(ocu.getPublic_person_id());
			ocu.setOcuID(String.valueOf(conversationOcuInfo.getId()));
			ocu.setOcuType(String.valueOf(conversationOcuInfo.getOcu_type()));
			CacheManager.getInstance().saveOcuInfo(conversationOcuInfo, userID);
			CacheManager.getInstance().saveOcuInfoByOcuId(conversationOcuInfo, userID);
		}
		if (ocu != null) {
			DBStoreHelper.getInstance(context).insertOcuOwner(ocu);
		}
	}

	/**
	 * Linear search by app_id; TextUtils.equals also treats two null ids as equal. Returns -1 when
	 * no entry matches.
	 */
	private int containApp(List<AppInfo> allNeedUpdateDBApps, AppInfo app) {
		for (int i = 0; i < allNeedUpdateDBApps.size(); i++) {
			AppInfo appInfo = allNeedUpdateDBApps.get(i);
			if (TextUtils.equals(appInfo.getApp_id(), app.getApp_id())) {
				return i;
			}
		}
		return -1;
	}

	private void refreshAddBtn(boolean noneSelected) {
		// With nothing ticked the confirm button is greyed and hidden; otherwise it is shown in
		// white.
		if (noneSelected) {
			rightButton.setTextColor(getResources().getColor(R.color.mx_app_add_confirm_disable));
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setTextColor(getResources().getColor(R.color.mx_white));
			rightButton.setVisibility(View.VISIBLE);
		}
	}
}
