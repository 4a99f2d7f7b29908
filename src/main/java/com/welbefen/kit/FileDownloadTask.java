/*
 * Downloads one file over HTTP on an AsyncTask worker thread into a ".tmp" file beside the target,
 * then renames it to the target name once the size checks pass. onPreExecute reports the start.
 * doInBackground runs downloadFile, which adds auth headers, maps error statuses to
 * DownloadException, resumes an existing temp file with a Range request, checks free space and
 * streams the body through copyStream. ProgressRandomAccessFile publishes a running byte count
 * after each write, and onProgressUpdate turns it into percent and speed on the main thread.
 * onPostExecute chooses onComplete or onError from the result, lastError and the file sizes.
 */
package com.welbefen.kit;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.core.downloader.DownloadException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class FileDownloadTask extends AsyncTask<Void, Integer, Long> {

    private static final String                   TAG            = "DownloadTask";

    private static final boolean                  DEBUG          = true;

    /**
     * Milliseconds that copyStream allows while speed stays 0 before it throws
     * ConnectTimeoutException.
     */
    public static final int                       TIME_OUT       = 30000;

    /**
     * Bytes per read and per write, so each progress update covers at most 8192 new bytes.
     */
    private static final int                      BUFFER_SIZE    = 8192;

    /**
     * Appended to the target name for the partial file: "report.pdf" downloads into
     * "report.pdf.tmp".
     */
    public static final String                    TEMP_SUFFIX    = ".tmp";

    private FilePO                                fileInfo;

    /**
     * Null when the three-argument constructor is used; every callback site checks for that.
     */
    private DownloadCallback                      listener;

    /**
     * Final location inside the download directory; in this class it is written only by the rename
     * in onPostExecute.
     */
    private File                                  file;

    /**
     * Partial data is kept here between attempts; its length becomes the resume offset for a later
     * task.
     */
    private File                                  tempFile;

    private RandomAccessFile                      outputFile;

    private Context                               mContext;

    /**
     * Set only when doInBackground catches an exception; onPostExecute treats any non-null value
     * as failure.
     */
    private Throwable                             lastError      = null;

    /**
     * Taken from Content-Length, so it is -1 when the server sends none. On a resumed request it
     * keeps the length from the first full response, not the length of the 206 body.
     */
    private long                                  totalSize;                                                 // Entire
                                                                                                             // size
                                                                                                             // of
                                                                                                             // the
                                                                                                             // file

    private long                                  startTime;                                                 // Start
                                                                                                             // time
                                                                                                             // of
                                                                                                             // the
                                                                                                             // downloading
                                                                                                             // task

    private long                                  elapsedTime;                                               // Elapsed
                                                                                                             // time
                                                                                                             // after
                                                                                                             // the
                                                                                                             // start
                                                                                                             // time

    private long                                  resumeOffset;                                              // Offset
                                                                                                             // of
                                                                                                             // the
                                                                                                             // file
                                                                                                             // length
                                                                                                             // if
                                                                                                             // a
                                                                                                             // downloading
                                                                                                             // task
                                                                                                             // is
                                                                                                             // resumed

    private long                                  percent;                                                   // The
                                                                                                             // downloading
                                                                                                             // progress

    private long                                  sessionDownloaded;

    /**
     * Integer bytes per millisecond since onPreExecute: 81920 bytes after 40 ms gives 2048.
     * copyStream reads it for its stall timer.
     */
    private long                                  speed;                                                     // Downloading
                                                                                                             // speed

    private boolean                               shouldRecord   = true;

    /**
     * copyStream closes it and sets it to null; the finally block in doInBackground closes it only
     * if it is still set.
     */
    private HttpClientFactory                       httpClient;

    /**
     * Kept so the resume path can add a Range header and send the same request again.
     */
    private HttpGet                               httpGet;

    private HttpResponse                          httpResponse;

    /**
     * Set in the constructor, or in downloadFile when a complete file is found there. When true,
     * onPostExecute reports completion, and when set in the constructor doInBackground makes no
     * request.
     */
    private boolean                               fileExists     = false;

    /**
     * Read by the manager's onComplete to decide whether to store the file record.
     */
    public boolean getShouldRecord() {

        return shouldRecord;
    }

    public void setShouldRecord(boolean shouldRecord) {

        this.shouldRecord = shouldRecord;
    }

    public String getUrl() {

        return fileInfo.getDownload_url();
    }

    /**
     * Only used for the caller to get current downloaded bytes.
     * 
     */
    public long getDownloadedBytes() {

        // Includes bytes that were already in the temp file before this session: 3000 resumed plus
        // 500 new gives 3500.
        return sessionDownloaded + resumeOffset;
    }

    public long getTotalSize() {

        return totalSize;
    }

    public FilePO getFileInfo() {

        return fileInfo;
    }

    public long getResumeOffset() {

        return resumeOffset;
    }

    /**
     * Whole-number percent of totalSize, counting resumed bytes; 0 while totalSize is not
     * positive.
     */
    public long getPercent() {

        return this.percent;
    }

    public long getSpeed() {

        return this.speed;
    }

    public long getStartTime() {

        return startTime;
    }

    public long getElapsedTime() {

        return elapsedTime;
    }

    /**
     * Runs with no callbacks: the file still downloads and is renamed, but nobody is notified.
     */
    public FileDownloadTask(Context context, FilePO fileInfo, String downloadDir) throws MalformedURLException {

        this(context, fileInfo, downloadDir, null);
    }

    /**
     * Rejects names that could reach outside downloadDir before any File is built.
     */
    public FileDownloadTask(Context context, FilePO fileInfo, String downloadDir, DownloadCallback listener) throws MalformedURLException {

        super();

        this.fileInfo = fileInfo;
        this.listener = listener;
        String fileName = fileInfo.getName();
        if (fileName != null && !isPlainFileName(fileName)) {
            throw new MalformedURLException("Invalid file name: " + fileName);
        }

        file = new File(downloadDir, fileName);

        // Checked only here, before any request. Any existing file with the target name, whatever
        // its size, makes the task report completion without downloading.
        if (file.exists())
            fileExists = true;

        tempFile = new File(downloadDir, fileName + TEMP_SUFFIX);
        this.mContext = context;
    }

    /**
     * Rejects "." and "..", any '/' or platform separator, and any name that File reduces to a
     * different last segment. "a.pdf" passes; "../a.pdf" and "x/y" fail.
     */
    private static boolean isPlainFileName(String name) {

        if (".".equals(name) || "..".equals(name)) {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0 && new File(name).getName().equals(name);
    }

    /**
     * Runs on the main thread before doInBackground; the manager's callback puts the task in its
     * queue here.
     */
    @Override
    protected void onPreExecute() {

        startTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onStart(this);
        }
    }

    /**
     * Runs on the worker thread and returns the value that onPostExecute receives.
     */
    @Override
    protected Long doInBackground(Void... args) {

        // An existing target returns its length without touching the network; onPostExecute then
        // takes its existing-file branch.
        if (fileExists && file != null) {
            if (DEBUG) {
                Log.i(TAG, "[doInBackground]file.length():" + file.length());
            }
            return file.length();
        }

        long result = -1;

        String urlString = fileInfo.getDownload_url();
        // A relative URL gets the configured server host in front: "/files/1" becomes the host
        // followed by "/files/1". Anything starting with "http", including "https", is used
        // unchanged.
        if (!urlString.startsWith("http")) {
            urlString = MXKit.getInstance().getKitConfiguration().getServerHost() + urlString;
        }
        try {
            result = downloadFile(urlString);
            if (DEBUG) {
                Log.i(TAG, "[doInBackground]result:" + result);
            }
        } catch (Exception e) {
            // Every exception is kept for onPostExecute and result stays -1, so failures are
            // reported on the main thread.
            lastError = e;
            if (DEBUG) {
                Log.i(TAG, "[doInBackground]Exception:" + e);
            }
            e.printStackTrace();
        } finally {
            if (httpClient != null)
                httpClient.close();

            // AsyncTask skips onPostExecute after a cancel, so cancellation is reported from here,
            // still inside doInBackground.
            if (isCancelled()) {
                Log.v(TAG, "Download cancel " + (lastError != null ? lastError.getMessage() : null));
                if (listener != null)
                    listener.onCancel(this);
            }
        }

        if (DEBUG) {
            Log.i(TAG, "[doInBackground]result return :" + result);
        }
        return result;
    }

    /**
     * Two values are the size announcement sent before copying; one value is the running byte
     * count from ProgressRandomAccessFile. With totalSize 10000, resumeOffset 2000 and 3000 new
     * bytes, percent is (5000 * 100) / 10000 = 50.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {

        if (DEBUG) {
            Log.i(TAG, "[onProgressUpdate]progress.length:" + progress.length);
        }
        if (progress.length > 1) {
            totalSize = progress[1].intValue();
            if (DEBUG) {
                Log.i(TAG, "[onProgressUpdate]totalSize:" + totalSize);
            }
        } else {
            elapsedTime = System.currentTimeMillis() - startTime;
            sessionDownloaded = progress[0].intValue();
            if (totalSize <= 0)
                percent = 0;
            else
                percent = ((sessionDownloaded + resumeOffset) * 100) / totalSize;
            speed = sessionDownloaded / elapsedTime;
            if (DEBUG) {
                Log.i(TAG, "[onProgressUpdate]downloadPercent:" + percent);
            }
            if (listener != null)
                listener.onProgress(this);
        }
    }

    /**
     * Runs on the main thread only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(Long result) {

        if (DEBUG) {
            Log.i(TAG, "[onPostExecute]result:" + result);
        }
        // The existing-file branch comes before every other check, including lastError. If
        // getCanonicalPath or onComplete throws, the task reports onError with lastError instead.
        if (fileExists && file != null && listener != null) {
            try {
                fileInfo.setLocal_file_path(file.getCanonicalPath());
                listener.onComplete(this);
            } catch (Exception e) {
                if (DEBUG) {
                    Log.i(TAG, "[onPostExecute]Exception:" + e.toString());
                }
                if (listener != null) {
                    listener.onError(this, lastError);
                }
            }
            return;
        }
        // Download is succeed or not
        if (result == -1 || lastError != null) {
            // Failure is either the -1 that doInBackground keeps when downloadFile throws or a
            // recorded lastError; onError receives lastError in both cases.
            if (lastError != null) {
                Log.v(TAG, "Download failed " + lastError.getMessage());
            }
            if (listener != null)
                listener.onError(this, lastError);
        } else {
            // Check file size
            // If the size doesn't match, delete it
            if (totalSize > 0 && tempFile.length() != totalSize) {
                // A totalSize of 10000 with a 9000-byte temp file deletes the partial data, so a
                // later attempt starts from zero instead of resuming. A totalSize of 0 or -1 skips
                // the check.
                tempFile.delete();
                if (listener != null)
                    listener.onError(this, lastError);
            } else {
                // The complete temp file takes the target name, and the FilePO then records the
                // target's canonical path.
                tempFile.renameTo(file);
                if (listener != null) {

                    try {
                        fileInfo.setLocal_file_path(file.getCanonicalPath());
                        listener.onComplete(this);
                    } catch (Exception e) {
                        if (DEBUG) {
                            Log.i(TAG, "[onPostExecute]Exception:" + e.toString());
                        }
                        if (listener != null) {
                            listener.onError(this, lastError);
                        }
                    }
                }
            }
        }
    }

    /**
     * Download file
     * 
     * @throws DownloadException
     */
    private long downloadFile(String urlString) throws NetworkErrorException, IOException, DownloadException {

        // Returns the bytes copied in this session, or totalSize when a complete target is found.
        // The network check comes first so that no request is attempted while offline.
        if (!UiHelper.isNetworkAvailable(mContext)) {
            throw new NetworkErrorException("Network blocked.");
        }

        httpClient = HttpClientFactory.newInstance(MXKit.getInstance().getUseragent(), mContext);

        httpGet = new HttpGet(urlString);
        UserAccount account = CacheManager.getInstance().getUserAccount();
        UserToken token = PreferenceEngine.getInstance(mContext).getUserToken();
        // Auth and network headers are sent only when both a cached account and a stored token
        // exist. The Bearer header also needs a non-empty access token.
        if (account != null && token != null) {
            if (token.getAccess_token() != null && !"".equals(token.getAccess_token())) {
                httpGet.addHeader("Authorization", "Bearer " + token.getAccess_token());
            }
            httpGet.addHeader("NETWORK-ID", String.valueOf(account.getCurrentIdentity().getNetwork_id()));
            httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded");
        }
        httpResponse = httpClient.execute(httpGet);

        int response_code = httpResponse.getStatusLine().getStatusCode();

        Log.w("DownloadTask", "response_code===" + response_code);

        // For 404, 400, 401 and 403, a non-empty response body becomes the error message that
        // onError shows as a toast. Otherwise a localized default is used. Any other status of 400
        // or above fails with its code, and the rest is read as file content.
        if (response_code == 404) {
            String content = EntityUtils.toString(httpResponse.getEntity());

            if (!TextUtils.isEmpty(content)) {
                throw new DownloadException(content);
            } else {
                throw new DownloadException(mContext.getString(R.string.mx_file_download_error_404));
            }

        } else if (response_code == 400) {
            String content = EntityUtils.toString(httpResponse.getEntity());

            if (!TextUtils.isEmpty(content)) {
                throw new DownloadException(content);
            } else {
                throw new DownloadException(mContext.getString(R.string.mx_file_download_error_400));
            }

        } else if (response_code == 401) {
            String content = EntityUtils.toString(httpResponse.getEntity());

            if (!TextUtils.isEmpty(content)) {
                throw new DownloadException(content);
            } else {
                throw new DownloadException(mContext.getString(R.string.mx_file_download_error_401));
            }

        } else if (response_code == 403) {
            String content = EntityUtils.toString(httpResponse.getEntity());

            if (!TextUtils.isEmpty(content)) {
                throw new DownloadException(content);
            } else {
                throw new DownloadException(mContext.getString(R.string.mx_file_download_error_403));
            }

        } else if (response_code >= 400) {
            throw new DownloadException("Download failed: " + response_code);
        }
        // Content-Length of the entity, or -1 when the server does not send one.
        totalSize = httpResponse.getEntity().getContentLength();
        Log.v(TAG, "totalSize: " + totalSize);

        // A target that is exactly the announced size counts as complete. fileExists then makes
        // onPostExecute report success without using the temp file.
        if (file.exists() && totalSize == file.length()) {
            // File was already downloaded
            fileExists = true;
            if (DEBUG)
                Log.v(TAG, "Output file already exists. Skipping download.");
            return totalSize;
        } else if (tempFile.exists()) {

            // File has NOT completely downloaded, change the Range header
            httpGet.addHeader("Range", "bytes=" + tempFile.length() + "-");
            // Update resumeOffset
            resumeOffset = tempFile.length();
            // Close the old httpClient, free the connection
            httpClient.close();
            // Create a new httpClient instance
            httpClient = HttpClientFactory.newInstance(MXKit.getInstance().getUseragent(), mContext);
            // Re-execute the request
            httpResponse = httpClient.execute(httpGet);
            int resume_code = httpResponse.getStatusLine().getStatusCode();
            // A 200 reply restarts into an empty temp file with resumeOffset 0; any status other
            // than 200 or 206 fails the download.
            if (resume_code != 206) {
                // The server did not honour the Range, so the partial data is discarded.
                tempFile.delete();
                resumeOffset = 0;
                if (resume_code != 200) {
                    throw new DownloadException("Download failed: " + resume_code);
                }
            }
            if (DEBUG) {
                Log.v(TAG, "File is not complete, download now.");

                Log.v(TAG, "File length:" + tempFile.length() + " totalSize:" + totalSize);
            }
        }

        // Before starting downloading, check the free space on
        // the sdcard.
        long storage = StorageUtils.getExternalAvailableBytes();
        Log.i(null, "storage:" + storage + " totalSize:" + totalSize);
        // Measured against the temp file's current length: a totalSize of 10000 with 4000 bytes on
        // disk needs 6000 free bytes. With a totalSize of -1 the result is negative and the check
        // passes.
        long bytesNeeded = totalSize - tempFile.length();
        if (bytesNeeded > storage) {
            // Notify the caller if there is no enough space on
            // sdcard
            throw new DownloadException("SD card no memory.");
        }

        // Prepare the output file
        outputFile = new ProgressRandomAccessFile(tempFile, "rw");

        if (DEBUG) {
            Log.i(TAG, "[publishProgress] totalSize:" + totalSize);
        }
        // The two-element publish gives onProgressUpdate the total size, cast to int, before any
        // byte arrives.
        publishProgress(new Integer[] { 0, (int) totalSize });

        // Start downloading
        int length = copyStream(httpResponse.getEntity().getContent(), outputFile);
        // Check the length of the entire file after all data have been
        // written to local device. If connection has been lost, an
        // exception should be thrown above, but totalSize can be
        // unknown, so, just compare it to avoid network fluctuation.
        if (length + resumeOffset != totalSize && totalSize != -1 && !isCancelled()) {
            // Reached only when the size is known, the task is not cancelled, and copied plus
            // resumed bytes differ from it, for example 2000 resumed plus 7000 copied against
            // 10000.
            throw new IOException("Download incomplete: " + length + " != " + totalSize);
        }

        if (DEBUG)
            Log.v(TAG, "Download completed successfully.");

        // Only this session's byte count is returned; onPostExecute uses it only to tell success
        // apart from -1.
        return length;
    }

    /**
     * Customized method. Download and write the file to sdcard
     * 
     * @throws NetworkErrorException
     */
    private int copyStream(InputStream is, RandomAccessFile raf) throws IOException, NetworkErrorException {

        // A missing stream or file gives -1 without reading anything.
        if (is == null || raf == null)
            return -1;

        byte buffer[] = new byte[BUFFER_SIZE];
        BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);
        Log.v(TAG, "length" + raf.length());
        // count accumulates across reads, while length holds only the size of the latest read.
        int count = 0, length = 0;
        // A value of -1 means no stall timer is running.
        long timeStamp = -1;

        // The seek below appends after any resumed bytes; for a fresh or just-deleted temp file it
        // lands at offset 0.
        try {
            // Write to the end of the file
            raf.seek(raf.length());

            // A cancel stops the loop between reads. count keeps what was written, and
            // downloadFile skips its size check for a cancelled task.
            while (!isCancelled()) {
                length = bis.read(buffer, 0, BUFFER_SIZE);
                if (length == -1) {
                    break;
                }

                // Write to output file
                if (DEBUG) {
                    Log.v(TAG, "write length " + length);
                }
                raf.write(buffer, 0, length);
                count += length;
                // Check if network is interrupt
                // When the network is interrupt, connection
                // will not be closed and the last package of
                // the stream will be locked, making
                // thread.interrupt(), Thread.isInterrupted() and
                // task.isCancelled() can not save the situation.
                // In fact, the time stamp will not update for a long time.
                if (!UiHelper.isNetworkAvailable(mContext)) {
                    throw new NetworkErrorException("Network blocked.");
                }
                // While speed is 0, the first pass stores a time and later passes throw once more
                // than TIME_OUT ms have passed; any non-zero speed resets the timer. Because speed
                // is integer bytes per millisecond, 20000 bytes in 30001 ms still counts as 0.
                if (speed == 0) {
                    if (timeStamp > 0) {
                        long offset = System.currentTimeMillis() - timeStamp;
                        if (offset > TIME_OUT) {
                            throw new ConnectTimeoutException("connection time out.");
                        }
                    } else {
                        timeStamp = System.currentTimeMillis();
                    }
                } else
                    timeStamp = -1;
            }
        } finally {
            // Setting the client to null stops the finally block in doInBackground from closing it
            // again. The file and streams are closed even when a read, write or network check
            // throws.
            httpClient.close();
            httpClient = null;
            raf.close();
            bis.close();
            is.close();
        }

        return count;
    }

    /**
     * Each write publishes the running total as a single value, which onProgressUpdate stores as
     * sessionDownloaded. Only the three-argument write is overridden, and that is the overload
     * copyStream calls.
     */
    final class ProgressRandomAccessFile extends RandomAccessFile {

        /**
         * Starts at 0 for every task, so it excludes resumed bytes.
         */
        private int progress = 0;

        public ProgressRandomAccessFile(File file, String mode) throws FileNotFoundException {

            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {

            super.write(buffer, offset, count);
            progress += count;
            publishProgress(new Integer[] { progress });
        }
    }
}
