/*
 * The schedule is one Runnable on a main-looper Handler. onStartCommand cancels any pending run
 * and posts it once after the interval, so repeated starts reset the timer instead of adding
 * chains. Each run reposts itself after uploadLogs and ends the chain when uploadLogs returns
 * false. A start with auto-upload disabled also stops the service, and onDestroy removes any
 * pending run. The upload is started without waiting for it; its callbacks log a failure or delete
 * the zip once it completes.
 */
package com.welbefen.kit.internal.schedule.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.FileUploader;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.LogConfigurator;
import com.welbefen.kit.Logger2;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.StringResources;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.UploadManager;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;

import java.io.File;

/**
 * Uploads the kit's logs on a schedule: every mx_auto_upload_interval_time minutes (a string
 * resource looked up by name) it zips the log folder into "&lt;package&gt;_&lt;login name&gt;.zip" and sends it
 * to the log report address, as the upload_logs action does. It stops itself when the interval is
 * not set or no account is logged in.
 */
public class ScheduleUploadService extends Service {

    /**
     * The main looper runs the Runnable, so zipping happens on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            if (!uploadLogs()) {
                stopSelf();
                return;
            }
            handler.postDelayed(this, getIntervalMillis());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating a service that has nothing to do.
        if (!UiHelper.isAutoUploadEnabled(this) || getIntervalMillis() <= 0) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removed first so a repeated start does not schedule a second chain.
        handler.removeCallbacks(uploadRunnable);
        handler.postDelayed(uploadRunnable, getIntervalMillis());
        // START_STICKY lets the system restart the service after it is killed, and onStartCommand
        // schedules again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(uploadRunnable);
        super.onDestroy();
    }

    private long getIntervalMillis() {
        try {
            // The value is in minutes: "30" gives 1,800,000 ms. A missing or non-numeric value
            // gives 0, and so does "0"; either way onStartCommand stops the service.
            return Long.parseLong(StringResources.getStringByName(this, "mx_auto_upload_interval_time")) * 60 * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Zips and uploads the logs; false when there is no account to upload them for.
     */
    private boolean uploadLogs() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null) {
            return false;
        }
        final String fileName = getPackageName() + "_" + account.getLogin_name() + ".zip";
        final String zipFileFullPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator + fileName;
        try {
            File old = new File(zipFileFullPath);
            // A zip left by an earlier failed upload is removed before the new one is written.
            if (old.exists()) {
                old.delete();
            }
            FileUtils.zipFile(LogConfigurator.getLogDir(), zipFileFullPath);
        } catch (Exception e) {
            Logger2.logFormat("error", "[ScheduleUploadService] zip logs failed: {}", e);
            // A zip failure keeps the schedule going, so the next interval tries again.
            return true;
        }
        // The upload runs on its own; true is returned without waiting for the result.
        FileUploader.getInstance().upload(this, null, zipFileFullPath, fileName, new UploadManager.UploadCallback() {

            @Override
            public void onProgress(UploadAttachment file) {
            }

            @Override
            public void onFail(UploadAttachment file, MXError error) {
                Logger2.logFormat("error", "[ScheduleUploadService] upload failed: {}", error == null ? null : error.getMessage());
            }

            @Override
            public void onSingleComplete(UploadAttachment file, String resutlData) {
            }

            @Override
            public void onComplete(UploadAttachment file) {
                // The zip is deleted only on completion; after a failure it stays until the next
                // run removes it.
                new File(zipFileFullPath).delete();
            }

            @Override
            public void onReupload(UploadAttachment file) {
            }
        });
        return true;
    }
}
