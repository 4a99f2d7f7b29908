/*
 * Holds the kit's runtime settings: server and push hosts, grant type, storage paths, network
 * timeouts and feature flags for contacts, watermark, downloads and the UI. Values are set on
 * Builder through chained calls; build() fills the null path fields from the external storage
 * root, creates the image engine folder and passes the builder to the private constructor, which
 * copies each field. Only switchHttpServerConfig, switchPushServerConfig and initAPPDataDir change
 * a value after construction; the two switch methods also store the new host through
 * PreferenceEngine.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welbefen.kit.api.bean.MXLogBean;

import java.io.File;
import java.util.List;

public class MXKitConfiguration {

    // 服务器配置
    private String serverHost = null;
    // Push服务器主机地址
    private String pushHost = null;
    // 授权方式，用于内部配置
    private String grantType = null;
    // 应用数据根路径
    private String appRomCache = null;
    // 应用sdcard根路径
    private String sdCardFolder = null;
    // 应用cache根路径
    private String cacheRoot = null;
    //ImageEngine缓存路径
    private String imageEnginePath = null;
    // 文件下载路径
    private String downloadFileRoot = null;
    // 应用升级安装包下载路径
    private String downloadApkRoot = null;
    // 邮箱下载路径
    private String mailDownloadRoot = null;
    // 应用异常捕获文件存储路径
    private String crashLogRoot = null;
    // 应用APPCENTER 根路径
    private String appcenterRoot = null;

    // sdcard路径
    private final static String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Evaluated once when the class loads, like sdCardRoot, so both reflect the storage paths at
     * that moment; the result is the public DCIM directory plus a CAMERA subfolder, such as
     * <dcim>/CAMERA.
     */
    private final static String cameraRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator
            + "CAMERA";
    // 网络通信超时时间设置
    private final static int defaultConnTimeout = 30000;
    private final static int defaultSoTimeout = 30000;
    /**
     * Fixed for every instance with no builder option: 8 * 1024 = 8192, returned by getBuffsize.
     */
    private final static int buffSize = 8 * 1024;
    private final static boolean supportRedirect = true;
    /**
     * Path segment with a leading and trailing slash, returned as is by getMailattservlet.
     */
    private final static String mailAttServlet = "/minyou/mails/attachments/";

    // 联系人筛选条件
    //ocu为企业外联
    private boolean contactOcu = true;
    //公司内部员工
    private boolean contactCompany = true;
    private boolean contactMultiChat = true;
    private boolean contactVip = true;
    private boolean appForceRefresh = false;
    //登录接口需要加密字段名称
    private String encryptCellphone = null;
    //APP CLIENTID
    private String appClientId = "2";

    private boolean waterMarkEnable = true;

    private boolean fileDownloadForbidden = false;

    //appcenter选择应用默认添加一个按钮在聊天窗口
    private boolean appCenterAddButton = false;

    // 同步个人通讯录时是否全部同步
    private boolean syncPersonalContactAll = false;

    // 工作圈是否显示全部点赞人
    private boolean circleShowAllLikePerson = false;

    // 来电显示类型
    private boolean callShowDefalut = false;

    // 是否隐藏手机号码
    private boolean hiddenPhoneState = false;

    // 日志配置文件
    private List<MXLogBean> mxLogBeanList;

    // 是否使用系统自带轮训的banner
    private boolean bannerShow = false;

    /**
     * Both are in milliseconds and copied from the builder, which starts each at 30 * 1000 =
     * 30000, that is 30 seconds.
     */
    private int connTimeout;
    private int soTimeout;

    /**
     * Zero unless the builder's setGalleryImageCompress was called.
     */
    private float galleryImageCompress = 0.f;

    private boolean saveCameraPictureEnable = true;

    /**
     * Private, so instances come only from Builder.build(), which has already filled the null path
     * fields. Two fields take differently named builder values: isPhoneHidden becomes
     * hiddenPhoneState and saveCameraPicture becomes saveCameraPictureEnable.
     */
    private MXKitConfiguration(final Builder builder) {
        serverHost = builder.serverHost;
        pushHost = builder.pushHost;
        grantType = builder.grantType;
        appRomCache = builder.appRomCache;
        cacheRoot = builder.cacheRoot;
        imageEnginePath = builder.imageEnginePath;
        downloadFileRoot = builder.downloadFileRoot;
        downloadApkRoot = builder.downloadApkRoot;
        mailDownloadRoot = builder.mailDownloadRoot;
        crashLogRoot = builder.crashLogRoot;
        contactOcu = builder.contactOcu;
        contactCompany = builder.contactCompany;
        contactMultiChat = builder.contactMultiChat;
        contactVip = builder.contactVip;
        encryptCellphone = builder.encryptCellphone;
        appcenterRoot = builder.appcenterRoot;
        sdCardFolder = builder.sdCardFolder;
        appForceRefresh = builder.appForceRefresh;
        appClientId = builder.appClientId;
        waterMarkEnable = builder.waterMarkEnable;
        fileDownloadForbidden = builder.fileDownloadForbidden;
        callShowDefalut = builder.callShowDefalut;
        appCenterAddButton = builder.appCenterAddButton;
        syncPersonalContactAll = builder.syncPersonalContactAll;
        circleShowAllLikePerson = builder.circleShowAllLikePerson;
        mxLogBeanList = builder.mxLogBeanList;
        connTimeout = builder.connTimeout;
        soTimeout = builder.soTimeout;
        hiddenPhoneState = builder.isPhoneHidden;
        bannerShow = builder.bannerShow;
        galleryImageCompress = builder.galleryImageCompress;
        saveCameraPictureEnable = builder.saveCameraPicture;
    }

    public boolean isAppCenterAddButton() {
        return appCenterAddButton;
    }

    /**
     * Returns the builder's syncPersonalContactAll flag, which is false unless
     * syncPersonalContactAll(true) was called.
     */
    public boolean isShowAllSyncPersonalContact() {
        return syncPersonalContactAll;
    }

    public boolean isCircleShowAllLikePerson() {
        return circleShowAllLikePerson;
    }

    /**
     * Replaces the in-memory host, so later getServerHost calls return the new string, and hands
     * the same string to PreferenceEngine.setHttpHostConfig for storage; the string is taken as
     * given without checks.
     */
    public void switchHttpServerConfig(final Context ctx, final String configString) {
        serverHost = configString;
        PreferenceEngine.getInstance(ctx).setHttpHostConfig(configString);
    }

    public String getServerHost() {
        return serverHost;
    }

    /**
     * Same two steps as the HTTP variant, applied to the push host and
     * PreferenceEngine.setPushHostConfig.
     */
    public void switchPushServerConfig(final Context ctx, final String configString) {
        pushHost = configString;
        PreferenceEngine.getInstance(ctx).setPushHostConfig(configString);
    }

    public String getPushHost() {
        return pushHost;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getAppRomCache() {
        return appRomCache;
    }

    public String getSdCardFolder() {
        return sdCardFolder;
    }

    public String getCacheRoot() {
        return cacheRoot;
    }

    public String getImageEnginePath(){ return  imageEnginePath;}

    public String getDownloadFileRoot() {
        return downloadFileRoot;
    }

    public String getDownloadApkRoot() {
        return downloadApkRoot;
    }

    public String getMailDownloadRoot() {
        return mailDownloadRoot;
    }

    public String getCrashLogRoot() {
        return crashLogRoot;
    }

    /**
     * Returns the static cameraRoot, so every configuration instance reports the same folder.
     */
    public String getCameraroot() {
        return cameraRoot;
    }

    public int getConntimeout() {
        return connTimeout;
    }

    public int getSotimeout() {
        return soTimeout;
    }

    public int getBuffsize() {
        return buffSize;
    }

    public boolean isSupportredirect() {
        return supportRedirect;
    }

    public String getMailattservlet() {
        return mailAttServlet;
    }

    public boolean isContactOcu() {
        return contactOcu;
    }

    public boolean isContactCompany() {
        return contactCompany;
    }

    public boolean isContactMultiChat() {
        return contactMultiChat;
    }

    public boolean isContactVip() {
        return contactVip;
    }

    public boolean isAppForceRefresh() {
        return appForceRefresh;
    }

    public String getEncryptCellphone() {
        return encryptCellphone;
    }

    /**
     * Returns appcenterRoot, which build() always sets to sdCardFolder plus a slash, for example
     * <sdcard>/welbefen/ with the default folder.
     */
    public String getAppStoreHome() {
        return appcenterRoot;
    }

    public String getAppClientId() {
        return appClientId;
    }

    public boolean isWaterMarkEnable() {
        return waterMarkEnable;
    }

    public boolean isFileDownloadForbidden() {
        return fileDownloadForbidden;
    }

    public boolean isCallShowDefalut() {
        return callShowDefalut;
    }

    public boolean isHiddenPhoneState() {
        return hiddenPhoneState;
    }

    public List<MXLogBean> getMXLogBean() {
        return mxLogBeanList;
    }

    public boolean isBannerShow(){ return bannerShow;}
    public float getGalleryImageCompress(){return galleryImageCompress;}

    /**
     * appRomCache is null after build() because Builder has no method that sets it; this fills it
     * with the application's data directory. Once set, later calls leave it unchanged, and until
     * the first call getAppRomCache returns null.
     */
    public void initAPPDataDir(Context context) {

        if (appRomCache == null) {
            appRomCache = context.getApplicationInfo().dataDir;
        }
    }

    public boolean isSaveCameraPictureEnable() {
        return saveCameraPictureEnable;
    }

    /**
     * Setters return this so calls can be chained; fields never set keep the defaults declared
     * here, and build() then supplies defaults for the null paths and grant type.
     */
    public static class Builder {
        private Context context;
        // HTTP服务器主机地址
        private String serverHost = null;
        // Push服务器主机地址
        private String pushHost = null;
        // 授权方式，用于内部配置
        private String grantType = null;

        // 连接HTTP时超时时间
        private int connTimeout = 30 * 1000;

        // SO超时时间
        private int soTimeout = 30 * 1000;

        // 应用数据存放根目录
        private String appRomCache = null;

        // 应用sdcard根目录
        private String sdCardFolder = null;
        // 应用cache根目录
        private String cacheRoot = null;
        //image engine数据存放根目录
        private String imageEnginePath = null;
        // 文件下载存放根目录
        private String downloadFileRoot = null;
        // 应用安装文件下载存放根目录
        private String downloadApkRoot = null;
        // 邮箱附件下载根目录
        private String mailDownloadRoot = null;
        // 应用异常捕获文件存储根目录
        private String crashLogRoot = null;
        // 应用APPCENTER 根目录
        private String appcenterRoot = null;
        //登录接口需要加密字段名称
        private String encryptCellphone = null;

        private boolean contactOcu = true;
        private boolean contactCompany = true;
        private boolean contactMultiChat = true;
        private boolean contactVip = true;
        private boolean appForceRefresh = false;
        //APP CLIENTID
        private String appClientId = "2";

        private boolean waterMarkEnable = true;

        private boolean fileDownloadForbidden = false;

        //appcenter选择应用默认添加一个按钮在聊天窗口
        private boolean appCenterAddButton = false;

        // 同步个人通讯录时是否全部同步
        private boolean syncPersonalContactAll = false;

        // 是否隐藏手机号码
        private boolean isPhoneHidden = false;

        // 工作圈是否显示全部点赞人
        private boolean circleShowAllLikePerson = false;
        // 安全键盘，默认关闭
        private boolean safeKeyboardEnabled = false;

        // 日志配置文件
        private List<MXLogBean> mxLogBeanList;

        private boolean bannerShow = false;

        private float galleryImageCompress = 0.f;

        private boolean saveCameraPicture = true;


        // 来电显示类型
        private boolean callShowDefalut = false;


        public Builder(Context context) {
            this.context = context;
        }

        /**
         * build() supplies no default for either host, so a host left null stays null in the
         * configuration until a switch method sets it.
         */
        public Builder hostOptions(final String serverHost, final String pushHost) {
            this.serverHost = serverHost;
            this.pushHost = pushHost;
            return this;
        }

        public Builder grantType(final String grantType) {
            this.grantType = grantType;
            return this;
        }

        /**
         * folderName is appended to the storage root with no separator added, so "/myapp" gives
         * <sdcard>/myapp. Every derived path root is built on this folder.
         */
        public Builder sdCardCacheFolder(final String folderName) {
            this.sdCardFolder = sdCardRoot + folderName;
            return this;
        }

        public Builder contactVip(boolean flag) {
            this.contactVip = flag;
            return this;
        }

        public Builder contactMultiChat(boolean flag) {
            this.contactMultiChat = flag;
            return this;
        }

        public Builder contactOcu(boolean flag) {
            this.contactOcu = flag;
            return this;
        }

        public Builder contactCompany(boolean flag) {
            this.contactCompany = flag;
            return this;
        }

        public Builder encryptCellphone(String encrypt) {
            this.encryptCellphone = encrypt;
            return this;
        }


        public Builder appForceRefresh(boolean flag) {
            this.appForceRefresh = flag;
            return this;
        }

        public Builder appClientId(String str) {
            this.appClientId = str;
            return this;
        }

        public Builder waterMarkEnable(boolean enable) {
            this.waterMarkEnable = enable;
            return this;
        }

        public Builder fileDownloadForbidden(boolean enable) {
            this.fileDownloadForbidden = enable;
            return this;
        }

        public Builder hiddenPhoneNumber(boolean isPhoneHidden) {
            this.isPhoneHidden = isPhoneHidden;
            return this;
        }

        /**
         * Defaults are applied to this builder before the copy, so a second build() reuses the
         * values already filled in; each call also tries to create the image engine directory on
         * storage.
         */
        public MXKitConfiguration build() {

            initEmptyFieldsWithDefaultValues();
            return new MXKitConfiguration(this);
        }

        public Builder callShowDefalut(boolean callShowDefalut) {
            this.callShowDefalut = callShowDefalut;
            return this;
        }

        public Builder appCenterAddButton(boolean appCenterAddButton) {
            this.appCenterAddButton = appCenterAddButton;
            return this;
        }

        public Builder syncPersonalContactAll(boolean syncPersonalContact) {
            this.syncPersonalContactAll = syncPersonalContact;
            return this;
        }

        public Builder circleShowAllLikePerson(boolean circleShowAllLikePerson) {
            this.circleShowAllLikePerson = circleShowAllLikePerson;
            return this;
        }

        /**
         * Writes the same field as configConnTimeout, so whichever of the two is called last wins.
         */
        public Builder setConnTimeout(final int milliSeconds) {
            this.connTimeout = milliSeconds;
            return this;
        }

        public Builder setSoTimeout(final int milliSeconds) {
            this.soTimeout = milliSeconds;
            return this;
        }

        public Builder setLogConfig(List<MXLogBean> mxLogBeanList) {
            this.mxLogBeanList = mxLogBeanList;
            return this;
        }

        public Builder configConnTimeout(final int milliSeconds) {
            this.connTimeout = milliSeconds;
            return this;
        }
        public Builder setBannerShow(boolean bannerShow) {
            this.bannerShow = bannerShow;
            return this;
        }

        /**
         * The int argument is stored in a float field, so 80 becomes 80.0f.
         */
        public Builder setGalleryImageCompress(int galleryImageCompress) {
            this.galleryImageCompress = galleryImageCompress;
            return this;
        }

        public Builder saveCameraPictureEnable(boolean saveCameraPicture){
            this.saveCameraPicture = saveCameraPicture;
            return this;
        }

        /**
         * Order matters here. cacheRoot is derived from sdCardFolder, and imageEnginePath is
         * derived from cacheRoot. With no overrides, imageEnginePath becomes
         * <sdcard>/welbefen/cache/image_engine.
         */
        private void initEmptyFieldsWithDefaultValues() {

            // A grant type left unset becomes "password".
            if (this.grantType == null) {
                this.grantType = "password";
            }
            // With no sdCardCacheFolder call this gives <sdcard>/welbefen, the base of every
            // default path below.
            if (this.sdCardFolder == null) {
                this.sdCardFolder = sdCardRoot + "/welbefen";
            }
            // Builder has no setter for cacheRoot, imageEnginePath or the download, log and app
            // center roots, so each of these checks always fires and every such path is derived
            // from sdCardFolder.
            if (this.cacheRoot == null) {
                this.cacheRoot = sdCardFolder + "/cache";
            }
            if(this.imageEnginePath == null){
                this.imageEnginePath = cacheRoot + "/image_engine";
            }
            // These roots end with a slash, unlike cacheRoot and imageEnginePath: the default is
            // <sdcard>/welbefen/download/.
            if (this.downloadFileRoot == null) {
                this.downloadFileRoot = sdCardFolder + "/download/";
            }
            if (this.downloadApkRoot == null) {
                this.downloadApkRoot = sdCardFolder + "/install/";
            }
            if (this.mailDownloadRoot == null) {
                this.mailDownloadRoot = sdCardFolder + "/mail_download/";
            }
            if (this.crashLogRoot == null) {
                this.crashLogRoot = sdCardFolder + "/crash_log/";
            }
            if (this.appcenterRoot == null) {
                this.appcenterRoot = sdCardFolder + "/";
            }

            // Only the image engine directory is created here; the other roots are left as plain
            // strings. The return value of mkdirs is ignored, and an exception is printed and
            // logged under the tag MXKit so that build() still returns a configuration.
            try {
                File file = new File(imageEnginePath);
                // If a regular file already sits at this path, mkdirs leaves it in place and no
                // directory is created.
                if (!file.exists() || !file.isDirectory()) {
                    file.mkdirs();
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.e("MXKit",e.getMessage());
            }
        }
    }

}
