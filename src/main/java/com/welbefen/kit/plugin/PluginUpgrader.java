/*
 * Copies the bundled web apps in the APK asset folder appstore/plugin/apps into the app store home
 * directory on disk. upgrade can first delete the on-disk appstore directory through a shell
 * command. copyPreInstallApp then keeps the apps that isAppCopyNeeded selects from each
 * plugin.properties, deletes each selected app's folder and copies its asset tree file by file.
 * The assetManager field is set only in upgrade, and copyPreInstallApp and isAppCopyNeeded read
 * it, so both depend on upgrade running first; the static helpers take their AssetManager from the
 * Context.
 */
package com.welbefen.kit.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.kit.FileUtils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PluginUpgrader {
	private AssetManager assetManager;
	public static PluginUpgrader instance;

	public static PluginUpgrader getInstance() {
		if (instance == null) {
			instance = new PluginUpgrader();
		}
		return instance;
	}

	public void upgrade(boolean forceUnzip, Context context, MXKit.MXKitPrepareResourceListener listener) throws IOException, InterruptedException {
		assetManager = context.getAssets();
		// getAppStoreHome is joined to "appstore" with no separator, so the home value must end
		// with one; copyPreInstallApp builds its delete paths from the same prefix.
		String path = MXKit.getInstance().getKitConfiguration().getAppStoreHome() + "appstore";
		File file = new File(path);
		// With forceUnzip the whole on-disk appstore directory is removed before copying, but
		// selection still depends only on isAppCopyNeeded, so apps it rejects are not written
		// back.
		if (forceUnzip) {
			if (file.exists()) {
				Process process = Runtime.getRuntime().exec("rm -rf " + path);
				Log.i("PluginUpgrader", "process:" + process);
				// the copy starts once the old directory is gone
				process.waitFor();
				copyPreInstallApp(context, listener);
			} else {
				copyPreInstallApp(context, listener);
			}
		} else {
			if (file.exists()) {
				copyPreInstallApp(context, listener);
			} else {
				copyPreInstallApp(context, listener);
			}
		}
	}

	private void copyPreInstallApp(Context context, MXKit.MXKitPrepareResourceListener listener) {
		String path = "appstore" + File.separator + "plugin" + File.separator + "apps";
		Log.e("PluginUpgrader", "path:" + path);
		try {
			// These are the names of the entries directly under appstore/plugin/apps, one per
			// bundled app folder; the loop below only logs them.
			String[] assets = assetManager.list(path);
			Log.e("PluginUpgrader", "assets:" + assets);
			if (assets != null) {
				Log.e("PluginUpgrader", "assets.length:" + assets.length);
				for (String as : assets) {
					Log.e("PluginUpgrader", "as:" + as);
				}
			}
			// The first bundled app without a readable plugin.properties throws IOException here,
			// which ends the whole pass in the catch below.
			ArrayList<String> app = getUpdateApps(context, assets);
			for (String app_name : app) {
				Log.e("PluginUpgrader", "needUpdateApps app:" + app_name);
				/**
				 * delete the old apps
				 */
				FileUtils.deleteFile(new File(MXKit.getInstance().getKitConfiguration().getAppStoreHome() + "appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator + app_name));
				// The delete above must come first, because copyWebAppResource copies nothing when
				// home/appstore/plugin/apps/<app> already exists.
				copyWebAppResource(context, "appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator + app_name);
			}
		} catch (IOException e) {
			// An IOException from listing or from reading any plugin.properties stops all
			// remaining apps, and the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * The result keeps the asset order of targetApps, and an IOException for one app propagates
	 * instead of skipping that app.
	 */
	private ArrayList<String> getUpdateApps(Context context, String[] targetApps) throws IOException {
		ArrayList<String> updateableApps = new ArrayList<String>();
		for (String app : targetApps) {
			if (isAppCopyNeeded(context, app)) {
				updateableApps.add(app);
			}
		}
		return updateableApps;
	}

	/**
	 * A copy is needed when the app is not installed yet or the bundled
	 * version is newer than the installed one, and the app is not marked as
	 * an assets app.
	 */
	private boolean isAppCopyNeeded(Context context, String app_name) throws IOException {
		boolean needCopy = false;
		boolean isAssetsApp = false;
		// AssetManager.open throws FileNotFoundException when the app folder has no
		// plugin.properties.
		InputStream inputStream = assetManager.open("appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator + app_name + "/plugin.properties");
		try {
		Properties p = new Properties();
		p.load(inputStream);
		// Values may end with ";", which is stripped before parsing, so version_code=12; gives 12;
		// a non-numeric value throws NumberFormatException, which the IOException handler in
		// copyPreInstallApp does not catch.
		String version_code = (String) p.get("version_code");
		String assetsAppString = (String) p.get("assets_app");
		Integer appVesion = 0;
		Boolean isAssetsAppParseResult = false;
		if (!TextUtils.isEmpty(version_code)) {
			version_code = version_code.replace(";", "");
			appVesion = Integer.parseInt(version_code);
		}
		int oldAppVesion = AppcenterUtils.getAPPVsrsionCode(context, app_name);
		// An installed version of 0 counts as not installed; otherwise only a strictly newer
		// bundle is copied, e.g. bundled 12 over installed 10 copies and 12 over 12 does not,
		// while a missing version_code stays 0 and copies only when not installed.
		if (oldAppVesion == 0) {
			needCopy = true;
		} else if (appVesion > oldAppVesion) {
			needCopy = true;
		}

		if (!TextUtils.isEmpty(assetsAppString)) {
			assetsAppString = assetsAppString.replace(";", "");
			// Boolean.valueOf gives true only for "true" in any letter case, so a value such as
			// "yes" counts as false.
			isAssetsAppParseResult = Boolean.valueOf(assetsAppString);
			isAssetsApp = isAssetsAppParseResult;
		}
		// assets_app=true blocks the copy whatever the versions are.
		return needCopy && !isAssetsApp;
		} finally {
			// This runs on both return and exception, so the properties stream is closed either
			// way.
			inputStream.close();
		}
	}

	/**
	 * The target is appStoreRoot + "/" + assetRoot, and only that top folder is checked, so if it
	 * exists, even partly filled, nothing is copied.
	 */
	public static void copyWebAppResource(Context context, String assetRoot) {
		String appStoreRoot = MXKit.getInstance().getKitConfiguration().getAppStoreHome();
		if (!new File(appStoreRoot + "/" + assetRoot).exists()) {
			copyAssets(context, assetRoot, appStoreRoot);
		}
	}

	/**
	 * The asset tree is flattened to file paths and each file keeps its asset-relative path, e.g.
	 * appstore/plugin/apps/a/index.html lands at targetDir/appstore/plugin/apps/a/index.html.
	 */
	public static void copyAssets(Context context, String assetsRoot, String targetDir) {
		List<String> allAssetList = new ArrayList<String>();
		allAssetList = getAssetList(context, assetsRoot);
		for (String assetFileDir : allAssetList) {
			copyFile(context, assetFileDir, targetDir);
		}
	}

	/**
	 * This is a depth-first walk in which an entry whose list() is empty counts as a file, e.g. a/
	 * holding index.html and js/m.js gives [a/index.html, a/js/m.js]; an empty directory is
	 * returned as a leaf too, and a listing IOException drops only that subtree.
	 */
	private static List<String> getAssetList(Context context, String currentAssetRoot) {
		AssetManager assetMgr = context.getAssets();
		List<String> consolidatedList = new ArrayList<String>();
		try {
			String[] fileNames = assetMgr.list(currentAssetRoot);
			if (fileNames.length == 0) {
				consolidatedList.add(currentAssetRoot);
			} else {
				for (int i = 0; i < fileNames.length; i++) {
					consolidatedList.addAll(getAssetList(context, currentAssetRoot + "/" + fileNames[i]));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return consolidatedList;
	}

	private static void copyFile(Context context, String filename, String targetDir) {
		AssetManager assetMgr = context.getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			String target = targetDir + "/" + filename;
			in = assetMgr.open(filename);
			File targetFile = new File(target);
			File dir = targetFile.getParentFile();
			if (dir != null) {
				// mkdirs also returns false when the folder already exists, which is the usual
				// case after the first file, so its result is not acted on.
				if (!dir.mkdirs()) {
				}
			}
			// An existing file is deleted and recreated rather than overwritten; if either step
			// fails, the method logs and returns without copying this file.
			if (targetFile.exists()) {
				if (!targetFile.delete()) {
					Log.e("copyAssets", "[copyFile]" + "Can't delete existing file");
					return;
				}
			}
			if (!targetFile.createNewFile()) {
				Log.e("copyAssets", "Can't create file: " + targetFile.getName());
				return;
			}
			Log.i("copyAssets", "Create file: " + target);
			out = new FileOutputStream(targetFile);
			// The asset is streamed in 1024-byte chunks, and each pass writes only the bytes it
			// read.
			byte ret[] = new byte[1024];
			int read;
			while ((read = in.read(ret)) != -1) {
				out.write(ret, 0, read);
			}
			out.flush();
		} catch (Exception e) {
			// Any failure, including an asset that cannot be opened, is logged and this file is
			// skipped, and copyAssets goes on with the next one.
			Log.e("copyAssets", e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e("copyAssets", e.getMessage());
				}
				in = null;
			}
			// Each stream is closed in its own try, so a failure closing the input still lets the
			// output close.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("copyAssets", e.getMessage());
				}
				out = null;
			}
		}
	}
	
}
