/*
 * Drives the app-center launch flow for one shared instance: launch records the app as loading and
 * hands the app to AppCenterController together with a launch listener and an upgrade listener
 * built here. When update info arrives, the upgrade listener either shows a confirmation dialog or
 * starts the download at once, for a plugin zip or an Android package. It then mirrors download
 * and install progress into the grid adapter and the mark views. The adapter, loading view and
 * both mark views are shared state that callers must set through the setters before launch,
 * because the callbacks use them without null checks.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welbefen.kit.AppGridAdapter;
import com.welbefen.kit.AppUpgradeHelper;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.WebAppUpgradeHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.ui.appcenter.AppCenterManager.OnAPPLaunchListener;
import com.welbefen.kit.ui.appcenter.AppCenterManager.OnAPPUpgradeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppcenterLaunchHelper
{

    /**
     * Stores the grid adapter that receives every progress string and refresh from the upgrade
     * callbacks; it must be set before any launch.
     */
    public void setAdapter(AppGridAdapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * Stores the spinner that the update, download and install callbacks hide; it must be set
     * before launch, since those callbacks call setVisibility on it unconditionally.
     */
    public void setLoadingView(ProgressBar loadingView)
    {
        this.loadingView = loadingView;
    }

    /**
     * Stores the "new" badge view, which is hidden 500 ms after a download or install completes.
     */
    public void setAppNewMarkView(ImageView appNewMarkView)
    {
        this.appNewMarkView = appNewMarkView;
    }

    /**
     * Stores the "needs install" badge view, which is hidden together with the new badge after
     * completion.
     */
    public void setAppNeedInstallMarkView(ImageView appNeedInstallMarkView)
    {
        this.appNeedInstallMarkView = appNeedInstallMarkView;
    }

    /**
     * Single shared helper created lazily by getInstance.
     */
    private static AppcenterLaunchHelper instance;

    private ProgressBar loadingView;

    private ImageView appNewMarkView;

    private ImageView appNeedInstallMarkView;

    private static Object lock = new Object();

    /**
     * Holds only the most recent upgrade listener, because each launch replaces it through
     * getOnAPPUpgradeListener.
     */
    private OnAPPUpgradeListener onAPPUpgradeListener;

    private AppGridAdapter adapter;

    /**
     * 存放正在前台加载等待的app id
     */
    private List<String> loadingAppIds = new ArrayList<String>();


    /**
     * Returns the shared helper, creating it under the lock on first use; every caller then shares
     * the same view and adapter fields.
     */
    public static AppcenterLaunchHelper getInstance(){
        if(instance == null){
            synchronized (lock){
                instance = new AppcenterLaunchHelper();
            }
        }
        return instance;
    }

    /**
     * Marks the app as loading unless it is a remote web app, then asks the controller to launch
     * it with a fresh launch listener and an upgrade listener bound to this context and app. The
     * upgrade listener is used only if the controller reports update info.
     */
    public void launch(Context context, AppInfo appInfo, boolean showUpgradeOption, boolean showAlertDialog) {
        Log.i("AppcenterLaunchHelper","[launch]context:"+context);

        // Remote web apps are never added to loadingAppIds, so loadingAppContain stays false for
        // them. Repeated launches of another type add the id again, because the list accepts
        // duplicates.
        if(appInfo.getType()!=MXConstants.APPType.MXKIT_APP_TYPE_REMOTE_WEB){
            loadingAppIds.add(appInfo.getApp_id());
        }

        AppCenterController.getInstance().launch(context, appInfo, getOnAPPLaunchListener(), getOnAPPUpgradeListener(context, appInfo, showAlertDialog), null);
    }

    /**
     * Builds the upgrade callbacks for one launch, captures the context, app and dialog flag, and
     * keeps the result in onAPPUpgradeListener.
     */
    private OnAPPUpgradeListener getOnAPPUpgradeListener(final Context context, final AppInfo appInfo, final boolean showDialog) {
        onAPPUpgradeListener = new OnAPPUpgradeListener() {

            @Override
            public void onGetUpdateInfoSuccess(final AppUpgradeInfo upgradeInfo) {
                Log.i("AppcenterLaunchHelper","[onGetUpdateInfoSuccess]");
                // The spinner is hidden before the null check, so a null upgradeInfo ends the flow
                // with the spinner gone while the app id is still in loadingAppIds.
                loadingView.setVisibility(View.GONE);
                Log.i("AppcenterLaunchHelper","[onGetUpdateInfoSuccess]upgradeInfo:"+upgradeInfo);
                if (upgradeInfo == null) {
                    return;
                }
                Log.i("AppcenterLaunchHelper","showAlertDialog:"+showDialog);
                Log.i("AppcenterLaunchHelper","appInfo.getType():"+appInfo.getType());
                // Keeps a reference to this listener so the dialog and download paths report
                // progress back through the same callbacks.
                final OnAPPUpgradeListener listener = this;
                if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN) {
                    if (showDialog) {
                        // The dialog is built on a Handler for the main looper, so it is created
                        // on the UI thread even when this callback arrives on another thread.
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showWebUpgradeDialog(context, upgradeInfo, listener, appInfo, getOnAPPLaunchListener());
                            }
                        });
                    } else {
                        downloadWebUpgradeFile(context, upgradeInfo, listener);
                    }
                } else if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_ANDROID) {

                    // May be null when the package is not installed; a null value skips the
                    // version comparison below.
                    final PackageInfo packageInfo = UiHelper.getInstalledPackageInfo(context, appInfo.getPackage_name());
                    Log.i("AppcenterLaunchHelper","Package_name:"+appInfo.getPackage_name());
                    if (showDialog) {
                        // Skips the dialog when the installed version code already reaches the
                        // catalog version. For example, installed 5 against catalog 5 returns with
                        // no prompt, while installed 4 against catalog 5 shows it. The path
                        // without a dialog downloads without this check.
                        if (packageInfo != null && packageInfo.versionCode >= appInfo.getVersion_code()) {
                            return;
                        } else {
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showUpgradeDialog(context, upgradeInfo, packageInfo, appInfo, listener);
                                }
                            });
                        }
                    } else {
                        downloadUpgradeFile(context, upgradeInfo, appInfo, packageInfo, listener);
                    }
                }

            }

            @Override
            public void onUpdateFail(MXError error) {
                // Clears the loading mark first, so a failed update lets the app be launched
                // again.
                removeLoadingAppID(appInfo.getApp_id());
                loadingView.setVisibility(View.GONE);

                // Error code 422 clears the progress label and shows the message from the error
                // itself. Any other failure, including a null error, leaves a "fail" label on the
                // tile and shows the generic upgrade-failure toast.
                if (error != null && error.getErrors() == 422) {
                    adapter.updateProgress(appInfo, null);
                    UiHelper.showToast(context, error.getMessage(), Toast.LENGTH_SHORT);
                } else {
                    adapter.updateProgress(appInfo, context.getString(R.string.mx_tip_fail));
                    UiHelper.showToast(context, context.getResources().getString(R.string.mx_app_store_upgrade_fail), Toast.LENGTH_SHORT);
                }
            }


            @Override
            public void onStart() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateProgress(appInfo, "0%");
                    }
                });

            }

            @Override
            public void onProgressUpdate(final int progress) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String progressVal = "";
                        // Clamps out-of-range values to "0%": 42 gives "42%", while -1 and 150
                        // both give "0%".
                        if(progress >= 0 && progress <= 100){
                            progressVal = progress + "%";
                        }else{
                            progressVal = "0%";
                        }
                        adapter.updateProgress(appInfo, progressVal);
                    }
                });

            }

            @Override
            public void onDownloadComplete() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the "complete" label at once; the delayed step 500 ms later hides
                        // both badges and clears the label, so the completion text stays visible
                        // briefly.
                        loadingView.setVisibility(View.GONE);
                        adapter.updateProgress(appInfo, context.getString(R.string.mx_tip_complete));
                        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //移除NewMark
                                appNewMarkView.setVisibility(View.GONE);
                                appNeedInstallMarkView.setVisibility(View.GONE);
                                //更新Adapter
                                adapter.updateProgress(appInfo, null);
                            }
                        }, 500);
                    }

                });
            }


            @Override
            public void onStartInstall() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes the whole grid when installation starts, because the change
                        // may affect tiles beyond this app's progress text.
                        adapter.notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onInstallComplete() {
                // Removes the loading mark before the UI work, outside the UI thread post.
                removeLoadingAppID(appInfo.getApp_id());

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //移除NewMark
                                appNewMarkView.setVisibility(View.GONE);
                                appNeedInstallMarkView.setVisibility(View.GONE);
                                //更新Adapter
                                adapter.updateProgress(appInfo, null);

                                // After install, the app list is reloaded only when a user account
                                // with a current identity is cached. The config is then rebuilt
                                // from that list before the app's init runs. Without an identity,
                                // only the badges and the label are reset.
                                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                                if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                                    List<AppInfo> apps = AppCenterController.getInstance().loadAppList(context,userAccount.getCurrentIdentity().getId());
                                    AppCenterController.getInstance().updateAppconfigByApps(context, apps);
                                    AppCenterController.getInstance().handleAppInit(context,appInfo);
                                }
                            }
                        }, 500);
                    }
                });
            }
        };
        return onAPPUpgradeListener;

    }

    /**
     * APP启动事件监听
     */
    private OnAPPLaunchListener getOnAPPLaunchListener() {
        // Returns a fresh launch listener for each call. Only onStart does anything, hiding the
        // spinner; handleInstall and handleUpgrade both return false, and the failure and intent
        // callbacks do nothing.
        return new OnAPPLaunchListener() {

            @Override
            public void onStart() {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onStartFail() {

            }

            @Override
            public boolean handleInstall() {
                return false;
            }

            @Override
            public boolean handleUpgrade() {
                return false;
            }

            @Override
            public void handleIntent(Intent intent) {

            }

        };
    }


    /**
     * Builds and shows the upgrade prompt for a plugin web app. The message comes from
     * AppcenterUtils.handleDescription using the installed version code, the formatted download
     * size and the new version.
     */
    private void showWebUpgradeDialog(final Context context, final AppUpgradeInfo upgradeInfo,
                                      final OnAPPUpgradeListener listener, final AppInfo appInfo, final OnAPPLaunchListener launchListener) {
        Log.i("AppcenterLaunchHelper","[showWebUpgradeDialog]context:"+context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.mx_system_tip));
        // Dismissing the dialog by back or outside touch also removes the loading mark, so the app
        // is not left marked as loading.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeLoadingAppID(appInfo.getApp_id());
            }
        });
        String tips = upgradeInfo.getDescription();
        // A smart upgrade reports its own smaller size, so the dialog shows that size instead of
        // the full package size.
        long fileSize = upgradeInfo.isSmartUpgrade() ? upgradeInfo.getSmart_size() : upgradeInfo.getSize();
        String size = FileUtils.formatFileSize(fileSize);

        String btnName = "";
        int version = AppcenterUtils.getAPPVsrsionCode(context, appInfo.getApp_id());
        tips = AppcenterUtils.handleDescription(context, version, tips, size, upgradeInfo.getVersion());
        // A positive installed version code means an existing copy is being upgraded, so the
        // button reads "upgrade". A value of 0 or below gets the plain OK label.
        if (version > 0) {
            btnName = context.getResources().getString(R.string.mx_app_store_app_upgrade_dialog_btn_upgrade);
        } else {
            btnName = context.getResources().getString(R.string.mx_ok);
        }
        builder.setMessage(tips);

        // In both branches the positive button starts the download. Only the negative button
        // differs: a mandatory upgrade offers just cancel, while an optional one lets an installed
        // plugin open at its old version.
        if (upgradeInfo.isMandatoryUpgrade()) {
            //强制升级
            builder.setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadWebUpgradeFile(context, upgradeInfo, listener);
                }
            });
            builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeLoadingAppID(appInfo.getApp_id());
                    dialog.dismiss();
                }
            });
        } else {
            //非强制升级
            builder.setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadWebUpgradeFile(context, upgradeInfo, listener);
                }
            });
            // Checks by the upgrade record's app id whether a plugin copy exists to open in place
            // of upgrading.
            boolean isInstalled = AppcenterUtils.isPluginAppInstalled(context, upgradeInfo.getApp_id());
            if (isInstalled) {
                // This branch leaves the app id in loadingAppIds, because the old version is
                // opened right away through the app center manager.
                builder.setNegativeButton(context.getResources().getString(R.string.mx_app_store_app_upgrade_dialog_btn_forth_launch), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //用户选择直接进入应用,此时代表旧版本启动
                            MXUIEngine.getInstance().getAppCenterManager().launchPluginApp(context, appInfo, null, launchListener, true);
                    }
                });

            } else {
                builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeLoadingAppID(appInfo.getApp_id());
                        dialog.dismiss();
                    }
                });
            }
        }
        Log.i("AppcenterLaunchHelper","SHOW DIALOG!!!");
        // Creation and display errors, such as a context whose window is already gone, are caught
        // and printed so the launch flow does not crash.
        try {
            AlertDialog alertDialog = builder.create();
            if(!alertDialog.isShowing()){
                alertDialog.show();
            }


        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Builds and shows the upgrade prompt for an installed or missing Android package. The text
     * and button label are chosen as in the web dialog. The positive button routes by app type to
     * the zip or the package download.
     */
    private void showUpgradeDialog(final Context context, final AppUpgradeInfo upgradeInfo, final PackageInfo currentAppInfo,
                                   final AppInfo appInfo, final OnAPPUpgradeListener listener) {
        Log.i("AppcenterLaunchHelper","[showUpgradeDialog]context:"+context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.mx_system_tip));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                removeLoadingAppID(appInfo.getApp_id());
            }
        });
        String tips = upgradeInfo.getDescription();
        long fileSize = upgradeInfo.isSmartUpgrade() ? upgradeInfo.getSmart_size() : upgradeInfo.getSize();
        String size = FileUtils.formatFileSize(fileSize);
        String btnName = "";
        int version = AppcenterUtils.getAPPVsrsionCode(context, appInfo.getApp_id());

        tips = AppcenterUtils.handleDescription(context, version, tips, size, upgradeInfo.getVersion());


        if (version > 0) {
            btnName = context.getResources().getString(R.string.mx_app_store_app_upgrade_dialog_btn_upgrade);
        } else {
            btnName = context.getResources().getString(R.string.mx_ok);
        }
        builder.setMessage(tips);

        if (upgradeInfo.isMandatoryUpgrade()) {
            builder.setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN) {
                        downloadWebUpgradeFile(context, upgradeInfo, listener);
                    } else if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_ANDROID) {
                        downloadUpgradeFile(context, upgradeInfo, appInfo, currentAppInfo, listener);
                    }
                }
            });
            builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeLoadingAppID(appInfo.getApp_id());
                    dialog.dismiss();
                }
            });
        } else {
            // Checks installation by package name; only an installed package gets the "launch
            // anyway" button.
            boolean isInstalled = UiHelper.isPackageInstalled(context, appInfo.getPackage_name());
            builder.setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN) {
                        downloadWebUpgradeFile(context, upgradeInfo, listener);
                    } else if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_ANDROID) {
                        downloadUpgradeFile(context, upgradeInfo, appInfo, currentAppInfo, listener);
                    }
                }
            });
            if (isInstalled) {
                // Opens the currently installed version of the package, and a toast replaces any
                // exception from NativeAppLauncher. The app id is not removed from loadingAppIds
                // here.
                builder.setNegativeButton(context.getResources().getString(R.string.mx_app_store_app_upgrade_dialog_btn_forth_launch), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try{
                            new NativeAppLauncher().launchApp(context,appInfo,null);
                        }catch (Exception e){
                            UiHelper.showToast(context, context.getResources().getString(R.string.mx_app_store_app_launch_fail), Toast.LENGTH_SHORT);
                        }
                    }
                });

            } else {
                builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeLoadingAppID(appInfo.getApp_id());
                        dialog.dismiss();
                    }
                });
            }
        }

        try {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Derives the zip target from the currently installed version code, not the new version: an
     * installed version 3 downloads to the app's path plus "/3.zip". The WebAppUpgradeHelper then
     * reports progress through the listener.
     */
    private void downloadWebUpgradeFile(Context context, AppUpgradeInfo upgradeInfo, OnAPPUpgradeListener listener) {
        // 下载Web
        String appId = upgradeInfo.getApp_id();

        int versionCode = AppcenterUtils.getAPPVsrsionCode(context, appId);

        String appPath = AppcenterUtils.getAppPath(appId) + File.separator + versionCode + ".zip";
        new WebAppUpgradeHelper(context, upgradeInfo, appPath).startUpgrade(listener);
    }


    /**
     * Delegates the package download and install to AppUpgradeHelper, which drives the same
     * listener callbacks.
     */
    private void downloadUpgradeFile(Context context, AppUpgradeInfo upgradeInfo, AppInfo appInfo, PackageInfo currentAppInfo, OnAPPUpgradeListener listener) {
        new AppUpgradeHelper(context, upgradeInfo, appInfo).startUpgrade(listener);
    }

    /**
     * Removes one occurrence of the id; if repeated launches added it more than once, the other
     * copies remain. An id that is not present leaves the list unchanged.
     */
    public void removeLoadingAppID(String appId){
        if(loadingAppIds.contains(appId)){
            loadingAppIds.remove(appId);
        }

    }

    /**
     * Lets other code ask whether a launch for this id is still waiting on update, download or
     * install.
     */
    public boolean loadingAppContain(String appId){
        return loadingAppIds.contains(appId);
    }
}
