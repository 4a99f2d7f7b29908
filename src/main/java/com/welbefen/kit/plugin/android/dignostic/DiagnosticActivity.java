/*
 * Shows a diagnostic screen with two jobs: uploading the log folder, and a hidden database export.
 * The upload button zips the log directory into the SD card folder, hands the zip to FileUploader
 * and keeps the button disabled until the callback reports success or failure. After a successful
 * upload it deletes the zip. Tapping the title bar quickly enough reveals an export button. On a
 * background thread, that button copies the conversation, preference and per-account mail
 * databases into a db folder under the log directory, then reports the outcome with a toast. The
 * tap counter is static, so it is shared by every instance and reset in onResume.
 */
package com.welbefen.kit.plugin.android.dignostic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.UploadManager;
import com.welbefen.kit.FileUploader;
import com.welbefen.kit.LogConfigurator;
import com.welbefen.kit.Logger2;
import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.MailStorage;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.UploadManager;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.ui.widget.MXButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DiagnosticActivity extends BaseActivity {

    /**
     * Counts title taps in the current three-second window; being static, its value outlives any
     * single activity instance.
     */
    private static int CLICK_NUM = 0;
    private MXButton uploadBtn;

    private String loginName;

    /**
     * Set by uploadLog before the upload starts and read again in onComplete to find the zip to
     * delete.
     */
    private String zipFileFullPath = "";

    private String fileName = "";
    /**
     * Filled in by addAppInfo from the package info it writes out.
     */
    private String packageName;
    private RelativeLayout title_container;
    private MXButton exportButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_activity_diagnostic);
        uploadBtn = (MXButton) this.findViewById(R.id.mx_upload);
        uploadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                uploadLog();
            }
        });
        title_container = (RelativeLayout) findViewById(R.id.title_container);
        exportButton = (MXButton) findViewById(R.id.export_database);
        // Must come after both views are looked up, because it attaches listeners to
        // title_container and exportButton.
        initExportButtonEvent();
    }

    /**
     * The zip is named from the package and the login, so package pkg and login user1 give
     * pkg_user1.zip in the configured SD card folder. Any exception while reading the account or
     * package info, or while zipping, is logged and returns before the button is disabled, so no
     * upload starts.
     */
    protected void uploadLog() {
        String uploadFileName;
        try {
            String userLoginName = CacheManager.getInstance().getUserAccount().getLogin_name();
            String appPackageName = UiHelper.getAppPackageInfo(this.getBaseContext()).packageName;
            uploadFileName = appPackageName + "_" + userLoginName + ".zip";
            zipFileFullPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator +
                    uploadFileName;
            // the logs are zipped into the file that is uploaded
            FileUtils.zipFile(LogConfigurator.getLogDir(), zipFileFullPath);
        } catch (Exception e) {
            Logger2.log("error", "[DiagnosticActivity][uploadLog]  upload fail error is {}", e);
            return;
        }
        // The button is disabled only once the zip exists, and it is re-enabled in both onFail and
        // onComplete, so a second tap cannot start another upload while one is running.
        uploadBtn.setClickable(false);
        uploadBtn.setEnabled(false);
        FileUploader.getInstance().upload(this.getBaseContext(), null,
                zipFileFullPath, uploadFileName, new UploadManager.UploadCallback() {

                    @Override
                    public void onSingleComplete(
                            UploadAttachment fileInfo, String fileToken) {
                        Log.i("DiagnosticActivity", "[onSingleComplete]");
                    }

                    @Override
                    public void onReupload(UploadAttachment fileInfo) {
                        Log.i("DiagnosticActivity", "[onReupload]");

                    }

                    @Override
                    public void onProgress(UploadAttachment fileInfo) {
                        Log.i("DiagnosticActivity", "[onProgress]");
                    }

                    @Override
                    public void onFail(UploadAttachment fileInfo, MXError error) {
                        Log.i("DiagnosticActivity", "[onFail]");
                        // The callback may arrive off the main thread, so the button changes and
                        // the toast are posted with runOnUiThread.
                        DiagnosticActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                uploadBtn.setEnabled(true);
                                uploadBtn.setClickable(true);
                                UiHelper.showToast(DiagnosticActivity.this, getString(R.string.mx_log_file_upload_fail), Toast.LENGTH_SHORT);

                            }
                        });

                    }

                    @Override
                    public void onComplete(UploadAttachment fileInfo) {
                        Log.i("DiagnosticActivity", "[fileInfo]");

                        // The zip is deleted only after a successful upload; after a failure it
                        // stays in the SD card folder. An error during deletion is printed and
                        // does not stop the success toast.
                        try {
                            File file = new File(DiagnosticActivity.this.zipFileFullPath);
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        DiagnosticActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                uploadBtn.setEnabled(true);
                                uploadBtn.setClickable(true);
                                UiHelper.showToast(DiagnosticActivity.this, "上传成功！", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
    }

    /**
     * 应用基本信息
     *
     * @param context
     * @throws IOException
     */
    private void addAppInfo(Context context) throws IOException,
            PackageManager.NameNotFoundException {
        // The file sits in the log directory, so a zip of that directory made afterwards includes
        // it. Any existing copy is deleted and recreated, then opened in append mode and filled
        // with one field per line.
        String path = LogConfigurator.getLogDir() + File.separator
                + "appinfo.txt";
        File appInfo = new File(path);
        if (appInfo.exists()) {
            appInfo.delete();
        }
        appInfo.createNewFile();
        // An IOException while writing is printed and not rethrown; one from createNewFile, which
        // is outside this try, reaches the caller.
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(appInfo,
                    true));
            buf.append("UPLOAD DATE: " + DateUtils.getCurrentDateTime());
            buf.newLine();
            buf.append("MOBILE BRAND: " + Build.BRAND);
            buf.newLine();
            buf.append("PRODUCT MODEL: " + Build.MODEL);
            buf.newLine();
            buf.append("SDK VERSION: " + Build.VERSION.SDK_INT);
            buf.newLine();
            buf.append("OS VERSION: " + Build.VERSION.RELEASE);
            buf.newLine();
            // Reading the package info here also stores packageName in the field.
            PackageInfo packageInfo = UiHelper.getAppPackageInfo(context);
            packageName = packageInfo.packageName;
            buf.append("APP PACKAGE NAME: " + packageName);
            buf.newLine();
            buf.append("APP  NAME: " + packageInfo.applicationInfo.loadLabel(getPackageManager()).toString());
            buf.newLine();
            buf.append("APP  VERSION NAME: " + packageInfo.versionName);
            buf.newLine();
            buf.append("APP  VERSION CODE: " + packageInfo.versionCode);
            buf.newLine();

            // Append account to this file
            buf.append("LOGIN NAME: " + loginName);

            buf.flush();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen starts the hidden tap count from zero again.
        CLICK_NUM = 0;
    }

    private void initExportButtonEvent() {
        // The first tap, at count 0, schedules a reset three seconds later and raises the count to
        // 1. Taps two to five raise it to 5, and the sixth tap inside the window shows the export
        // button. If the reset fires first, the count returns to 0 and the next tap opens a new
        // window.
        title_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show the export button once the title has been clicked more than five times in a row
                if (CLICK_NUM == 0) {
                    // reset the count after three seconds
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The no-argument Handler was created on the main thread where taps
                            // are handled, so this reset runs on the same thread that increments
                            // the counter.
                            CLICK_NUM = 0;
                        }
                    }, 3*1000);
                }
                if (CLICK_NUM < 5) {
                    CLICK_NUM++;
                } else {
                    // Every tap from the sixth on shows the button again and replaces its
                    // listener; the count stays at 5 until the reset fires or onResume runs.
                    exportButton.setVisibility(View.VISIBLE);
                    exportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabled before the thread starts and re-enabled on the UI thread
                            // after all three copies, so this button cannot start overlapping
                            // exports.
                            exportButton.setEnabled(false);
                            // The copies run on a new thread to keep the file I/O off the main
                            // thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                            // copy the database files into the log directory
                            String sdRootPath = LogConfigurator.getLogDir();
                            File dbPath = new File(sdRootPath + File.separator + "db");
                            if (dbPath.exists()) {
                                dbPath.delete();
                            }
                            // mkdir creates only the last path level, so the log directory itself
                            // must already exist for the db folder to be made.
                            dbPath.mkdir();

                            // Each copy has its own try, so one failure does not skip the others.
                            // A failure toast is shown if any copy failed.
                            boolean failed = false;
                            try {
                                copyConversationDataBase(DiagnosticActivity.this, dbPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed = true;
                            }
                            try {
                                copyLocalCacheDataBase(DiagnosticActivity.this, dbPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed = true;
                            }
                            try {
                                copyLocalMailDataBase(DiagnosticActivity.this, dbPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed = true;
                            }

                            // Copied into a final local because the anonymous Runnable can only
                            // capture effectively final variables, and failed is reassigned above.
                            final boolean exportFailed = failed;
                            DiagnosticActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    exportButton.setEnabled(true);
                                    // Shows the failure text if any of the three copies threw, and
                                    // the success text otherwise.
                                    UiHelper.showToast(DiagnosticActivity.this, exportFailed ? "导出失败" : "导出成功", 2000);
                                }
                            });
                                }
                            }).start();
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the ciphered conversation database from the databases folder under the app ROM cache
     * path into the target folder under the same name. An IOException goes to the caller, which
     * marks the export as failed.
     */
    private static void copyConversationDataBase(Context context, File target) throws IOException {
        FileUtils.copyFile(new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/CONVERSATION_CIPHERED.db"),
                new File(target, "CONVERSATION_CIPHERED.db"));
    }
    /**
     * Works like copyConversationDataBase, but for the ciphered preference database.
     */
    private static void copyLocalCacheDataBase(Context context, File target) throws IOException {
        FileUtils.copyFile(new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/PREFERENCE_CIPHERED.db"),
                new File(target, "PREFERENCE_CIPHERED.db"));
    }
    /**
     * For each mail account, builds a folder named after its email inside target. It copies the
     * account database into that folder as MX_MAIL.db and the attachment directory into its attach
     * subfolder. With no accounts nothing is copied and no error is raised.
     */
    private static void copyLocalMailDataBase(Context context, File target){
        try {
            MailAccountManager manager = MailAccountManager.getInstance(context);
            Account[] accounts = manager.getAccounts();
            String mailUniqueName = "MX_MAIL.db";
            for (int k=0;k<accounts.length;k++){
                String databaseName = accounts[k].getLocalStore().getDatabase().getDatabaseName();
                MailStorage storage = MailStorage.getInstance(MXMail.app);
                File databaseFile = storage.getDatabaseFile(accounts[k].getUuid(), databaseName);
                File attachmentDir = storage.getAttachmentDir(accounts[k].getUuid(), databaseName);
                File dbFile = new File(target+File.separator+accounts[k].getEmail());
                if (!dbFile.exists()) {
                    dbFile.mkdir();
                }
                File subDbFile = new File(dbFile+File.separator+"attach");
                if (!subDbFile.exists()) {
                    subDbFile.mkdir();
                }
                FileUtils.copyFile(databaseFile, new File(dbFile, mailUniqueName));
                FileUtils.copy(attachmentDir,new File(dbFile+File.separator+"attach"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, from the account lookup or any single account, is rethrown unchecked
            // so that the export caller's catch records a failure; accounts after the failing one
            // are not copied.
            throw new RuntimeException(e);
        }
    }
}
