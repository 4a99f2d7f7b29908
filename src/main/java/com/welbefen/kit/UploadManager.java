/*
 * Uploads a list of attachments one segment at a time, finishing one file before the next. start
 * stores the list, the listener and the request, then uploadNext picks the first file that is not
 * complete, failed or marked for reupload. continueUpload sends that file's current segment in an
 * AsyncTask through the shared HttpUploadConnection. The inner listener in uploadToServer chains
 * the next segment on onProgress, updates status on failure, completion or reupload, and forwards
 * every event to the caller's listener. stopUpload sets a flag that is checked before each new
 * segment.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welbefen.kit.api.bean.MXError;

import java.util.ArrayList;
import java.util.List;

public class UploadManager {

	private HttpUploadConnection connection;

	private List<UploadAttachment> uploadFiles;

	private UploadListener callback;

	private UploadTask uploadTask;

	private Context mContext;

	private String LOGTAG = "UploadManager";

	public void start(Context context, List<UploadAttachment> uploadFiles,
			ApiRequest request, UploadListener callback) {
		Log.i(LOGTAG, "[upload]");

		this.mContext = context;

		stopped = false;
		this.callback = callback;

		this.request = request;

		this.uploadFiles = uploadFiles;

		connection = new HttpUploadConnection(mContext);

		uploadNext();
	}

	/**
	 * 判断当前一组文件是否已经上传完毕
	 * 
	 * @return
	 */
	private boolean isComplete() {

		// Files marked for reupload count as finished for the batch; an empty list counts as
		// complete.
		for (UploadAttachment fileInfo : uploadFiles) {
			if (fileInfo.getStatus() != UploadAttachment.STATUS_COMPLETE
					&& fileInfo.getStatus() != UploadAttachment.STATUS_REUPLOAD) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 查找标记要重新上传标记的文件
	 * 
	 * @return
	 */
	private UploadAttachment findReuploadFile() {
		for (UploadAttachment fileInfo : uploadFiles) {
			if (fileInfo.getStatus() == UploadAttachment.STATUS_REUPLOAD) {
				return fileInfo;
			}
		}

		return null;
	}

	/**
	 * 上传下一个文件
	 */
	private void uploadNext() {

		Log.i(LOGTAG, "[uploadNext]");
		if (stopped) {
			return;
		}

		// onComplete receives the first file marked for reupload, or null if there is none.
		if (isComplete()) {
			callback.onComplete(findReuploadFile());
			return;
		}

		for (UploadAttachment fileInfo : uploadFiles) {

			if (fileInfo.getStatus() == UploadAttachment.STATUS_COMPLETE) {
				continue;
			} else {
				// Rereading from the current offset means a file whose offset was reset is sent
				// again from its first byte.
				fileInfo.refreshData();
				if (fileInfo.isComplete()
						|| fileInfo.getStatus() == UploadAttachment.STATUS_COMPLETE) {
					Log.i(LOGTAG, "[uploadNext]fileInfo.isComplete():"
							+ fileInfo.isComplete());
					fileInfo.setStatus(UploadAttachment.STATUS_COMPLETE);
					if (isComplete()) {
						callback.onComplete(fileInfo);
					}
					continue;
				}

				// Failed and reupload files are skipped. The break keeps only one segment in
				// flight.
				if (fileInfo.getStatus() != UploadAttachment.STATUS_FAILED
						&& fileInfo.getStatus() != UploadAttachment.STATUS_REUPLOAD) {
					continueUpload(fileInfo);
					break;
				}

			}
		}
	}

	private boolean stopped = false;

	private ApiRequest request;

	private void continueUpload(UploadAttachment fileInfo) {
		Log.i(LOGTAG, "[continueUpload]");
		if (stopped) {
			return;
		}
		// cancel(true) interrupts the previous task before a new one starts.
		if (uploadTask != null) {
			uploadTask.cancel(true);
			uploadTask = null;
		}
		callback.onProgress(fileInfo);
		uploadTask = new UploadTask();
		uploadTask
				.execute(new UploadAttachment[] { fileInfo });
	}

	/**
	 * 在后台线程中上传当前分段
	 */
	class UploadTask extends AsyncTask<UploadAttachment, Void, UploadAttachment> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs on the AsyncTask worker thread and returns null, so onPostExecute always receives
		 * null.
		 */
		protected UploadAttachment uploadInBackground(
				UploadAttachment... files) {
			Log.i(LOGTAG, "[doInBackground]");
			UploadAttachment fileInfo = files[0];
			uploadToServer(fileInfo);
			return null;
		}

		protected void onUploaded(UploadAttachment fileInfo) {

		}

		@Override
		protected void onPostExecute(UploadAttachment fileInfo) {
			onUploaded(fileInfo);
		}

		@Override
		protected UploadAttachment doInBackground(UploadAttachment... params) {
			return uploadInBackground(params);
		}

	}

	public void uploadToServer(final UploadAttachment fileInfo) {
		Log.i(LOGTAG, "[uploadToServer]");

		// The network check is skipped when no context was given.
		if (mContext != null && (!UiHelper.isNetworkAvailable(mContext))) {
			MXError error = new MXError();
			error.setErrors(-1);
			error.setMessage(mContext.getString(R.string.mx_error_no_network));
			// 提示网络异常
			Log.i(LOGTAG, "[uploadToServer]" + "network not Connect!!!!!!!!!!");
			callback.onFail(fileInfo, error);
			return;
		}

		connection.upload(mContext, fileInfo, request, new UploadListener() {

			@Override
			public void onProgress(UploadAttachment fileInfo) {

				// The file moves to its next segment before its status is checked.
				fileInfo.advance();

				Log.i(LOGTAG, "[uploadToServer]" + "[onProgress]"
						+ fileInfo.getProgress());

				if (fileInfo.getStatus() == UploadAttachment.STATUS_FAILED
						|| fileInfo.getStatus() == UploadAttachment.STATUS_REUPLOAD) {

					uploadNext();

				} else {
					fileInfo.setStatus(UploadAttachment.STATUS_UPLOADING);
					callback.onProgress(fileInfo);

					// After the last segment, advance has moved offset to totalSize, so no further
					// segment is sent; for a 200 the connection then calls onSingleComplete.
					if (!fileInfo.isComplete()) {
						continueUpload(fileInfo);
					}
				}

			}

			@Override
			public void onFail(UploadAttachment fileInfo, MXError error) {

				Log.i(LOGTAG, "[onFail]");

				// The caller is told before the file is marked failed, so a status check inside
				// the caller's onFail still sees the earlier status.
				callback.onFail(fileInfo, error);

				fileInfo.setStatus(UploadAttachment.STATUS_FAILED);
			}

			@Override
			public void onSingleComplete(
					UploadAttachment fileInfo, String resultData) {
				// 一个文件上传完毕

				Log.i(LOGTAG, "[onSingleComplete]");

				fileInfo.setStatus(UploadAttachment.STATUS_COMPLETE);

				callback.onSingleComplete(fileInfo, resultData);

				if (isComplete()) {
					onComplete(fileInfo);
				} else {
					// 上传下一个
					uploadNext();
				}

			}

			@Override
			public void onComplete(UploadAttachment fileInfo) {
				Log.i(LOGTAG, "[onComplete]");

				callback.onComplete(fileInfo);
			}

			@Override
			public void onReupload(UploadAttachment fileInfo) {

				// reset clears offset, status and salt, so uploadNext sends the file again from
				// the start under a new session id.
				fileInfo.reset();

				callback.onReupload(fileInfo);
				uploadNext();
			}

		});

	}

	/**
	 * Sums each file's endOffset, the inclusive last byte of its current segment. For two
	 * 100000-byte files at endOffsets 30719 and 0, the result is 30719 * 100 / 200000 = 15.
	 */
	public int getProgressPercent() {
		long totalUploadedSize = 0;
		long totalSize = 0;
		for (UploadAttachment fileInfo : uploadFiles) {
			totalUploadedSize += fileInfo.getEndOffset();
			totalSize += fileInfo.getTotalSize();
		}

		if (totalUploadedSize == 0) {
			return 0;
		}

		return (int) (totalUploadedSize * 100 / totalSize);
	}

	/**
	 * A file counts as done if it is marked complete or its offset has reached its size; for
	 * example, one done out of three gives "1/3".
	 */
	public String getCountText() {

		int completeCount = 0;
		for (UploadAttachment fileInfo : uploadFiles) {

			if (fileInfo.getStatus() == UploadAttachment.STATUS_COMPLETE) {
				completeCount++;
				continue;
			}

			if (fileInfo.isComplete()) {
				completeCount++;
				continue;
			}
		}

		String result = "";
		if (completeCount < uploadFiles.size()) {
			result = completeCount + "/" + uploadFiles.size();
		} else {
			result = uploadFiles.size() + "/" + uploadFiles.size();
		}

		return result;
	}

	/**
	 * A segment already being sent is not cancelled; the flag only stops uploadNext and
	 * continueUpload from starting another.
	 */
	public void stopUpload() {
		Log.i(LOGTAG, "[stopUpload]");
		stopped = true;
	}

	public static interface BatchUploadCallback {

		public void onProgress(UploadAttachment file, int progress,
				String fileId);

		public void onFail(UploadAttachment file, MXError error);

		public void onComplete(ArrayList<String> fileIds,
				List<UploadAttachment> fileInfoList);

	}

	/**
	 * The name under which the chat and web callers pass their listener.
	 */
	public static interface UploadCallback extends UploadListener {
	}

	/**
	 * The events for a single file. onProgress fires per segment, onSingleComplete fires when the
	 * file is stored, onComplete fires when the batch ends, and onReupload fires when the file
	 * must be sent again.
	 */
	public static interface UploadListener {

		/************
		 * 一个文件一个文件来
		 *************/

		public void onProgress(UploadAttachment file);

		public void onFail(UploadAttachment file, MXError error);

		public void onSingleComplete(UploadAttachment file,
				String resutlData);

		public void onComplete(UploadAttachment file);

		public void onReupload(UploadAttachment file);

	}

}
