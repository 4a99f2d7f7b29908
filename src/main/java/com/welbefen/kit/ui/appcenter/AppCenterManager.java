package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.View;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.AppLaunchCallback;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.api.internal.MXInternalService;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.AppConfigParser;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppCenterManager {

	private MXUIEngine.NetworkSwitchListener networkSwitchListener;

	private MXAppCenterActivity appCenterActivity;

	private HomeScreenBackListener backListener;

	private OnAppClickListener appListener;

	private OnEditModeListener editModeListener;

	private OnAppAddListener onAppAddListener;

	private MXAppCenterView appView;

	private boolean fillGridView;

	private AppConfigParser appConfigParser = new AppConfigParser();

	public HomeScreenBackListener getBackListener() {
		return backListener;
	}

	public void setBackListener(HomeScreenBackListener backListener) {
		this.backListener = backListener;
	}

	public OnAppClickListener getAppListener() {
		return appListener;
	}

	public void setAppListener(OnAppClickListener appListener) {
		this.appListener = appListener;
	}

	public void setNetworkSwitchListener(MXUIEngine.NetworkSwitchListener networkSwitchListener) {
		this.networkSwitchListener = networkSwitchListener;
	}

	public MXUIEngine.NetworkSwitchListener getNetworkSwitchListener() {
		return networkSwitchListener;
	}

	public OnEditModeListener getEditModeListener() {
		return editModeListener;
	}

	public void setEditModeListener(OnEditModeListener editModeListener) {
		this.editModeListener = editModeListener;
	}

	public OnAppAddListener getOnAppAddListener() {
		return onAppAddListener;
	}

	public void setOnAppAddListener(OnAppAddListener onAppAddListener) {
		this.onAppAddListener = onAppAddListener;
	}

	private View headerView;

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	public View getHeaderView() {
		return headerView;
	}

	public void addApp(Context context) {
		Intent appLibIntent = new Intent(context, AppsAddActivity.class);
		context.startActivity(appLibIntent);
	}

	public void switchNetwork(Context context, int networkId) {
		AppCenterController.getInstance().switchNetwork(context, networkId);
	}

	public MXAppCenterActivity getAppCenterActivity() {
		return appCenterActivity;
	}

	public void setAppCenterActivity(MXAppCenterActivity appCenterActivity) {
		this.appCenterActivity = appCenterActivity;
	}

	public void setAppUnreadCount(Context context, String appID, int unreadCount) {
		UserAccount ua = CacheManager.getInstance().getUserAccount();
		if (ua == null || ua.getCurrentIdentity() == null) {
			return;
		}

		AppInfo appInfo = DBStoreHelper.getInstance(context).getAppByAppId(ua.getCurrentIdentity().getId(), appID);
		if (appInfo != null) {
			PreferenceEngine.getInstance(context).setAppUnreadCount(appID, ua.getCurrentIdentity().getId(), unreadCount);
		}
		context.sendBroadcast(new Intent("com.welbefen.appstore.refresh"),
											 MXKit.getInstance().getAppSignaturePermission());
	}

	public void setAPPMessageUnreadCount(Context context, String appID, int unreadCount) {
		UserAccount ua = CacheManager.getInstance().getUserAccount();
		if (ua == null || ua.getCurrentIdentity() == null) {
			return;
		}
		ConversationOcuInfo ocuInfo = CacheManager.getInstance().getOcuInfoByLaunchAppId(appID,
				ua.getCurrentIdentity().getId());
		if (ocuInfo == null) {
			return;
		}
		ConversationOCUOwner owner = DBStoreHelper.getInstance(context).getOcuOwnerByOcuId(ocuInfo.getId(),
				ua.getCurrentIdentity().getId());
		if (owner == null) {
			return;
		}
		Conversation conversation = DBStoreHelper.getInstance(context).getConversationByOcuId(
				String.valueOf(owner.getPublic_person_id()), ua.getCurrentIdentity().getId());
		if (conversation == null) {
			return;
		}
		DBStoreHelper.getInstance(context).updateUnreadCount(conversation, unreadCount);
		context.sendBroadcast(new Intent("com.welbefen.action.conversationList.refresh"),
											 MXKit.getInstance().getAppSignaturePermission());
	}

	public void hideApps(Context context, String[] appIDs) {
		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		if (userAccount == null || userAccount.getCurrentIdentity() == null) {
			return;
		}
		if (appIDs == null || appIDs.length <= 0) {
			return;
		}

		for (int i = 0; i < appIDs.length; i++) {
			if (appIDs[i] == null || "".equals(appIDs[i])) {
				continue;
			} else {
				PreferenceEngine.getInstance(context).setAppHidden(userAccount.getCurrentIdentity().getId(),
						appIDs[i]);
			}
		}
		context.sendBroadcast(new Intent("com.welbefen.appstore.refresh"),
											 MXKit.getInstance().getAppSignaturePermission());
	}

	public void displayApps(Context context, String[] appIDs) {
		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		if (userAccount == null || userAccount.getCurrentIdentity() == null) {
			return;
		}

		if (appIDs == null || appIDs.length <= 0) {
			return;
		}

		for (int i = 0; i < appIDs.length; i++) {
			if (appIDs[i] == null || "".equals(appIDs[i])) {
				continue;
			} else {
				PreferenceEngine.getInstance(context).clearAppHidden(userAccount.getCurrentIdentity().getId(),
						appIDs[i]);
			}
		}
		context.sendBroadcast(new Intent("com.welbefen.appstore.refresh"),
											 MXKit.getInstance().getAppSignaturePermission());
	}

	public void setAppView(MXAppCenterView appView) {
		this.appView = appView;
	}

	public void clearAppView() {
		this.appView = null;
	}

	@Deprecated
	public void endEdit() {
		if (appView != null) {
			appView.endEdit();
		}
	}

	public interface HomeScreenBackListener {

		public boolean onBack(Context context);

	}

	public interface OnAppClickListener {

		public boolean onClick(Context context, String appID);
	}

	public interface OnEditModeListener {

		public void onStartEditMode();

		public void onEndEditMode();
	}

	public interface OnAppAddListener {

		public boolean onAdd(AppInfo appInfo);

	}

	public int getCurrentVersion(Context context, AppInfo appInfo) {

		int currentVersion = 0;

		if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN) {
			currentVersion = AppcenterUtils.getAPPVsrsionCode(context, appInfo.getApp_id());
		} else if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_ANDROID) {
			PackageInfo pInfo = UiHelper.getInstalledPackageInfo(context, appInfo.getPackage_name());
			if (pInfo != null) {
				currentVersion = pInfo.versionCode;
			}
		}
		return currentVersion;
	}

	public interface OnAPPUpgradeListener {

		public void onGetUpdateInfoSuccess(AppUpgradeInfo appUpgradeInfo);

		public void onUpdateFail(MXError error);

		public void onStart();

		public void onProgressUpdate(int progress);

		public void onDownloadComplete();

		public void onStartInstall();

		public void onInstallComplete();

	}

	public interface OnAPPLaunchListener {

		public void onStart();

		public void onStartFail();

		public void handleIntent(Intent intent);

		boolean handleUpgrade();

		boolean handleInstall();

	}

	public void launchAppInfo(Context context, MXAppInfo appInfo, AppLaunchCallback launchCallback) {
		launchAppInfo(context, appInfo, null, launchCallback);
	}

	public void launchAppInfo(Context context, MXAppInfo appInfo, String shareType,
			AppLaunchCallback launchCallback) {
		launchAppInfo(context, appInfo, shareType, false, launchCallback);
	}

	public void launchAppInfo(Context context, MXAppInfo appInfo, String shareType, boolean isSingleTaskActivity,
			AppLaunchCallback launchCallback) {
		MXInternalService.getInstance(context).launchAppInfo(appInfo, shareType, isSingleTaskActivity, launchCallback);
	}

	public void launchPluginApp(Context context, MXAppInfo appInfo, AppCenterManager.OnAPPUpgradeListener upgradeListener, AppCenterManager.OnAPPLaunchListener launchListener, boolean openSingleTaskActivity) {
		AppInfo dbAppInfo = new AppInfo();
		dbAppInfo.setId(appInfo.getId());
		dbAppInfo.setApp_id(appInfo.getAppID());
		dbAppInfo.setName(appInfo.getName());
		dbAppInfo.setAvatar_url(appInfo.getAvatarUrl());
		dbAppInfo.setApp_order(appInfo.getChatDisplayOrder());
		dbAppInfo.setType(appInfo.getType());
		dbAppInfo.setVersion_code(appInfo.getVersion_code());
		dbAppInfo.setUpgrade_info_url(appInfo.getUpgrade_info_url());
		dbAppInfo.setOid(appInfo.getOid());
		dbAppInfo.setPackage_name(appInfo.getPackage_name());
		dbAppInfo.setAndroid_launcher(appInfo.getAndroid_launcher());
		dbAppInfo.setUrl(appInfo.getUrl());
		launchPluginApp(context, dbAppInfo , upgradeListener , launchListener , null  , openSingleTaskActivity,null);
	}

	/**
	 * 启动app
	 */
	public void launchPluginApp(Context context, AppInfo appInfo, OnAPPUpgradeListener upgradeListener,
			OnAPPLaunchListener launchListener, boolean openSingleTaskActivity, String shareType) {
		launchPluginApp(context, appInfo, upgradeListener, launchListener, null, openSingleTaskActivity, shareType);
	}

	/**
	 * 启动app
	 */
	public void launchPluginApp(Context context, AppInfo appInfo, OnAPPUpgradeListener upgradeListener,
			OnAPPLaunchListener launchListener, boolean openSingleTaskActivity) {

		launchPluginApp(context, appInfo, upgradeListener, launchListener, null, openSingleTaskActivity, null);
	}

	public AppInfo getAppInfoByAppId(Context context, String appId) {

		int ownerId = 0;
		UserAccount ua = CacheManager.getInstance().getUserAccount();
		if (ua == null || ua.getCurrentIdentity() == null) {
			ownerId = 0;
		} else {
			ownerId = ua.getCurrentIdentity().getId();
		}
		return DBStoreHelper.getInstance(context).getAppByAppId(ownerId, appId);
	}

	public void launchAppById(Context context, String appId, String shareType, boolean loadJs, boolean wait,
			OnAPPLaunchListener launchListener) {
		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		int ownerId = 0;
		if (userAccount == null || userAccount.getCurrentIdentity() == null) {
			ownerId = 0;
		} else {
			ownerId = userAccount.getCurrentIdentity().getId();
		}
		AppInfo appInfo = DBStoreHelper.getInstance(context).getAppByAppId(ownerId, appId);
		if (appInfo == null) {
			return;
		}
		if (appInfo.getType() == 0) {
			return;
		}
		launchAppByAppInfo(context, appInfo, shareType, loadJs, wait, launchListener);
	}

	public void launchAppByUrl(Context context, String url) {
		NativeOperation option = new NativeOperation();
		option.construct(url);
		UrlAppLaunchHelper.getInstance().launch(context, option, null);
	}

	public void launchAppByAppInfo(Context context, AppInfo appInfo, String shareType, boolean loadJs, boolean wait,
			OnAPPLaunchListener launchListener) {

		if (appInfo == null) {
			return;
		}

		AppCenterController.getInstance().getAppLauncher(appInfo)
				.launch(context, appInfo, launchListener, null, shareType);
	}

	private void launchPluginApp(Context context, AppInfo appInfo, OnAPPUpgradeListener upgradeListener,
			OnAPPLaunchListener launchListener, String unusedType, boolean openSingleTaskActivity, String shareType) {
		AppCenterController.getInstance().getAppLauncher(appInfo).launch(context, appInfo, launchListener,
				upgradeListener, shareType);
	}

	public void launchRemoteWebApp(Context context, MXAppInfo appInfo, OnAPPLaunchListener launchListener) {
		AppInfo dbAppInfo = new AppInfo();
		dbAppInfo.setId(appInfo.getId());
		dbAppInfo.setApp_id(appInfo.getAppID());
		dbAppInfo.setName(appInfo.getName());
		dbAppInfo.setAvatar_url(appInfo.getAvatarUrl());
		dbAppInfo.setApp_order(appInfo.getChatDisplayOrder());
		dbAppInfo.setType(appInfo.getType());
		dbAppInfo.setVersion_code(appInfo.getVersion_code());
		dbAppInfo.setUpgrade_info_url(appInfo.getUpgrade_info_url());
		dbAppInfo.setOid(appInfo.getOid());
		dbAppInfo.setPackage_name(appInfo.getPackage_name());
		dbAppInfo.setAndroid_launcher(appInfo.getAndroid_launcher());
		dbAppInfo.setUrl(appInfo.getUrl());
		launchRemoteWebApp(context, dbAppInfo, launchListener);
	}

	public void launchRemoteWebApp(Context context, AppInfo appInfo, OnAPPLaunchListener launchListener) {
		if (TextUtils.isEmpty(appInfo.getUrl())) {
			return;
		}
		AppCenterController.getInstance().getAppLauncher(appInfo).launch(context, appInfo, launchListener, null, null);
	}

	public String getUpgradeFileName(String appId, int versionCode) {
		return new StringBuilder().append(appId).append("_").append(versionCode).toString();
	}

	/**
	 * 启动Android原生应用
	 */
	@Deprecated
	public void launchAndroidApp(Context context, MXAppInfo appInfo, OnAPPUpgradeListener upgradeListener,
			OnAPPLaunchListener launchListener, boolean openSingleTaskActivity) {
		AppInfo dbAppInfo = new AppInfo();
		dbAppInfo.setId(appInfo.getId());
		dbAppInfo.setApp_id(appInfo.getAppID());
		dbAppInfo.setName(appInfo.getName());
		dbAppInfo.setAvatar_url(appInfo.getAvatarUrl());
		dbAppInfo.setApp_order(appInfo.getChatDisplayOrder());
		dbAppInfo.setType(appInfo.getType());
		dbAppInfo.setVersion_code(appInfo.getVersion_code());
		dbAppInfo.setUpgrade_info_url(appInfo.getUpgrade_info_url());
		dbAppInfo.setOid(appInfo.getOid());
		dbAppInfo.setPackage_name(appInfo.getPackage_name());
		dbAppInfo.setAndroid_launcher(appInfo.getAndroid_launcher());
		dbAppInfo.setUrl(appInfo.getUrl());
		launchAndroidApp(context, dbAppInfo, upgradeListener, launchListener, openSingleTaskActivity);
	}

	/**
	 * 启动Android原生应用
	 */
	public void launchAndroidApp(Context context, AppInfo appInfo, OnAPPUpgradeListener upgradeListener,
			OnAPPLaunchListener launchListener, boolean openSingleTaskActivity) {

		AppCenterController.getInstance().getAppLauncher(appInfo).launch(context, appInfo, launchListener,
				upgradeListener, null);
	}

	public void refreshAppConfigList(Context context) {

		UserAccount ua = CacheManager.getInstance().getUserAccount();
		if (ua == null || ua.getCurrentIdentity() == null) {
			return;
		}
		int ownerId = ua.getCurrentIdentity().getId();
		List<AppInfo> apps = AppCenterController.getInstance().loadAppList(context, ownerId);
		updateAppconfigByApps(context, apps);
	}

	public void refreshAppByID(Context context, String appID) {
		UserAccount ua = CacheManager.getInstance().getUserAccount();
		if (ua == null || ua.getCurrentIdentity() == null) {
			return;
		}
		int ownerId = ua.getCurrentIdentity().getId();

		AppCenterController.getInstance().loadAppList(context, ownerId);
		initAppconfigByAppID(context, appID);
	}

	public void updateAppconfigByApps(Context context, List<AppInfo> apps) {
		UserAccount ua = CacheManager.getInstance().getUserAccount();
		if (ua == null || ua.getCurrentIdentity() == null) {
			return;
		}
		for (AppInfo appInfo : apps) {
			AppConfig appConfig = appConfigParser.parse(context, appInfo.getApp_id());
			if (appConfig == null) {
				continue;
			}
			CacheManager.getInstance().saveAppConfig(appConfig, ua.getCurrentIdentity().getId());
		}
	}

	public void initAppconfigByAppID(Context context, String appID) {
		UserAccount ua = CacheManager.getInstance().getUserAccount();
		if (ua == null || ua.getCurrentIdentity() == null) {
			return;
		}
		AppConfig appConfig = appConfigParser.parse(context, appID);
		if (appConfig == null) {
			return;
		}
		CacheManager.getInstance().saveAppConfig(appConfig, ua.getCurrentIdentity().getId());
	}

	public static String getAPPCoreRoot() {
		StringBuilder sb = new StringBuilder().append(
				MXKit.getInstance().getKitConfiguration().getAppStoreHome()).append("appstore").append(File.separator)
												  .append("plugin").append(File.separator).append("core").append(File.separator);
		return sb.toString();
	}

	public void unInstallApp(Context context, AppInfo appInfo) {
		if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN) {
			String type = AppcenterUtils.getAPPType(context, appInfo.getApp_id());
			if ("native".equalsIgnoreCase(type)) {
				NativePluginExcutor.getInstance().uninstallNativeApp(context, appInfo);
			}
			FileUtils.deleteFile(new File(AppcenterUtils.getWebAppInstallRoot() + appInfo.getApp_id()));
		} else if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_ANDROID) {

			String appPath = AppcenterUtils.getAndroidAppInstallRoot();
			appPath += appInfo.getApp_id();
			FileUtils.deleteFile(new File(appPath));

		}
	}

	public static boolean isAppAvaliableAppExist(Context context, AppInfo appInfo) {

		if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN) {

			int versionCode = AppcenterUtils.getAPPVsrsionCode(context, appInfo.getApp_id());
			if (versionCode >= appInfo.getVersion_code()) {
				return true;
			}
		} else if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_ANDROID) {

			String packageName = appInfo.getPackage_name();
			String launcherName = appInfo.getAndroid_launcher();
			if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(launcherName)) {
				if (UiHelper.isPackageInstalled(context, packageName)) {
					return true;
				}
			} else {
				return false;
			}
		} else if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_REMOTE_WEB) {
			return true;
		} else {
			return false;
		}
		return false;
	}

	public interface MXAppCenterCallBack {
		public void onSuccess(List<MXAppInfo> appInfoList);

		public void onFail(MXError error);
	}

	public void getUninstallAppOut(final Context context, int offset, final int length,
			final MXAppCenterCallBack callBack) {
		loadNotInstalledApps(offset, length, new ToastCallBack(context) {
			@Override
			public void success(Object t) {

				super.success(t);

				if (t == null) {

					callBack.onSuccess(new ArrayList<MXAppInfo>());
					return;
				}

				ArrayList<MXAppInfo> info = new ArrayList<MXAppInfo>();
				ArrayList<AppInfo> newData = (ArrayList<AppInfo>) t;
				info.clear();
				for (AppInfo appInfo : newData) {
					MXAppInfo mxInfo = new MXAppInfo();
					mxInfo.setAppID(appInfo.getApp_id());
					mxInfo.setAvatarUrl(appInfo.getAvatar_url());
					mxInfo.setChatDisplayOrder(appInfo.getApp_order());
					mxInfo.setName(appInfo.getName());
					mxInfo.setId(appInfo.getId());
					mxInfo.setType(appInfo.getType());
					mxInfo.setVersion_code(appInfo.getVersion_code());
					mxInfo.setUpgrade_info_url(appInfo.getUpgrade_info_url());
					mxInfo.setOid(appInfo.getOid());
					mxInfo.setPackage_name(appInfo.getPackage_name());
					mxInfo.setAndroid_launcher(appInfo.getAndroid_launcher());
					mxInfo.setUrl(appInfo.getUrl());
					info.add(mxInfo);
				}
				callBack.onSuccess(info);
			}

			@Override
			public void failure(MXError mxError) {
				super.failure(mxError);
				callBack.onFail(mxError);
			}
		});
	}

	void loadNotInstalledApps(int start, int length, final ToastCallBack callback) {
		AppCenterController.getInstance().loadAppsFromServer(MXInterface.APPSTORE_APPS_NOT_INSTALLED, CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId(),
				-1, callback);
	}

	public void getInstallAppOut(final Context context, int offset, final MXAppCenterCallBack callBack) {
		loadMyApps(context, offset, new ToastCallBack(context) {
			@Override
			public void success(Object t) {
				super.success(t);
				if (t == null) {
					callBack.onSuccess(new ArrayList<MXAppInfo>());
					return;
				}

				ArrayList<MXAppInfo> info = new ArrayList<MXAppInfo>();
				ArrayList<AppInfo> newData = (ArrayList<AppInfo>) t;
				info.clear();
				for (AppInfo appInfo : newData) {
					MXAppInfo mxInfo = new MXAppInfo();
					mxInfo.setAppID(appInfo.getApp_id());
					mxInfo.setAvatarUrl(appInfo.getAvatar_url());
					mxInfo.setChatDisplayOrder(appInfo.getApp_order());
					mxInfo.setName(appInfo.getName());
					mxInfo.setId(appInfo.getId());
					mxInfo.setType(appInfo.getType());
					mxInfo.setVersion_code(appInfo.getVersion_code());
					mxInfo.setUpgrade_info_url(appInfo.getUpgrade_info_url());
					mxInfo.setOid(appInfo.getOid());
					mxInfo.setPackage_name(appInfo.getPackage_name());
					mxInfo.setAndroid_launcher(appInfo.getAndroid_launcher());
					mxInfo.setUrl(appInfo.getUrl());
					info.add(mxInfo);
				}
				callBack.onSuccess(info);
				return;
			}

			@Override
			public void failure(MXError mxError) {
				super.failure(mxError);

				callBack.onFail(mxError);
			}
		});
	}

	public List<MXAppInfo> getLocalAddedAppList(Context context, int offset) {

		List<AppInfo> apps = AppCenterController.getInstance().loadAppList(context, CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());

		List<MXAppInfo> appInfoList = new ArrayList<MXAppInfo>();

		for (AppInfo appInfo : apps) {

			MXAppInfo info = new MXAppInfo();
			info.setAppID(appInfo.getApp_id());
			info.setAvatarUrl(appInfo.getAvatar_url());
			info.setChatDisplayOrder(appInfo.getApp_order());
			info.setName(appInfo.getName());
			info.setId(appInfo.getId());
			info.setType(appInfo.getType());
			info.setVersion_code(appInfo.getVersion_code());
			info.setUpgrade_info_url(appInfo.getUpgrade_info_url());
			info.setOid(appInfo.getOid());
			info.setPackage_name(appInfo.getPackage_name());
			info.setAndroid_launcher(appInfo.getAndroid_launcher());
			info.setUrl(appInfo.getUrl());
			appInfoList.add(info);
		}
		return appInfoList;
	}

	void loadMyApps(Context context, int start, ToastCallBack callback) {
		AppCenterController.getInstance().loadAppsFromServer(MXInterface.APPSTORE_APPS_MINE, CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId(),
				-1, callback);
	}

	public void getUpdateApps(final Context context, int offset, final MXAppCenterCallBack callBack) {
		loadMyApps(context, offset, new ToastCallBack(context) {
			@Override
			public void success(Object t) {
				super.success(t);
				if (t == null) {
					callBack.onSuccess(new ArrayList<MXAppInfo>());
					return;
				}

				ArrayList<MXAppInfo> info = new ArrayList<MXAppInfo>();
				ArrayList<AppInfo> newData = (ArrayList<AppInfo>) t;
				info.clear();
				for (AppInfo appInfo : newData) {
					if (isNeedUpdate(context, appInfo)) {
						MXAppInfo mxInfo = new MXAppInfo();
						mxInfo.setAppID(appInfo.getApp_id());
						mxInfo.setAvatarUrl(appInfo.getAvatar_url());
						mxInfo.setChatDisplayOrder(appInfo.getApp_order());
						mxInfo.setName(appInfo.getName());
						mxInfo.setId(appInfo.getId());
						mxInfo.setType(appInfo.getType());
						mxInfo.setVersion_code(appInfo.getVersion_code());
						mxInfo.setUpgrade_info_url(appInfo.getUpgrade_info_url());
						mxInfo.setOid(appInfo.getOid());
						mxInfo.setPackage_name(appInfo.getPackage_name());
						mxInfo.setAndroid_launcher(appInfo.getAndroid_launcher());
						mxInfo.setUrl(appInfo.getUrl());
						info.add(mxInfo);
					}
				}

				callBack.onSuccess(info);
				return;
			}

			@Override
			public void failure(MXError mxError) {
				super.failure(mxError);

				callBack.onFail(mxError);
			}
		});

	}

	private boolean isNeedUpdate(Context context, AppInfo info) {
		int currentVersion = getCurrentVersion(context, info);
		if (info.getVersion_code() == currentVersion) {
			return false;
		}
		return true;
	}

	public void getAppSSOToken(final Context context, final int accountId, final String appId,
			final MXCommonCallBack callBack) {
		String welbefenToken = CacheManager.getInstance().getCachedString(accountId, appId);
		if (!TextUtils.isEmpty(welbefenToken)) {
			callBack.onSuccess(welbefenToken);
		} else {
			AppCenterService service = new AppCenterService();
			service.requestSsoToken(appId, new ToastCallBack(context) {
				@Override
				public void success(Object object) {
					final String welbefenToken = (String) object;
					if (!TextUtils.isEmpty(welbefenToken)) {
						callBack.onSuccess(welbefenToken);
					} else {
						callBack.mxError(context.getString(R.string.mx_error_js_api_get_fail));
					}
				}

				@Override
				public void failure(MXError mxError) {
					super.failure(mxError);
					callBack.mxError(context.getString(R.string.mx_error_js_api_get_fail));
				}

			});
		}
	}

	public void setFillGridView(boolean fillGridView) {
		this.fillGridView = fillGridView;
	}

	public boolean isFillGridView() {

		return fillGridView;
	}

	public void clearApps(Context context) {
		try {
			DBStoreHelper.getInstance(context).clearApps();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
