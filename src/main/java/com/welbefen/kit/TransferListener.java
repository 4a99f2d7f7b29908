/*
 * Receives start, byte progress, completion and error notices for one file transfer.
 */
package com.welbefen.kit;

public interface TransferListener {

	void start();

	void completed();

	void error(String errorMessage);

	void progress(long current, long total);

}
