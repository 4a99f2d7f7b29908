/*
 * Static helpers used across the kit's screens. They cover image-loader setup and auth headers,
 * size and phone-number formatting, and contact, media-picker, dial and install intents. The three
 * download methods build or reuse a FilePO, ask FileDownloadManager2 for its status, attach a
 * TransferListener that drives a ProgressDialog, and hand the finished file to FileViewer. Other
 * groups merge activity results into a message list, store Serializable objects under the ROM
 * cache guarded by serializeLock, compress photos, show toasts, wipe local data, derive device
 * identifiers and check feature licences. initImageLoader has to run before any method that calls
 * ImageLoader.getInstance() to display, load or evict images.
 */
package com.welbefen.kit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.MessageOperator;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.circle.MessageType;
import com.welbefen.kit.internal.circle.plugin.ScheduleStatus;
import com.welbefen.kit.internal.common.WaitForCallActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.PopCenterEntity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.bean.WBNetworkPO;
import com.welbefen.kit.internal.common.bean.WBNotificationPO;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBRequestPO;
import com.welbefen.kit.internal.common.bean.circle.WBTargetPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadStatusPO;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.internal.common.util.NotificationType;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.ContactDetailMeActivity;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.internal.im.ConversationMessageCameraActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.mx.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.mx.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.mx.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mx.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.mx.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.mx.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Every member is static and the class keeps no per-instance state; serializeLock is its only own
 * field, and setRequestHeaders also writes the static AuthImageDownloader.requestHeaders.
 */
