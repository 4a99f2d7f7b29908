package com.welbefen.kit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.core.MXInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads a single file, such as the zipped logs, through UploadManager's chunked upload: to the
 * given URL, or to the mobile log report address (MXInterface.MOBILE_LOG_REPORT) when the URL is
 * empty and no report address is set. writeDeviceInfo adds a description of the device to the log
 * folder before it is zipped.
 */
public class FileUploader {

    private static FileUploader instance;

    public static synchronized FileUploader getInstance() {
        if (instance == null) {
            instance = new FileUploader();
        }
        return instance;
    }

    /**
     * Starts the upload; a missing file is reported at once through onFail.
     */
    public void upload(Context context, String url, String filePath, String fileName, UploadManager.UploadListener listener) {
        File file = new File(filePath);
        if (!file.exists()) {
            MXError error = new MXError();
            error.setErrors(-1);
            error.setMessage(context.getString(R.string.mx_error_request_fail_pls_try_later));
            if (listener != null) {
                listener.onFail(null, error);
            }
            return;
        }
        List<UploadAttachment> attachments = new ArrayList<UploadAttachment>();
        attachments.add(new UploadAttachment(new UploadFile(fileName, file)));
        ApiRequest request = new ApiRequest();
        request.setInterface(MXInterface.MOBILE_LOG_REPORT);
        if (url == null || url.length() == 0) {
            // the setting "com.welbefen.kit.logReportUrl" (a system property) points the report elsewhere
            url = System.getProperty("com.welbefen.kit.logReportUrl");
        }
        if (url != null && url.length() > 0) {
            request.setTag(url);
        }
        new UploadManager().start(context, attachments, request, listener);
    }

    public void uploadLogFile(Context context, String url, String filePath, String fileName, UploadManager.UploadListener listener) {
        upload(context, url, filePath, fileName, listener);
    }

    /**
     * Writes device_info.txt into the log folder: the app's package and version, the login name,
     * the device and the system version.
     */
    public void writeDeviceInfo(Context context, PackageInfo packageInfo, String loginName) {
        File dir = new File(LogConfigurator.getLogDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("package: ").append(packageInfo.packageName).append('\n');
        sb.append("version: ").append(packageInfo.versionName).append(" (").append(packageInfo.versionCode).append(")\n");
        sb.append("login: ").append(loginName).append('\n');
        sb.append("device: ").append(Build.MANUFACTURER).append('-').append(Build.MODEL).append('\n');
        sb.append("android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("device id: ").append(UiHelper.getUniqueIdentifier(context)).append('\n');
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, "device_info.txt"));
            out.write(sb.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The listener of an upload; the same events as UploadManager's.
     */
    public static interface UploadListener extends UploadManager.UploadListener {
    }
}
