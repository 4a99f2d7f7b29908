/*
 * Coordinates file downloads through one shared instance. For each request it works out whether
 * the file is already downloaded or in progress, using the local database, the file on disk or the
 * in-memory task list, and otherwise starts a FileDownloadTask. In startDownload, the manager's
 * own callback adds a task to downloadingTasks when it starts and removes it on completion, error
 * or cancel. That callback also forwards events to the file's TransferListener and stores finished
 * downloads in FileDao when recording is asked for. The confirm entry points check connectivity
 * first and ask before large downloads when Wi-Fi is not connected. Every getInstance or release
 * call replaces the Context and FileDao the instance uses.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.FileStatus;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Single Instance
 *
 */
public class FileDownloadManager2 {

    /**
     * Replaced by every getInstance and release call. Toasts, dialogs, string lookups and new
     * tasks all use whichever Context was set last.
     */
    private Context context;

    /**
     * Called only by getInstance when no instance exists yet; the FileDao is fetched with the same
     * Context.
     */
    private FileDownloadManager2(Context context1) {

        context = context1;
        database = FileDao.getInstance(context);
    }

    private FileDownloadManager2() {

    }

    /**
     * Tells the caller of downloadWithConfirmCallback which button was pressed in the no-Wi-Fi
     * dialog; positive runs after the download has been started.
     */
    public interface DownloadConfirmCallback {

        public void positive();

        public void cancel();
    }

    /**
     * Created lazily by the first getInstance call and never cleared in this class.
     */
    private static FileDownloadManager2 instance;

    /**
     * Holds tasks whose onStart ran through the callback built in startDownload and that have not
     * yet completed, failed or been cancelled. Queue checks and cancelDownload match against it by
     * download URL.
     */
    private List<FileDownloadTask>      downloadingTasks = new ArrayList<FileDownloadTask>();

    /**
     * Re-fetched whenever the Context changes; getFileStatus and getDownloadedFileName read
     * through it.
     */
    private FileDao                     database;

    /**
     * With an existing instance, the given Context still replaces the stored one, so the latest
     * caller's Context is used for everything afterwards.
     */
    public static FileDownloadManager2 getInstance(Context context) {

        if (instance == null) {
            instance = new FileDownloadManager2(context);
        } else {
            instance.resetContext(context);
        }

        return instance;
    }

    /**
     * Called when a screen is destroyed with the application context, so the instance no longer
     * holds on to that screen.
     */
    public static void release(Context context) {

        if (instance != null) {
            instance.resetContext(context);
        }
    }

    /**
     * The FileDao is looked up again so that database access follows the new Context.
     */
    private void resetContext(Context context1) {

        context = context1;
        database = FileDao.getInstance(context);
    }

    /**
     * Matches on download URL rather than on task identity. On a match it shows the already-queued
     * toast as a side effect, so every status check that finds the file queued shows it.
     */
    private boolean isAlreadyQueued(FilePO file) {

        for (FileDownloadTask task : downloadingTasks) {
            if (task.getFileInfo().getDownload_url().equals(file.getDownload_url())) {
                // Already queued
                UiHelper.showToast(context, context.getString(R.string.mx_toast_file_have_been_added_to_download_queue), Toast.LENGTH_SHORT);
                return true;
            }
        }
        return false;
    }

    /**
     * Same URL match and toast as isAlreadyQueued, but takes the URL string directly, for
     * downloads that start without an existing FilePO.
     */
    private boolean isUrlQueued(String download_url) {

        for (FileDownloadTask task : downloadingTasks) {
            if (task.getFileInfo().getDownload_url().equals(download_url)) {
                // Already queued
                UiHelper.showToast(context, context.getString(R.string.mx_toast_file_have_been_added_to_download_queue), Toast.LENGTH_SHORT);
                return true;
            }
        }
        return false;
    }

    /**
     * The database is checked first, so a file recorded as downloaded reports DOWNLOADED even
     * while a task for its URL is in the list. The queue is scanned only after that, and the scan
     * may show a toast.
     */
    public FileStatus getFileStatus(FilePO file) {

        if (database.isDownloaded(file)) {
            return FileStatus.DOWNLOADED;
        } else if (isAlreadyQueued(file))
            return FileStatus.DOWNLOADING;
        else
            return FileStatus.UNDOWNLOAD;
    }

    /**
     * Unlike getFileStatus, this relies on a file being present at the exact path rather than on a
     * database record. Any file there counts as DOWNLOADED, whatever its size.
     */
    private FileStatus getStatusByPath(String downLoadPath, String downloadUrl) {

        if (isLocalFileExists(downLoadPath)) {
            return FileStatus.DOWNLOADED;
        }

        if (isUrlQueued(downloadUrl)) {
            return FileStatus.DOWNLOADING;
        }
        return FileStatus.UNDOWNLOAD;
    }

