package com.welbefen.kit;

/**
 * onStart, onProgress, onComplete and onError arrive on the UI thread. onCancel arrives from the
 * worker thread.
 */
public interface DownloadCallback {

	void onProgress(FileDownloadTask task);

	/**
	 * This method must be called when the download task is successfully
	 * finished.
	 * 
	 * @param task
	 */
	void onComplete(FileDownloadTask task);

	/**
	 * This method is used to indicate that the download task is about to start.
	 * 
	 * @param task
	 */
	void onStart(FileDownloadTask task);

	void onError(FileDownloadTask task, Throwable throwable);

	/**
	 * This method is called when a task is cancelled.
	 * 
	 * @param task
	 */
	void onCancel(FileDownloadTask task);

}
