/*
 * Downloads a new version of a zipped web app and installs it. The constructor fixes a work
 * directory under the web-app install root and chooses a patch download when smart upgrade is
 * offered and the local zip exists, otherwise the full download. startUpgrade clears any old temp
 * file and queues the download; completed patches or moves it to <version>.zip, checks its digest
 * against the fingerprint and unpacks it with installZippedApp. A digest mismatch on a patch falls
 * back once to the full download through restartUpgrade.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.content.Context;

import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.special.AndroidSmartUpdates.helper.PatchHelper;

import java.io.File;

public class WebAppUpgradeHelper {

    private final Context mContext;
    private AppUpgradeInfo upgradeInfo;
    private String downloadUrl = null;
    /**
     * True while the queued download is a patch; restartUpgrade clears it.
     */
    private boolean smartUpgrade = false;
    private boolean fallbackTriggered = false;
    private String workDir;
    /**
     * Zip of the installed web app, used as the base a patch is applied to; it is only assigned in
     * the constructor.
     */
    private String localZipPath;
    private PatchHelper patchHelper;
    private AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener;
    private String installRoot;

    public WebAppUpgradeHelper(Context context, AppUpgradeInfo upgradeInfo, String zipPath) {
        this.localZipPath = zipPath;
        this.mContext = context;
        this.upgradeInfo = upgradeInfo;
        initPaths();
    }

    private void initPaths() {

        installRoot = AppcenterUtils.getWebAppInstallRoot();

        // For app id "a1" this is the install root followed by tmp/a1; the download, the patch
        // output and the temp file all live there.
        workDir = installRoot + "tmp" + File.separator + upgradeInfo.getApp_id();

        File localZip = new File(localZipPath);
        File appDir = new File(workDir);
        if(!appDir.exists()){
            appDir.mkdirs();
        }

        // Only the smart flag and the zip's presence are tested; no version of the local zip is
        // compared.
        boolean needSmartUpgrade = upgradeInfo.isSmartUpgrade() && localZip.exists();
        if (needSmartUpgrade) {
            downloadUrl = upgradeInfo.getSmart_url();
            smartUpgrade = true;
            patchHelper = new PatchHelper(mContext);
        } else {
            downloadUrl = upgradeInfo.getUpgrade_url();
            smartUpgrade = false;
        }

    }

    public void startUpgrade(AppCenterManager.OnAPPUpgradeListener listener) {

        onAPPUpgradeListener = listener;

        // The temp name is keyed by the target version; for example version 7 downloads to
        // 7_temp.zip in workDir.
        final String tempName = upgradeInfo.getVersion_code() + "_temp.zip";
        final FilePO downloadFile = new FilePO();

        downloadFile.setDownload_url(downloadUrl);
        downloadFile.setName(tempName);

        downloadFile.setListener(new TransferListener() {
            @Override
            public void start() {
                onAPPUpgradeListener.onStart();
                downloadFile.setStatus(FileStatus.DOWNLOADING);
            }

            @Override
            public void progress(long current, long total) {
                downloadFile.setStatus(FileStatus.DOWNLOADING);
                int progress = 0;
                if (total <= 0) {
                    progress = 0;
                } else {
                    // Computed in long before the cast, for example 3 of 4 bytes gives 75; every
                    // callback is forwarded, even when the percent has not changed.
                    progress = (int) (current * 100 / total);
                }
                onAPPUpgradeListener.onProgressUpdate(progress);
            }

            @Override
            public void error(String message) {
                downloadFile.setStatus(FileStatus.UNDOWNLOAD);
                onAPPUpgradeListener.onUpdateFail(new MXError());
            }

            @Override
            public void completed() {
                try {
                    onAPPUpgradeListener.onDownloadComplete();
                    downloadFile.setStatus(FileStatus.DOWNLOADED);

                    String zipName  = upgradeInfo.getVersion_code() + ".zip";
                    String newPatchPath = workDir + File.separator + zipName;
                    // onStartInstall fires before patching, so listeners see the install start
                    // even when verification later fails.
                    onAPPUpgradeListener.onStartInstall();
                    // On this branch newPatchPath is replaced by the value returned from
                    // patchHelper.applyPatch, and the digest is taken from that path.
                    if(smartUpgrade){
                        // apply the downloaded patch to the local zip
                        newPatchPath = patchHelper.applyPatch(workDir + File.separator + tempName,
                                newPatchPath, localZipPath);
                    } else {
                        // move the downloaded file
                        File currentTempFile = new File(workDir + File.separator + tempName);
                        // Copies and then deletes the temp file, so the result does not depend on
                        // File.renameTo succeeding.
                        FileUtils.copy(currentTempFile, new File(newPatchPath));
                        FileUtils.deleteFile(currentTempFile);
                    }
                    String digest = FileDigest.getDigest(new File(newPatchPath));
                    // check checksum
                    if (digest.equalsIgnoreCase(upgradeInfo.getFingerprint())) {
                        // Unpacking happens only after the digest matches; the app id and version
                        // code are passed along to it.
                        FileUtils.installZippedApp(newPatchPath, workDir, upgradeInfo.getApp_id(), upgradeInfo.getVersion_code());
                        onAPPUpgradeListener.onInstallComplete();
                    } else {
                        if (smartUpgrade) {
                            // fallback smart upgrade to normal upgrade
                            restartUpgrade();
                        } else {
                            onAPPUpgradeListener.onUpdateFail(new MXError());
                        }
                    }
                }catch (Exception e) {
                    // Any exception, including one from patching or unpacking, ends in a failure
                    // without the full-download fallback.
                    e.printStackTrace();
                    onAPPUpgradeListener.onUpdateFail(new MXError());
                }
            }
        });

        final File appDir = new File(workDir + File.separator);
        if(!appDir.isDirectory()){
            appDir.mkdirs();
        }

        // Removes a leftover temp file of the same name before the download is queued.
        File tempFile = new File(workDir + File.separator +downloadFile.getName());
        if(tempFile.exists()){
            tempFile.delete();
        }

        FileDownloadManager2 dm = FileDownloadManager2.getInstance(mContext);
        dm.downloadWithFlags(downloadFile, workDir, true, false);
    }

    /**
     * A second call reports failure to the listener. The first call switches to the full URL, sets
     * fallbackTriggered and reruns startUpgrade on the UI thread, which requires mContext to be an
     * Activity for the cast.
     */
    private void restartUpgrade(){

        if(fallbackTriggered){
            onAPPUpgradeListener.onUpdateFail(new MXError());
            return;
        }
        // switch to full upgrade
        downloadUrl = upgradeInfo.getUpgrade_url();
        smartUpgrade = false;

        fallbackTriggered = true;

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
