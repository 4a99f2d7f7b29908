/*
 * Talks to the app-store server for upgrade checks, app lists, category lists, banners, adding and
 * removing apps, sso tokens and usage reports. Each method fills an ApiRequest with method,
 * interface and parameters. It wraps a ViewCallback whose success parses the fastjson result into
 * beans, attaches the caller's ToastCallBack and runs the request on a new RequestExecutor, so
 * results arrive asynchronously through mCallBack. loadCurrentNetworkApps builds on loadApps and
 * the local database to reconcile the stored app list with the server's, then broadcasts a
 * refresh.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.OcuImageInfo;
import com.welbefen.kit.internal.common.bean.appstore.OcuImgItemInfo;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.LOG;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppCenterService {

	/**
	 * Asks the server for the latest version of appId, sending the local versionCode as a query
	 * parameter.
	 */
	public void checkAppUpgrade(String appId, final int versionCode, ToastCallBack viewCallback) {
		ApiRequest request = new ApiRequest();
		request.setHeaders(null);
		request.setMethod(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("version_code", String.valueOf(versionCode)));
		request.setParams(params);
		request.setInterface(MXInterface.COMMON_SERVER_REQUEST.insertParam(appId));

		// Success always delivers an AppUpgradeInfo, but it is filled in only when the server's
		// version code is higher. With local 5 and server 7 it carries needUpgrade and the new
		// details; with server 5 or a null result the caller gets an empty info.
		ViewCallback callBack = new ViewCallback() {

			@Override
			public void success(Object obj) {
				AppUpgradeInfo appUpgradInfo = new AppUpgradeInfo();
				if (obj != null) {
					JSONObject result = (JSONObject) obj;
					int resultVerCode = result.getIntValue("version_code");
					if (resultVerCode > versionCode) {
						appUpgradInfo.setNeedUpgrade(true);
						appUpgradInfo.setApp_name(result.getString("app_name"));
						appUpgradInfo.setUpdateTime(DateUtils.formatDateString(result.getString("created_at"), "yyyy-M-d"));
						appUpgradInfo.setSize(result.getLongValue("size"));
						appUpgradInfo.setFingerprint(result.getString("fingerprint"));
						appUpgradInfo.setVersion(result.getString("version"));
						appUpgradInfo.setVersion_code(resultVerCode);
						appUpgradInfo.setDescription(result.getString("description"));
						appUpgradInfo.setUpgrade_url(result.getString("upgrade_url"));
						appUpgradInfo.setApp_id(result.getString("app_id"));
						appUpgradInfo.setMandatoryUpgrade(result.getBooleanValue("mandatory_upgrade"));

						// Smart upgrade is offered only when smart_url is present and non-empty;
						// otherwise the smart fields stay unset.
						if (result.getString("smart_url") != null && !"".equals(result.getString("smart_url"))) {
							appUpgradInfo.setSmart_url(result.getString("smart_url"));
							appUpgradInfo.setSmart_size(result.getLongValue("smart_size"));
							appUpgradInfo.setSmartUpgrade(true);
						}

					}
				}
				// Runs on both branches, so the caller must check needUpgrade rather than test for
				// null.
				mCallBack.success(appUpgradInfo);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}

		};
		callBack.setViewCallBack(viewCallback);
		new RequestExecutor(callBack).execute(request);
	}

	/**
	 * Loads apps from the given interface. An appType of -1 means no network id is set on the
	 * request, and any other value is sent as the network id. Categories are requested through
	 * include_category=true.
	 */
	public void loadApps(MXInterface localInterface, final int currentUserId, final int appType, ToastCallBack viewCallback) {

		ApiRequest request = new ApiRequest();
		request.setHeaders(null);
		request.setMethod(MXMethod.GET);
		request.setInterface(localInterface);
		if (appType != -1) {
			request.setNetworkId(appType);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("include_category", String.valueOf(true)));
		request.setParams(params);

		ViewCallback callBack = new ViewCallback() {

			@Override
			public void success(Object obj) {
				JSONArray result = (JSONArray) obj;
				// A null result is passed on as null, while an empty array gives an empty list, so
				// callers see the two cases differently.
				if (result == null) {
					mCallBack.success(null);
					return;
				}
				List<AppInfo> appResult = new ArrayList<AppInfo>();
				if (result == null || result.size() == 0) {
					mCallBack.success(appResult);
				} else {
					// Each element is cast to JSONObject, so the array must hold only objects.
					Iterator<Object> it = result.iterator();
					while (it.hasNext()) {
						JSONObject app = (JSONObject) it.next();
						AppInfo appim = new AppInfo();

						// Type 0 entries carry bundled_install and the app ids listed under apps;
						// every other type carries launch, install, version and category fields.
						int appTypeInt = app.getIntValue("type");

						appim.setType(app.getIntValue("type"));
						appim.setApp_id(app.getString("app_id"));
						appim.setOid(app.getIntValue("id"));
						appim.setName(app.getString("name"));
						appim.setDescription(app.getString("description"));
						appim.setNetwork_id(app.getIntValue("network_id"));
						appim.setAvatar_url(app.getString("avatar_url"));

						appim.setCurrent_user_id(currentUserId);
						appim.setApp_order(app.getIntValue("display_order"));
						if (appTypeInt == 0) {
							appim.setBundled_install(app.getBooleanValue("bundled_install"));
							List<String> innerApps = new ArrayList<String>();
							// The apps array is read without a null check, so type 0 entries are
							// expected to include it.
							JSONArray array = app.getJSONArray("apps");
							for (int i = 0; i < array.size(); i++) {
								innerApps.add(array.getString(i));
							}
							appim.setApps(innerApps);
						} else {
							appim.setAndroid_launcher(app.getString("android_launcher"));
							appim.setIs_default_install(app.getBooleanValue("is_default_install"));
							appim.setPackage_name(app.getString("package_name"));
							appim.setUpgrade_info_url(app.getString("upgrade_info_url"));
							appim.setUrl(app.getString("url"));
							appim.setCurrent_user_id(currentUserId);
							appim.setVersion(app.getString("version"));
							appim.setVersion_code(app.getIntValue("version_code"));
							appim.setShow_in_flipper(app.getIntValue("show_in_flipper"));
							appim.setFlipper_avatar_url(app.getString("flipper_avatar_url"));

							List<String> categories = new ArrayList<String>();
							JSONArray cateArray = app.getJSONArray("categories");
							// Categories are set only when the array is present; otherwise the
							// bean keeps its default.
							if (cateArray != null) {
								for (int i = 0; i < cateArray.size(); i++) {
									categories.add(cateArray.getString(i));
								}
								appim.setCategories(categories);
							}
						}
						appResult.add(appim);
					}

					mCallBack.success(appResult);
				}
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}

		};
		callBack.setViewCallBack(viewCallback);
		new RequestExecutor(callBack).execute(request);
	}

	/**
	 * Reads the stored apps of currentUserId from the local database, with no network call.
	 */
	public List<AppInfo> loadAppList(Context context, int currentUserId) {
		return DBStoreHelper.getInstance(context).getApps(currentUserId);
	}

	/**
	 * Posts appId to the add-to-mine endpoint; the server's result, null or not, goes to mCallBack
	 * unchanged.
	 */
	public void addAppToMine(String appId, final int position, ToastCallBack viewCallback) {
		ApiRequest request = new ApiRequest();
		request.setHeaders(null);
		request.setUploadFiles(null);
		request.setMethod(MXMethod.POST);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("app_id", appId));
		request.setParams(params);
		request.setInterface(MXInterface.APPSTORE_APPS_MINE_ADD);

		ViewCallback callBack = new ViewCallback() {

			@Override
			public void success(Object obj) {
				if (obj != null) {
					mCallBack.success(obj);
				} else {
					mCallBack.success(obj);
				}
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}

		};
		callBack.setViewCallBack(viewCallback);
		new RequestExecutor(callBack).execute(request);
	}

	/**
	 * Sends a DELETE with appId inserted into the endpoint path and forwards the result unchanged.
	 */
	public void removeAppFromMine(String appId, ToastCallBack viewCallback) {
		ApiRequest request = new ApiRequest();
		request.setMethod(MXMethod.DELETE);
		request.setParams(null);
		request.setInterface(MXInterface.APPSTORE_APPS_MINE_DELETE.insertParam(appId));
		request.setHeaders(null);
		request.setUploadFiles(null);

		ViewCallback callBack = new ViewCallback() {

			@Override
			public void success(Object obj) {
				mCallBack.success(obj);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};
		callBack.setViewCallBack(viewCallback);
		new RequestExecutor(callBack).execute(request);
	}

	/**
	 * Reads the stored list first, before the request starts, then loads the user's apps from the
	 * server and reconciles the two on success. A null server result is simply forwarded to
	 * callback.
	 */
	public void loadCurrentNetworkApps(final Context appContext, final int userId, final int appType, final ToastCallBack callback) {
		final List<AppInfo> myApps = this.loadAppList(appContext, userId);
		ToastCallBack callBack = new ToastCallBack(appContext) {

			@Override
			public void success(Object obj) {
				if (obj == null) {
					if (callback != null) {
						callback.success(obj);
					}
					return;
				}
				// loadApps hands over an ArrayList, so this cast holds.
				List<AppInfo> appsFromTP = (ArrayList<AppInfo>) obj;
				List<AppInfo> needUpgradeApps = new ArrayList<AppInfo>();

				// Each server app removes its first local match by app_id from myApps, so what
				// remains are stored apps the server no longer lists. With stored A, B, C and
				// server B, D, updateAppList gets B and D, and A and C are deleted.
				for (int i = 0; i < appsFromTP.size(); i++) {
					AppInfo newApp = appsFromTP.get(i);
					String appId = newApp.getApp_id();
					if (myApps != null && !myApps.isEmpty()) {
						for (int k = 0; k < myApps.size(); k++) {
							AppInfo oldApp = myApps.get(k);
							if (oldApp.getApp_id() != null && !"".equals(oldApp.getApp_id()) && oldApp.getApp_id().equals(appId)) {
								// Breaking right after the removal keeps the index loop over
								// myApps from skipping or overrunning entries.
								myApps.remove(oldApp);
								break;
							}
						}
					}
					needUpgradeApps.add(newApp);
				}
				if (!needUpgradeApps.isEmpty()) {
					AppCenterController.getInstance().updateAppList(mContext, needUpgradeApps);
				}
				// Stale apps are deleted only when the server returned at least one app, so an
				// empty server list leaves the database untouched.
				if (myApps != null && !needUpgradeApps.isEmpty()) {
					DBStoreHelper.getInstance(mContext).deleteApps(myApps);
				}
				// only refresh the app list when the apps belong to the current identity
				UserAccount account = CacheManager.getInstance().getUserAccount();
				// The refresh broadcast is sent only when userId is the current identity, and only
				// receivers holding the app's signature permission get it.
				if (account != null && userId == account.getCurrentIdentity().getId()) {
					Intent intent = new Intent("com.welbefen.appstore.refresh");

					intent.putExtra("com.welbefen.appstore.refresh.isNeedReoload", true);
					context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
				}
				if (callback != null) {
					callback.success(obj);
				}
			}

			@Override
			public void failure(MXError error) {
				Log.i("[AppCenterService]", "[loadCurrentNetworkApps]init load apps error!");
				if (callback != null) {
					callback.failure(error);
				}
			}
		};

		// Runs through loadApps, so the success above receives the parsed list of AppInfo or null.
		this.loadApps(MXInterface.APPSTORE_APPS_MINE, userId, appType, callBack);
	}

	/**
	 * Requests an sso_token for appId by POST.
	 */
	public void requestSsoToken(final String appId, ToastCallBack viewCallback) {
		ViewCallback callBack = new ViewCallback() {

			@Override
			public void success(Object obj) {
				JSONObject json = (JSONObject) obj;
				if (json != null) {
					String token = json.getString("sso_token");
					// A non-empty token is cached under the current identity id and appId before
					// it is returned. If no account is cached at that point, no callback is called
					// at all. A missing or empty token yields success(null).
					if (token != null && !"".equals(token)) {
						UserAccount account = CacheManager.getInstance().getUserAccount();
						if (account == null) {
							return;
						}
						int currentAccountIdentityId = account.getCurrentIdentity().getId();
						CacheManager.getInstance().putCachedString(currentAccountIdentityId, appId, token);
						mCallBack.success(token);
						return;
					}
				}
				mCallBack.success(null);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}

		};
		ApiRequest request = new ApiRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", appId));
		request.setHeaders(null);
		request.setUploadFiles(null);
		request.setParams(params);

		request.setMethod(MXMethod.POST);
		request.setInterface(MXInterface.APP_SSO_TOKEN);
		callBack.setViewCallBack(viewCallback);
		new RequestExecutor(callBack).execute(request);
	}

	/**
	 * Reports a use of appId to the analysis endpoint with a fixed first parameter of 1; failures
	 * are ignored and success is only logged.
	 */
	public void reportAppAnalysis(Context appContext, final int appId) {
		ApiRequest request = new ApiRequest();
		request.setHeaders(null);
		request.setMethod(MXMethod.GET);
		request.setInterface(MXInterface.ANALYSIS.insertParam("1", String.valueOf(appId)));

		ViewCallback callBack = new ViewCallback() {

			@Override
			public void success(Object obj) {
				LOG.i("AppCenterService", "analysys app success id is:" + appId);
			}

			@Override
			public void failure(MXError error) {
			}

		};
		// There is no caller callback here, so a ToastCallBack is built from appContext.
		callBack.setViewCallBack(new ToastCallBack(appContext));
		new RequestExecutor(callBack).execute(request);
	}

	/**
	 * Loads the apps of one category. Unlike loadApps, both a null and an empty array reach the
	 * caller as null.
	 */
	public void loadCategoryApps(Context context, final int currentUserId, int categoryId, ToastCallBack viewCallback) {
		ApiRequest request = new ApiRequest();
		request.setMethod(MXMethod.GET);
		request.setParams(null);
		request.setInterface(MXInterface.APPSTORE_APPS_CATEGORY_APPS.insertParam(categoryId));
		request.setHeaders(null);
		request.setUploadFiles(null);

		ViewCallback callBack = new ViewCallback() {

			@Override
			public void success(Object obj) {
				JSONArray result = (JSONArray) obj;
				if (result == null) {
					mCallBack.success(null);
					return;
				}
				if (result == null || result.size() == 0) {
					mCallBack.success(null);
				} else {
					List<AppInfo> appResult = new ArrayList<AppInfo>();
					Iterator<Object> it = result.iterator();
					while (it.hasNext()) {
						JSONObject app = (JSONObject) it.next();
						AppInfo appim = new AppInfo();

						int appTypeInt = app.getIntValue("type");

						appim.setOid(app.getIntValue("id"));
						appim.setApp_id(app.getString("app_id"));
						appim.setName(app.getString("name"));
						appim.setDescription(app.getString("description"));
						appim.setType(appTypeInt);
						appim.setIs_default_install(app.getBooleanValue("is_default_install"));
						appim.setShow_in_flipper(app.getIntValue("show_in_flipper"));
						appim.setFlipper_avatar_url(app.getString("flipper_avatar_url"));
						appim.setNetwork_id(app.getIntValue("network_id"));
						appim.setVersion(app.getString("version"));
						appim.setVersion_code(app.getIntValue("version_code"));
						appim.setAvatar_url(app.getString("avatar_url"));
						appim.setUpgrade_info_url(app.getString("upgrade_info_url"));
						appim.setUrl(app.getString("url"));
						appim.setAndroid_launcher(app.getString("android_launcher"));
						appim.setPackage_name(app.getString("package_name"));
						appim.setCurrent_user_id(currentUserId);

						// Categories are always set, as an empty list when the array is missing.
						List<String> categories = new ArrayList<String>();
						JSONArray cateArray = app.getJSONArray("categories");
						if (cateArray != null) {
							for (int i = 0; i < cateArray.size(); i++) {
								categories.add(cateArray.getString(i));
							}
						}
						appim.setCategories(categories);

						appResult.add(appim);
					}
					mCallBack.success(appResult);
				}
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}

		};
		callBack.setViewCallBack(viewCallback);
		new RequestExecutor(callBack).execute(request);
	}

	/**
	 * Loads banner items together with their last_timestamps value. A null result calls no
	 * callback, and a missing or empty data array gives an info with an empty item list.
	 */
	public void loadOcuBanner(ToastCallBack viewCallback) {
		ApiRequest request = new ApiRequest();
		request.setMethod(MXMethod.GET);
		request.setParams(null);
		request.setInterface(MXInterface.APPCENTER_OCU_BANNER);
		request.setHeaders(null);
		request.setUploadFiles(null);

		ViewCallback callBack = new ViewCallback() {

			@Override
			public void success(Object obj) {
				if (obj != null) {
					JSONObject result = (JSONObject) obj;
					String last_timestamps = result.getString("last_timestamps");
					OcuImageInfo imageInfo = new OcuImageInfo();
					imageInfo.setLast_timestamps(last_timestamps);

					List<OcuImgItemInfo> data = new ArrayList<OcuImgItemInfo>();
					JSONArray dataArray = result.getJSONArray("data");
					if (dataArray != null && dataArray.size() != 0) {
						for (int i = 0; i < dataArray.size(); i++) {
							OcuImgItemInfo imgItemInfo = new OcuImgItemInfo();
							JSONObject tempJson = dataArray.getJSONObject(i);
							imgItemInfo.setPic_url(tempJson.getString("pic_url"));
							imgItemInfo.setTitle(tempJson.getString("title"));
							imgItemInfo.setUrl(tempJson.getString("url"));
							data.add(imgItemInfo);
						}
					}
					imageInfo.setData(data);
					mCallBack.success(imageInfo);
				}
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}

		};
		callBack.setViewCallBack(viewCallback);
		new RequestExecutor(callBack).execute(request);
	}

}
