/*
 * Shows device images in a grid with optional checkboxes, and tracks a selection against a limit
 * that also counts selections made elsewhere. Each cell first looks up a MediaStore thumbnail path
 * for its image id. If a path exists, the image loader shows it, and on failure a retry after 200
 * ms fetches a micro thumbnail in ThumbnailLoadTask. With no path, the full file is loaded, or a
 * compressed bitmap is decoded when a compress ratio is configured. Every bitmap shown is added to
 * loadedBitmaps, which recycleBitmaps recycles and clears. The position stored as the thumbnail
 * view's tag lets delayed results detect that a cell has been recycled.
 */
package com.welbefen.kit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.welbefen.kit.internal.common.bean.GalleryItem;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.assist.FailReason;
import com.mx.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {
    /**
     * 缓存读取的图片，用于回收
     */
    private List<Bitmap> loadedBitmaps = new ArrayList<Bitmap>();

    /**
     * 数据集合
     */
    private List<GalleryItem> data = new ArrayList<GalleryItem>();

    public GalleryItem getGalleryItem(int position) {
        return data.get(position);
    }

    private Context mContext = null;
    private LayoutInflater inflater = null;
    /**
     * Only read when a cell is inflated, so it must be set before the first cells are created to
     * affect all of them.
     */
    private boolean multiSelectMode = false;
    private List<GalleryItem> selectedItems = new ArrayList<GalleryItem>();
    private int maxSelectCount = 0;
    /**
     * Selections made before this screen count toward maxSelectCount as well.
     */
    private int alreadySelectedCount = 0;
    private boolean limitEnabled = true;

    public GalleryAdapter(Context ctx) {
        this.mContext = ctx;
        this.inflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return data.size();
    }


    public long getItemId(int position) {
        return position;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelectMode = multiSelect;
    }

    public void selectAll(boolean isSelectAllChecked) {
        // Select-all adds every item and does not check the selection limit.
        selectedItems.clear();
        if (isSelectAllChecked)
            selectedItems.addAll(data);
        this.notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        // Compares sizes only, so an empty gallery with nothing selected reports true.
        if (data.size() == selectedItems.size())
            return true;
        return false;
    }

    public boolean hasSelection() {
        return selectedItems.size() > 0;
    }

    public List<GalleryItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * The selection is kept when the data is replaced.
     */
    public void setData(List<GalleryItem> galleryItems) {
        this.data.clear();
        this.data.addAll(galleryItems);
        this.notifyDataSetChanged();
    }

    /**
     * convertView must be a cell created by this adapter, because its tag is read as a ViewHolder.
     */
    public void toggleSelection(View convertView, int position) {
        GalleryItem galleryItem = data.get(position);
        if (selectedItems.contains(galleryItem))
            selectedItems.remove(galleryItem);
        else {
            // For example, with max 9, 3 already selected and 6 selected here, 6 + 3 >= 9 refuses
            // the add, and the toast is given 9 - 3 = 6. Removing an item is never limited.
            if (limitEnabled && selectedItems.size() + alreadySelectedCount >= maxSelectCount) {
                UiHelper.showToast(mContext, String.format(mContext.getString(R.string.mx_work_circle_image_max_alert), maxSelectCount - alreadySelectedCount), Toast.LENGTH_SHORT);
            } else {
                selectedItems.add(galleryItem);
            }
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // The checkbox is set from the selection itself, so a refused add leaves it unchecked.
        holder.checkBox.setChecked(selectedItems.contains(galleryItem));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mx_sd_card_media_folder_preview_item, null);
            holder = new ViewHolder();
            holder.thumbView = (ImageView) convertView.findViewById(R.id.media_thumb);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.media_cbx);

            if (multiSelectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else
                holder.checkBox.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Stored as a boxed Integer; the delayed retry and ThumbnailLoadTask compare it to tell
        // whether the view now shows another position.
        holder.thumbView.setTag(position);
        try {
            //Set some default image resource id
            holder.thumbView.setImageResource(R.drawable.mx_image_placeholder);

            //Using universal-image-loader to load image
            final GalleryItem galleryItem = data.get(position);
            final int itemPosition = position;

            try {
                // A non-numeric id throws here, and the catch below leaves the placeholder in
                // place.
                final long itemId = Long.parseLong(galleryItem.getId());

                String sdCardPath = galleryItem.getSdcardPath();

                String[] columns = {MediaStore.Images.Thumbnails.DATA};
                String clause = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";
                Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns, clause, new String[]{galleryItem.getId()}, null);
                String thumbPath = null;
                // Only the first thumbnail row is used; with no rows, thumbPath stays null and the
                // full-file branch runs.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    thumbPath = cursor.getString(cursor.getColumnIndex(columns[0]));
                }
                if(cursor != null)
                	cursor.close();
                if (!TextUtils.isEmpty(thumbPath)) {
                    ImageLoader.getInstance().displayImage("file://" + thumbPath, holder.thumbView, Constants.EXACT_SCALE_IMAGE_OPTIONS, new ImageLoadingListener() {
                        // Each listener has its own flag, so a cancelled load does not start a
                        // retry after a later failure.
                        boolean cancelled = false;

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, final View view, FailReason failReason) {
                            if(cancelled)
                                return;

                            // The 200 ms delay and the tag check make sure the fallback runs only
                            // if the view still belongs to this position.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!Integer.valueOf(itemPosition).equals(view.getTag()))
                                        return;
                                    new ThumbnailLoadTask(itemId, (ImageView)view).execute();
                                }
                            }, 200);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            loadedBitmaps.add(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            cancelled = true;
                        }
                    });
                } else {
                    // A ratio of 0 loads the whole file through the image loader. Any other ratio
                    // decodes a compressed bitmap right away on the thread running getView.
                    float imageRatio = MXKit.getInstance().getKitConfiguration().getGalleryImageCompress();
                    if(imageRatio == 0f) {
                        ImageLoader.getInstance().displayImage("file://" + sdCardPath, holder.thumbView, Constants.EXACT_SCALE_IMAGE_OPTIONS, new ImageLoadingListener() {
                            boolean cancelled = false;

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                loadedBitmaps.add(loadedImage);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                cancelled = true;
                            }
                        });
                    } else {
                        Bitmap compressImage = AvatarLoader.getCompressedBitmap(sdCardPath, imageRatio);
                        holder.thumbView.setImageBitmap(compressImage);
                        loadedBitmaps.add(compressImage);
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            if (multiSelectMode) {
                // Checkbox state is only refreshed in multi-select mode, matching the visibility
                // chosen at inflation.
                holder.checkBox.setChecked(selectedItems.contains(data.get(position)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    public void setMaxSelectCount(int maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
    }

    public void setAlreadySelectedCount(int alreadySelectedCount) {
        this.alreadySelectedCount = alreadySelectedCount;
    }

    public void setLimitEnabled(boolean limitEnabled) {
        this.limitEnabled = limitEnabled;
    }

    /**
     * After the loop the list is cleared, so a second call finds nothing left to recycle.
     */
    public void recycleBitmaps() {
        if (loadedBitmaps.size() > 0) {
            for (int i = 0; i < loadedBitmaps.size(); i++) {
                Bitmap bitmap = loadedBitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        loadedBitmaps.clear();
    }

    @Override
    public Object getItem(int position) {
        return this.getGalleryItem(position);
    }

    public class ViewHolder {
        ImageView thumbView;
        CheckBox checkBox;
    }

    class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private long thumbnailId;
        private ImageView imageView;
        /**
         * Captured at construction so that showThumbnail can reject a result if the view has since
         * been rebound.
         */
        private Object viewTag;

        public ThumbnailLoadTask(long thumbId, ImageView imageView) {
            this.thumbnailId = thumbId;
            this.imageView = imageView;
            this.viewTag = imageView.getTag();
        }

        protected Bitmap loadThumbnail(Void... params) {

            // The visibility check before and after the MediaStore call skips work and results for
            // views that are no longer on screen.
            if (!imageView.isShown())
                return null;

            // Asks MediaStore for the micro-size thumbnail of the image id, with no decode
            // options.
            Bitmap thumbnailBitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), thumbnailId, MediaStore.Images.Thumbnails.MICRO_KIND, null);

            if (!imageView.isShown())
                return null;

            return thumbnailBitmap;
        }

        protected void showThumbnail(Bitmap bitmap) {

            if (bitmap == null)
                return;

            super.onPostExecute(bitmap);
            // The bitmap is only shown and tracked if the view is visible and still carries the
            // tag it had when the task was created.
            if (imageView.isShown() && viewTag != null && viewTag.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
                loadedBitmaps.add(bitmap);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showThumbnail(result);
        }
    }
}
