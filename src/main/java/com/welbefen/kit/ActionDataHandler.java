/*
 * Handles pushed flag data by filtering it per device and per timestamp, then running the named
 * action, which for now is only uploading the local log archive. handleAction checks for a
 * logged-in account, a set of seen timestamps and the target device id, then passes the url on to
 * uploadLog. uploadLog stores the zip path in an instance field, and the upload listener later
 * reads that field to delete the file.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;

import java.io.File;
import java.util.HashSet;

/**
 * 根据action_type处理传入的定制化数据，目前只处理上传本地日志
 */
public class ActionDataHandler {

	private static String uploadLogAction = "upload_logs";

	/**
	 * Static, so all instances share it; it holds timestamps already handled, so a repeated push
	 * is ignored.
	 */
	private static HashSet<String> handledTimestamps = new HashSet<String>();

	/**
	 * 上传日志压缩包的完整路径，文件名由包名和登录名组成
	 */
	private String zipFileFullPath;

	public void handleAction(Context context, JSONObject flags) {

		if (null == flags) {
			return;
		}

		UserAccount account = CacheManager.getInstance().getUserAccount();
		if (account == null) {
			return;
		}

		// A missing or empty timestamp skips the duplicate check below, yet it is still added to
		// the set at the end.
		String timeStamp = flags.getString("timestamp");

		if (!TextUtils.isEmpty(timeStamp)) {
			if (handledTimestamps.contains(timeStamp)) {
				return;
			}
		}

		String objectId = flags.getString("object_id");
		String deviceIdentifer = UiHelper.getUniqueIdentifier(context);
		if (TextUtils.isEmpty(objectId) || !objectId.equals(deviceIdentifer)) {
			// the data is not meant for this device
			return;
		}

		String actionType = flags.getString("action_type");

		// Keeps the set small: once it holds more than 20 entries it is emptied, so after 21
		// distinct timestamps the next one leaves only itself in the set.
		if (handledTimestamps.size() > 20) {
			handledTimestamps.clear();
		}
		handledTimestamps.add(timeStamp);

		if (uploadLogAction.equals(actionType)) {
			uploadLog(context, flags.getString("url"));
		}
	}

	protected void uploadLog(final Context context, String url) {
		String userAccount;
		String packageName;
		String fileName;
		try {
			userAccount = CacheManager.getInstance().getUserAccount().getLogin_name();
			packageName = UiHelper.getAppPackageInfo(context).packageName;
			// 文件名格式：包名_登录名.zip
			fileName = packageName + "_" + userAccount + ".zip";
			zipFileFullPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator + fileName;
		} catch (Exception e) {
			Logger2.logFormat("error", "[ActionDataHandler][uploadLog]  upload fail error is {}", e);
			return;
		}
		FileUploader.getInstance().upload(context, url, zipFileFullPath, fileName, new FileUploader.UploadListener() {

			@Override
			public void onSingleComplete(UploadAttachment attachment, String fileKey) {
				Log.i("ActionDataHandler", "[onSingleComplete]");
			}

			@Override
			public void onReupload(UploadAttachment attachment) {
				Log.i("ActionDataHandler", "[onReupload]");
			}

			@Override
			public void onProgress(UploadAttachment attachment) {
				Log.i("ActionDataHandler", "[onProgress]");
			}

			@Override
			public void onFail(UploadAttachment attachment, MXError error) {
				Log.i("ActionDataHandler", "[onFail]");
				Logger2.logFormat("error", "[ActionDataHandler][uploadLog] [onFail] upload fail error is {}", error.getMessage());
			}

			@Override
			public void onComplete(UploadAttachment attachment) {
				Log.i("ActionDataHandler", "[fileInfo]");
				// delete the zip file
				try {
					// The field is read when the upload finishes, so this deletes the path set by
					// the latest uploadLog call on this instance.
					File zipFile = new File(zipFileFullPath);
					if (zipFile.exists()) {
						zipFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
