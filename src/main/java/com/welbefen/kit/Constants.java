package com.welbefen.kit;

import android.graphics.Bitmap;

import com.mx.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mx.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.mx.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Shared constants: push connection states, image loader sizes, the image display options and the
 * default loading listener.
 */
public class Constants {

    /**
     * Size of the image loader's thread pool.
     */
    public static final int THREAD_POOL_SIZE = 3;

    /**
     * Memory cache limit of the image loader, in bytes.
     */
    public static final int MAX_CACHE_BYTES = 8 * 1024 * 1024;

    /**
     * MQTT connection state stored in the shared preferences (-1 there means unknown).
     */
    public static class ConnectionState {
        public static final int CONNECTED = 0;
        public static final int STATE_DISCONNECTED = 1;
        public static final int STATE_CONNECTING = 2;
        public static final int STATE_ERROR = 3;
    }

    /**
     * Font sizes of the UI font styles; widgets scale text by size / SIZE_MEDIUM.
     */
    public static class IconSize {
        public static final int SIZE_SMALL = 14;
        public static final int SIZE_MEDIUM = 16;
        public static final int SIZE_LARGE = 20;
        public static final int SIZE_XLARGE = 24;
    }

    /**
     * Fades an image in the first time its URI is shown.
     */
    public static final ImageLoadingListener DEFAULT_IMAGE_LOADING_LISTENER = new FadeInLoadingListener();

    /**
     * Disk cache only; the loader's default options.
     */
    public static final DisplayImageOptions NO_MEMORY_CACHE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    public static final DisplayImageOptions PREVIEW_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    public static final DisplayImageOptions PLACEHOLDER_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    public static final DisplayImageOptions EXACT_SCALE_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).build();

    public static final DisplayImageOptions EXACT_SCALE_NO_CACHE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisk(false).imageScaleType(ImageScaleType.EXACTLY).build();

    public static final DisplayImageOptions THUMBNAIL_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    public static final DisplayImageOptions AVATAR_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.mx_default_icon_avatar)
            .showImageOnFail(R.drawable.mx_default_icon_avatar).build();
}
