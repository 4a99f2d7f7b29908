/*
 * Holds the settings and actions for a contacts screen: which quick-action buttons and search are
 * on, the display order of built-in options, extra caller-supplied options, and listeners for
 * dialing, back presses, custom options and network switching. It also launches screens for adding
 * contacts, starred contacts and composing mail. Its main task is keeping a per-account contacts
 * database current. downLoadContact asks the server for update info through
 * requestContactUpdateInfo, may ask the user before using a non-Wi-Fi network, and then
 * downloadContactDatabase downloads the file, checks its MD5, copies it into the app cache and
 * records its version, date and size in PreferenceEngine. The ClientSettings queries at the end
 * read per-account flags from CacheManager.
 */
package com.welbefen.kit.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.CustomContactOption;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXDownLoaderCallback;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.ContactLookupManager;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.FileDigest;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ModuleLicenseChecker;
import com.welbefen.kit.TransferListener;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.ContactsDataUpdateInfo;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.contact.AddPersonalContactActivity;
import com.welbefen.kit.internal.contact.ContactQueryByStarActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactManager {

    /**
     * Set and cleared by package-level code; while set, addContacts uses this activity instead of
     * the one it is given.
     */
    private MXContactsActivity mContactsActivity;
    private HomeScreenBackListener backListener;
    /**
     * Stays null until set by package code, so switchNetwork does nothing before then.
     */
    private MXUIEngine.NetworkSwitchListener networkSwitchListener;
    /**
     * Only stored here; other screens read it through getHeaderView to add views above the list.
     */
    private View headerView;
    /** Feature 开关 **/
    private boolean inputSearchEnable = true;
    /**
     * Quick-action defaults: chat and call buttons start on, mail and SMS buttons start off.
     */
    private boolean quickBtnMail = false;
    private boolean quickBtnSMS = false;
    private boolean quickBtnChat = true;
    private boolean quickBtnCall = true;
    // 组织人员feature
    private int companyOptionOrder = 4;
    // 企业圈feature
    private int ocuOptionOrder = 2;
    // 多人会话feature
    private int multiChatOptionOrder = 1;
    // vip联系人feature
    private int vipOptionOrder = 3;
    /**
     * Defaults to true; read through isIsShowSelectedName.
     */
    private boolean isShowSelectedName = true;
    /**
     * Options are kept in the order they were added; no check is made for repeated keys.
     */
    private List<CustomContactOption> customOptions = new ArrayList<CustomContactOption>();
    private CustomOptionClickListener onCustomOptionClickListener;
    private ContactDialListener dialListener;

    public ContactDialListener getDialListener() {

        return dialListener;
    }

    public void setDialListener(ContactDialListener dialListener) {

        this.dialListener = dialListener;
    }

    public CustomOptionClickListener getCustomOptionClickListener() {

        return onCustomOptionClickListener;
    }

    public void setCustomOptionClickListener(CustomOptionClickListener onCustomOptionClickListener) {

        this.onCustomOptionClickListener = onCustomOptionClickListener;
    }

    public HomeScreenBackListener getBackListener() {

        return backListener;
    }

    public void setBackListener(HomeScreenBackListener backListener) {

        this.backListener = backListener;
    }

    void setNetworkSwitchListener(MXUIEngine.NetworkSwitchListener networkSwitchListener) {

        this.networkSwitchListener = networkSwitchListener;
    }

    public View getHeaderView() {

        return headerView;
    }

    /**
     * 需要扩展HeaderView的时候需要用到
     */
    public void setHeaderView(View headerView) {

        this.headerView = headerView;
    }

    public MXContactsActivity getContactActivity() {

        return mContactsActivity;
    }

    void setContactActivity(MXContactsActivity contactsActivity) {

        this.mContactsActivity = contactsActivity;
    }

    void clearContactActivity() {

        this.mContactsActivity = null;
    }

    /**
     * Starts the add-contact screen from the stored contacts activity if one is set, otherwise
     * from the given activity, so the argument may be null only while an activity is stored.
     */
    public void addContacts(Activity activity) {

        Activity contactsActivity;
        if (this.mContactsActivity != null) {
            contactsActivity = this.mContactsActivity;
        } else {
            contactsActivity = activity;
        }
        Intent intent = new Intent(contactsActivity, AddPersonalContactActivity.class);
        contactsActivity.startActivity(intent);
    }

    /**
     * Passes the id straight to the listener with no range check.
     */
    public void switchNetwork(int networkId) {

        if (this.networkSwitchListener != null) {
            this.networkSwitchListener.switchNetwork(networkId);
        }
    }

    public boolean isQuickBtnMailEnable() {

        return quickBtnMail;
    }

    public void setQuickBtnMailEnable(boolean quickBtnMail) {

        this.quickBtnMail = quickBtnMail;
    }

    public boolean isQuickBtnSMSEnable() {

        return quickBtnSMS;
    }

    public void setQuickBtnSmsEnable(boolean quickBtnSMS) {

        this.quickBtnSMS = quickBtnSMS;
    }

    public boolean isQuickBtnChatEnable() {

        return quickBtnChat;
    }

    public void setQuickBtnChatEnable(boolean quickBtnChat) {

        this.quickBtnChat = quickBtnChat;
    }

    public boolean isQuickBtnCallEnable() {

        return quickBtnCall;
    }

    public void setQuickBtnCallEnable(boolean quickBtnCall) {

        this.quickBtnCall = quickBtnCall;
    }

    public boolean isInputSearchEnable() {

        return inputSearchEnable;
    }

    public void setInputSearchEnable(boolean inputSearchEnable) {

        this.inputSearchEnable = inputSearchEnable;
    }

    /**
     * Uses the caller's context to open the starred-contact query screen; the method name does not
     * change which screen opens.
     */
    public void addOcu(Context mContext) {

        mContext.startActivity(new Intent(mContext, ContactQueryByStarActivity.class));
    }

    public void addCustomContactOption(CustomContactOption option) {

        // Options with a null or empty unique key are dropped without notice, because the key is
        // what CustomOptionClickListener reports back on a click. Adding two options with the same
        // key keeps both.
        if (option != null && option.getUniqueKey() != null && !"".equals(option.getUniqueKey())) {
            customOptions.add(option);
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller change what this manager
     * holds.
     */
    public List<CustomContactOption> getCustomOptions() {

        return customOptions;
    }

    public int getCompanyOptionOrder() {

        return companyOptionOrder;
    }

    /**
     * Order values are stored as given; no range or uniqueness check is made against the other
     * three orders.
     */
    public void setCompanyOptionOrder(int order) {

        companyOptionOrder = order;
    }

    public int getOcuOptionOrder() {

        return ocuOptionOrder;
    }

    public void setOcuOptionOrder(int ocuOptionOrder) {

        this.ocuOptionOrder = ocuOptionOrder;
    }

    public int getMultiChatOptionOrder() {

        return multiChatOptionOrder;
    }

    public void setMultiChatOptionOrder(int multiChatOptionOrder) {

        this.multiChatOptionOrder = multiChatOptionOrder;
    }

    public int getVipOptionOrder() {

        return vipOptionOrder;
    }

    public void setVipOptionOrder(int vipOptionOrder) {

        this.vipOptionOrder = vipOptionOrder;
    }

    /**
     * Setter and getter names do not match the field (setIsShowSelectedName /
     * isIsShowSelectedName), so callers must use these exact names.
     */
    public void setIsShowSelectedName(boolean isShowSelectedName) {

        this.isShowSelectedName = isShowSelectedName;
    }

    public boolean isIsShowSelectedName() {

        return isShowSelectedName;
    }

    /**
     * Sends a mailto SENDTO intent. resolveActivity first checks that some installed app can
     * handle it; if none can, a toast is shown and nothing starts. Only after that check does the
     * intent become explicit for the built-in composer, when both the mail licence and the mail
     * app are enabled.
     */
    public void sendEmail(Context activity, String mail) {

        final Uri uri = Uri.parse("mailto:" + mail);
        final PackageManager pm = activity.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // Adds the calling package name as the browser application id extra on the mail intent.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
        ResolveInfo ri = pm.resolveActivity(intent, 0);
        if (ri == null) {
            UiHelper.showToast(activity, activity.getString(R.string.mx_toast_please_install_mail_app),
                    Toast.LENGTH_SHORT);
            return;
        }
        if (ModuleLicenseChecker.getInstance(activity).isMailLicensed() && MXMail.isMailAppEnable(activity)) {
            intent.setClass(activity, MessageCompose.class);
        }
        activity.startActivity(intent);
    }

    /**
     * Reports only whether an update exists and downloads nothing. The account's stored data
     * version is sent to the server. The answer is true only when the reply has a file URL and a
     * non-zero size; for example a URL with size 0 gives false. A null result returns without
     * calling the callback.
     */
    public void checkContactUpdateOut(final Context context, final int account_id, final MXUpdateCallBack callback) {

        String data_version = PreferenceEngine.getInstance(context).getContactsDataVersion(account_id);
        // 获取最新版本
        ContactApi api = new ContactApi();
        api.getContactsUpdateInfo(data_version, new ToastCallBack(context) {

            @Override
            public void success(Object result) {

                // Lets ToastCallBack do its own success handling before the result is read.
                super.success(result);
                if (result == null) {
                    return;
                }
                ContactsDataUpdateInfo updateInfo = (ContactsDataUpdateInfo) result;
                if (updateInfo.getFile_url() != null && updateInfo.getFile_size() != 0) {
                    callback.success(true);
                } else {
                    callback.success(false);
                }
            }

            @Override
            public void failure(MXError error) {

                // The base failure handling runs first, then the error goes to the caller
                // unchanged.
                super.failure(error);
                callback.fail(error);
            }
        });
    }

    /**
     * Shared by downLoadContact; the given ToastCallBack receives the raw ContactsDataUpdateInfo
     * result.
     */
    void requestContactUpdateInfo(final Context context, final int account_id, ToastCallBack callback) {

        String data_version = PreferenceEngine.getInstance(context).getContactsDataVersion(account_id);
        // 获取最新版本
        ContactApi api = new ContactApi();
        api.getContactsUpdateInfo(data_version, callback);
    }

    /**
     * Convenience overload that always allows the mobile-data warning dialog.
     */
    public void downLoadContact(final Context context, final int account_id, final boolean appCachePath,
                                final MXDownLoaderCallback callback) {
        this.downLoadContact(context, account_id, appCachePath, true, callback);
    }

    /**
     * Fetches the update info, then downloads either at once or after the user confirms. When the
     * reply is null, or has no URL or a zero size, it returns without calling any callback method,
     * so the caller hears nothing when there is nothing to download.
     */
    public void downLoadContact(final Context context, final int account_id, final boolean appCachePath, final boolean show_warning, final MXDownLoaderCallback callback) {

        requestContactUpdateInfo(context, account_id, new ToastCallBack(context) {

            @Override
            public void success(Object result) {

                super.success(result);
                if (result == null) {
                    return;
                }
                final ContactsDataUpdateInfo updateInfo = (ContactsDataUpdateInfo) result;
                // Same test as checkContactUpdateOut, so both methods agree on when an update
                // exists.
                if (updateInfo.getFile_url() != null && updateInfo.getFile_size() != 0) {
                    ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Any usable network counts here, while the Wi-Fi check below is separate, so
                    // the two flags together tell mobile data apart from Wi-Fi.
                    boolean isNetworkAvailable = UiHelper.isNetworkAvailable(context);
                    boolean isWiFiConnected = false;
                    // A null Wi-Fi NetworkInfo counts as not connected; Wi-Fi counts only when it
                    // is available and its detailed state is CONNECTED.
                    if (mWiFiNetworkInfo != null) {
                        isWiFiConnected = mWiFiNetworkInfo.isAvailable()
                                && mWiFiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
                    }

                    // The dialog appears only on a live non-Wi-Fi network with warnings allowed.
                    // For example, mobile data with show_warning true asks first; Wi-Fi, no
                    // network at all, or show_warning false goes straight to the download.
                    if (isNetworkAvailable && !isWiFiConnected && show_warning) {
                        showWaringDialog(context, new DialogPositiveListener() {

                            @Override
                            public void positive() {

                                downloadContactDatabase(context, account_id, updateInfo, appCachePath, callback);
                            }
                        });
                    } else {
                        downloadContactDatabase(context, account_id, updateInfo, appCachePath, callback);
                    }
                }
            }

            @Override
            public void failure(MXError error) {

                super.failure(error);
                // Only the message text reaches MXDownLoaderCallback, not the MXError object.
                callback.onError(error.getMessage());
            }
        });
    }

    /**
     * Confirmation dialog before downloading over mobile data. OK dismisses it and then runs the
     * listener; Cancel only dismisses it, so the download callback is never told about the cancel.
     */
    private void showWaringDialog(final Context context, final DialogPositiveListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.mx_system_tip);// 固定主题：系统提示
        builder.setMessage(R.string.mx_ask_update_contacts_warning);// 内容：确认是否更新
        builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                listener.positive();
            }
        });
        builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        AlertDialog updateDialog = builder.create();
        // Not cancelable, so the user must pick a button; back and outside touches do not close
        // it.
        updateDialog.setCancelable(false);
        updateDialog.show();
    }

    /**
     * Builds the file names from the account id and server version. For example, account 7 with
     * version "v3" downloads to "LOCALCONTACT_7.dbv3" in the SD-card databases folder and is
     * installed as "LOCALCONTACT_7.db" in the app ROM cache databases folder. The version is
     * appended with no separator.
     */
    void downloadContactDatabase(final Context context, final int account_id, final ContactsDataUpdateInfo updateInfo, final boolean appCachePath,
                                 final MXDownLoaderCallback callback) {

        final String dbName = "LOCALCONTACT_" + account_id + ".db";
        final String downloadedDbName = dbName + updateInfo.getVersion();
        // The download target folder must exist before FileDownloadManager2 writes into it.
        File f = new File(MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/databases");
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        FilePO po = new FilePO();
        po.setDownload_url(updateInfo.getFile_url());
        po.setName(downloadedDbName);
        // Adapts the transfer events to MXDownLoaderCallback; start, error and progress are passed
        // straight through.
        po.setListener(new TransferListener() {

            @Override
            public void start() {

                callback.onStart();
            }

            // The download finished. If the file is missing, this returns without calling
            // onCompelte; if the copy fails, onError is called instead; otherwise onCompelte runs
            // whether the MD5 check succeeds or not.
            @Override
            public void completed() {

                // Rebuilds the same path the download was written to, using the versioned name.
                File f = new File(MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/databases/",
                        downloadedDbName);

                File databaseCacheFile = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache()
                        + "/databases/", dbName);

                if (!f.exists()) {
                    return;
                } else {
                    boolean md5Success = md5Avaliable(f, updateInfo);
                    // On a digest match, the contact lookup is closed first so nothing holds the
                    // database while the old cached file is deleted and replaced.
                    if (md5Success) {
                        // 下载成功并且可放入应用沙盒则放入。
                        ContactLookupManager.getInstance(context).close();
                        // 移除数据库文件
                        if (databaseCacheFile.exists()) {
                            databaseCacheFile.delete();
                        }
                        InputStream in = null;
                        OutputStream out = null;
                        try {

                            in = new FileInputStream(f);
                            // 放入应用沙盒
                            File cacheDatabaseDir = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache()
                                    + "/databases");
                            if (!cacheDatabaseDir.isDirectory()) {
                                cacheDatabaseDir.mkdirs();
                            }
                            // Writes under the unversioned name, so the installed database always
                            // has the same path for each account.
                            out = new FileOutputStream(new File(cacheDatabaseDir, dbName));

                            // Copies in 1024-byte chunks until read reports the end of the stream.
                            byte[] buf = new byte[1024];

                            int len;

                            while ((len = in.read(buf)) > 0) {

                                out.write(buf, 0, len);

                            }

                            out.flush();

                            out.close();

                            in.close();

                            // The downloaded copy is removed only after the whole copy has been
                            // written and both streams closed.
                            f.delete();

                            // Version, date and size are saved only after a full copy. If the copy
                            // throws, the old version stays stored, so the next update check sends
                            // the old version again.
                            PreferenceEngine.getInstance(context).setContactsDataVersion(updateInfo.getVersion(),
                                    account_id);

                            // The date pattern comes from a string resource, so the stored date
                            // text follows the app's localisation.
                            SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(
                                    R.string.mx_date_format_y_m_d));
                            Date now = new java.util.Date();
                            String date = sdf.format(now);

                            PreferenceEngine.getInstance(context).setContactsDataDate(date, account_id);

                            PreferenceEngine.getInstance(context).setContactsDataSize(updateInfo.getFile_size(),
                                    account_id);

                        } catch (Exception ex) {

                            // After a copy failure the error is reported and the method returns
                            // early, so onCompelte is not called for this download.
                            ex.printStackTrace();
                            callback.onError(ex.getMessage());
                            return;

                        } finally {
                            // Runs on success and failure alike, so both streams are released even
                            // if the copy throws.
                            FileUtils.close(out);
                            FileUtils.close(in);
                        }

                    } else if (f.exists()) {
                        // 校验失败，删除下载的文件
                        f.delete();

                    }
                }

                // Reached after a successful copy and also after a digest mismatch, when the
                // downloaded file has already been deleted.
                callback.onCompelte();

            }

            @Override
            public void error(String message) {

                callback.onError(message);
            }

            @Override
            public void progress(long total, long current) {

                callback.onProgress(total, current);
            }

        });

        // Starts the transfer only after the listener is attached to the FilePO, so start and
        // progress events are not missed; appCachePath is passed through unchanged.
        FileDownloadManager2.getInstance(context).startDownload(po,
                MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/databases/", true, false, appCachePath);

    }

    /**
     * Compares the MD5 text from FileDigest with the server's value using case-sensitive equals. A
     * null digest, a mismatch or an IOException all give false, which the caller treats as a
     * failed check.
     */
    private boolean md5Avaliable(File f, ContactsDataUpdateInfo updateInfo) {

        try {
            String fileDigest = FileDigest.getFileMD5(f);
            if (fileDigest != null && fileDigest.equals(updateInfo.getMd5())) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each of these three queries gives false when there is no cached account, the account has no
     * current identity, or there are no client settings for that account id. Only then is the
     * server flag returned.
     */
    public boolean isDisableUserContactAddActionEnabled() {

        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return false;
        }
        int account_id = userAccount.getAccount_id();
        ClientSettings clientSettings = CacheManager.getInstance().getClientSettings(account_id);
        if (clientSettings == null) {
            return false;
        }
        return clientSettings.isDisable_user_contact_add_action();
    }

    public boolean isDisableUserContactDeleteActionEnabled() {

        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return false;
        }
        int account_id = userAccount.getAccount_id();
        ClientSettings clientSettings = CacheManager.getInstance().getClientSettings(account_id);
        if (clientSettings == null) {
            return false;
        }
        return clientSettings.isDisable_user_contact_delete_action();
    }

    /**
     * Because a missing account or missing settings gives false, contacts count as hidden until
     * the client settings are cached.
     */
    public boolean isShowContactsEnabled() {

        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return false;
        }
        int account_id = userAccount.getAccount_id();
        ClientSettings clientSettings = CacheManager.getInstance().getClientSettings(account_id);
        if (clientSettings == null) {
            return false;
        }
        return clientSettings.isShow_contacts();
    }

    /**
     * Stored through setDialListener; it receives the display name, avatar URL and cell number of
     * the contact to dial.
     */
    public interface ContactDialListener {

        void onDial(Context context, String accountName, String avatarUrl, String cellNumber);
    }

    /**
     * The boolean result lets the listener report whether it handled the back press.
     */
    public interface HomeScreenBackListener {

        boolean onBack(Context context);
    }

    /**
     * 自定义联系人选项点击回调
     */
    public interface CustomOptionClickListener {

        void onClick(Context context, String uniqueKey);
    }

    /**
     * Used only by checkContactUpdateOut; success carries whether a newer database file is
     * available.
     */
    public interface MXUpdateCallBack {

        public void success(boolean needUpdate);

        public void fail(MXError error);
    }

    /**
     * Called only from the OK button of the mobile-data warning dialog.
     */
    interface DialogPositiveListener {

        void positive();
    }
}
