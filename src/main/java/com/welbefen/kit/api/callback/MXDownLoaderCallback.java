/*
 * Listener for a download's start, its progress as total and current counts, its completion and
 * its error message.
 */
package com.welbefen.kit.api.callback;

public interface MXDownLoaderCallback {

	public void onStart();

	public void onCompelte();

	public void onError(String msg);

	public void onProgress(long total, long current);
}
