/*
 * Reads app-store plugin metadata from properties files, either bundled in the APK assets or
 * installed on disk under the kit's app-store home, and turns it into AppPluginConfig objects,
 * version codes and type strings. getAppPath resolves an app id to its install directory, and the
 * config, version and type readers add a www, android or plugin.properties suffix to it before
 * loading through loadConfig. Values in these files may end with ";", so each reader strips it
 * before use. Most read failures are printed and fall back to a default config, 0, null or false
 * instead of propagating. The class also builds launch base URLs, install roots and the
 * user-facing install or update description.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppcenterUtils {

    /**
     * Picks a reader by type, ignoring case: "html5" goes to the web-plugin reader and "native" to
     * the native reader. Any other value, including null, yields null.
     */
    public static AppPluginConfig getAPPConfig(Context context, String type, String app_id, boolean assets_app) {

        if ("html5".equalsIgnoreCase(type)) {
            return getWebPluginAPPConfig(context, app_id, assets_app);
        } else if ("native".equalsIgnoreCase(type)) {
            return getNativeAPPConfig(context, app_id);
        }
        return null;
    }

    /**
     * Builds the display settings for an HTML5 plugin from www/config.properties. Each boolean
     * flag is true only when its value, after ";" is removed and it is trimmed, equals "true"
     * ignoring case. So "True;" enables a flag, while "yes" or a missing key leaves it off. An
     * on-disk app with no config file gets a default AppPluginConfig. Any exception, including a
     * missing asset file, is printed and the partly filled config is returned.
     */
    public static AppPluginConfig getWebPluginAPPConfig(Context context, String app_id, boolean assets_app) {
        Properties config;
        AppPluginConfig plugin_config = new AppPluginConfig();
        String hideOptionMenu = "";
        String hideWebViewTitle = "";
        String hideToolbar = "";
        String hideProgressbar = "";
        String navBarColor = "";
        String popUpMenuBgColor = "";
        String autoScreenOrientation = "";
        String enableZoom = "";
        String launchUrl = "";
        String www = "www";
        try {

            // Bundled apps are read through AssetManager, which takes paths relative to the APK's
            // assets, so no install root is prepended.
            if (assets_app) {
                InputStream mAssetFile = null;
                AssetManager assetManager = context.getAssets();
                mAssetFile = assetManager
                        .open("appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator
                        		+ app_id + File.separator + www + File.separator + "config.properties");
                config = new Properties();
                try {
                    config.load(mAssetFile);
                } finally {
                    // Closing in finally releases the asset stream even when load throws.
                    mAssetFile.close();
                }
            } else {
                String file = getAppPath(app_id) + File.separator + www + File.separator + "config.properties";
                if (!new File(file).exists()) {
                    return plugin_config;
                }
                config = loadConfig(context, file);
            }

            hideWebViewTitle = (String)config.get("hideWebViewTitle");
            if (hideWebViewTitle != null) {
                hideWebViewTitle = hideWebViewTitle.replace(";", "").trim();
            }

            hideOptionMenu = (String)config.get("hideOptionMenu");
            if (hideOptionMenu != null) {
                hideOptionMenu = hideOptionMenu.replace(";", "").trim();
            }

            hideToolbar = (String)config.get("hideToolbar");
            if (hideToolbar != null) {
                hideToolbar = hideToolbar.replace(";", "").trim();
            }

            hideProgressbar = (String)config.get("hideProgressbar");
            if (hideProgressbar != null) {
                hideProgressbar = hideProgressbar.replace(";", "").trim();
            }

            navBarColor = (String)config.get("navBarColor");
            // Colours are only stripped of ";" and not trimmed, so any surrounding spaces reach
            // setNavBarColor unchanged.
            if (!TextUtils.isEmpty(navBarColor)) {
                navBarColor = navBarColor.replace(";", "");
            }

            popUpMenuBgColor = (String)config.get("popUpMenuBgColor");
            if (!TextUtils.isEmpty(popUpMenuBgColor)) {
                popUpMenuBgColor = popUpMenuBgColor.replace(";", "");
            }

            // When the key is absent, the account-level orientation setting from MXAPI is used
            // instead. The account id is 0 if no user is cached. The flag below becomes true only
            // if String.valueOf of that result reads "true".
            autoScreenOrientation = (String)config.get("autoScreenOrientation");
            if (autoScreenOrientation != null) {
                autoScreenOrientation = autoScreenOrientation.replace(";", "").trim();
            } else {
                int account_id = 0;
                UserAccount useraccount = CacheManager.getInstance().getUserAccount();
                if (useraccount != null) {
                    account_id = useraccount.getAccount_id();
                }
                autoScreenOrientation = String.valueOf(MXAPI.getInstance(context).getScreenOrientation(context, account_id));
            }

            // A missing or empty enableZoom becomes "false", so zoom stays off unless the file
            // turns it on.
            enableZoom = (String)config.get("enableZoom");
            if (!TextUtils.isEmpty(enableZoom)) {
                enableZoom = enableZoom.replace(";", "").trim();
            } else {
                enableZoom = "false";
            }

            // The launch URL is set only when present, so otherwise AppPluginConfig keeps its own
            // default; whitespace in it is kept.
            launchUrl = (String)config.get("launchUrl");
            if (!TextUtils.isEmpty(launchUrl)) {
                launchUrl = launchUrl.replace(";", "");
                plugin_config.setLaunchUrl(launchUrl);
            }

            boolean _hideWebViewTitle = false;
            boolean _hideOptionMenu = false;
            boolean _hideToolbar = false;
            boolean _hideProgressbar = false;
            boolean _autoScreenOrientation = false;
            boolean _enableZoom = false;

            if ("true".equalsIgnoreCase(hideWebViewTitle)) {
                _hideWebViewTitle = true;
            }

            if ("true".equalsIgnoreCase(hideOptionMenu)) {
                _hideOptionMenu = true;
            }

            if ("true".equalsIgnoreCase(hideToolbar)) {
                _hideToolbar = true;
            }

            if ("true".equalsIgnoreCase(hideProgressbar)) {
                _hideProgressbar = true;
            }

            if ("true".equalsIgnoreCase(autoScreenOrientation)) {
                _autoScreenOrientation = true;
            }

            if ("true".equalsIgnoreCase(enableZoom)) {
                _enableZoom = true;
            }

            plugin_config.setHideOptionMenu(_hideOptionMenu);
            plugin_config.setHideToolbar(_hideToolbar);
            plugin_config.setHideWebViewTitle(_hideWebViewTitle);
            plugin_config.setHideProgressbar(_hideProgressbar);
            plugin_config.setNavBarColor(navBarColor);
            plugin_config.setPopUpMenuBgColor(popUpMenuBgColor);
            plugin_config.setAutoScreenOrientation(_autoScreenOrientation);
            plugin_config.setEnableZoom(_enableZoom);

            return plugin_config;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plugin_config;
    }

    /**
     * Reads launcher and launcher_params from android/config.properties of an installed native
     * app. A missing file yields a default config, and exceptions are printed before the config is
     * returned. The launcher is set even when the key is absent, as null, while launcher_params is
     * set only when non-empty.
     */
    public static AppPluginConfig getNativeAPPConfig(Context context, String app_id) {
        AppPluginConfig plugin_config = new AppPluginConfig();

        String launcher = "";
        String launcher_params = "";

        String android = "android";
        try {
            String file = getAppPath(app_id) + File.separator + android + File.separator + "config.properties";
            if (!new File(file).exists()) {
                return plugin_config;
            }

            Properties config = loadConfig(context, file);

            launcher = (String)config.get("launcher");
            if (!TextUtils.isEmpty(launcher)) {
                launcher = launcher.replace(";", "");
            }
            launcher_params = (String)config.get("launcher_params");
            if (!TextUtils.isEmpty(launcher_params)) {
                launcher_params = launcher_params.replace(";", "");
            }

            plugin_config.setLauncher(launcher);
            if (!TextUtils.isEmpty(launcher_params)) {
                plugin_config.setLauncher_params(launcher_params);
            }

            return plugin_config;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plugin_config;
    }

    /**
     * Resolves the install directory for appID. If the id's folder holds plugin.properties
     * directly, that folder is used. Otherwise the first entry that listFiles returns is taken,
     * e.g. apps/42/1.0.3 when apps/42 holds only that subfolder. The result is null when the
     * folder is absent or empty. listFiles gives no ordering guarantee, so with several entries
     * the choice is not fixed.
     */
    public static String getAppPath(String appID) {
        String installPath = getWebAppInstallRoot() + appID;
        if (new File(installPath + File.separator + "plugin.properties").exists()) {
            return installPath;
        }
        File rootPath = new File(installPath);
        if (rootPath.exists() && rootPath.isDirectory()) {
            File[] pluginDirArr = rootPath.listFiles();
            if (pluginDirArr.length > 0)
                return pluginDirArr[0].getPath();
            else
                return null;
        }
        return null;
    }

    /**
     * Opening and parsing errors (IOException, including FileNotFoundException) propagate to the
     * caller. The stream is closed in finally either way.
     */
    public static Properties loadConfig(Context context, String file) throws IOException {
        Properties config = new Properties();
        FileInputStream inputStream = new FileInputStream(file);
        try {
            config.load(inputStream);
        } finally {
            inputStream.close();
        }
        return config;
    }

    /**
     * The install root for web plugins is the app-store home followed by appstore/plugin/apps/ and
     * a trailing separator, so callers append the app id directly. The path is concatenated
     * straight onto getAppStoreHome, so that value needs its own trailing separator.
     */
    public static String getWebAppInstallRoot() {
        return MXKit.getInstance().getKitConfiguration().getAppStoreHome() + "appstore" + File.separator + "plugin"
                + File.separator + "apps" + File.separator;
    }

    /**
     * A version_code above 0 is treated as an update, and 0 or below as a fresh install. With no
     * description, a default text is used: one naming c_version for updates, or the install
     * warning otherwise. In every case the matching file-size sentence is appended. Example:
     * version_code 3, an empty description and file_size "2MB" give the default update text for
     * c_version followed by the update-size text for 2MB.
     */
    public static String handleDescription(Context context, int version_code, String description, String file_size,
                                           String c_version) {
        if (TextUtils.isEmpty(description)) {
            if (version_code > 0) {
                description = context.getString(R.string.mx_contacts_app_update_descript_default, ("" + c_version))
                        + context.getString(R.string.mx_contacts_app_update_descript_update_file_size, ("" + file_size));
            } else {
                description = context.getString(R.string.mx_app_store_app_install_warning)
                        + context.getString(R.string.mx_contacts_app_update_descript_install_file_size, ""
                        + file_size);
            }

        } else {
            if (version_code > 0) {
                description = description
                        + context.getString(R.string.mx_contacts_app_update_descript_update_file_size, ("" + file_size));
            } else {
                description = description
                        + context.getString(R.string.mx_contacts_app_update_descript_install_file_size, ("" + file_size));
            }
        }
        return description;
    }

    /**
     * Returns 0 when plugin.properties is missing, when the key is absent or empty, or when
     * parsing fails (the NumberFormatException is caught and printed). Example: "12;" becomes 12.
     */
    public static int getAPPVsrsionCode(Context context, String app_id) {
        try {
            String file = getAppPath(app_id) + File.separator + "plugin.properties";
            if (!new File(file).exists()) {
                return 0;
            }

            int versionCode = 0;
            Properties config = loadConfig(context, file);
            String version_code = (String)config.get("version_code");
            // The emptiness check is repeated after trimming because a value of only ";" or spaces
            // becomes empty and must not reach parseInt.
            if (!TextUtils.isEmpty(version_code)) {
                version_code = version_code.replace(";", "").trim();
            }

            if (!TextUtils.isEmpty(version_code)) {
                versionCode = Integer.parseInt(version_code);
            }

            return versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Returns "" when plugin.properties is missing, but null when the key is absent or reading
     * fails. Callers should treat both as an unknown type.
     */
    public static String getAPPType(Context context, String app_id) {
        String type = null;
        try {
            String file = getAppPath(app_id) + File.separator + "plugin.properties";

            if (!new File(file).exists()) {
                return "";
            }
            Properties config = loadConfig(context, file);
            type = (String)config.get("type");
            if (!TextUtils.isEmpty(type)) {
                type = type.replace(";", "").trim();
            }

            return type;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    public static String getWebPluginLaunchBasePath(Context context, String app_id, boolean assets_app) {
        if (assets_app) {
            return "file:///android_asset/appstore/plugin/apps/" + app_id + File.separator + "www" + File.separator;
        } else {
            return "file://" + getAppPath(app_id) + File.separator + "www" + File.separator;
        }
    }

    /**
     * Looks for plugin.properties in the bundled assets for this app id and returns its assets_app
     * flag. After ";" is stripped, Boolean.valueOf gives true only for "true", ignoring case. A
     * missing asset file is logged and reported as false.
     */
    public static boolean isAssetApp(Context context, String app_id) {
        InputStream mAssetFile = null;
        AssetManager assetManager = context.getAssets();
        try {
            mAssetFile = assetManager
                    .open("appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator + app_id
                            + "/plugin.properties");
            Properties config = new Properties();
            try {
                config.load(mAssetFile);
            } finally {
                mAssetFile.close();
            }
            String is_assets_app = (String)config.get("assets_app");
            boolean assets_app = false;
            if (!TextUtils.isEmpty(is_assets_app)) {
                assets_app = Boolean.valueOf(is_assets_app.replace(";", ""));
            }
            return assets_app;
        } catch (IOException e) {
            Log.i("PluginUpgrader", "could not open config file from asset!");
        }
        return false;
    }

    /**
     * Root for downloaded native APKs; NativeAppLauncher looks beneath it for
     * <app_id>/<version_code>.apk.
     */
    public static String getAndroidAppInstallRoot() {
        return getAndroidRoot() + "apps" + File.separator;
    }

    public static String getAndroidRoot() {
        return MXKit.getInstance().getKitConfiguration().getAppStoreHome() + "appstore" + File.separator + "android"
                + File.separator;
    }

    /**
     * A plugin counts as installed only when its plugin.properties yields a positive version code.
     * A missing file, a missing key or an unparsable value all read as not installed.
     */
    public static boolean isPluginAppInstalled(Context context, String appId) {
        if (getAPPVsrsionCode(context, appId) > 0) {
            return true;
        } else {
            return false;
        }
    }
}
