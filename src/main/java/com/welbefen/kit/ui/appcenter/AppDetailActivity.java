/*
 * Shows one app-store entry passed in the launching intent and adds it to the current identity's
 * apps when the operation button is pressed. onCreate reads the entry, then initScreen fills the
 * header. For an entry of type 0, initScreen fetches the child apps, lists them, and gathers their
 * app_ids into sBuilder and the entries into list. For any other type, list holds only the entry
 * and sBuilder holds its own app_id. On a successful add, the button's callback stores list or the
 * entry locally, notifies the add and install listeners, and records any "ocu" owner in the
 * response.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.Constants;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AppDetailActivity extends BaseActivity {

	private ImageButton titleLeftButton = null;
	private TextView titleName = null;
	private ProgressBar firstloading;
	private RelativeLayout toBeAdd_parent;
	private TextView toBeAdd_label;
	private LinearLayout toBeAdd_layoout;
	private AppInfo appInfo;
	/**
	 * Extra key for the serialized AppInfo; onCreate reads it without a null check, so every
	 * launching intent must carry it.
	 */
	public final static String INTENT_APPSTORE_APP = "INTENT_APPSTORE_APP";
	/**
	 * Code handed to setResult on finish; it stays 0 (RESULT_CANCELED) unless sendSuccessIntent
	 * sets RESULT_OK.
	 */
	private int resultCode = 0;
	private AppCenterService appCenterService = null;
	private UserAccount currentUserInfo = null;
	private ImageView avatar;
	private TextView function;
	private TextView app_name;
	private boolean bundled_install;
	private int type;
	/**
	 * Comma-separated app_ids posted by the operation button; filled by initScreen for a single
	 * entry or by fillToBeAddApps for children.
	 */
	private StringBuilder sBuilder = new StringBuilder();
	/**
	 * Entries written locally after a successful add: the children followed by the shown entry for
	 * type 0, or the shown entry alone otherwise.
	 */
	private ArrayList<AppInfo> list = new ArrayList<AppInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_activity_app_detail);
		appCenterService = new AppCenterService();
		appInfo = (AppInfo) getIntent().getSerializableExtra(INTENT_APPSTORE_APP);
		// Both values are copied once; initScreen branches on type.
		bundled_install = appInfo.isBundled_install();
		type = appInfo.getType();
		initView();
		initScreen();
	}

	private void initView() {
		titleName = (TextView) findViewById(R.id.title_name);
		app_name = (TextView) findViewById(R.id.app_name);
		titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
		avatar = (ImageView) findViewById(R.id.avatar);
		function = (TextView) findViewById(R.id.function);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishWithAnim();
			}
		});
		toBeAdd_parent = (RelativeLayout) findViewById(R.id.toBeAdd_parent);
		toBeAdd_label = (TextView) findViewById(R.id.toBeAdd_label);
		toBeAdd_layoout = (LinearLayout) findViewById(R.id.toBeAdd_layoout);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		Button operation_btn = (Button) findViewById(R.id.operation_btn);
		operation_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner stays up until the add request answers.
				firstloading.setVisibility(View.VISIBLE);
				ToastCallBack callback = new ToastCallBack(AppDetailActivity.this) {
					@Override
					public void success(Object responseObj) {
						UserAccount userAccount = CacheManager.getInstance().getUserAccount();
						// Without a current identity there is no user id for the owner records, so
						// nothing is stored.
						if(userAccount == null || (userAccount !=null && userAccount.getCurrentIdentity() == null)){
							return;
						}
						int userID = userAccount.getCurrentIdentity().getId();
						firstloading.setVisibility(View.GONE);
						// More than one entry means children were loaded, so all are written with
						// updateApps. For example, two children give [child1, child2, parent],
						// size 3. A single entry, or an empty list after a null child response,
						// falls back to inserting the shown entry alone.
						if (list.size() > 1) {
							DBStoreHelper.getInstance(mContext).updateApps(list);
						} else {
							DBStoreHelper.getInstance(mContext).insertApp(appInfo);
						}

						MXKit.getInstance().switchToMainScreen(AppDetailActivity.this);
						AppCenterManager.OnAppAddListener addListener = MXUIEngine.getInstance().getAppCenterManager().getOnAppAddListener();
						if (addListener != null) {
							addListener.onAdd(appInfo);
						}
						AppCenterController.OnAppInstallListener installListener = AppCenterController.getInstance().getOnAppInstallListener();
						if (installListener != null) {
							installListener.onInstall(appInfo);
						}

						// The response is either one object or an array of objects, and each is
						// checked for an "ocu" member; any other type is ignored.
						if (responseObj instanceof JSONObject) {
							JSONObject obj = (JSONObject) responseObj;
							handleOcuObject(obj, userID, mContext);
						} else if (responseObj instanceof JSONArray) {
							JSONArray result = (JSONArray) responseObj;
							for (int i = 0; i < result.size(); i++) {
								JSONObject obj = result.getJSONObject(i);
								handleOcuObject(obj, userID, mContext);
							}
						}
					}

					@Override
					public void failure(MXError error) {
						firstloading.setVisibility(View.GONE);
					}
				};
				// The account is read at click time, and its current identity must be set or this
				// line throws.
				currentUserInfo = CacheManager.getInstance().getUserAccount();
				// For type 0 the child list loads asynchronously, so a press before it arrives
				// posts whatever sBuilder holds so far.
				appCenterService.addAppToMine(sBuilder.toString(), currentUserInfo.getCurrentIdentity().getId(), callback);
			}

		});
	}

	/**
	 * Stores the owner described by an "ocu" member with role code 3, keyed to the current user.
	 * When "ocu_info" is present, it also caches that info under two CacheManager keys. Returns
	 * without writing when the object has no "ocu".
	 */
	private void handleOcuObject(JSONObject obj, int userID, Context context) {
		JSONObject ocuObj = (JSONObject) obj.get("ocu");
		if (ocuObj == null) {
			return;
		}
		ConversationOCUOwner ocu = new ConversationOCUOwner();
		ocu.setRole_code(3);
		int id = ocuObj.getIntValue("id");
		ocu.setPublic_person_id(id);
		ocu.setAvatar_url(ocuObj.getString("avatar_url"));
		ocu.setPerson_name(ocuObj.getString("name"));
		ocu.setCurrent_user_id(userID);
		JSONObject ocu_info = ocuObj.getJSONObject("ocu_info");
		if (ocu_info != null) {
			ConversationOcuInfo conversationOcuInfo = new ConversationOcuInfo();
			conversationOcuInfo.construct(ocu_info);
			// Links the info to the owner's public_person_id, so the cached info and the stored
			// owner share one id.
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

	private void initScreen() {
		titleName.setText(appInfo.getName());
		app_name.setText(appInfo.getName());
		ImageLoader.getInstance().displayImage(appInfo.getAvatar_url(), avatar, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
		function.setText(appInfo.getDescription());
		// Type 0 entries need their children fetched before an add; other types are added on their
		// own.
		if (type == 0) {
			firstloading.setVisibility(View.VISIBLE);
			ToastCallBack childAppsCallback = new ToastCallBack(this) {

				@Override
				public void success(Object responseObj) {
					super.success(responseObj);
					firstloading.setVisibility(View.GONE);
					// A null result hides the child section and leaves sBuilder and list empty.
					if (responseObj == null) {
						toBeAdd_parent.setVisibility(View.GONE);
						return;
					} else {
						toBeAdd_parent.setVisibility(View.VISIBLE);
					}
					ArrayList<AppInfo> appList = (ArrayList<AppInfo>) responseObj;
					// Children enter list first; fillToBeAddApps then appends the shown entry, so
					// the parent ends last.
					list.addAll(appList);
					fillToBeAddApps(appList);
				}

				@Override
				public void failure(MXError error) {
					super.failure(error);
					firstloading.setVisibility(View.GONE);
				}
			};
			// Children are requested by the current identity's id and the entry's oid.
			appCenterService.loadCategoryApps(this, CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId(), appInfo.getOid(), childAppsCallback);
		} else {
			list.add(appInfo);
			sBuilder.append(appInfo.getApp_id());
			toBeAdd_parent.setVisibility(View.GONE);
		}

	}

	/**
	 * Rebuilds the child rows and, in the same pass, appends each child's app_id to sBuilder, with
	 * commas between ids and none after the last. For example, children "a", "b", "c" give
	 * "a,b,c". The children's oids become the entry's apps list as strings before the entry is
	 * appended to list.
	 */
	private void fillToBeAddApps(ArrayList<AppInfo> appList) {
		toBeAdd_layoout.removeAllViews();
		ArrayList<String> apps = new ArrayList<String>();
		for (int i = 0; i < appList.size(); i++) {
			apps.add(String.valueOf(appList.get(i).getOid()));
			View view = View.inflate(this, R.layout.mx_to_be_add_item, null);
			ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
			TextView app_name = (TextView) view.findViewById(R.id.app_name);
			TextView app_size = (TextView) view.findViewById(R.id.app_size);
			View mx_to_be_add_app_item_divider = view.findViewById(R.id.mx_to_be_add_app_item_divider);
			ImageLoader.getInstance().displayImage(appList.get(i).getAvatar_url(), avatar, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
			app_name.setText(appList.get(i).getName());
			sBuilder.append(appList.get(i).getApp_id());
			// The last row hides its divider and gets no trailing comma.
			if (i == appList.size() - 1) {
				mx_to_be_add_app_item_divider.setVisibility(View.GONE);
			} else {
				sBuilder.append(",");
			}
			toBeAdd_layoout.addView(view);
		}
		appInfo.setApps(apps);
		list.add(appInfo);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes like the title button so the result code is still set; returning true
		// consumes the key.
		case KeyEvent.KEYCODE_BACK:
			finishWithAnim();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void sendSuccessIntent() {
		resultCode = RESULT_OK;
		finishWithAnim();
	}

	public void finishWithAnim() {
		// setResult must come before finish for the caller to receive the code.
		setResult(resultCode);
		finish();
	}

}
