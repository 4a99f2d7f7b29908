/*
 * Downloads one file, given by id and URL, into the kit's configured download root and reports it
 * in a status-bar notification that refreshes about once per second, then changes to a finished
 * notification. checkDuplicate runs first: if the current identity already has a stored record
 * whose local file exists and a listener is set, it reports onDuplicate and downloads nothing.
 * Otherwise startDownload executes DownloadTask, which runs FileDownloader on a background thread
 * and receives its callbacks. onFileInfo sets currentFile, onProgress schedules throttled updates,
 * and onComplete saves the record through FileDao and calls the listener. onPostExecute turns the
 * result code into a toast.
 */
package com.welbefen.kit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.core.downloader.DownloadException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FileDownloadManager
{
  /**
   * Result codes returned by doDownload and turned into toasts in onPostExecute.
   */
  private static final int RESULT_SUCCESS       = 2;
  private static final int RESULT_FAILED        = 3;
  private static final int RESULT_NO_SDCARD     = 4;
  private static final int RESULT_ERROR_MESSAGE = 5;

  // File to be downloaded
  private String fileId     = null;
  private String fileUrl    = null;
  private FilePO currentFile = null;

  // Context
  private final Context  mContext;
  /**
   * Created in initDownloader with downloadTask as its callback, so that task must exist before
   * the constructor runs.
   */
  private FileDownloader downloader     = null;
  private String         errorMessage   = null;

  private NotificationManager notificationManager = null;
  private Notification        notification        = null;

  /**
   * Built with the manager. AsyncTask allows only one execute per instance, so a second
   * startDownload on the same manager throws IllegalStateException.
   */
  private DownloadTask     downloadTask = new DownloadTask();
  private DownloadListener listener;

  public void setListener(DownloadListener listener) {
    this.listener = listener;
  }

  /**
   * Needs MXKit configured, because initDownloader reads the download root from its configuration.
   */
  public FileDownloadManager(Context context, String fileId, String fileUrl){
    this.mContext = context;
    this.fileId = fileId;
    this.fileUrl = fileUrl;
    notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    initDownloader();

  }

  private void initDownloader(){
    File parent = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
    if (!parent.exists())
    {
      // Creates the root and any missing parents before the downloader writes into it.
      parent.mkdirs();
    }
    downloader = new FileDownloader(parent, null, downloadTask);

    downloader.setContext(mContext);
  }

  /**
   * Returns without downloading when no user account is cached. The lookup uses the current
   * identity's id together with fileId.
   */
  public void checkDuplicate(){
    FileDao fileDao=FileDao.getInstance(mContext);
    UserAccount account= CacheManager.getInstance().getUserAccount();
    if(account==null){
      return;
    }
    FilePO storedFile=fileDao.findFirstByUrl(account.getCurrentIdentity().getId(),fileId);

    File localFile=null;
    if(storedFile!=null){
      // Root and name are joined with no separator added, so the root must end with one:
      // "/data/dl/" plus "a.pdf" gives "/data/dl/a.pdf".
      String localFileName=MXKit.getInstance().getKitConfiguration().getDownloadFileRoot()+storedFile.getName();
      localFile=new File(localFileName);
    }
    // With no listener, onDuplicate has nowhere to go, so an existing file is downloaded again.
    if(storedFile!=null&&localFile!=null&&localFile.exists()&&listener!=null){
        listener.onDuplicate(storedFile, localFile);
    }
    else{
      startDownload();
    }
  }

  public void startDownload()
  {
    if (notification != null)
    {
      // Every notification here uses id 998876, so each new one replaces the last, including one
      // posted by another manager.
      notificationManager.cancel(998876);
      notification = null;
    }
    notification = new Notification(android.R.drawable.stat_sys_download,
        mContext.getString(R.string.mx_notification_downloading_message), System.currentTimeMillis());
    notification.defaults = Notification.DEFAULT_LIGHTS;
    // An ongoing notification cannot be swiped away; it stays until showCompleteNotification or
    // showErrorToast replaces or cancels it.
    notification.flags = Notification.FLAG_ONGOING_EVENT;
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    // Tapping brings the app's launcher activity forward. FLAG_CANCEL_CURRENT replaces any earlier
    // pending intent with request code 0.
    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    notification.setLatestEventInfo(mContext, null, null, contentIntent);
    notificationManager.notify(998876, notification);

    downloadTask.execute();
  }

  /**
   * Posts the finished notification. With a null or empty path it has no tap action. If
   * currentFile is null it only cancels the old notification and shows nothing.
   */
  private void showCompleteNotification(String filePath)
  {
    if (notification != null)
    {
      notificationManager.cancel(998876);
      notification = null;
    }
    if(currentFile==null){
      return;
    }
    notification = new Notification(android.R.drawable.stat_sys_download_done,
        currentFile.getName() + mContext.getString(R.string.mx_notification_file_download_complete_message),
        System.currentTimeMillis());
    notification.defaults = Notification.DEFAULT_LIGHTS;
    notification.flags = Notification.FLAG_AUTO_CANCEL;
    PendingIntent contentIntent = null;
    if (!TextUtils.isEmpty(filePath))
    {
      Intent intent = new Intent();
      intent.setAction(android.content.Intent.ACTION_VIEW);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setDataAndType(Uri.parse("file://" + filePath), currentFile.getContent_type());
      try
      {
        contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      }
      catch (ActivityNotFoundException e)
      {
        UiHelper.showToast(mContext, mContext.getResources().getString(R.string.mx_toast_can_not_open_this_file),
            Toast.LENGTH_SHORT);
      }
      notification.setLatestEventInfo(mContext, null, null, contentIntent);
    }
    // Reuses the download layout with the in-progress bar hidden and the finished bar shown.
    RemoteViews downloadProgressView = new RemoteViews(mContext.getPackageName(),
        R.layout.mx_apk_download_notification);
    downloadProgressView.setInt(R.id.downloading_bar, "setVisibility", View.GONE);
    downloadProgressView.setInt(R.id.downloaded_bar, "setVisibility", View.VISIBLE);
    notification.contentView = downloadProgressView;
    notificationManager.notify(998876, notification);
  }

  /**
   * Shows the message and removes the download notification.
   */
  private void showErrorToast(int messageId)
  {
    UiHelper.showToastRes(mContext, messageId, Toast.LENGTH_SHORT);
    if (notificationManager != null)
    {
      notificationManager.cancel(998876);
    }
  }

  /**
   * Builds new views on each call and only assigns them. The caller must call notify, and
   * notification must already exist from startDownload. Example: progress 42 in percent mode gives
   * the label plus "42%" and a bar at 42 of 100; byte mode shows a formatted size and leaves the
   * bar alone.
   */
  private void updateProgressView(long progress,boolean isProgerss)
  {
    RemoteViews downloadProgressView = new RemoteViews(mContext.getPackageName(),
        R.layout.mx_apk_download_notification);
    if(currentFile!=null){
      downloadProgressView.setTextViewText(R.id.download_name, currentFile.getName());
    }
    else{
      downloadProgressView.setTextViewText(R.id.download_name, "");
    }
    String text = null;
    if (isProgerss)
    {
      text = mContext.getString(R.string.mx_notification_downloading_progress) + progress + "%";
      downloadProgressView.setProgressBar(R.id.pb_download, 100, (int)progress, false);
    }
    else
    {
      text = mContext.getString(R.string.mx_notification_downloading_progress)
          + UiHelper.formatFileSize(progress);
    }
    downloadProgressView.setTextViewText(R.id.tv_process, text);
    notification.contentView = downloadProgressView;
  }

  /**
   * Runs on the background thread. A download call that returns without throwing counts as
   * success. A DownloadException while the connection is not OK keeps its message for the toast;
   * while it is OK it gives the generic failure.
   */
  private int doDownload()
  {
    try
    {
       downloader.download(fileId,fileUrl);
       return RESULT_SUCCESS;
    }
    catch (DownloadException ex) {
        if (!downloader.isConnectionOk()){
            this.errorMessage = ex.getMessage();
            return RESULT_ERROR_MESSAGE;
        }
    }
    return RESULT_FAILED;
  }

  /**
   * Runs on the main thread from onProgressUpdate, and posts the rebuilt views under the shared
   * id.
   */
  private void updateProgress(long progress, long percentMode){
    // A positive percentMode means percentage mode; scheduleProgressUpdate passes 1 or 0.
    updateProgressView(progress,percentMode>0);
    notificationManager.notify(998876, notification);
  }

  /**
   * Bridges FileDownloader callbacks to the notification and drives the background download.
   */
  class DownloadTask extends AsyncTask<Integer, Long, Integer> implements FileDownloader.DownloadListener
  {
    /**
     * Non-null while an update is waiting to fire; ProgressTask clears it after publishing.
     */
    private Timer progressTimer;
    /**
     * Volatile so that a write in onComplete is seen by onProgressUpdate on the main thread,
     * whichever thread set it.
     */
    private volatile boolean completed;

    private DownloadTask(){}

    // Throttles notification updates: at most one pending update per second
    private void scheduleProgressUpdate(long progress,long percentMode){
        // Values that arrive while a timer is pending are dropped, so each update shows the first
        // value of its window. Callbacks at 10, 20 and 30 within one second show 10 after that
        // second.
        if(progressTimer!=null){
          return;
        }
        // Each window gets its own Timer and thread, which ProgressTask cancels once the update is
        // published.
        progressTimer=new Timer();
        progressTimer.schedule(new ProgressTask(progress,percentMode), 1000);
    }

    @Override
    protected void onProgressUpdate(Long... params)
    {
      Log.i("DownloadThread", "[onProgressUpdate]");
      // Ignores updates published before onComplete but delivered after it, so they do not
      // overwrite the finished notification.
      if(completed){
        return;
      }
      try{
        // params[0] is the progress value and params[1] is the mode flag from
        // scheduleProgressUpdate.
        updateProgress(params[0],params[1]);
      }catch(Exception e){
        e.printStackTrace();
      }
    }

    @Override
    protected Integer doInBackground(Integer... params)
    {
      Log.i("DownloadThread", "[doInBackground]");
      return doDownload();
    }

    @Override
    protected void onPostExecute(Integer result)
    {
      Log.i("DownloadThread", "[onPostExecute]");
      // After a success onComplete has already shown the finished notification with its tap
      // action; showing it again here with no path would drop that action.
      if (notification != null && result != RESULT_SUCCESS)
      {
        showCompleteNotification(null);
      }
      // result is unboxed for comparison. RESULT_SUCCESS matches no branch, so no toast follows a
      // success.
      if (result == RESULT_FAILED)
      {
        showErrorToast(R.string.mx_toast_download_error);
      }
      else if (result == RESULT_ERROR_MESSAGE)
      {
        UiHelper.showToast(mContext, errorMessage, Toast.LENGTH_SHORT);
      }
      else if (result == RESULT_NO_SDCARD)
      {
        showErrorToast(R.string.mx_toast_sdcard_not_existed);
      }
    }

    @Override
    public void onProgress(long progress,boolean isProgress){
      Log.i("DownloadThread", "[onDownloading]progress:" + progress);
      if(isProgress){
        scheduleProgressUpdate(progress,1);
      }
      else{
        scheduleProgressUpdate(progress,0);
      }
    }

    @Override
    public void onFileInfo(FilePO file){
      Log.i("DownloadThread", "[onDownloadStart]");
      // onComplete and showCompleteNotification both depend on this record, so it must arrive
      // before completion.
      currentFile=file;
    }



    @Override
    public void onComplete(File file)
    {
      Log.i("DownloadThread", "[onDownloadComplete]");
      // Set before the timer is cancelled, so an update already handed to publishProgress is
      // ignored.
      completed=true;
      // Copied to a local because ProgressTask can set the field to null on the timer thread
      // between the check and the cancel.
      Timer pendingTimer=progressTimer;
      if(pendingTimer!=null){
        pendingTimer.cancel();
      }
      showCompleteNotification(file.getPath());
      // The record gets the real size on disk. The canonical path resolves ".." and links; if
      // getCanonicalPath throws, the absolute path is stored instead.
      currentFile.setSize(file.length());
      try
      {
        currentFile.setLocal_file_path(file.getCanonicalPath());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        currentFile.setLocal_file_path(file.getAbsolutePath());
      }
      FileDao fileDao=FileDao.getInstance(mContext);
      List<FilePO> fps=new ArrayList<>();
      fps.add(currentFile);
      // This is the record checkDuplicate later finds, so a second request for the same file can
      // skip the download.
      fileDao.insertAll(fps);
      if(listener!=null){
        // Called after the database write, so the listener can already find the record.
        listener.onComplete(file);
      }
    }

    /**
     * Carries one progress snapshot from the callback thread to the timer thread.
     */
    class ProgressTask extends TimerTask{
        private long bytesDone;
        private long percentMode;

        public ProgressTask(long bytesDone,long percentMode){
          this.bytesDone=bytesDone;
          this.percentMode=percentMode;
        }

        @Override
        public void run() {
          // Called on the timer thread; publishProgress hands the values to onProgressUpdate on
          // the main thread. Cancelling and clearing the timer ends its thread and lets the next
          // callback schedule a new update.
          DownloadTask.this.publishProgress(bytesDone, percentMode);
          // Copied to a local for the same reason as in onComplete.
          Timer doneTimer=progressTimer;
          progressTimer=null;
          if(doneTimer!=null){
            doneTimer.cancel();
          }
        }
    }
  }

  /**
   * Callbacks for the manager's user. It is separate from FileDownloader.DownloadListener, which
   * DownloadTask implements.
   */
  public interface DownloadListener{
    void onDuplicate(FilePO filePO,File duplicateFile);
    void onComplete(File file);
  }

}
