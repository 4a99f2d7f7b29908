/*
 * Keeps the push connection service alive from broadcasts, including its own repeating wake-up
 * alarm. Each broadcast takes a partial wake lock, then stops unless encrypted databases and a
 * stored user token exist. checkAndRestartService then reconnects, asks the service to finish or
 * force-stops it. The choice depends on the time since the last MQTT ping and the stored
 * connection status. When the broadcast is the wake-up alarm, the next one is scheduled 60 s
 * later, which forms a chain. Every return path releases the wake lock.
 */
package com.welbefen.kit.internal.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.welbefen.kit.Constants;
import com.welbefen.kit.Logger2;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.PushUtil;
import com.welbefen.kit.SharedPreferenceKeys;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.core.PushConnectService;

import java.util.Timer;
import java.util.TimerTask;

public class PushReceiver extends BroadcastReceiver {
	private String pushServiceClassName = "com.welbefen.kit.internal.core.PushConnectService";
	private String TAG = PushReceiver.class.getSimpleName();
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Compared with MXKit's retry count in checkFromLastSeenFinished; with 4, counts 0 to 3 defer
	 * the restart and count 4 lets it proceed.
	 */
	public static int maxStartPushRetryTimes = 4;
	/**
	 * Action of the self-scheduled alarm; only broadcasts carrying it re-arm the next alarm.
	 */
	public static final String WAKEUP_ALARM_ACTION = "com.welbefen.kit.push.service.weakup.alarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		acquireWakeLock(context);
		Logger2.logFormat("mxpush", "[PR] [onReceive]  action {}", intent.getAction());
		// Returning here also skips re-arming the alarm, so the wake-up chain stops until some
		// other broadcast arrives.
		if (!UiHelper.hasCipheredDatabases()) {
			releaseWakeLock();
			return;
		}
		if (!isCurrentUserExist(context)) {
			Logger2.log("mxpush", "[PR]CurrentUser not Exist!");
			Log.i(TAG, "currentUser not exist  RETURN!");
			releaseWakeLock();
			return;
		}
		checkAndRestartService(context);
		if (intent.getAction().equals(WAKEUP_ALARM_ACTION)) {
			Log.i(TAG, "start another alarm in 60s");
			startServiceAlarm(context);
		}
		releaseWakeLock();
	}

	private void checkAndRestartService(final Context context) {
		// Passing true makes every deferral consume one retry.
		boolean fromLastSeenFinished = checkFromLastSeenFinished(context, true);
		if (!fromLastSeenFinished) {
			Logger2.log("mxpush", "[PR] [checkAndRestartService]  FromLastSeen Not Finished!");
			return;
		}

		boolean isServiceExist = PushUtil.isServiceRunning(context, PushConnectService.class);
		Logger2.logFormat("mxpush", "[PR] [checkAndRestartService]  isServiceExist: {}", isServiceExist);
		if (isServiceExist) {
			long lastMQTTPing = PreferenceEngine.getInstance(context).getPushMqttPingTimestamp();
			long timeFromLastMQTTPing = System.currentTimeMillis() - lastMQTTPing;
			Logger2.logFormat("mxpush", "[PR] [checkAndRestartService]  timeFromLastMQTTPing {}", timeFromLastMQTTPing);
			boolean needConnectService = false;
			// More than 120000 ms counts as inactive. At 5 minutes the service is asked to finish;
			// past 10 minutes (600000 ms) stopService may kill its process. Either way a reconnect
			// follows 2 s later.
			boolean lastMQTTPingNotActive = timeFromLastMQTTPing > 1000 * 60 * 2;
			boolean mqttConnectLost = isMqttConnectionLost(context);
			if (lastMQTTPingNotActive) {
				Logger2.logFormat("mxpush", "[PR] [checkAndRestartService]  lastMQTTPingNotActive {}", lastMQTTPingNotActive);
				needConnectService = true;
				if (timeFromLastMQTTPing > 1000 * 60 * 10) {
					Logger2.log("mxpush", "[PR] [checkAndRestartService]  long time not actived force stop service");
					stopService(context);
				} else {
					// Sends the same "<package>.finish" action that stopService uses, asking the
					// running service to end itself.
					Intent localIntent = new Intent(context.getPackageName() + ".finish");
					context.sendBroadcast(localIntent);
				}
			} else if (mqttConnectLost) {
				Logger2.logFormat("mxpush", "[PR] [checkAndRestartService]  lastMQTTPingNotActive {}", lastMQTTPingNotActive);
				needConnectService = true;
			}
			if (needConnectService) {
				// The reconnect is posted 2000 ms later on the current thread's looper, after the
				// finish or stop request above.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						MXKit.getInstance().connectService(context);
					}
				}, 2000);

			}
		} else {
			Logger2.log("mxpush", "[PR]Service not exist anymore, try launch MXPushService!!");
			MXKit.getInstance().connectService(context);
		}
	}

	/**
	 * One-shot alarm 60 s ahead on the elapsed-realtime clock that wakes the device. The same
	 * action and request code 0 make a new call replace any pending alarm for this receiver.
	 */
	private void startServiceAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent pushServiceIntent = new Intent(context, PushReceiver.class);
		pushServiceIntent.setAction(WAKEUP_ALARM_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, pushServiceIntent, 0);
		long interval = 60 * 1000;
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendingIntent);
	}

	/**
	 * A user counts as present whenever any token is stored, whatever its content.
	 */
	private boolean isCurrentUserExist(Context context) {
		if (PreferenceEngine.getInstance(context).getUserToken() == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A lock still held by this instance is released and dropped first, so at most one lock is
	 * held per instance.
	 */
	private void acquireWakeLock(Context context) {
		if (wakeLock != null && wakeLock.isHeld()) {
			try {
				wakeLock.release();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				wakeLock = null;
			}
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running with the screen off while the checks and restart
		// run.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushDataHandleService");

		if (wakeLock != null) {
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {

		if (wakeLock != null && wakeLock.isHeld()) {
			try {
				wakeLock.release();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				wakeLock = null;
			}
		}
	}

	/**
	 * Suppose the flag is unfinished: at count 2 it stores 3 and returns false, and at count 4 it
	 * returns true anyway. A finished flag returns true and leaves the count alone. Passing false
	 * checks without consuming a retry.
	 */
	public static boolean checkFromLastSeenFinished(Context context, boolean retryTimesAddOne) {
		boolean isFromLastSeenFinished = SharedPreferenceKeys.isFromLastSeenFinished(context);
		Logger2.logFormat("mxpush", "[PR][isFromLastSeenFinished]isFromLastSeenFinished is {} ", isFromLastSeenFinished);
		int startPushRetryTimes = MXKit.getInstance().getStartPushRetryTimes();
		if (!isFromLastSeenFinished && startPushRetryTimes < maxStartPushRetryTimes) {
			Logger2.logFormat("mxpush", "[PR]isFromLastSeenFinished is false and return retryTimes is {}",
				startPushRetryTimes);
			if (retryTimesAddOne) {
				MXKit.getInstance().setStartPushRetryTimes(startPushRetryTimes + 1);
			}
			return false;
		}
		return true;
	}

	/**
	 * Connected and disconnected map to false, connecting and error map to true, and any other
	 * value is false. So an explicit disconnect alone never triggers a reconnect here.
	 */
	private boolean isMqttConnectionLost(Context context) {
		int lastMqttStatus = SharedPreferenceKeys.getMqttConnectStatus(context);
		Logger2.logFormat("mxpush", "[PR][isMqttConnectedLost]lastMqttStatus is {} ", lastMqttStatus);
		if (lastMqttStatus == Constants.ConnectionState.CONNECTED) {
			return false;
		} else if (lastMqttStatus == Constants.ConnectionState.STATE_DISCONNECTED) {
			return false;
		} else if (lastMqttStatus == Constants.ConnectionState.STATE_CONNECTING) {
			return true;
		} else if (lastMqttStatus == Constants.ConnectionState.STATE_ERROR) {
			return true;
		}
		return false;
	}

	/**
	 * Synchronized on the class. It first sends the finish broadcast, then checks again after 200
	 * ms and kills the service process only if the service is still running and a pid is found.
	 */
	public static synchronized void stopService(final Context context) {
		Logger2.log("mxpush", "[PR] [stopService]");
		boolean isServiceExist = PushUtil.isServiceRunning(context, PushConnectService.class);
		if (isServiceExist) {
			Logger2.logFormat("mxpush", "[PR] [stopService]isServiceExist : {}", isServiceExist);
			Intent stopMXPushServiceIntent = new Intent(context.getPackageName() + ".finish");
			context.sendBroadcast(stopMXPushServiceIntent);
			// Each call starts a new daemon Timer thread, so a pending check does not keep the
			// process alive.
			new Timer(true).schedule(new TimerTask() {

				@Override
				public void run() {
					boolean isServiceExist = PushUtil.isServiceRunning(context, PushConnectService.class);
					Logger2.logFormat("mxpush", "[PR] [stopService]  isServiceExist {}", isServiceExist);
					if (!isServiceExist) {
						return;
					}
					try {
						int pushServicePid = PushUtil.getServicePid(context, PushConnectService.class);
						Logger2.logFormat("mxpush", "[PR] [stopService]  pushServicePid {}", pushServicePid);
						// -1 means no pid was found for the service, so nothing is killed.
						if (pushServicePid == -1) {
							return;
						}
						android.os.Process.killProcess(pushServicePid);
					} catch (Exception e) {
						Logger2.logFormat("mxpush", "[PR] [stopService]  killProcess fail exception is{}", e);
						e.printStackTrace();
					}

				}
			}, 200);

		}

	}

}
