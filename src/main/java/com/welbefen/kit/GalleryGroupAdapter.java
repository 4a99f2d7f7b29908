/*
 * Lists image folders as cells with a thumbnail, a picture count and a folder name. Thumbnails
 * come from the image loader using options without caching, and each delivered bitmap is recorded
 * in loadedBitmaps. recycleBitmaps recycles and then forgets every recorded bitmap. Before a
 * recycled cell is rebound, the bitmap it was showing is removed from the record, so
 * recycleBitmaps will not recycle it.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.GalleryGroupItem;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.assist.FailReason;
import com.mx.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class GalleryGroupAdapter extends BaseAdapter {

    private Context mContext = null;
    private LayoutInflater inflater = null;
    private ImageLoader imageLoader = null;
    /**
     * Held by reference, so changes to the caller's list show up at the next redraw.
     */
    private List<GalleryGroupItem> data = null;
    /**
     * 缓存读取的图片，用于回收
     */
    private List<Bitmap> loadedBitmaps = new ArrayList<Bitmap>();

    public GalleryGroupAdapter(Context ctx, List<GalleryGroupItem> data) {
        this.mContext = ctx;
        this.inflater = LayoutInflater.from(mContext);
        this.imageLoader = ImageLoader.getInstance();
        this.data = data;
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return data.size();
    }

    public GalleryGroupItem getGalleryGroupItem(int positon) {
        return data.get(positon);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mx_sd_card_medial_folder_item, null);
            holder = new ViewHolder();
            holder.thumbView = (ImageView) convertView.findViewById(R.id.folder_thumb);
            holder.countText = (TextView) convertView.findViewById(R.id.media_files_count);
            holder.nameText = (TextView) convertView.findViewById(R.id.folder_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.thumbView.setTag(position);
        GalleryGroupItem item = data.get(position);
        try {
            Drawable oldDrawable = holder.thumbView.getDrawable();
            // Only bitmap drawables can be matched against the record; on first bind the view
            // holds no image, so nothing is removed.
            if (oldDrawable instanceof BitmapDrawable) {
                loadedBitmaps.remove(((BitmapDrawable) oldDrawable).getBitmap());
            }
            // The placeholder stays visible until the load completes, so a recycled cell does not
            // show the previous folder's thumbnail.
            holder.thumbView.setImageResource(R.drawable.mx_image_placeholder);
            imageLoader.displayImage("file://" + item.getGroupThumbnailPath(), holder.thumbView, Constants.EXACT_SCALE_NO_CACHE_OPTIONS, new ImageLoadingListener() {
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
                }
            });
            // The count is turned into a String so that setText takes text rather than treating
            // the int as a resource id.
            holder.countText.setText(String.valueOf(item.getGroupPictureCount()));
            holder.nameText.setText(item.getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return convertView;
    }

    public class ViewHolder {
        ImageView thumbView;
        TextView countText;
        TextView nameText;
    }

    /**
     * Each bitmap not yet recycled is recycled, then the record is cleared, so repeated calls do
     * nothing more.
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
        return getGalleryGroupItem(position);
    }
}