    /**
     * judge the file is exislocalfile
     * 
     * @param localPath
     * @return
     */
    private boolean isLocalFileExists(String localPath) {

        File f = new File(localPath);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Not forced, recorded in the database on completion, and shows the start toast.
     */
    public void download(FilePO downloadFileInfo, String downloadPath) {

        downloadWithFlags(downloadFileInfo, downloadPath, false, true);
    }

    /**
     * 
     * @param fileInfo
     *            the download file info
     * @param downloadPath
     *            all the files to be downloaded into the download folder
     * @param isForce
     *            force download
     * @param shouldRecord
     *            whether this download should be recorded
     */

    public void downloadWithFlags(final FilePO fileInfo, final String downloadPath, boolean isForce, final boolean shouldRecord) {

        // The start toast is always shown on this path.
        startDownload(fileInfo, downloadPath, isForce, shouldRecord, true);
    }

    /**
     * 
     * @param fileInfo
     *            file info to be downloaded
     * @param downloadPath
     *            download dir
     * @param isForce
     *            force download
     * @param shouldRecord
     *            should record.
     * @param isShowToast
     *            should show download toast message
     */
    public void startDownload(final FilePO fileInfo, final String downloadPath, boolean isForce, final boolean shouldRecord,
                              final boolean isShowToast) {

        // This call can already show the queued toast before the decision below.
        FileStatus status = getFileStatus(fileInfo);

        // isForce skips both checks: a status of DOWNLOADING with isForce true still builds and
        // runs a new task for the same URL. Without isForce, only UNDOWNLOAD proceeds.
        if (isForce || (!status.equals(FileStatus.DOWNLOADED) && !status.equals(FileStatus.DOWNLOADING))) {

            // Each event reads the FilePO's TransferListener at the moment the event fires, not
            // when the download was requested, so a listener set later still receives later
            // events.
            DownloadCallback downloadCallback = new DownloadCallback() {

                @Override
                public void onProgress(FileDownloadTask task) {

                    TransferListener listener = fileInfo.getListener();
                    if (listener != null) {
                        listener.progress(task.getDownloadedBytes(), task.getTotalSize());
                    }
                }

                @Override
                public void onStart(FileDownloadTask task) {

                    TransferListener listener = fileInfo.getListener();
                    if (isShowToast)
                        UiHelper.showToast(context, context.getString(R.string.mx_toast_file_will_be_download), Toast.LENGTH_SHORT);
                    // FileDownloadTask calls onStart from onPreExecute, so queue checks see the
                    // task from that point on.
                    addTask(task);
                    if (listener != null) {
                        listener.start();
                    }
                }

                @Override
                public void onComplete(FileDownloadTask task) {

                    TransferListener listener = fileInfo.getListener();
                    if (listener != null) {
                        listener.completed();
                    }
                    // Stores the file only when the task's shouldRecord flag is set. The FilePO is
                    // stamped with the current time in milliseconds and inserted as a one-element
                    // list before the task leaves the queue.
                    if (task.getShouldRecord()) {
                        FileDao dao = FileDao.getInstance(context);
                        List<FilePO> files = new ArrayList<FilePO>();
                        fileInfo.setThumbnail_url(fileInfo.getThumbnail_url());
                        fileInfo.setDownload_at(System.currentTimeMillis());
                        files.add(fileInfo);
                        dao.insertAll(files);
                    }
                    FileDownloadManager2.this.removeTask(task);
                }

                @Override
                public void onError(FileDownloadTask task, Throwable throwable) {

                    TransferListener listener = fileInfo.getListener();
                    // A throwable's message is shown as it is, for example the response body text
                    // that FileDownloadTask throws for a 404. Without a throwable, the file name
                    // is put in front of the localized failure text. The TransferListener then
                    // receives only an empty message.
                    if (throwable != null) {
                        UiHelper.showToast(context, throwable.getMessage(), Toast.LENGTH_SHORT);
                    } else {
                        UiHelper.showToast(context,
                                              task.getFileInfo().getName() + context.getString(R.string.mx_toast_download_fail),
                                              Toast.LENGTH_SHORT);
                    }
                    removeTask(task);
                    if (listener != null) {
                        listener.error("");
                    }
                }

                @Override
                public void onCancel(FileDownloadTask task) {

                    // The file's TransferListener is not notified of a cancel; only the queue
                    // entry and the toast are handled.
                    removeTask(task);
                    UiHelper.showToast(context, context.getString(R.string.mx_toast_download_canceled), Toast.LENGTH_SHORT);
                }
            };
            try {
                // The constructor throws MalformedURLException for a file name that is not a plain
                // name, such as "../a.pdf" or "a/b".
                FileDownloadTask task = new FileDownloadTask(context, fileInfo, downloadPath, downloadCallback);
                task.setShouldRecord(shouldRecord);
                // From Honeycomb on, the thread-pool executor lets several downloads run at the
                // same time instead of one after another on AsyncTask's default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    task.execute();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // No task was built, so null is passed. onError takes its throwable branch for the
                // toast, so the null task is never dereferenced.
                downloadCallback.onError(null, e);
            }
        }
    }

    /**
     * Records the download and passes no confirm callback, so neither dialog button reports back.
     */
    public void downloadConfirmed(FilePO file, String downloadPath) {

        downloadWithConfirmCallback(file, downloadPath, true, null);
    }

    /**
     * 
     * @param file
     *            the file info to be downloaded
     * @param downloadPath
     *            the download path
     * @param shouldRecord
     *            should record the download
     * @param downloadConfirmCallback
     *            the callback after confirm
     */
    public void downloadWithConfirmCallback(final FilePO file, final String downloadPath, final boolean shouldRecord,
                                            final DownloadConfirmCallback downloadConfirmCallback) {

        // The Wi-Fi NetworkInfo is used only to tell Wi-Fi apart from other connections; whether
        // any network is up comes from UiHelper.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connectivityInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (UiHelper.isNetworkAvailable(context)) {
            boolean wifiConnected = false;
            if (connectivityInfo.isAvailable() && connectivityInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                wifiConnected = true;
            }
            // The limit comes from a string resource looked up by name. If that string is empty
            // the limit stays 0, and off Wi-Fi every file with a positive size asks first. With
            // limit "1000", a file of size 1500 shows the dialog and a file of size 800 starts at
            // once.
            int down_file_size_limit = 0;
            String down_file_size_limit_str = StringResources.getStringByName(context, "mx_down_file_size_limit");
            if (!TextUtils.isEmpty(down_file_size_limit_str))
                down_file_size_limit = Integer.parseInt(down_file_size_limit_str);
            if (!wifiConnected && file.getSize() > down_file_size_limit) {
                Resources res = context.getResources();
                // The positive button starts the download and then calls positive; the negative
                // button only calls cancel and starts nothing.
                UiHelper.showConfirmDialog(context, res.getString(R.string.mx_system_tip),
                                              res.getString(R.string.mx_file_to_server_no_wifi_confirm),
                                              new DialogInterface.OnClickListener() {

                                                  @Override
                                                  public void onClick(DialogInterface interfaces, int witch) {

                                                      downloadWithFlags(file, downloadPath, false, shouldRecord);
                                                      if (downloadConfirmCallback != null) {
                                                          downloadConfirmCallback.positive();
                                                      }
                                                  }
                                              }, new DialogInterface.OnClickListener() {

                                                  @Override
                                                  public void onClick(DialogInterface interfaces, int witch) {

                                                      if (downloadConfirmCallback != null) {
                                                          downloadConfirmCallback.cancel();
                                                      }
                                                  }
                                              }, true);

            } else {
                downloadWithFlags(file, downloadPath, false, shouldRecord);
            }
        } else {
            // Without a network, neither confirm callback method is called.
            UiHelper.showToastRes(context, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
        }

    }

    /**
     * Scans every stored record; the first record whose download URL equals the argument supplies
     * the name. Null entries and records without a URL are skipped, and null means nothing
     * matched.
     */
    public String getDownloadedFileName(String downloadUrl) {

        List<FilePO> fileList = database.getAllFiles();
        for (FilePO filePO : fileList) {
            if (null != filePO && null != filePO.getDownload_url()) {
                if (filePO.getDownload_url().equals(downloadUrl)) {
                    return filePO.getName();
                }
            }
        }

        return null;
    }

    /**
     * 
     * @param url
     *            need download url
     * @param fileName
     *            need save fileName
     */
    public void downloadFromUrl(String url, String fileName, String dir, DownloadCallback downloadCallback) {

        // The path is built by plain concatenation, so dir needs a trailing separator: "/a/b/"
        // plus "c.pdf" checks "/a/b/c.pdf". The task itself joins the two with File.
        FileStatus status = getStatusByPath(dir + fileName, url);

        if (!status.equals(FileStatus.DOWNLOADED) && !status.equals(FileStatus.DOWNLOADING)) {

            FilePO file;
            try {

                file = new FilePO();
                file.setDownload_url(url);
                file.setName(fileName);
                // The caller's callback goes straight to the task, so the task enters
                // downloadingTasks only if that callback adds it. It runs on AsyncTask's default
                // executor.
                FileDownloadTask task = new FileDownloadTask(context, file, dir, downloadCallback);
                task.execute();

            } catch (MalformedURLException e) {
                // A rejected file name only prints the stack trace; the caller's callback hears
                // nothing.
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first task with a matching URL is cancelled. It leaves the list later, when the
     * task reports onCancel to its callback.
     */
    public void cancelDownload(String url) {

        for (FileDownloadTask task : downloadingTasks) {
            if (task.getFileInfo().getDownload_url().equals(url)) {
                task.cancel(true);
                break;
            }
        }
    }

    /**
     * The list accepts duplicates, so a task added twice needs two removals.
     */
    public void addTask(FileDownloadTask task) {

        downloadingTasks.add(task);
    }

    /**
     * Removes one matching entry; a task that is not in the list leaves the list unchanged.
     */
    public void removeTask(FileDownloadTask task) {

        downloadingTasks.remove(task);
    }

}
