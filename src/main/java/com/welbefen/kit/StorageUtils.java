/*
 * Static storage helpers: mount checks, free-byte counts for external and data storage, a 10 MiB
 * low-space test, creation of the configured download root, readable size strings, recursive
 * deletion and extension extraction. The download root is created when the class is first
 * initialized, and an IOException from that step is only printed.
 */
package com.welbefen.kit;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class StorageUtils {

	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, the threshold used by hasEnoughSpace.
	 */
	private static final long MIN_FREE_SPACE = 10 * 1024 * 1024;

	static {
		try {
			createDownloadDirs();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	public static boolean isSdCardMounted() {

		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Multiplies free blocks by block size after a cast to long, so large volumes do not overflow
	 * int. A RuntimeException from StatFs yields 0.
	 */
	public static long getExternalAvailableBytes() {
		String root = null;
		long available = 0;
		root = Environment.getExternalStorageDirectory().toString();
		StatFs statFs;
		try {
			statFs = new StatFs(root);
			available = (long) statFs.getAvailableBlocks()
					* statFs.getBlockSize();
		} catch (RuntimeException ex) {

		}

		return available;
	}

	public static long getDataAvailableBytes() {
		long dataSize = 0;
		File root = Environment.getDataDirectory();
		StatFs statFs;
		try {
			statFs = new StatFs(root.getPath());
			dataSize = (long) statFs.getAvailableBlocks()
					* statFs.getBlockSize();
		} catch (RuntimeException ex) {

		}
		return dataSize;
	}

	public static boolean hasEnoughSpace() {

		if (getExternalAvailableBytes() < MIN_FREE_SPACE) {
			return false;
		}
		return true;
	}

	static public boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Creates the configured root and any missing parents when it is absent or is not a directory.
	 */
	public static void createDownloadDirs() throws IOException {
		File file = new File(MXKit.getInstance().getKitConfiguration()
				.getDownloadFileRoot());

		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}

		File file1 = new File(MXKit.getInstance().getKitConfiguration()
				.getDownloadFileRoot());

		if (!file1.exists() || !file1.isDirectory()) {
			file1.mkdirs();
		}

	}

	/**
	 * 1572864 gives "1.5MB", 2048 gives "2KB", 1500 gives "1KB" because the division truncates,
	 * and 500 gives "500B".
	 */
	public static String formatFileSize(long fileSize) {
		String formatedSize = "";
		if (fileSize / (1024 * 1024) > 0) {
			float tmpSize = (float) fileSize / (1024 * 1024);
			DecimalFormat df = new DecimalFormat("#.##");
			formatedSize = "" + df.format(tmpSize) + "MB";
		} else if (fileSize / 1024 > 0) {
			formatedSize = "" + (fileSize / (1024)) + "KB";
		} else
			formatedSize = "" + fileSize + "B";
		return formatedSize;
	}

	/**
	 * Deletes children before their directory. Returns false if the path is missing, a directory
	 * cannot be listed, or any delete fails.
	 */
	public static boolean deleteRecursively(File file) {
		boolean result = true;
		if (file.exists()) {

			if (file.isDirectory()) {
				File[] childs = file.listFiles();
				if (childs == null) {
					childs = new File[0];
					result = false;
				}
				for (File child : childs) {
					result &= deleteRecursively(child);
				}
				result &= file.delete();
			}

			if (file.isFile()) {
				result &= file.delete();
			}

			if (!result) {
				Log.e(null, "Delete failed;");
			}
			return result;

		} else {
			Log.e(null, "File does not exist.");
			return false;
		}
	}

	/**
	 * Returns the text after the last dot: "a.tar.gz" gives "gz". With no dot, a trailing dot,
	 * null or an empty name it returns the input unchanged, so "README" gives "README".
	 */
	public static String getFileExtension(String filename) {
		if (filename != null && filename.length() > 0) {
			int i = filename.lastIndexOf('.');

			if (i > -1 && i < filename.length() - 1) {
				return filename.substring(i + 1);
			}
		}

		return filename;
	}

}
