/*
 * Configures the shared ImageLoader singleton once, with a two-megabyte frequency-limited memory
 * cache, hash-based disk cache file names, and default display options that cache both in memory
 * and on disk.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Environment;

import com.mx.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.mx.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.mx.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderConfig {

	public static final String imageCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/welbefen/image";
	
	public static final int threadPoolSize = 5;
	
	/**
	 * 2 * 1024 * 1024 = 2,097,152, handed to UsingFreqLimitedMemoryCache as its size limit.
	 */
	public static final int memoryCacheSize = 2 * 1024 * 1024;
	
	/**
	 * Registered below as the loader's default display options.
	 */
	public static DisplayImageOptions defaultDisplayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	public static void initImageLoader(Context context) {
		// Swapping to the application context keeps the process-wide singleton from holding on to
		// the caller, such as an activity.
		context = context.getApplicationContext();
		
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(threadPoolSize)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize)) 
				.diskCache(null)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.defaultDisplayImageOptions(defaultDisplayOptions)
				.imageDownloader(null)
				.build();
		
		ImageLoader.getInstance().init(configuration);
	}
}
