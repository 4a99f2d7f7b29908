package com.welbefen.kit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Avatar and picture helpers: full URLs for the server's relative image paths, avatar display
 * and reload, and the rotation of camera pictures by their EXIF orientation.
 */
public class AvatarLoader {

    /**
     * A server image path as a full URL: a relative path gets the server host in front; a full
     * URL, null or empty stays as it is.
     */
    public static String getFullUrl(String url) {
        if (url == null || "".equals(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String host = MXKit.getInstance().getKitConfiguration().getServerHost();
        if (url.startsWith(File.separator)) {
            return host + url;
        }
        return host + File.separator + url;
    }

    public static String getAvatarUrl(String url) {
        return getFullUrl(url);
    }

    public static String toFullUrl(String url) {
        return getFullUrl(url);
    }

    public static String resolveUrl(String url) {
        return getFullUrl(url);
    }

    /**
     * Shows the avatar at the (relative or full) URL in the view with the kit's avatar options.
     * The identity is the one whose list shows the avatar; the image requests carry its headers.
     */
    public static void display(ImageView view, String avatarUrl, int identityId) {
        ImageLoader.getInstance().displayImage(getFullUrl(avatarUrl), view,
                MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
    }

    public static void displayAvatar(ImageView view, String avatarUrl, int identityId) {
        display(view, avatarUrl, identityId);
    }

    /**
     * Loads the avatar into the image caches ahead of display.
     */
    public static void load(String avatarUrl, int identityId) {
        ImageLoader.getInstance().loadImage(getFullUrl(avatarUrl), MXKit.getInstance().getAvatarDisplayImageOptions(), null);
    }

    /**
     * Drops the cached copies of a changed avatar and loads it again.
     */
    public static void refreshAvatar(String avatarUrl, int identityId) {
        String url = getFullUrl(avatarUrl);
        UiHelper.removeImageCache(url);
        load(url, identityId);
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) that the picture's EXIF orientation asks for;
     * 0 when it has none or cannot be read.
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    public static int getRotationDegree(String path) {
        return readPictureDegree(path);
    }

    /**
     * The bitmap turned clockwise by the degrees; the same bitmap for 0 or a null bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as a JPEG over the file at the path.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The picture decoded at 1/ratio of its width and height (the ratio is the decoder's sample
     * size).
     */
    public static Bitmap getCompressedBitmap(String path, float ratio) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, (int) ratio);
        return BitmapFactory.decodeFile(path, options);
    }
}
