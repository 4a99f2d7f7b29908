package com.welbefen.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * MediaCacheUtil is used for save and query media cache files (files like image, audio, video).
 */
public class MediaCacheUtil {
  /**
   * Set only by init; until then getVoiceDirectory returns null.
   */
  private static Context mContext;


  /**
   * Initializes the MediaCacheUtil.
   * @param context the context used to resolve the voice directory.
   */
  public static void init(Context context) {
    mContext = context;
  }

  /**
   * Get app audio file cache directory.
   * @return the directory path, or null if not initialized
   */
  public static String getVoiceDirectory() {
    if (mContext != null) {
      // Context.getDir creates the "voice" directory if it does not exist yet, with private mode.
      return mContext.getDir("voice", Context.MODE_PRIVATE).getAbsolutePath();
    }
    return null;
  }

  /**
   * Rename a file inside the voice directory
   * @param before
   * @param after
   * @return result
   */
  public static boolean renameVoiceFile(String before, String after) {
    // Both names are resolved in the same voice directory; the result is false when File.renameTo
    // fails, for example when the source is absent.
    return new File(getVoiceDirectory(), before).renameTo(new File(getVoiceDirectory(), after));
  }

  /**
   * Get app video file cache directory
   * @return
   */
  public static String getVideoCacheDirectory() {
    // The cache root is joined with a separator and the subfolder name; the absolute path is
    // returned whatever mkdirs returned.
    File fileDir = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot() + File.separator + "videoCache");
    if (!fileDir.exists()) {
      fileDir.mkdirs();
    }
    return fileDir.getAbsolutePath();
  }

  /**
   * Get app video thumbnail cache directory
   * @return
   */
  public static String getVideoThumbnailDirectory() {
    File fileDir = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot() + File.separator + "videoThumbail");
    if (!fileDir.exists()) {
      fileDir.mkdirs();
    }
    return fileDir.getAbsolutePath();
  }

  /**
   * Get app image  cache file directory
   * @return
   */
  public static String getImageCacheDirectory() {
    File fileDir = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot() + File.separator + "imageCache");
    if (!fileDir.exists()) {
      fileDir.mkdirs();
    }
    return fileDir.getAbsolutePath();
  }

  public static String resolveThumbnailUrl(ConversationMessage message) {
    String url = "";
    String thumbnailUrl = message.getThumbnail_url();
    if (thumbnailUrl.startsWith("file://")) {
      String cache_name = Uri.decode(thumbnailUrl).substring("file://".length());
      // check cache
      File cacheFile = new File(cache_name);
      // A zero-length file counts as not cached, so a file left empty by an interrupted write
      // falls through to the server URL.
      if (cacheFile.exists() && cacheFile.length() > 0) {
        url = message.getThumbnail_url();
      } else {
        if (message.getMessageMode().equals(ConversationMessage.Mode.RECEIVE_IMAGE)
                || (message.getMessageMode() == ConversationMessage.Mode.RECEIVE_VIDEO)) {
          url = message.getOpen_preview_url();
          // Drops the last path segment of the preview URL and prefixes the host:
          // "/files/7/preview" becomes host + "/files/7".
          String thumbnailId = url.substring(0, url.lastIndexOf("/"));
          url = MXKit.getInstance().getKitConfiguration().getServerHost() + thumbnailId;
        } else {
          String downUrl = message.getDownload_url();
          // From "/a/versions/42/download", version becomes "/a/versions/42" and fileid becomes
          // "42", giving host + "/uploaded_file_versions/42/thumbnail".
          String version = downUrl.substring(0, downUrl.lastIndexOf("/"));
          String fileid = version.substring(version.lastIndexOf("/") + 1, version.length());
          url = MXKit.getInstance().getKitConfiguration().getServerHost() + File.separator + "uploaded_file_versions"
                  + File.separator + fileid + File.separator + "thumbnail";
        }

      }
    } else {
      url = MXKit.getInstance().getKitConfiguration().getServerHost() + message.getThumbnail_url();
    }

    return url;
  }

  public static void saveThumbnail(ConversationMessage message, Bitmap imageBitmap, String cacheThumbnailDirectory) {
    File fileDir = new File(cacheThumbnailDirectory);
    if (!fileDir.exists()) {
      fileDir.mkdirs();
    }
    String thumbnailUrl = message.getThumbnail_url();
    if (!thumbnailUrl.startsWith("file://")) {
      return;
    }
    String cache_name = Uri.decode(thumbnailUrl).substring("file://".length());

    File thumnailFile = new File(cache_name);
    // An existing file is left untouched, even when it is empty.
    if (!thumnailFile.exists()) {

      try {
        thumnailFile.createNewFile();

        FileOutputStream fos = new FileOutputStream(thumnailFile);
        try {
          // Quality 100 is the maximum JPEG quality; the finally block closes the stream even when
          // compress or flush throws.
          imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          fos.flush();
        } finally {
          fos.close();
        }
      } catch (FileNotFoundException e) {
        // Failures are only printed, so the caller gets no signal that nothing was written.
        e.printStackTrace();

      } catch (IOException e) {

        e.printStackTrace();
      }
    }
  }
}
