/*
 * Finishes an activity once five minutes pass without another call to restartTimer. The
 * constructor starts the first countdown, and each restartTimer cancels the pending task before
 * scheduling a new FinishActivityListener. shutdown cancels the pending task and stops the
 * executor.
 */
package com.welbefen.kit;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Finishes an activity after a period of inactivity.
 */
public final class InactivityTimer {

	private final Activity activity;
	private final ScheduledExecutorService executor;
	private ScheduledFuture<?> timeoutFuture;
	/**
	 * 60 * 5 = 300 seconds.
	 */
	private static final int DELAY_SECONDS = 60 * 5;

	public InactivityTimer(Activity activity) {
		this.executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
		this.timeoutFuture = null;
		this.activity = activity;
		restartTimer();
	}

	public void restartTimer() {
		cancel();
		timeoutFuture = executor.schedule(new FinishActivityListener(activity), DELAY_SECONDS, TimeUnit.SECONDS);
	}

	private void cancel() {
		if (timeoutFuture != null) {
			// Passing true interrupts the task if it is already running.
			timeoutFuture.cancel(true);
			timeoutFuture = null;
		}
	}

	public void shutdown() {
		cancel();
		executor.shutdown();
	}

	private static final class DaemonThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable);
			// A daemon thread does not keep the JVM alive on its own.
			thread.setDaemon(true);
			return thread;
		}
	}

}
