/*
 * Downloads a newer APK for an app-store entry and hands it to the system installer. The
 * constructor reads the installed version and, when it is older than the listed one, prepare fixes
 * the paths under the install root. It then picks either a patch download against the APK kept for
 * the installed version or a full download. startUpgrade queues the download; its completed
 * callback patches or renames the file in the tmp directory, checks its digest against the
 * fingerprint, moves it into the app directory, deletes the old APK and starts the install. A
 * digest mismatch on a patch, or any error other than IOException, falls back once to a full
 * download through restartUpgrade, guarded by fallbackTriggered.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.special.AndroidSmartUpdates.helper.PatchHelper;

import java.io.File;
import java.io.IOException;

public class AppUpgradeHelper {

    private final Context mContext;
    private AppUpgradeInfo upgradeInfo;
    private String downloadUrl = null;
    /**
     * True while the queued download is a patch; completed reads it to choose patching over
     * renaming, and restartUpgrade clears it.
     */
    private boolean smartUpgrade = false;
    /**
     * Set by the first restartUpgrade so the fallback to a full download happens at most once per
     * helper.
     */
    private boolean fallbackTriggered = false;
    private String tmpDir;
    private String appDir;
    /**
     * APK path named after the installed version code; it is the base a patch is applied to and is
     * deleted after a successful move.
     */
    private String oldApkPath;
    /**
     * Final location of the verified APK, named after the upgrade version code.
     */
    private String newApkPath;
    private PatchHelper patchHelper;
    private AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener;
    /**
     * Last percent passed to onProgressUpdate, kept so repeated values are dropped.
     */
    private int lastProgress;
    private AppInfo appInfo;
    private String installRoot;

    /**
     * A package that is not installed counts as version 0, so prepare compares 0 against the
     * listed version.
     */
    public AppUpgradeHelper(Context context, AppUpgradeInfo upgradeInfo, AppInfo appInfo) {
        int versionCode = 0;
        PackageInfo packageInfo = UiHelper.getInstalledPackageInfo(context, appInfo.getPackage_name());
        if(packageInfo != null){
            versionCode = packageInfo.versionCode;
        }

        this.mContext = context;
        this.upgradeInfo = upgradeInfo;
        this.appInfo = appInfo;
        prepare(context, appInfo, versionCode);
    }

    /**
     * Returns early, leaving every path and the URL null, when the installed version is already at
     * or above the listed one; startUpgrade repeats that check before reading them. Example: app
     * id "a1", installed version 3 and upgrade version 5 give oldApkPath appDir/3.apk and
     * newApkPath appDir/5.apk, where appDir is the install root followed directly by a1 with no
     * separator added.
     */
    private void prepare(Context context, AppInfo appInfo, int versionCode){
        if(versionCode >= appInfo.getVersion_code()){
            return;
        }
        installRoot = AppcenterUtils.getAndroidAppInstallRoot();
        appDir = installRoot + upgradeInfo.getApp_id();
        newApkPath = appDir + File.separator + upgradeInfo.getVersion_code() + ".apk";
        File appDirFile = new File(appDir);
        if(!appDirFile.exists()){
            appDirFile.mkdir();
        }
        tmpDir = installRoot + File.separator + "tmp";
        oldApkPath = appDir + File.separator + versionCode + ".apk";
        File oldVersionFile = new File(oldApkPath);
        File tmpFile = new File(tmpDir);
        if(!tmpFile.exists()){
            tmpFile.mkdirs();
        }
        // A patch is chosen only when the APK named after the installed version is still on disk
        // to serve as its base; otherwise the full file is downloaded.
        boolean needSmartUpgrade = upgradeInfo.isSmartUpgrade() && oldVersionFile.exists() && versionCode < upgradeInfo.getVersion_code();
        if (needSmartUpgrade) {
            downloadUrl = upgradeInfo.getSmart_url();
            smartUpgrade = true;
            patchHelper = new PatchHelper(mContext);
        } else {
            downloadUrl = upgradeInfo.getUpgrade_url();
            smartUpgrade = false;
        }

    }
    private void showToast(final int strResId){
         UiHelper.showToast(mContext, mContext.getString(strResId),0);
    }


    /**
     * Re-reads the installed version because it may have changed since construction. The listener
     * is stored in a field because the download callbacks and restartUpgrade read it later.
     */
    public void startUpgrade(AppCenterManager.OnAPPUpgradeListener listener){
        int currentVersionCode = 0;
        PackageInfo packageInfo = UiHelper.getInstalledPackageInfo(mContext, appInfo.getPackage_name());
        if(packageInfo != null){
            currentVersionCode = packageInfo.versionCode;
        }
        if(currentVersionCode >= appInfo.getVersion_code()){
            return;
        }
        lastProgress = 0;
        // If the target APK was already produced, the installer is launched for it; the download
        // below is still queued.
        File newApkFile = new File(newApkPath);
        if(newApkFile.exists()){
            UiHelper.installApk(mContext, newApkPath);
        }

        onAPPUpgradeListener = listener;
        // The temp name depends only on the app id, so patch and full downloads share one file in
        // tmpDir; restartUpgrade deletes it before retrying.
        final String tempName = upgradeInfo.getApp_id() + "_temp.patch";
        final FilePO downloadFile = new FilePO();
        downloadFile.setDownload_url(downloadUrl);
        downloadFile.setName(tempName);

        downloadFile.setListener(new TransferListener() {
            @Override
            public void start() {
                downloadFile.setStatus(FileStatus.DOWNLOADING);
                onAPPUpgradeListener.onStart();
            }

            @Override
            public void progress(long start, long end) {
                downloadFile.setStatus(FileStatus.DOWNLOADING);
                int progress = 0;
                if (end <= 0) {
                    progress = 0;
                } else {
                    // Multiplies in long before the int cast, so large sizes do not overflow; for
                    // example 512 of 2048 bytes gives 25.
                    progress = (int) (start * 100 / end);
                }

                // Reports only when the integer percent changes; because lastProgress is reset to
                // 0, a 0 percent update is never reported.
                if(progress == lastProgress)return;
                onAPPUpgradeListener.onProgressUpdate( progress);
                lastProgress = progress;
            }

            @Override
            public void error(String message) {
                downloadFile.setStatus(FileStatus.UNDOWNLOAD);
                MXError error = new MXError();
                error.setMessage(message);
                onAPPUpgradeListener.onUpdateFail(error);
            }

            @Override
            public void completed() {
                // Checks the installed version again, so a version installed while downloading
                // skips patching and install.
                int currentVersionCode = 0;
                PackageInfo packageInfo = UiHelper.getInstalledPackageInfo(mContext, appInfo.getPackage_name());
                if(packageInfo != null){
                    currentVersionCode = packageInfo.versionCode;
                }
                if(currentVersionCode >= upgradeInfo.getVersion_code()){
                     //版本大于或者等于升级版本
                    onAPPUpgradeListener.onDownloadComplete();
                    return;
                }
                onAPPUpgradeListener.onDownloadComplete();
                String apkName  = upgradeInfo.getVersion_code() + ".apk";
                // Patched or renamed output lands in tmpDir as <upgrade version>.apk before
                // verification, so only a verified file is moved to newApkPath.
                String newPatchPath = tmpDir + File.separator + apkName;
                try {
                    if(smartUpgrade){
                        // apply the downloaded patch to the old apk
                        patchHelper.applyPatch(tmpDir + File.separator + tempName,
                                newPatchPath, oldApkPath);
                    } else {
                        //rename file
                        File currentTempFile = new File(tmpDir + File.separator + tempName);
                        currentTempFile.renameTo(new File(newPatchPath));
                    }
                    // The fingerprint comparison ignores case, so it matches in either letter
                    // case.
                    String digest = FileDigest.getDigest(new File(newPatchPath));
                    if (digest.equalsIgnoreCase(upgradeInfo.getFingerprint())) {
                        File newApkDir = new File(appDir);
                        //如果此时文件夹被删除，则直接创建
                        if(!newApkDir.exists()){
                            newApkDir.mkdirs();
                        }
                        // do move file operation
                        boolean result = new File(newPatchPath).renameTo(new File(newApkPath));
                        System.out.println("move result: " + result);
                        if (!result) {
                            onAPPUpgradeListener.onUpdateFail(new MXError());
                            return;
                        }
                        // delete old apk
                        FileUtils.deleteFile(new File(oldApkPath));
                        // remove tmp download dir
                        new File(tmpDir + File.separator + tempName).delete();
                        // File.delete on a directory succeeds only when it is empty, so tmpDir
                        // remains if other files are still in it.
                        new File(tmpDir).delete();
                         //安装apk
                        UiHelper.installApk(mContext, newApkPath);
                        onAPPUpgradeListener.onInstallComplete();
                    } else {
                        // restartUpgrade reruns startUpgrade with the full download.
                        if (smartUpgrade) {
                            // retry the upgrade once
                            restartUpgrade();
                        } else {
                            onAPPUpgradeListener.onUpdateFail(new MXError());
                        }
                    }
                } catch (IOException e) {
                    // A file read or write failed: the user sees a toast and the listener a
                    // failure, with no fallback download.
                    showToast(R.string.mx_toast_download_error);
                    onAPPUpgradeListener.onUpdateFail(new MXError());
                }catch(Throwable t){
                    //一次不行，再来一次
                    if (fallbackTriggered) {
                        onAPPUpgradeListener.onUpdateFail(new MXError());
                    } else {
                        restartUpgrade();
                    }
                }
            }
        });

        // Recreates tmpDir, which a previous successful upgrade in this helper deletes after
        // moving its APK.
        final File tmpFile = new File(tmpDir + File.separator);
        if(!tmpFile.isDirectory()){
            tmpFile.mkdirs();
        }
        //下载文件
        FileDownloadManager2 dm = FileDownloadManager2.getInstance(mContext);
        // completed expects the downloaded file at tmpDir/tempName.
        dm.downloadWithFlags(downloadFile, tmpDir, true, false);
    }

    /**
     * Switches this helper to the full URL and reruns startUpgrade on the UI thread; mContext must
     * be an Activity, or the cast throws ClassCastException. A second call returns at once without
     * any listener callback.
     */
    private void restartUpgrade(){

        if(fallbackTriggered){
            return;
        }
        fallbackTriggered = true;
        // the retry is the full download, into a fresh temp file (a present one counts as downloaded)
        downloadUrl = upgradeInfo.getUpgrade_url();
        smartUpgrade = false;
        new File(tmpDir + File.separator + upgradeInfo.getApp_id() + "_temp.patch").delete();

        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                startUpgrade(onAPPUpgradeListener);
            }
        });

    }

    public static interface ChatNotifier {
        public void showChatNotification(Context context, ChatMessage chatMsg);

        public void dismissNotification(Context context, int notificationId);
    }

}
