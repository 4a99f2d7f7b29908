/*
 * Adapter for a file picker list over java.io.File entries. Each getView inflates a fresh row and
 * picks its icon: a folder for directories, a MediaStore thumbnail for known video or image
 * extensions, otherwise an icon for the type guessed from the name. ThumbnailTask loads thumbnails
 * off the UI thread and stores them in an LruCache keyed by absolute path, so later rows for the
 * same file read the cache. When the current path is not "/", the first two rows get fixed root
 * and parent labels.
 */
package com.welbefen.kit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends BaseAdapter {
    private Context mContext;
    private LruCache<String, Bitmap> thumbnailCache;
    private List<File> files;
    private String currentPath;
    private List<File> selectedFiles = new ArrayList<>();
    /**
     * Compared against the lower-cased result of getExtension, so "PHOTO.JPG" matches "jpg".
     */
    private final String VIDEO_EXTENSIONS[] = {"avi", "mp4", "3gp", "mov"};
    private final String IMAGE_EXTENSIONS[] = {"jpeg", "jpg", "png", "gif", "bmp", "wbmp"};
    private boolean showCheckbox = true;

    public FileListAdapter(Context context, List<File> files, String path, boolean showCheckbox) {
        this.mContext = context;
        this.files = files;
        this.currentPath = path;
        this.showCheckbox = showCheckbox;
        // The cache gets one eighth of the maximum heap in kilobytes, e.g. a 256 MB heap gives
        // 262144 KB and a 32768 KB limit.
        int cacheMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = cacheMemory / 8;
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry sizes are in kilobytes to match the cache limit; a bitmap under 1024 bytes
                // counts as 0.
                return getBitmapSize(bitmap) / 1024;
            }
        };
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row, so nothing from a recycled row carries over into this one.
        View view = LayoutInflater.from(mContext).inflate(R.layout.mx_activity_file_picker_list_item, parent, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);
        ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
        // Only non-directory entries get a checkbox, and only when showCheckbox is set; selection
        // uses File.equals, which compares paths.
        if (showCheckbox) {
            if (!files.get(position).isDirectory()) {
                checkbox.setVisibility(View.VISIBLE);
                if (selectedFiles.contains(files.get(position))) {
                    checkbox.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                } else {
                    checkbox.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                }
            } else {
                checkbox.setVisibility(View.GONE);
            }
        } else {
            checkbox.setVisibility(View.GONE);
        }

        if (files.get(position).isDirectory()) {
            imageView.setImageResource(R.drawable.mx_ic_fp_folder);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            if (Arrays.asList(VIDEO_EXTENSIONS).contains(getExtension(files.get(position).getName()))
                    || Arrays.asList(IMAGE_EXTENSIONS).contains(getExtension(files.get(position).getName()))) {
                Bitmap bitmap = getBitmapFromCache(files.get(position).getAbsolutePath());
                if (bitmap == null) {
                    // On a cache miss the view keeps its current image until the task sets a
                    // thumbnail or the generic file icon.
                    new ThumbnailTask(imageView).execute(files.get(position));
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                imageView.setImageResource(FileUtils.getFileIconResId(URLConnection.guessContentTypeFromName(files.get(position).getName())));
            }
        } else {
            imageView.setImageResource(FileUtils.getFileIconResId(URLConnection.guessContentTypeFromName(files.get(position).getName())));
        }
        String fileName = "";
        TextView filenamTV = (TextView) view.findViewById(R.id.filename);
        // Outside the root, positions 0 and 1 are treated as the root and parent navigation
        // entries and get fixed labels instead of file names.
        if (!TextUtils.equals(currentPath, "/")) {
            if (position == 0) {
                fileName = mContext.getResources().getString(R.string.mx_conversation_file_pick_bootfile);
            } else if (position == 1) {
                fileName = mContext.getResources().getString(R.string.mx_conversation_file_pick_parentfile);
            } else {
                fileName = files.get(position).getName();
            }
        } else {
            fileName = files.get(position).getName();
        }
        filenamTV.setText(fileName);

        TextView filesizeTV = (TextView) view.findViewById(R.id.filesize);
        if (filesizeTV != null) {
            if (files.get(position).isFile()) {
                filesizeTV.setText(formatFileSize(files.get(position).length()));
                filesizeTV.setVisibility(View.VISIBLE);
            } else {
                filesizeTV.setText("");
                filesizeTV.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Picks the largest unit whose power of 1024 the size reaches and rounds, e.g. 1536 gives
     * round(1.5) = 2 with units[1] and 500 gives 500 with units[0]; sizes below 1 fall through to
     * units[0].
     */
    String formatFileSize(long size) {
        String[] units = mContext.getResources().getStringArray(R.array.mx_file_size_units);
        int i;
        for (i = units.length - 1; i >= 0; i--) {
            if (size >= Math.pow(1024, i)) {
                return (Math.round(size / Math.pow(1024, i))) + " " + units[i];
            }
        }
        return size + " " + units[0];
    }

    /**
     * Keeps getByteCount, which exists from HONEYCOMB_MR1, in a separate method that getBitmapSize
     * calls only on that version or later; older versions use bytes per row times height.
     */
    class BitmapSizeHelper {
        private BitmapSizeHelper() {
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        private int bitmapBytes(Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    private int getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return new BitmapSizeHelper().bitmapBytes(bitmap);
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    @SuppressLint("DefaultLocale")
    private String getExtension(String filename) {
        // Takes the text after the last dot; a name with no dot or ending in a dot gives "".
        int pos = filename.lastIndexOf(".");
        if (pos == -1) {
            return "";
        }
        return filename.substring(pos + 1, filename.length()).toLowerCase(Locale.ROOT);
    }

    private void addBitmapToCache(String key, Bitmap bitmap) {
        // An existing entry for the same path is kept rather than replaced.
        if (getBitmapFromCache(key) == null) {
            thumbnailCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromCache(String key) {
        return thumbnailCache.get(key);
    }

    class ThumbnailTask extends AsyncTask<File, Void, Bitmap> {
        /**
         * A weak reference, so a pending task does not keep the row view alive.
         */
        private final WeakReference<ImageView> imageRef;

        public ThumbnailTask(ImageView imageView) {
            imageRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(File... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showThumbnail(bitmap);
        }

        protected Bitmap loadThumbnail(File... params) {
            Bitmap bitmap = null;
            File localFile = params[0];
            if (localFile != null) {
                try {
                    ContentResolver cr = mContext.getContentResolver();
                    if (Arrays.asList(VIDEO_EXTENSIONS).contains(getExtension(localFile.getName()))) {
                        // Looks up the MediaStore row whose DATA equals the file's absolute path
                        // and uses its _ID for a micro video thumbnail; files MediaStore has not
                        // indexed return no row and leave bitmap null.
                        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{localFile.getAbsolutePath()}, null);
                        if (cursor != null) {
                            try {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, cursor.getInt(0), MediaStore.Video.Thumbnails.MICRO_KIND, null);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    } else if (Arrays.asList(IMAGE_EXTENSIONS).contains(getExtension(localFile.getName()))) {
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{localFile.getAbsolutePath()}, null);
                        if (cursor != null) {
                            try {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, cursor.getInt(0), MediaStore.Images.Thumbnails.MINI_KIND, null);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
            // Only successful thumbnails are cached, so a miss is tried again the next time the
            // row is drawn.
            if (bitmap != null) {
                addBitmapToCache(localFile.getAbsolutePath(), bitmap);
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread; it does nothing if the view has been collected, and a null bitmap
         * shows the generic file icon.
         */
        protected void showThumbnail(Bitmap bitmap) {
            if (imageRef != null) {
                ImageView imageView = imageRef.get();
                if (imageView != null) {
                    if (bitmap == null) {
                        imageView.setImageResource(R.drawable.mx_ic_fp_file);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    public void setCurrentPath(String path) {
        this.currentPath = path;
    }

    public void setSelectedFiles(List<File> selectedFiles) {
        this.selectedFiles = selectedFiles;
        notifyDataSetChanged();
    }
}