public class UiHelper {
    /**
     * Builds a new header map from the cached account and the stored token, then swaps it into
     * AuthImageDownloader.requestHeaders as a whole; when either is missing it returns early and
     * the previously set headers stay in place.
     */
    public static void setRequestHeaders(Context context) {
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        UserToken userToken = PreferenceEngine.getInstance(context).getUserToken();
        if (userAccount == null || userToken == null) {
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        // A null or empty access token leaves out the Authorization header, but NETWORK_ID is
        // still sent.
        if (userToken.getAccess_token() != null && !"".equals(userToken.getAccess_token())) {
            headers.put("Authorization", "Bearer " + userToken.getAccess_token());
        }
        // The network id is copied when this runs, so a later change of identity only reaches the
        // headers after another call.
        headers.put("NETWORK_ID", String.valueOf(userAccount.getCurrentIdentity().getNetwork_id()));
        AuthImageDownloader.requestHeaders = headers;
    }

    /**
     * Configures the global ImageLoader once: disk cache at the kit's image engine path with no
     * size limit, file names from hash codes, a usage-frequency memory cache capped at
     * Constants.MAX_CACHE_BYTES, and AuthImageDownloader for fetching.
     */
    public static void initImageLoader(Context context) {
        // The builder receives the application context, while AuthImageDownloader below receives
        // the caller's context as passed in.
        Context appContext = context.getApplicationContext();
        File cacheDir = new File(MXKit.getInstance().getKitConfiguration().getImageEnginePath());
        // Loader threads run one step below normal priority, and
        // denyCacheImageMultipleSizesInMemory keeps at most one decoded size per URI in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext).threadPoolSize(Constants.THREAD_POOL_SIZE).threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(Constants.MAX_CACHE_BYTES)).diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).defaultDisplayImageOptions(Constants.NO_MEMORY_CACHE_OPTIONS).imageDownloader(new AuthImageDownloader(context))
                .build();
        ImageLoader.getInstance().init(config);
    }


    /**
     * Treats the input as bytes and divides by 1024 per unit: above 1024 MB it reports G, above 1
     * MB it reports M, otherwise KB, always with two decimals in the default locale. 1572864 gives
     * "1.50M"; exactly 1048576 is not above 1 MB, so it gives "1024.00KB"; 512 gives "0.50KB" and
     * 0 gives "0.00KB".
     */
    public static String formatFileSize(double fileSize) {
        String fileSizeDesc = "";
        if (fileSize / 1024 / 1024 > 1024) {
            fileSizeDesc = new DecimalFormat("#0.00").format(fileSize / 1024 / 1024 / 1024) + "G";
        } else if (fileSize / 1024 / 1024 > 1) {
            fileSizeDesc = new DecimalFormat("#0.00").format(fileSize / 1024 / 1024) + "M";
        } else {
            fileSizeDesc = new DecimalFormat("#0.00").format(fileSize / 1024) + "KB";
        }
        return fileSizeDesc;
    }


    /**
     * The masking range comes from the kit configuration as "start,end"; when that setting is
     * null, empty, or does not split into exactly two parts, the input is returned unchanged.
     */
    public static String maskCellphone(String cellphone) {
        String encryptStr = MXKit.getInstance().getKitConfiguration().getEncryptCellphone();
        if (encryptStr == null || "".equals(encryptStr)) {
            return cellphone;
        }

        String[] indexs = encryptStr.split(",");
        if (indexs.length == 2) {
            try {
                int startIndex = Integer.parseInt(indexs[0]);
                int endIndex = Integer.parseInt(indexs[1]);
                // Dashes are removed and a number longer than 11 characters keeps only its last
                // 11, so the check below and the masking work on the normalized form.
                String mobilePhone = cellphone.replaceAll("-", "");
                if (mobilePhone.length() > 11) {
                    mobilePhone = mobilePhone.substring(mobilePhone.length() - 11);
                }
                // Masking needs start below end, both at most 10, and StringUtils.isChinaMobile
                // accepting the normalized number; otherwise the original input, dashes included,
                // is returned. With "3,7" and "138-1234-5678", "13812345678" has indices 3 to 6
                // replaced, giving "138****5678" without dashes.
                if (startIndex < endIndex && startIndex <= 10 && endIndex <= 10 && StringUtils.isChinaMobile(mobilePhone)) {
                    String stars = "";
                    for (int i = 0; i < endIndex - startIndex; i++) {
                        stars = stars + "*";
                    }
                    StringBuilder phoneStringBuilder = new StringBuilder(mobilePhone);
                    phoneStringBuilder.replace(startIndex, endIndex, stars);
                    return phoneStringBuilder.toString();
                }
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
        return cellphone;
    }


    /**
     * Without a connection it shows the no-network toast and opens nothing.
     */
    public static void openPersonDetail(Context context, int id) {
        if (!isNetworkAvailable(context)) {
            UiHelper.showToastRes(context, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(context, ContactDetailActivity.class);
        intent.putExtra("person_id", id);
        // CLEAR_TOP makes an existing ContactDetailActivity in the task come forward with the
        // activities above it closed, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void openPublicContactDetail(Context context, int id) {
        // Same connectivity gate as openPersonDetail, but the activity starts with no extra flags.
        if (!isNetworkAvailable(context)) {
            UiHelper.showToastRes(context, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(context, ContactDetailPublicActivity.class);
        intent.putExtra("person_id", id);
        context.startActivity(intent);
    }

    public static void openMeContactDetail(Context context, int id) {
        if (!isNetworkAvailable(context)) {
            UiHelper.showToastRes(context, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(context, ContactDetailMeActivity.class);
        intent.putExtra("person_id", id);
        // NEW_TASK lets this start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int getDimensionPixels(Context context, int id) {
        // getDimension returns pixels as a float and the cast truncates, so 10.7 becomes 10.
        return (int) context.getResources().getDimension(id);
    }


    /**
     * download attachment
     */
    public static void downloadAttachment(final Context context, final WBNormalMessageAttachmentPO attPO, boolean confirmDownload) {
        // Copies the attachment's metadata into a new FilePO for FileDownloadManager2; here the
        // original id is the group id and the original type is "4", while downloadConversationFile
        // picks "1", "2" or "3".
        final FilePO filePO = new FilePO();
        filePO.setCreated_at(attPO.getCreated_at());
        filePO.setDownload_url(attPO.getDownload_url());
        filePO.setThumbnail_url(attPO.getThumbnail_url());
        filePO.setSize(attPO.getSize());
        // toLocalFileName strips directory parts so the file lands directly in the download root.
        filePO.setName(toLocalFileName(attPO.getName()));
        filePO.setContent_type(attPO.getContent_type());
        filePO.setCatalog(attPO.getCatalog());
        filePO.setCreator_id(attPO.getSender_id());
        filePO.setOriginal_id(String.valueOf(attPO.getGroup_id()));
        // The record's local path puts File.separator between root and name, whereas the viewer
        // calls below receive root and name joined directly.
        filePO.setLocal_file_path(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + File.separator + filePO.getName());
        filePO.setOriginal_type(String.valueOf(4));
        final FileDownloadManager2 fileDownloadManager = FileDownloadManager2.getInstance(context);
        final FileViewer fileViewer = new FileViewer(context);
        // A file the manager already reports as downloaded opens at once, with no dialog and no
        // listener.
        FileStatus fileStatus = fileDownloadManager.getFileStatus(filePO);
        if (fileStatus == FileStatus.DOWNLOADED) {
            fileViewer.openAttachment(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + filePO.getName(), attPO, context);
            return;
        }

        FileDao fileDao = FileDao.getInstance(context);
        // getTaskIdByUrl gives -1 when no task row exists for this URL; an existing row is deleted
        // so the new download starts from a fresh record.
        int taskId = fileDao.getTaskIdByUrl(attPO.getDownload_url());
        if (taskId != -1) {
            fileDao.deleteById(taskId);
        }
        // The dialog field is only set in start(), so error() and completed() rely on start()
        // having been called first.
        filePO.setListener(new TransferListener() {
            ProgressDialog dialog = null;

            @Override
            public void start() {
                filePO.setStatus(FileStatus.DOWNLOADING);
                // An indeterminate dialog the user can dismiss with back; dismissing it does not
                // cancel the download, because no cancel handler is attached.
                dialog = ProgressDialog.show(context, context.getString(R.string.mx_dialog_please_wait), context.getString(R.string.mx_dialog_attachment_loading), true, true);
            }


            @Override
            public void progress(long current, long total) {
                filePO.setStatus(FileStatus.DOWNLOADING);
                // Progress is only logged; the indeterminate dialog shows no percentage.
                Log.d("progress", "totel=" + current + ",size=" + total);
            }


            @Override
            public void error(String message) {
                filePO.setStatus(FileStatus.UNDOWNLOAD);
                dialog.dismiss();
            }


            @Override
            public void completed() {
                // On completion the status is set, the toast names the attachment's original name,
                // the dialog closes, and the viewer opens the file.
                filePO.setStatus(FileStatus.DOWNLOADED);
                UiHelper.showToast(context, context.getString(R.string.mx_toast_file) + attPO.getName() + context.getString(R.string.mx_toast_file_download_complete), Toast.LENGTH_SHORT);
                dialog.dismiss();
                fileViewer.openAttachment(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + filePO.getName(), attPO, context);
            }
        });

        // The flag only chooses which of the manager's two entry points starts the transfer; both
        // receive the same download root.
        if (confirmDownload) {
            fileDownloadManager.downloadConfirmed(filePO, MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        } else {
            fileDownloadManager.download(filePO, MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        }
    }

    /**
     * Keeps the text after the last '/' or '\', so "a/b\c.txt" becomes "c.txt". A name ending in a
     * separator yields an empty string, and null stays null.
     */
    private static String toLocalFileName(String name) {
        if (name == null) {
            return null;
        }
        int p = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String fileName = p >= 0 ? name.substring(p + 1) : name;
        // A bare "." or ".." becomes "_" or "__", so the returned name never refers to the current
        // or parent directory.
        if (".".equals(fileName) || "..".equals(fileName)) {
            fileName = fileName.replace('.', '_');
        }
        return fileName;
    }

    /**
     * Probes the folder and returns the first name that is not on disk, inserting a counter before
     * the last dot: "a.txt", then "a(1).txt", "a(2).txt". A leading-dot name such as ".cfg" has an
     * empty base and becomes "(1).cfg".
     */
    public static String getUniqueFileName(String folder, String fileName) {

        int i = 1;
        int p = fileName.lastIndexOf(".");
        if (p != -1) {
            String baseName = fileName.substring(0, p);
            String suffix = fileName.substring(p);

            String currentFileName = baseName + suffix;
            File f = new File(folder, currentFileName);
            while (f.exists()) {
                currentFileName = baseName + "(" + i + ")" + suffix;
                f = new File(folder, currentFileName);
                i++;
            }
            return currentFileName;
        } else {
            File f = new File(folder, fileName);

            while (f.exists()) {
                fileName = fileName + "(" + i + ")";

                f = new File(folder, fileName);
                i++;
            }
            return fileName;
        }
    }

    public static void downloadConversationFile(final Context context, final ConversationMessage conversationFile, boolean confirmDownload) {
        String name = toLocalFileName(conversationFile.getName());

        final FilePO filePO = new FilePO();
        // created_at must be a numeric millisecond string; Long.parseLong throws
        // NumberFormatException otherwise.
        filePO.setCreated_at(DateUtils.formatIso8601(Long.parseLong(conversationFile.getCreated_at())));
        filePO.setDownload_url(conversationFile.getDownload_url());
        filePO.setThumbnail_url(conversationFile.getThumbnail_url());
        filePO.setSize(conversationFile.getSize());
        filePO.setContent_type(conversationFile.getContent_type());
        filePO.setCreator_id(conversationFile.getSender_id());
        filePO.setOriginal_id(String.valueOf(conversationFile.getConversation_id()));
        // The original type comes from the stored conversation for the current identity:
        // multi-user gives "1", OCU gives "3", anything else "2". Multi-user is tested first, so
        // it wins when both apply.
        int currentIdentityId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        Conversation con = DBStoreHelper.getInstance(context).getConversationById(conversationFile.getConversation_id(), currentIdentityId);
        if (con.isMultiUser()) {
            filePO.setOriginal_type(String.valueOf(1));
        } else if (con.isOCUConversation()) {
            filePO.setOriginal_type(String.valueOf(3));
        } else {
            filePO.setOriginal_type(String.valueOf(2));
        }

        final FileViewer fileViewer = new FileViewer(context);

        if (conversationFile.getDownload_url().startsWith("file://")) {
            fileViewer.openMessageFile(conversationFile.getDownload_url().replaceFirst("file://", ""), conversationFile, context);
            return;
        }

        final FileDownloadManager2 fileDownloadManager = FileDownloadManager2.getInstance(context);
        // For a file already downloaded, the name the manager recorded for this URL is reused;
        // otherwise a name is picked that does not clash in the download root.
        FileStatus fileStatus = fileDownloadManager.getFileStatus(filePO);
        if (fileStatus == FileStatus.DOWNLOADED) {
            name = fileDownloadManager.getDownloadedFileName(filePO.getDownload_url());
        } else {
            name = getUniqueFileName(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot(), name);
        }

        filePO.setName(name);
        filePO.setLocal_file_path(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + File.separator + name);

        // The status is checked again now that the record carries its final name and local path.
        fileStatus = fileDownloadManager.getFileStatus(filePO);

        if (fileStatus == FileStatus.DOWNLOADED) {
            fileViewer.openMessageFile(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + filePO.getName(), conversationFile, context);
            return;
        }

        FileDao fileDao = FileDao.getInstance(context);
        // Any leftover task row for the same URL is deleted before the new transfer starts.
        int taskId = fileDao.getTaskIdByUrl(conversationFile.getDownload_url());
        if (taskId != -1) {
            fileDao.deleteById(taskId);
        }
        filePO.setListener(new TransferListener() {
            ProgressDialog dialog = null;

            @Override
            public void start() {
                filePO.setStatus(FileStatus.DOWNLOADING);
                // The dialog can be closed only by its negative button or by the listener: the
                // button asks the manager to cancel by URL, then dismisses.
                dialog = new ProgressDialog(context);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    //水平进度条
                dialog.setTitle(context.getString(R.string.mx_warning_dialog_title));
                dialog.setMessage(context.getString(R.string.mx_dialog_attachment_load_inprogress_please_wait));    //提示消息
                dialog.setIndeterminate(false); //是否模糊
                dialog.setCancelable(false);      //是否可以按退回返键取消
                dialog.setCanceledOnTouchOutside(false); //是否可以点击外围取消
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.mx_dialog_button_download_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fileDownloadManager.cancelDownload(filePO.getDownload_url());
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }


            @Override
            public void progress(long current, long total) {
                filePO.setStatus(FileStatus.DOWNLOADING);
                // A zero total returns before the division. Progress is current*100/total in long
                // arithmetic, truncated, so 512 of 2048 gives 25 and 999 of 1000 gives 99.
                if (total == 0) {
                    return;
                }
                Log.d("progress", "totel=" + current + ", size=" + total);
                double downloadProgress = 0;

                if (total != 0) {
                    downloadProgress = (current * 100) / total;
                }
                // ProgressDialog's default maximum is 100, so the truncated percentage maps
                // straight onto the bar.
                dialog.setProgress(((Double) downloadProgress).intValue());
            }


            @Override
            public void error(String message) {
                filePO.setStatus(FileStatus.UNDOWNLOAD);
                dialog.dismiss();
            }


            @Override
            public void completed() {
                filePO.setStatus(FileStatus.DOWNLOADED);
                // The bar is set to 100 before dismissal so it ends full even if the last progress
                // call was below that.
                dialog.setProgress(100);
                UiHelper.showToast(context, context.getString(R.string.mx_toast_file) + conversationFile.getName() + context.getString(R.string.mx_toast_file_download_complete), Toast.LENGTH_SHORT);
                dialog.dismiss();
                fileViewer.openMessageFile(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + filePO.getName(), conversationFile, context);
            }
        });

        if (confirmDownload) {
            fileDownloadManager.downloadConfirmed(filePO, MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        } else {
            fileDownloadManager.download(filePO, MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        }
    }

    /**
     * Follows the same flow as downloadConversationFile, but renames the caller's FilePO in place,
     * leaves its local path as the caller set it, and does not touch existing task rows.
     */
    public static void downloadFile(final Context context, final FilePO filePO, boolean confirmDownload) {
        String name = toLocalFileName(filePO.getName());
        final FileViewer fileViewer = new FileViewer(context);

        if (filePO.getDownload_url().startsWith("file://")) {
            fileViewer.openFileRecord(filePO.getDownload_url().replaceFirst("file://", ""), filePO, context);
            return;
        }

        final FileDownloadManager2 fileDownloadManager = FileDownloadManager2.getInstance(context);
        FileStatus fileStatus = fileDownloadManager.getFileStatus(filePO);
        // A downloaded URL keeps its recorded name; otherwise a new name that does not clash in
        // the download root is chosen and written into the caller's FilePO.
        if (fileStatus == FileStatus.DOWNLOADED) {
            name = fileDownloadManager.getDownloadedFileName(filePO.getDownload_url());
        } else {
            name = getUniqueFileName(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot(), name);
        }
        filePO.setName(name);

        // The status is checked again with the final name set; a match opens the file without any
        // dialog.
        fileStatus = fileDownloadManager.getFileStatus(filePO);

        if (fileStatus == FileStatus.DOWNLOADED) {
            fileViewer.openFileRecord(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + filePO.getName(), filePO, context);
            return;
        }

        filePO.setListener(new TransferListener() {
            ProgressDialog dialog = null;

            @Override
            public void start() {
                filePO.setStatus(FileStatus.DOWNLOADING);
                // Same non-cancelable horizontal dialog as the conversation path; only the
                // negative button cancels, by URL.
                dialog = new ProgressDialog(context);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    //水平进度条
                dialog.setTitle(context.getString(R.string.mx_warning_dialog_title));
                dialog.setMessage(context.getString(R.string.mx_dialog_attachment_load_inprogress_please_wait));    //提示消息
                dialog.setIndeterminate(false); //是否模糊
                dialog.setCancelable(false);      //是否可以按退回返键取消
                dialog.setCanceledOnTouchOutside(false); //是否可以点击外围取消
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.mx_dialog_button_download_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fileDownloadManager.cancelDownload(filePO.getDownload_url());
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }


            @Override
            public void progress(long current, long total) {
                filePO.setStatus(FileStatus.DOWNLOADING);
                // A zero total would divide by zero, so the update is skipped; 3000 of 12000 bytes
                // gives 3000*100/12000 = 25.
                if (total == 0) {
                    return;
                }
                Log.d("progress", "totel=" + current + ", size=" + total);
                double downloadProgress = 0;

                if (total != 0) {
                    downloadProgress = (current * 100) / total;
                }
                dialog.setProgress(((Double) downloadProgress).intValue());
            }


            @Override
            public void error(String message) {
                filePO.setStatus(FileStatus.UNDOWNLOAD);
                dialog.dismiss();
            }


            @Override
            public void completed() {
                filePO.setStatus(FileStatus.DOWNLOADED);
                dialog.setProgress(100);
                // The toast shows the local, possibly suffixed name, such as "a(1).txt", because
                // the FilePO name was replaced above.
                UiHelper.showToast(context, context.getString(R.string.mx_toast_file) + filePO.getName() + context.getString(R.string.mx_toast_file_download_complete), Toast.LENGTH_SHORT);
                dialog.dismiss();
                fileViewer.openFileRecord(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + filePO.getName(), filePO, context);
            }
        });
        if (confirmDownload) {
            fileDownloadManager.downloadConfirmed(filePO, MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        } else {
            fileDownloadManager.download(filePO, MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        }
    }

    /**
     * The context must be an Activity because of the casts below; its onActivityResult receives
     * request code 2 for the camera and 3 for the gallery.
     */
    public static void showPicSourceDialog(final Context context) {
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.mx_dialog_title_please_select_pic_src)).setItems(new String[]{context.getString(R.string.mx_dialog_option_from_camera), context.getString(R.string.mx_dialog_option_from_media_library)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    //use system camera to take pic
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With no EXTRA_OUTPUT set, the camera app returns only a small bitmap in the
                    // result's "data" extra.
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    ((Activity) context).startActivityForResult(intent, 2);
                } else {
                    //choose pic from cellphone
                    Intent i = new Intent();
                    i.setType("image/*");
                    i.setAction(Intent.ACTION_GET_CONTENT);
                    ((Activity) context).startActivityForResult(i, 3);
                }
            }
        }).show();
    }

    public static void showVideoSourceDialog(final Context context) {
        // Item 0 opens the kit's own camera activity with request code 4; item 1 opens a video
        // picker with code 5.
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.mx_dialog_title_please_select_video_src)).setItems(new String[]{context.getString(R.string.mx_dialog_option_from_camcorder), context.getString(R.string.mx_dialog_option_from_media_library)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    Intent intent = new Intent(context, ConversationMessageCameraActivity.class);
                    ((Activity) context).startActivityForResult(intent, 4);
                } else {
                    //choose video from cellphone
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                    // createChooser with a null title makes the system show its chooser every time
                    // instead of using a remembered default.
                    Intent selector = Intent.createChooser(intent, null);
                    ((Activity) context).startActivityForResult(selector, 5);
                }
            }
        }).show();
    }

    public static void showVoiceSourceDialog(final Context context) {
        // Item 0 starts a GET_CONTENT pick for any audio type with request code 6; item 1
        // restricts the pick to audio/amr through a chooser with code 7.
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.mx_dialog_title_please_select_voice_src)).setItems(new String[]{context.getString(R.string.mx_dialog_option_from_sound_recorder), context.getString(R.string.mx_dialog_option_from_media_library)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    //choose voice from cellphone
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                    ((Activity) context).startActivityForResult(intent, 6);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/amr");
                    Intent selector = Intent.createChooser(intent, null);
                    ((Activity) context).startActivityForResult(selector, 7);
                }
            }
        }).show();
    }

    /**
     * Decides from the local liked-by ids whether the current identity already liked the message
     * and sends the opposite to the server. The local list and count change only after success;
     * for example, a count of 4 with the user absent sends like=true, then inserts the id at index
     * 0 and sets 5.
     */
    public static void toggleLike(final Context context, final MessagePO messagePO, final MessageActionListener messageItemCallback) {
        int messageId = messagePO.getMessageItemPO().getId();
        final MessageAttributePO likedByPO = messagePO.getMessageItemPO().getLiked_by();
        // A message without liked_by data sends no request at all.
        if (likedByPO == null) {
            return;
        }
        final List<String> likedBy = likedByPO.getIds();

        int currentUserId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        final boolean isLiked = likedBy.contains(String.valueOf(currentUserId)) ? true : false;
        final int userId = currentUserId;

        new CircleMessageService().likeMessage(messageId, !isLiked, new ToastCallBack(context) {
            @Override
            public void success(Object t) {
                super.success(t);

                int likeCount = likedByPO.getCount();

                if (isLiked) {
                    likedBy.remove(String.valueOf(userId));
                    likedByPO.setCount(likeCount - 1);
                } else {
                    likedBy.add(0, String.valueOf(userId));
                    likedByPO.setCount(likeCount + 1);
                }
                // The callback runs only after the local state changes, so listeners redraw with
                // the new count.
                messageItemCallback.messageDataChange(messagePO);

            }

            @Override
            public void failure(MXError error) {
                // On failure only the ToastCallBack handling runs; the local list and count stay
                // as they were.
                super.failure(error);
            }

        });
    }

    /**
     * The positive listener is called without a null check, so callers must pass one; the negative
     * listener is optional. The cancelable flag decides whether back closes the dialog.
     */
    public static void showConfirmDialog(final Context context, String title, String message, final DialogInterface.OnClickListener onPositiveListener, final DialogInterface.OnClickListener onNegativeListener, boolean cancelable) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositiveListener.onClick(dialog, which);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onNegativeListener != null) {
                        onNegativeListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.setCancelable(cancelable);
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * parse String to Date
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String dateString, String formatStr) {
        Date date = null;
        // A new formatter is created on each call because SimpleDateFormat instances are not
        // thread-safe. An invalid pattern throws from this constructor, which sits outside the
        // try.
        SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
        try {
            // An unparsable or null date string is caught below and the method returns null.
            date = formatter.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public static ScheduleStatus parseScheduleStatus(String str) {
        // Only the four exact lowercase strings map to a status; anything else, null included,
        // returns null.
        ScheduleStatus status = null;
        if (str != null && str.equals("ongoing")) {
            status = ScheduleStatus.ONGOING;
        } else if (str != null && str.equals("ending")) {
            status = ScheduleStatus.ENDING;
        } else if (str != null && str.equals("overdue")) {
            status = ScheduleStatus.OVERDUE;
        } else if (str != null && str.equals("unsetting")) {
            status = ScheduleStatus.UNSETTING;
        }
        return status;
    }

    /**
     * format  Date
     */
    public static String formatCurrentDate(String formatStr) {
        // Uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        return sdf.format(new Date());
    }

    public static void displayAvatar(String url, ImageView imageView) {
        // Uses the kit's avatar display options and the shared default listener; ImageLoader must
        // already be initialized.
        ImageLoader.getInstance().displayImage(url, imageView, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
    }

    public static ArrayList<PopCenterEntity> getFileFilterEntries(Context context) {
        // The entries carry only labels, so list position is the only link back to the query type:
        // 0 is followed by me, 1 is uploaded by me.
        ArrayList<PopCenterEntity> pops = new ArrayList<PopCenterEntity>();
        PopCenterEntity followedByMe = new PopCenterEntity();
        followedByMe.setName(FileQueryType.FILE_FOLLOW_BY_ME.getDesc(context));
        PopCenterEntity uploadByMe = new PopCenterEntity();
        uploadByMe.setName(FileQueryType.FILE_UPLOAD_BY_ME.getDesc(context));
        pops.add(followedByMe);
        pops.add(uploadByMe);
        return pops;
    }

    public static ArrayList<PopCenterEntity> getMessageQueryEntries(Context context) {
        // List order is the mapping for callers: 0 my attention, 1 all, 2 myself, 3 my store.
        ArrayList<PopCenterEntity> pops = new ArrayList<PopCenterEntity>();
        PopCenterEntity entity1 = new PopCenterEntity();
        entity1.setName(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION.getDesc(context));
        PopCenterEntity entity2 = new PopCenterEntity();
        entity2.setName(MessageQueryType.MESSAGE_QUERY_TYPE_ALL.getDesc(context));
        PopCenterEntity entity3 = new PopCenterEntity();
        entity3.setName(MessageQueryType.MESSAGE_QUERY_TYPE_MYSELF.getDesc(context));
        PopCenterEntity entity4 = new PopCenterEntity();
        entity4.setName(MessageQueryType.MESSAGE_QUERY_TYPE_MY_STORE.getDesc(context));
        pops.add(entity1);
        pops.add(entity2);
        pops.add(entity3);
        pops.add(entity4);
        return pops;
    }

    public static void onConversationOpened(final Context context, Conversation conversation, final Intent intent) {
        //reset unread count to 0 when entering conversation
        int unreadMessagesCount = conversation.getUnread_messages_count();
        // Everything in this block happens only when there are unread messages. The count is put
        // into the caller's intent, so this must run before that intent is started. The database
        // and in-memory counts are zeroed, the server is told the conversation is read up to its
        // last message id, and any chat notification for it is dismissed.
        if (unreadMessagesCount > 0) {
            intent.putExtra("conversation_unread", unreadMessagesCount);
            DBStoreHelper.getInstance(context).updateUnreadCount(conversation, 0);
            conversation.setUnread_messages_count(0);
            ConversationService conversationService = new ConversationService();
            conversationService.markConversationRead(conversation.getLast_msg_id(), new ToastCallBack(context));
            MXKit.MXChatNotificationListener chatNotifyListener = MXKit.getInstance().getChatNotifyListener();
            if (chatNotifyListener != null) {
                chatNotifyListener.dismissNotification(context, conversation.getConversation_id());
            }
        }
        // reset someone at me
        if (conversation.isSomeoneAtMe()) {
            conversation.setSomeoneAtMe(false);
            DBStoreHelper.getInstance(context).updateSomeoneAtMe(conversation);
            context.sendBroadcast(new Intent("com.welbefen.action.conversationList.refresh"));
        }

        // new Handler() binds to the calling thread's looper, so this must run on a looper thread;
        // posting sends the unread broadcast after the current message handling returns instead of
        // inline.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                UiHelper.sendUnreadBroadcast(context, false);
            }
        });
    }

    /**
     * With enableCallBack false the unread broadcast goes out immediately. With true it is sent
     * only from the success callback of MessageManager.getUnreadCount, so no broadcast is sent
     * from here when that request does not succeed.
     */
    public static void sendUnreadBroadcast(final Context context, boolean enableCallBack) {
        final Intent intent = new Intent();
        intent.setAction("com.welbefen.kit.dispatch.unread");
        if (enableCallBack) {
            MessageManager messageManage = new MessageManager();
            messageManage.getUnreadCount(new ToastCallBack(context) {
                @Override
                public void success(Object object) {
                    context.sendBroadcast(intent);
                }
            });
        } else {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Merges the result of another screen into the caller's list, chosen by identifer; every case
     * mutates messagePOList in place and notifies the adapter. A null data intent changes nothing.
     */
    public static void handleMessageActivityResult(Context context, ArrayList<MessagePO> messagePOList, MessageListAdapter adapter, int identifer, int requestCode, Intent data, int newMessageVisibility) {
        if (data == null) {
            return;
        }

        switch (identifer) {
            case 0:
                // In this case the value passed as requestCode is compared with
                // Activity.RESULT_OK; any other value drops the result.
                if (requestCode != Activity.RESULT_OK) {
                    return;
                }
                MessagePO messagePO = (MessagePO) data.getSerializableExtra("messagePO");
                // The returned message is flagged as a draft and put at the top of the list.
                messagePO.setDraftItem(true);
                messagePOList.add(0, messagePO);
                adapter.notifyDataSetChanged();
                break;

            case 1:

                MessageOperator operator = (MessageOperator) data.getSerializableExtra("operator");
                // Without an operator extra this case returns before any list or share handling.
                if (operator == null) {
                    return;
                }

                MessagePO message = (MessagePO) data.getSerializableExtra("message");
                MessagePO removeMessage = null;
                int position = 0;
                for (int i = 0; i < messagePOList.size(); i++) {
                    //check if message is shared message
                    MessageItemPO sharedMessage = messagePOList.get(i).getSharedMessagePO();

                    // On DELETE, any earlier item that shares the same message has its body text
                    // replaced with the deleted notice. The loop stops at the first thread-id
                    // match, so items after that match are not checked.
                    if (sharedMessage != null && sharedMessage.getId() == message.getMessageItemPO().getId() && operator == MessageOperator.DELETE) {
                        //mark the shared message as deleted
                        sharedMessage.getBody().setPlain(context.getString(R.string.mx_warnning_message_have_been_deleted));
                        sharedMessage.getBody().setRich(context.getString(R.string.mx_warnning_message_have_been_deleted));
                    }

                    int id = messagePOList.get(i).getThreadVO().getId();
                    if (id == message.getThreadVO().getId()) {
                        removeMessage = messagePOList.get(i);
                        position = i;
                        break;
                    }
                }
                // The matched item is removed; DELETE leaves it out, and UPDATE puts the returned
                // message back at the same index.
                if (removeMessage != null) {
                    messagePOList.remove(removeMessage);
                    switch (operator) {
                        case DELETE:
                            adapter.notifyDataSetChanged();
                            break;
                        case UPDATE:
                            messagePOList.add(position, message);
                            adapter.notifyDataSetChanged();
                            break;
                    }
                }
                ArrayList<MessagePO> share = (ArrayList<MessagePO>) data.getSerializableExtra("share");
                if (share != null && share.size() > 0) {
                    // check share item group id
                    if (newMessageVisibility != -1) {
                        List<MessagePO> shareSelected = new ArrayList<>();
                        for (MessagePO sharedMessage : share) {
                            if (sharedMessage.getGroupPO() != null && sharedMessage.getGroupPO().getId() == newMessageVisibility) {
                                shareSelected.add(sharedMessage);
                            }
                        }
                        if (!shareSelected.isEmpty()) {
                            messagePOList.addAll(0, shareSelected);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        messagePOList.addAll(0, share);
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            case 2:

                ArrayList<MessagePO> reply = (ArrayList<MessagePO>) data.getSerializableExtra("reply");

                if (reply != null && !reply.isEmpty()) {
                    // Each reply is appended to the list item with the same thread id, its updates
                    // counter is raised, and the item then takes over the reply's thread object.
                    for (MessagePO replyMPO : reply) {

                        int threadingIdF = replyMPO.getThreadVO().getId();
                        for (MessagePO mPoM : messagePOList) {
                            int threadingId = mPoM.getThreadVO().getId();
                            if (threadingId == threadingIdF) {

                                if (mPoM.getReplyList() == null) {
                                    mPoM.setReplyList(new ArrayList<MessagePO>());
                                }
                                mPoM.getReplyList().add(replyMPO);
                                int count = mPoM.getThreadVO().getStats().getUpdates();
                                mPoM.getThreadVO().getStats().setUpdates(count + 1);
                                // refresh thread vo
                                mPoM.setThreadVO(replyMPO.getThreadVO());
                                //limit the number of replies shown

                                if (count >= 3) {
                                    if (mPoM.getReplyList().size() == 3) {
                                        mPoM.getReplyList().remove(0);
                                    } else {
                                        ArrayList<MessagePO> replyList = mPoM.getReplyList();
                                        for (int i = replyList.size() - 2; 0 < i; i--) {
                                            replyList.remove(0);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case 3:

                ArrayList<MessagePO> msgPO = (ArrayList<MessagePO>) data.getSerializableExtra("share");

                // messageID must be a numeric string; Integer.valueOf throws on null or
                // non-numeric text.
                String mId = data.getStringExtra("messageID");

                // There is no break here, so every item with that thread id gets its share count
                // raised by one.
                for (MessagePO mPO : messagePOList) {
                    int threadId = mPO.getThreadVO().getId();
                    if (threadId == Integer.valueOf(mId)) {
                        WBThreadStatusPO thread = mPO.getThreadVO().getStats();
                        int shareCount = thread.getShares();
                        thread.setShares(shareCount + 1);
                    }
                }
                if (msgPO != null) {
                    if (msgPO.size() > 0) {
                        // Same group filter as in case 1, but here the adapter is notified even
                        // when nothing was added.
                        if (newMessageVisibility != -1) {
                            List<MessagePO> shareSelected = new ArrayList<>();
                            for (MessagePO sharedMessage : msgPO) {
                                if (sharedMessage.getGroupPO() != null && sharedMessage.getGroupPO().getId() == newMessageVisibility) {
                                    shareSelected.add(sharedMessage);
                                }
                            }
                            if (!shareSelected.isEmpty()) {
                                messagePOList.addAll(0, shareSelected);
                            }
                        } else {
                            messagePOList.addAll(0, msgPO);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case 10003:
                message = (MessagePO) data.getSerializableExtra("message");
                removeMessage = null;
                position = 0;
                // Finds the first item with the returned thread id; the item is put back at the
                // same index only when the circle manager shows reported messages, otherwise it is
                // just removed.
                for (int i = 0; i < messagePOList.size(); i++) {
                    int id = messagePOList.get(i).getThreadVO().getId();
                    if (id == message.getThreadVO().getId()) {
                        removeMessage = messagePOList.get(i);
                        position = i;
                        break;
                    }

                }
                if (removeMessage != null) {
                    messagePOList.remove(removeMessage);
                    boolean isDisplayReported = MXUIEngine.getInstance().getCircleManager().isDisplayReported();
                    if (isDisplayReported) {
                        messagePOList.add(position, message);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
        }

    }

    /**
     * get current network object
     */
    public static WBNetworkPO getCurrentNetwork() {
        // Scans the account's joined networks for the id of the current identity's network; it
        // returns null when there is no account or no match.
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null) {
            return null;
        }

        int networkId = account.getCurrentIdentity().getNetwork_id();
        for (WBNetworkPO network : account.getJoined_networks()) {
            if (network.getId() == networkId) {
                return network;
            }
        }
        return null;
    }

    /**
     * Returns a two-element array of HTML anchor strings, each anchor followed by a space: [0]
     * holds the actors and [1] the targets. Index [1] may hold group, user or network links.
     * Formats are '#users/<id>', 'group:<id>' and 'network:<id>'.
     */
    public static String[] buildNotificationLinks(WBNotificationPO message, HashMap<String, WBPersonPO> personMap, HashMap<String, GroupPO> groupMap) {
        String userLinks = "";
        String groupLinks = "";
        JSONArray actor_ids = message.getActivityPO().getActor_ids();
        for (int j = 0; j < actor_ids.size(); j++) {
            // Actor ids must be stored as Integer for this cast; each is looked up by its decimal
            // string, and actors missing from the map are skipped.
            WBPersonPO person = personMap.get(String.valueOf((Integer) actor_ids.get(j)));
            if (person != null) {
                userLinks += ("<a href='#users/" + person.getId() + "'>" + person.getName() + "</a> ");
            }
        }

        // For message notifications only the first message's group is linked, and nothing is
        // linked when that message is deleted.
        if (message.getNotificationType().equals(NotificationType.NOTIFICATION_MESSAGE)) {
            if (message.getMessagePOList() != null && message.getMessagePOList().size() > 0) {
                MessagePO messagePO = message.getMessagePOList().get(0);
                if (!messagePO.isDeleted()) {
                    GroupPO group = groupMap.get(String.valueOf(messagePO.getMessageItemPO().getGroup_id()));
                    if (group != null) {
                        groupLinks += ("<a href='group:" + group.getId() + "'>" + group.getName() + "</a> ");
                    }
                }
            }
        } else if (message.getNotificationType().equals(NotificationType.NOTIFICATION_OTHERS)) {
            // Other notifications link targets typed "group" or "user" through the maps; other
            // target types are ignored.
            for (WBTargetPO targetPO : message.getActivityPO().getTargetList()) {
                if (targetPO.getType().equals("group")) {
                    GroupPO group = groupMap.get(String.valueOf(targetPO.getId()));
                    if (group != null) {
                        groupLinks += ("<a href='group:" + group.getId() + "'>" + group.getName() + "</a> ");
                    }
                } else if (targetPO.getType().equals("user")) {
                    WBPersonPO person = personMap.get(String.valueOf(targetPO.getId()));
                    if (person != null) {
                        groupLinks += ("<a href='#users/" + person.getId() + "'>" + person.getName() + "</a> ");
                    }
                }
            }
        } else {
            // The remaining types link request targets: networks come straight from the request's
            // network object without the maps, while groups and users need map entries.
            for (WBRequestPO requestPO : message.getRequestPOList()) {
                if (requestPO.getTargetPO().getType().equals("network")) {
                    groupLinks += ("<a href='network:" + requestPO.getNetworkPO().getId() + "'>" + requestPO.getNetworkPO().getName() + "</a> ");
                } else if (requestPO.getTargetPO().getType().equals("group")) {
                    GroupPO group = groupMap.get(String.valueOf(requestPO.getTargetPO().getId()));
                    if (group != null) {
                        groupLinks += ("<a href='group:" + group.getId() + "'>" + group.getName() + "</a> ");
                    }
                } else if (requestPO.getTargetPO().getType().equals("user")) {
                    WBPersonPO person = personMap.get(String.valueOf(requestPO.getTargetPO().getId()));
                    if (person != null) {
                        groupLinks += ("<a href='#users/" + person.getId() + "'>" + person.getName() + "</a> ");
                    }
                }
            }
            // The activity's raw targets are then read as JSON objects, and their "id" field is
            // looked up as a group only.
            JSONArray targets = message.getActivityPO().getTargets();
            for (int k = 0; k < targets.size(); k++) {
                GroupPO group = groupMap.get(String.valueOf(((JSONObject) targets.get(k)).getIntValue("id")));
                if (group != null) {
                    groupLinks += ("<a href='group:" + group.getId() + "'>" + group.getName() + "</a> ");
                }
            }
        }
        String[] links = new String[2];
        links[0] = userLinks;
        links[1] = groupLinks;
        return links;
    }

    /**
     * Held by deleteSerializedObject and writeSerializedObject so their file operations do not
     * interleave; readSerializedObject does not take it.
     */
    private static Object serializeLock = new Object();


    /**
     * Copies in 5 KB chunks, and the target is truncated when it opens. Any error is printed and
     * swallowed, so the caller cannot tell a partial copy from a complete one.
     */
    public static void copyFile(File src, File target) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(target));
            byte[] bytes = new byte[5 * 1024];
            int c;
            while ((c = in.read(bytes)) != -1)
                out.write(bytes, 0, c);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failing input close still lets the output
            // close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    public static void deleteSerializedObject(final String fileName) {
        synchronized (serializeLock) {
            // Files live at "<ROM cache>/serializable/<name>.so".
            File f = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/serializable/" + fileName + ".so");
            if (f.exists()) {
                f.delete();
            } else {
                // Only when the exact file is missing, every file in the folder whose name starts
                // with fileName is deleted. "user" therefore also removes "user_1.so" and
                // "users.so".
                File parent = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/serializable");
                if (parent.exists() && parent.isDirectory()) {
                    File[] fileList = parent.listFiles(new FilenameFilter() {

                        @Override
                        public boolean accept(File dir, String name) {
                            if (name.startsWith(fileName)) {
                                return true;
                            }
                            return false;
                        }
                    });
                    if (fileList.length > 0) {
                        for (int i = 0; i < fileList.length; i++) {
                            if (fileList[i].exists()) {
                                fileList[i].delete();
                            }
                        }
                    }
                }

            }
        }

    }

    public static Serializable readSerializedObject(final String fileName) {
        ObjectInputStream oin = null;
        Serializable cache = null;
        try {
            // A missing file returns null at once; a failed read or a class mismatch is printed
            // and also ends in null.
            if (!new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/serializable/" + fileName + ".so").exists()) {
                return null;
            }

            oin = new ObjectInputStream(new FileInputStream(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/serializable/" + fileName + ".so"));
            cache = (Serializable) oin.readObject();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oin != null) {
                try {
                    oin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cache;
    }

    public static void writeSerializedObject(final String fileName, final Serializable serializableObject) {
        synchronized (serializeLock) {
            ObjectOutputStream out = null;
            try {
                // Creates the folder if needed, then replaces the file's contents with the one
                // serialized object; errors are printed and the call returns normally.
                File parent = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/serializable/");
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                File f = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/serializable/" + fileName + ".so");
                if (!f.exists()) {
                    f.createNewFile();
                }
                out = new ObjectOutputStream(new FileOutputStream(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/serializable/" + fileName + ".so"));
                out.writeObject(serializableObject);
                out.flush();
                out.close();
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtils.close(out);
            }
        }
    }

    public static String getDatabasePath(String databaseName) {
        // Only builds the path; nothing checks that the file exists.
        return MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/" + databaseName;
    }

    public static boolean databaseExists(String databaseName) {
        File f = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/", databaseName);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    public static boolean deleteDatabase(String databaseName) {
        // Returns false both for a missing file and for a failed delete.
        File f = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/", databaseName);
        if (f.exists()) {
            return f.delete();
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Scans the full installed-package list; newer Android versions only list packages visible
        // to this app, so a package outside that set reads as not installed.
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pakageInfoLists = pm.getInstalledPackages(0);
        if (pakageInfoLists != null) {
            for (int i = 0; i < pakageInfoLists.size(); i++) {
                if (packageName.equals(pakageInfoLists.get(i).packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static PackageInfo getAppPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Looks up this app's own package and declares NameNotFoundException, so the caller
        // handles that case.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static PackageInfo getInstalledPackageInfo(Context context, String packageName) {
        // A null or empty name returns null without querying; otherwise it uses the same linear
        // scan as isPackageInstalled and returns the matching info.
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pakageInfoLists = pm.getInstalledPackages(0);
        if (pakageInfoLists != null) {
            for (int i = 0; i < pakageInfoLists.size(); i++) {
                if (packageName.equals(pakageInfoLists.get(i).packageName)) {
                    return pakageInfoLists.get(i);
                }
            }
        }

        return null;
    }


    public static boolean isNetworkAvailable(Context context) {
        // True only when an active network exists and reports connected; no active network gives
        // false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isConnected();
        }
        return false;
    }

    /**
     * image compression
     */
    public synchronized static String compressImage(String filePath) {


        // The first decode reads only dimensions, which is all calculateInSampleSize needs. The
        // second decodes at the reduced size aimed at 480x800. The bitmap is turned upright from
        // EXIF and written as JPEG at quality 90 to a new file in the image cache. The new path is
        // returned, or null when decoding or opening the file fails or memory runs out.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        try {
            Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

            int rotate = 0;
            try {
                ExifInterface exifInterface = new ExifInterface(filePath);
                // A missing orientation reads as -1 and leaves rotate at 0; only the 90, 180 and
                // 270 tags cause a turn, so mirrored orientations are written as decoded.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    default:
                        break;
                }
                if (rotate != 0 && bmp != null) {
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    Matrix mtx = new Matrix();
                    // Rotates about the centre; createBitmap may return the same object, and the
                    // source is recycled only when a new bitmap came back.
                    mtx.setRotate(rotate, (float) w / 2, (float) h / 2);
                    Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
                    if (bmp != rotatedBmp) {
                        bmp.recycle();
                        bmp = rotatedBmp;
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // The output name is the current time in milliseconds, for example
            // "1700000000000.jpg".
            File compressedFile = new File(MediaCacheUtil.getImageCacheDirectory(), System.currentTimeMillis() + ".jpg");
            FileOutputStream out = null;
            try {
                compressedFile.createNewFile();
                out = new FileOutputStream(compressedFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // A null bitmap, such as a file that is not an image, or an output that could not be
            // opened, yields null.
            if (bmp != null && out != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
                return compressedFile.getAbsolutePath();
            } else {
                return null;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * image compression, falling back to the original path on failure
     */
    public static String compressImageOrOriginal(String filePath) {

        // Runs the same decode, rotate and JPEG pipeline as compressImage, but it is not
        // synchronized and returns the input path in every case where compressImage returns null.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        try {
            Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

            int rotate = 0;
            try {
                ExifInterface exifInterface = new ExifInterface(filePath);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    default:
                        break;
                }
                if (rotate != 0 && bmp != null) {
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    Matrix mtx = new Matrix();
                    mtx.setRotate(rotate, (float) w / 2, (float) h / 2);
                    Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
                    if (bmp != rotatedBmp) {
                        bmp.recycle();
                        bmp = rotatedBmp;
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            File compressedFile = new File(MediaCacheUtil.getImageCacheDirectory(), System.currentTimeMillis() + ".jpg");
            FileOutputStream out = null;
            try {
                compressedFile.createNewFile();
                out = new FileOutputStream(compressedFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            if (bmp != null && out != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bmp.recycle();
                return compressedFile.getAbsolutePath();
            } else {
                return filePath;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return filePath;
        }
    }

    public static String getPathFromUri(Context context, Uri uri) {
        // A null uri returns null; a null cursor throws IllegalArgumentException.
        if (null == uri) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (null == cursor) {
            throw new IllegalArgumentException("Query on " + uri + " returns null result.");
        }
        String path = null;
        try {
            // Zero rows or more than one row leave the path null; exactly one row returns its DATA
            // column, and getColumnIndexOrThrow throws when that column is missing.
            if ((cursor.getCount() != 1) || (!cursor.moveToFirst())) {
            } else {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } finally {
            // The cursor is closed in finally, so a missing column still releases it.
            cursor.close();
        }

        return path;
    }

    /**
     * Both ratios are rounded and the smaller one is used, so the larger scale-down is not
     * applied. For 3000x4000 (width x height) the ratios are round(6.25)=6 and 5, so 5 is
     * returned; the decoder rounds it down to 4 and gives 750x1000. An image within 480x800 keeps
     * 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public static void installApk(Context context, String fileName) {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("direct", true);
        context.startActivity(intent);
    }

    public static void showToast(final Context mContext, final String text, final int duration) {
        // Passes false, so the toast appears only while the kit reports the app in the foreground.
        showToastMaybeBackground(mContext, text, duration, false);
    }

    public static void showToastRes(final Context mContext, final int text, final int duration) {
        showToastResMaybeBackground(mContext, text, duration, false);
    }

    public static void showToast(final Context mContext, final int text, final int duration) {
        // The int overload treats its value as a string resource id and routes through
        // showToastRes.
        showToastRes(mContext, text, duration);
    }

    public static void showToastMaybeBackground(final Context mContext, final String text, final int duration, final boolean runOnUiThread) {
        try {
            // True always posts the toast to the main looper. False posts it only when MXKit says
            // the app is in the foreground and drops it otherwise. Both paths post through a
            // main-looper Handler, so callers may be on any thread.
            if (runOnUiThread) {
                Handler mainHandler = new Handler(mContext.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, text, duration).show();
                    }
                });
            } else {
                if (MXKit.getInstance().isForeground()) {
                    Handler mainHandler = new Handler(mContext.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, text, duration).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToastResMaybeBackground(final Context mContext, final int text, final int duration, final boolean runOnUiThread) {
        try {
            // Same rules as the string version, with the text given as a resource id.
            if (runOnUiThread) {
                Handler mainHandler = new Handler(mContext.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, text, duration).show();
                    }
                });
            } else {
                if (MXKit.getInstance().isForeground()) {
                    Handler mainHandler = new Handler(mContext.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, text, duration).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeImageCache(String uri) {
        // Removes the URI's disk-cache file and every memory-cache entry for it, so the next
        // display fetches it again.
        DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());
        MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
    }

    /**
     * Packs the int into four big-endian bytes and returns their CRC32 as an unsigned decimal
     * string between "0" and "4294967295"; equal sizes always give equal strings.
     */
    public static String computeCrc32(int size) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        buffer.putInt(size);

        CRC32 crc32 = new CRC32();
        crc32.update(buffer.array());

        return Long.toString(crc32.getValue());
    }

    /**
     * Order matters. The kit is destroyed and cookies cleared first. "<package>.finish" is
     * broadcast to stop the push service, and the web activity is disabled. The database, preference and
     * person-cache handles are closed before their files are deleted. The master-clear callback
     * runs last.
     */
    public static void clearAllData(Context mContext) {
        MXKit.destroy();
        // The sync manager instance is created first, as older platform versions require before
        // CookieManager is used.
        CookieSyncManager.createInstance(mContext);
        CookieManager.getInstance().removeAllCookie();
        mContext.sendBroadcast(new Intent(mContext.getPackageName() + ".finish"));
        UiHelper.setMxWebEnabled(mContext, false);

        DBStoreHelper.getInstance(mContext).close();
        PreferenceEngine.getInstance(mContext).close();
        PersonCacheManager.getInstance(mContext).close();

        // The configuration paths here are read through MXKit.getInstance() after destroy() has
        // run.
        StorageUtils.deleteRecursively(new File(MXKit.getInstance().getKitConfiguration().getSdCardFolder()));
        StorageUtils.deleteRecursively(new File(MXKit.getInstance().getKitConfiguration().getAppRomCache()+ "/serializable"));
        StorageUtils.deleteRecursively(new File(MXKit.getInstance().getKitConfiguration().getAppRomCache()+ "/databases"));

        MXKit.getInstance().callbackKitMasterClear();
    }

    public static void dialPhone(Context context, String cellphone) {
        // A null or blank number does nothing. ACTION_DIAL only fills in the dialer and places no
        // call.
        if (cellphone == null || "".equals(cellphone.trim())) {
            return;
        }

        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cellphone.trim())));
    }

    public static void startCallActivity(Context context, String cellname, String cellavatar, String cellphone) {
        // The blank check trims, but the number is passed to WaitForCallActivity untrimmed, along
        // with name and avatar.
        if (cellphone == null || "".equals(cellphone.trim())) {
            return;
        }
        Intent intent = new Intent(context, WaitForCallActivity.class);
        intent.putExtra("call_name", cellname);
        intent.putExtra("call_avatar", cellavatar);
        intent.putExtra("call_number", cellphone);
        context.startActivity(intent);
    }

    public static String getWatermarkUrl() {
        UserAccount loginAccount = CacheManager.getInstance().getUserAccount();
        if (loginAccount == null) {
            return null;
        }
        // The URL has the form "<host>/photos/watermark?loginname=<login>&<identity name>", both
        // URL-encoded in UTF-8; the identity name is a bare query part with no key. A login "a b"
        // becomes "a+b".
        String hostURL = MXKit.getInstance().getKitConfiguration().getServerHost();
        String userName = "";
        String loginName = "";
        String identityName = loginAccount.getCurrentIdentity().getName();
        String encodedIdentityName;
        try {
            encodedIdentityName = URLEncoder.encode(identityName, "UTF-8");
            loginName = URLEncoder.encode(loginAccount.getLogin_name(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedIdentityName = identityName;
            loginName = loginAccount.getLogin_name();
        }

        String url = "/photos/watermark?loginname=" + loginName + "&" + encodedIdentityName;
        return hostURL + url;
    }

    public static void setWatermarkBackground(final View targetView, final float scale) {
        // Nothing happens unless the watermark is enabled and a view is given; the image loads
        // asynchronously and a failed load leaves the background as it was.
        if (MXKit.getInstance().getKitConfiguration().isWaterMarkEnable() && targetView != null) {
            String url = UiHelper.getWatermarkUrl();
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    final Matrix matrix = new Matrix();
                    // The image is scaled by half of scale, so scale 2 keeps it at its own size,
                    // then tiled in both directions as the view's background.
                    matrix.postScale(scale * 0.5f, scale * 0.5f);
                    Bitmap scaledb = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                    BitmapDrawable drawable = new BitmapDrawable(scaledb);
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    drawable.setDither(true);
                    targetView.setBackgroundDrawable(drawable);
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }
            });
        }

    }

    public static int getNavigationBarHeight(Activity activity) {
        int navigationBarHeight = 0;
        // From API 17 on, the difference between the real display height and the height available
        // to the app is returned, for example 1920 - 1794 = 126. Below 17, or when the real height
        // is not larger, the result is 0.
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int heightPixels = dm.heightPixels;
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int heightNew = dm.heightPixels;
            if (heightNew > heightPixels) {
                navigationBarHeight = heightNew - heightPixels;
            }
        }
        return navigationBarHeight;
    }

    public static void setMxWebEnabled(Context context, boolean isEnabled) {
        final PackageManager pm = context.getPackageManager();

        Class[] allClasses = {MXWebActivity.class};
        for (Class c : allClasses) {
            // Only the explicit ENABLED state counts as enabled. A component in its default state
            // is therefore treated as disabled, and enabling it writes ENABLED explicitly.
            boolean isEnabledNow = (pm.getComponentEnabledSetting(new ComponentName(context, c)) == pm.COMPONENT_ENABLED_STATE_ENABLED);
            if (isEnabled != isEnabledNow) {
                // DONT_KILL_APP changes the component without stopping the running process.
                pm.setComponentEnabledSetting(new ComponentName(context, c),
                        isEnabled ? pm.COMPONENT_ENABLED_STATE_ENABLED : pm.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    public static boolean isFileSizeAllowed(Context context, String filePath) {
        // Accepts an existing file of at most 50*1024*1024 = 52428800 bytes, inclusive; a null or
        // empty path, or a missing file, gives false.
        if (filePath == null || "".equals(filePath)) {
            return false;
        }

        File file = new File(filePath);
        if (file.exists()) {
            if (file.length() <= 50 * 1024 * 1024) {
                return true;
            }
        }
        return false;
    }

    public static String getDbCipherKey(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String uuid;

        try {
            // The telephony device id is tried first, then Build.SERIAL, then getFallbackDeviceId.
            // The chosen string goes through ChecksumUtil.hash twice, so the same device input
            // always gives the same result.
            uuid = tm.getDeviceId();
            Logger2.log("debug", "WBSysUtils [getDBCipherKey]uuid:<hidden>");

            if (TextUtils.isEmpty(uuid)) {
                uuid = Build.SERIAL;
            }

            if (TextUtils.isEmpty(uuid)) {
                //just for old devices, which has no deviceId.
                uuid = getFallbackDeviceId(context);
            }

            Logger2.log("debug", "WBSysUtils [getDBCipherKey]uuid:<hidden>");
            return ChecksumUtil.hash(ChecksumUtil.hash(uuid));
        } catch (NoSuchAlgorithmException e) {
            Logger2.log("error", "WBSysUtils [NoSuchAlgorithmException]Exception:{}" + e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Logger2.log("error", "WBSysUtils [UnsupportedEncodingException]Exception:{}" + e);
        } catch (Exception e) {
            Logger2.log("error", "WBSysUtils [getDBCipherKey]Exception:{}" + e);
        }
        return "";
    }

    public static String getFallbackDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String serial = "";
        try {
            // Concatenates serial, telephony device id and package name in that order; a null
            // device id is appended as the text "null" by StringBuilder.
            serial = Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String deviceId = tm.getDeviceId();
        String pkgName = context.getPackageName();

        StringBuilder fallbackSb = new StringBuilder();
        fallbackSb.append(serial);
        fallbackSb.append(deviceId);
        fallbackSb.append(pkgName);
        return fallbackSb.toString();
    }

    public static String getUniqueIdentifier(Context context) {
        CommonPreferences preferences = new CommonPreferences(context);
        String uniqueIdentifier = preferences.getString("UNIQUE_IDENTIFIER");
        // A value is generated and stored only when the stored one equals "NO_UNIQUE_IDENTIFIER";
        // any other stored value, null included, is returned as is.
        if (TextUtils.equals(uniqueIdentifier, "NO_UNIQUE_IDENTIFIER")) {
            uniqueIdentifier = generateUniqueIdentifier(context);
            preferences.putString("UNIQUE_IDENTIFIER", uniqueIdentifier);
        }
        return uniqueIdentifier;
    }

    private static String generateUniqueIdentifier(Context context) {
        //android  IMEI device id (WCDMA, CDMA or iDEN)
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The 64-bit number as a hex string.
        String androidId = "";
        try {
            androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String serial = Build.SERIAL;

        String pkgName = context.getPackageName();

        // Device id, ANDROID_ID, serial and package name are joined in that order, with a failed
        // lookup contributing an empty string. The result goes through ChecksumUtil.hash twice,
        // and the raw joined string is returned if hashing throws.
        StringBuilder fallbackSb = new StringBuilder();
        fallbackSb.append(deviceId);
        fallbackSb.append(androidId);
        fallbackSb.append(serial);
        fallbackSb.append(pkgName);

        String source = fallbackSb.toString();
        try {
            return ChecksumUtil.hash(ChecksumUtil.hash(source));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return source;
    }

    public static MessageType parseMessageType(String str) {
        // Five exact strings map to specific types; anything else, null included, becomes
        // MESSAGE_TYPE_THIRDPART.
        if ("update".equals(str)) {
            return MessageType.MESSAGE_TYPE_TEXT;
        } else if ("mini_task".equals(str)) {
            return MessageType.MESSAGE_TYPE_TASK;
        } else if ("event".equals(str)) {
            return MessageType.MESSAGE_TYPE_ACTIVITY;
        } else if ("poll".equals(str)) {
            return MessageType.MESSAGE_TYPE_POLL;
        } else if ("announcement".equals(str)) {
            return MessageType.MESSAGE_TYPE_ANNOUCEMENT;
        } else {
            return MessageType.MESSAGE_TYPE_THIRDPART;
        }
    }

    public static boolean hasCipheredDatabases() {
        // True only when all three files exist in the databases folder under the ROM cache.
        boolean isPreferenceExists = databaseExists("PREFERENCE_CIPHERED.db");
        boolean isLocalCacheExists = databaseExists("LOCALCACHE_CIPHERED.db");
        boolean isConversationExists = databaseExists("CONVERSATION_CIPHERED.db");

        if (isPreferenceExists && isLocalCacheExists && isConversationExists) {
            return true;
        }
        return false;
    }

    public static MXAppInfo toMXAppInfo(AppInfo appInfo) {
        // Copies five fields; the app store's app_order becomes the chat display order.
        MXAppInfo target = new MXAppInfo();
        target.setAppID(appInfo.getApp_id());
        target.setAvatarUrl(appInfo.getAvatar_url());
        target.setChatDisplayOrder(appInfo.getApp_order());
        target.setId(appInfo.getId());
        target.setName(appInfo.getName());
        return target;
    }

    public static void showSoftInput(Context context, View editText) {
        InputMethodManager imm = (InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE));
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public static void hideSoftInput(Context context, View editText) {
        InputMethodManager imm = (InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE));
        // The view's window token is used, so the view must be attached to a window for the hide
        // to work.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 判断屏幕是否为关闭状态
     *
     * @param context
     * @return
     */
    public static boolean isScreenOff(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        return !pm.isScreenOn();
    }

    /**
     * A multi-user conversation with no user ids gets the generic label. Otherwise it shows its name,
     * or the generic label, followed by the member count. A single chat uses its name, else the
     * name of the first user id found in PersonCache, else an empty string.
     */
    public static String getConversationTitle(Context context, Conversation currentConversation, String[] userIds) {
        if ((userIds == null || userIds.length == 0) && currentConversation.isMultiUser()) {
            return context.getResources().getString(R.string.mx_conversation_multi_title_label);
        } else if (currentConversation.isMultiUser()) {
            if (currentConversation.getConversation_name() != null) {
                // The member count is userIds.length formatted into the detail string after the
                // name.
                return currentConversation.getConversation_name() +
                        String.format(context.getResources().getString(R.string.mx_conversation_multi_title_detail), userIds.length);
            } else {
                return context.getResources().getString(R.string.mx_conversation_multi_title_label)
                        +
                        String.format(context.getResources().getString(R.string.mx_conversation_multi_title_detail), userIds.length);
            }
        } else {
            if (currentConversation != null && currentConversation.getConversation_name() != null) {
                return currentConversation.getConversation_name();
            } else {
                // Ids are tried in order, and the first one found in PersonCache supplies the
                // name.
                for (int i = 0; userIds != null && i < userIds.length; i++) {
                    CachePerson person = PersonCache.getInstance().getPersonById(context, userIds[i]);
                    if (person != null) {
                        return person.getName();
                    }
                }
                return "";
            }
        }
    }

    /**
     * No account or identity gives false, and so does a missing licensed-apps map. With no option
     * keys, or a feature absent from the keys, it gives true. A listed feature with an empty value
     * gives false. Otherwise Boolean.parseBoolean decides, so "TRUE" enables and "yes" does not.
     */
    public static Boolean isFeatureEnabled(Context context, String feature) {
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();

        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return false;
        }
        int accountId = userAccount.getAccount_id();
        HashMap map = CacheManager.getInstance().getLicenseApps(accountId);
        if (map == null) {
            return false;
        }

        List options = UserSettings.getOptionKeys(map);
        if (options == null) {
            return true;
        }
        boolean optionsContainsFeature = false;
        for (int i = 0; i < options.size(); i++) {
            if (((String) options.get(i)).equals(feature)) {
                optionsContainsFeature = true;
            }
        }
        if (!optionsContainsFeature) {
            return true;
        }

        String settings = UserSettings.getOptionValue(map, feature);
        if (TextUtils.isEmpty(settings)) {
            return false;
        }
        return Boolean.parseBoolean(settings);
    }

    public static boolean isAutoUploadEnabled(Context context) {
        // Reads the interval from a string resource: empty, "0", unparsable or zero all give
        // false, and any other number gives true, so "-5" enables while "abc" does not.
        String intervalString = StringResources.getStringByName(context, "mx_auto_upload_interval_time");
        if (TextUtils.isEmpty(intervalString)) {
            return false;
        }
        if ("0".equals(intervalString)) {
            return false;
        }
        long interval = 0;
        try {
            interval = Long.parseLong(intervalString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (interval == 0) {
            return false;
        }
        return true;
    }

    public static boolean isWhiteListedUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String[] whiteList = context.getResources().getStringArray(R.array.mx_web_param_white_list);

        for (int i = 0; i < whiteList.length; i++) {
            if (url.startsWith(whiteList[i])) {
                return true;
            }
        }
        return false;
    }

    public static int getNavigationBarHeightPixels(Context context) {
        int result = 0;
        // Reads the platform's navigation_bar_height dimension, but only when hasNavigationBar
        // says a bar exists; a missing resource or no bar gives 0.
        if (hasNavigationBar(context)) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        // When the platform's config_showNavigationBar flag exists it is used, then overridden by
        // the qemu.hw.mainkeys property: "1" means no bar and "0" means a bar. Without the flag, a
        // device lacking a permanent menu key is assumed to have a bar.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            hasNavigationBar = rs.getBoolean(id);
            String emuKeys = getEmulatorMainKeys();
            if ("1".equals(emuKeys)) {
                hasNavigationBar = false;
            } else if ("0".equals(emuKeys)) {
                hasNavigationBar = true;
            }
        } else {
            hasNavigationBar = !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
        return hasNavigationBar;
    }

    private static String getEmulatorMainKeys() {
        String str = null;
        // Reads the hidden SystemProperties.get by reflection, only on KitKat and newer; any
        // failure returns null, which leaves the platform flag's value in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // get the SystemProperties class
                Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");

                // get the get method
                Method get = systemPropertiesClass.getDeclaredMethod("get", String.class);

                get.setAccessible(true);
                str = (String) get.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return str;
    }

    /**
     * Action of the broadcast that reports the result of a pushed task (for example the ping of a
     * reset_token push): "<package>.task".
     */
    public static String getTaskUri(Context context) {
        return context.getPackageName() + ".task";
    }

    /**
     * Marks that a password reset page is open, in the shared preferences under
     * "MX_SHARED_PREFRENCE_PASSWORD_RESETTING".
     */
    public static void setPasswordResetting(Context context, boolean resetting) {
        // MODE_MULTI_PROCESS makes other processes reload the file, and commit writes
        // synchronously on the calling thread.
        context.getSharedPreferences(SharedPreferenceKeys.SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("MX_SHARED_PREFRENCE_PASSWORD_RESETTING", resetting).commit();
    }

    /**
     * Whether the account's licence allows the app: its entry in the licensed apps (see
     * isFeatureEnabled).
     */
    public static boolean checkAppLicense(Context context, String appId) {
        return isFeatureEnabled(context, appId);
    }
}
