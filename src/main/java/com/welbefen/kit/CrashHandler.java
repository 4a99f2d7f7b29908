/*
 * Catches uncaught exceptions process-wide once init has run: the handler gathers the app version
 * and every Build field into one text, adds the full stack trace with its cause chain, and writes
 * both to a timestamped .txt file under the configured crash log root. It then waits three seconds
 * and ends the process. A single shared instance holds the context, the previous default handler
 * and the collected text.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class  CrashHandler implements Thread.UncaughtExceptionHandler{
	public static final String TAG = CrashHandler.class.toString();
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context mContext;
	private String deviceInfo = "";

	private final static String VERSION_NAME = "versionName:";
	private final static String VERSION_CODE_LABEL = "versionCode:";

	public static final String CRASH_FILE_EXTENSION   = ".txt";
	/**
	 * Read once when the class is initialised, so MXKit's configuration must be available before
	 * CrashHandler is first touched.
	 */
	public static final String CRASH_LOG_ROOT   = MXKit.getInstance().getKitConfiguration().getCrashLogRoot();
	public static final String CRASH_FILE_TIME_FORMAT = "yyyy年-MM月-dd日-HH时-mm分-sss";

	private CrashHandler(){
	}

	public static CrashHandler getInstance(){
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * Must be called before any crash is recorded, since handleException reads mContext; the
	 * previous default handler is kept only to decide whether to end the process.
	 */
	public void init(Context context){
		mContext = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		handleException(ex);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			Log.d(TAG, "Error : ", e);
		}
		// The process is killed only when a previous handler was recorded; otherwise the method
		// returns without passing the exception on.
		if (defaultHandler != null) {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
		}
	}

	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		collectDeviceInfo(mContext);
		formatStackTrace(ex);
		return true;

	}

	/**
	 * Appends to deviceInfo rather than replacing it; a missing package leaves out the version
	 * lines, and any Build field that can't be read is skipped silently.
	 */
	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				deviceInfo+= VERSION_NAME+ (pi.versionName == null ? "not set" : pi.versionName)+"\n";
				deviceInfo+= VERSION_CODE_LABEL+ pi.versionCode +"\n";
			}
		} catch (PackageManager.NameNotFoundException e) {} 
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo+= field.getName() + ": " + field.get(null)+"\n";
			} catch (Exception e) {
			} 
		}
	}

	private void formatStackTrace(Throwable e) {
		try{
			StringWriter writer = new StringWriter();
			PrintWriter pWriter = new PrintWriter(writer);
			e.printStackTrace(pWriter);
			Throwable cause = e.getCause();
			while(cause != null) {
				cause.printStackTrace(pWriter);
				cause = cause.getCause();
			}
			pWriter.flush();
			String trace = writer.toString();
			// Any failure creating the directory or writing the file is swallowed by the outer
			// catch, so no crash file appears and nothing is reported.
			File dir = new File(CRASH_LOG_ROOT);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String fileName = new SimpleDateFormat(CRASH_FILE_TIME_FORMAT, Locale.getDefault()).format(new Date()) + CRASH_FILE_EXTENSION;
			FileWriter fileWriter = new FileWriter(new File(dir, fileName));
			try {
				fileWriter.write(deviceInfo);
				fileWriter.write(trace);
			} finally {
				fileWriter.close();
			}
		}catch(Exception e1){
		}
		
	}


}
