/*
 * Shows a swipeable full-screen gallery of images passed in the launching intent, with a page
 * counter, a save-or-delete button and an optional button to fetch the original image. onCreate
 * reads the intent, builds the pager and then calls onPageSelected itself, so the first page's
 * buttons are set up the same way as later ones. The inner adapter builds each page's view: it
 * shows a cached thumbnail first, then loads the normal image, or the original when that is
 * already local or cached, through the shared image loader or the download manager. The save
 * button copies a cached or local image file into the camera folder, and savedList plus the
 * activity-wide loadedImage flag decide whether saving is offered.
 */
package com.welbefen.kit.internal.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.UiHelper;
import com.welbefen.kit.Constants;
import com.welbefen.kit.DownloadCallback;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.FileDownloadTask;
import com.welbefen.kit.ImageViewAttacher2;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.view.ImageViewPager;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.assist.FailReason;
import com.mx.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageDetailsActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Intent extra key for the zero-based index of the page to open first; handleIntentData reads
     * it with a default of -1.
     */
    public static final String IMAGE_POSITION = "image_position";

    /**
     * Intent extra key for the serializable List of ImageUrl entries that backs the pager;
     * getImagesCount and getCurrentImage read that list.
     */
    public static final String IMAGE_URLS = "image_urls";

    private ImageViewPager viewPager = null;

    private PagerAdapter adapter = null;

    private TextView titleTextView;

    private Button saveButton;

    /**
     * Holds the button that loads the original image; onPageSelected shows it only for pages whose
     * original is flagged, has a URL and is not cached yet.
     */
    private LinearLayout load_org_btn_container = null;

    private Button load_org_btn = null;

    /**
     * handleIntentData replaces this with the list from the intent, so the empty initial list only
     * lasts until onCreate reaches that call.
     */
    public List<ImageUrl> imageUrls = new ArrayList<ImageUrl>();

    /**
     * Entries already saved to the album in this session; onPageSelected disables the save button
     * for them, and loading an original removes its entry so it can be saved again.
     */
    private List<ImageUrl> savedList = new ArrayList<ImageUrl>();

    private ImageLoader loader = null;

    /**
     * Set true once any page finishes loading its full image and never set back to false, so it
     * does not track the page being shown; the save fallback for normal images checks it.
     */
    private boolean loadedImage;

    private ProgressBar firstloading = null;

    /**
     * When true the right button deletes instead of saving: it finishes with the current position
     * as IMAGE_REMOVE_POSITION, and the back button reports -1.
     */
    public boolean cancelable = false;

    /**
     * Starting page from the intent; used for setCurrentItem, the first title and the direct
     * onPageSelected call at the end of onCreate.
     */
    public int imagePosition;

    public static String TAG = "ImageDetailsActivity";

    private FileDownloadManager2 dlManager;

    /**
     * Read from the kit configuration in onCreate before onPageSelected runs; when false, every
     * page selection disables and hides the right button, in delete mode too.
     */
    private Boolean isSaveEnable = true;

    /**
     * Order matters here: the intent data must be read before the adapter is attached, and the
     * save button and isSaveEnable must be ready before the closing onPageSelected call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_image_details);
        // Both are shared instances; the pages use the loader for thumbnails, full images and disk
        // cache lookups, and the download manager for remote images whose cache file is missing.
        dlManager = FileDownloadManager2.getInstance(this);
        loader = com.mx.nostra13.universalimageloader.core.ImageLoader.getInstance();
        titleTextView = (TextView) findViewById(R.id.title_name);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);

        // Back button: in delete mode it returns RESULT_OK with -1 as the removal position,
        // otherwise it finishes without setting a result.
        findViewById(R.id.title_left_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 返回状态
                if (cancelable) {
                    Intent intent = new Intent();
                    intent.putExtra("IMAGE_REMOVE_POSITION", -1);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });

        load_org_btn_container = (LinearLayout) findViewById(R.id.load_org_btn_container);
        load_org_btn = (Button) findViewById(R.id.load_org_btn);

        // Must run before the adapter is set, since getCount and the title both read imageUrls and
        // imagePosition.
        handleIntentData();

        viewPager = (ImageViewPager) findViewById(R.id.view_pager);
        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // The listener is attached after setCurrentItem, so selecting the start page does not
        // reach onPageSelected through the pager; the direct call at the end of onCreate covers
        // that.
        viewPager.setCurrentItem(imagePosition);
        viewPager.setOnPageChangeListener(this);
        viewPager.setEnabled(false);

        // Example: opening at index 2 of 5 images shows 3/5.
        titleTextView.setText((imagePosition + 1) + "/" + getImagesCount());

        // The same right button is labeled delete in delete mode; its click handler is bound later
        // in onPageSelected.
        saveButton = (Button) findViewById(R.id.title_right_button);
        if (cancelable) {
            saveButton.setText(R.string.mx_delete);
        } else {
            saveButton.setText(R.string.mx_save);
        }
        saveButton.setVisibility(View.VISIBLE);

        // Must be read before onPageSelected below, which uses it to enable or hide the save
        // button.
        isSaveEnable = MXKit.getInstance().getKitConfiguration().isSaveCameraPictureEnable();

        // Also binds the right button's click listener and the load-original button for the first
        // page; until this call the right button has no listener.
        onPageSelected(imagePosition);

    }

    /**
     * Reads the start index, the image list and the delete-mode flag from the intent and returns
     * the index; a missing position becomes -1.
     */
    protected int handleIntentData() {
        imagePosition = getIntent().getIntExtra(IMAGE_POSITION, -1);
        imageUrls = (List<ImageUrl>) getIntent().getSerializableExtra(IMAGE_URLS);
        cancelable = getIntent().getBooleanExtra("INTENT_KEY_CANCELABLE", false);
        return imagePosition;
    }

    protected PagerAdapter getPagerAdapter() {

        return new ImagePagerAdapter();
    }

    /**
     * Builds one ImageView per page from imageUrls; each view is tagged so the load-original
     * handler in onPageSelected can find its page's view again.
     */
    class ImagePagerAdapter extends PagerAdapter {

        private ImagePagerAdapter() {
        }

        /**
         * Picks the full image source first: the original when isOriginalImageFileExist says it is
         * local or cached, otherwise the normal URL. Returns null without adding a view when the
         * entry is null or that URL is empty. A thumbnail is shown only if it is a local file or
         * already in the disk cache, then the full image is loaded in one of three ways depending
         * on the disk cache.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.i(TAG, "[instantiateItem]position:" + position);
            ImageUrl imageUrl = getCurrentImage(position);
            if (imageUrl == null) {
                return null;
            }

            String thumbnailUrl = imageUrl.getThumbnailUrl();

            String orignalUrl = imageUrl.getOrignalUrl();

            String normalUrl = "";

            // 先判断原图是否存在
            boolean isOrginalImageFileExist = isOriginalImageFileExist(imageUrl);

            if (isOrginalImageFileExist) {
                normalUrl = orignalUrl;
            } else {
                normalUrl = imageUrl.getNormalUrl();
            }

            if (normalUrl == null || "".equals(normalUrl)) {
                return null;
            }

            final ImageView imageView;

            LayoutInflater inflater = LayoutInflater.from(ImageDetailsActivity.this);
            imageView = (ImageView) inflater.inflate(R.layout.mx_zoom_image_layout, null);

            if (thumbnailUrl != null && !"".equals(thumbnailUrl)) {
                if (thumbnailUrl.startsWith("file://")) {
                    Bitmap bmp;
                    try {
                        bmp = loader.loadImageSync(thumbnailUrl);
                        imageView.setImageBitmap(bmp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // thumbnailUrl是相对地址时，需要连接serverhost
                    if (!thumbnailUrl.startsWith("http")) {
                        // Example: a thumbnail path without a scheme becomes server host plus that
                        // path, and the cache lookup below uses that full URL as its key.
                        thumbnailUrl = MXKit.getInstance().getKitConfiguration().getServerHost()
                                + thumbnailUrl;
                    }
                    // 缩略图有缓存时先显示缩略图
                    File thumbFile = loader.getDiskCache().get(thumbnailUrl);
                    if (thumbFile != null && thumbFile.exists()) {
                        Bitmap bmp;
                        try {
                            bmp = loader.loadImageSync("file://" + thumbFile.getAbsolutePath());
                            imageView.setImageBitmap(bmp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            String imageUri;
            // normalUrl是相对地址，需要连接serverhost
            if (normalUrl.startsWith("file://") || normalUrl.startsWith("http")) {
                imageUri = normalUrl;
            } else {
                imageUri = MXKit.getInstance().getKitConfiguration().getServerHost() + normalUrl;
            }

            // load大图逻辑
            File cacheFile = loader.getDiskCache().get(imageUri);

            // With no cache file for this URI, the image loader gets the URI directly and drives
            // the progress bar through its listener.
            if (cacheFile == null) {
                loader.displayImage(imageUri, imageView, Constants.NO_MEMORY_CACHE_OPTIONS,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                                firstloading.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {

                                firstloading.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                    Bitmap loadedImage) {
                                // Records that a full image has loaded, which the save fallback in
                                // onPageSelected needs; the attacher is created only after the
                                // bitmap is on the view.
                                ImageDetailsActivity.this.loadedImage = true;
                                new ImageViewAttacher2(imageView);
                                firstloading.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                firstloading.setVisibility(View.GONE);
                            }
                        });
            } else if (!cacheFile.exists() && !imageUri.startsWith("file://")) {
                // 缓存文件不存在时先下载到缓存目录
                final String path = cacheFile.getAbsolutePath();
                // Splits the cache file path at its last separator, keeping the separator in dir;
                // for example /cache/abc gives dir /cache/ and file name abc, so the download is
                // written to the same path the disk cache returned for this URI.
                final String dir = path.substring(0, path.lastIndexOf(File.separator) + 1);
                final String fileName = path.substring(
                        path.lastIndexOf(File.separator) + 1, path.length());
                final String downloadUri = imageUri;
                // The cache file is missing and the URI is remote, so the file is downloaded into
                // that cache path first and shown only once the download completes.
                dlManager.downloadFromUrl(downloadUri, fileName, dir, new DownloadCallback() {

                    @Override
                    public void onProgress(FileDownloadTask task) {
                        Log.i(TAG, "[updateProcess]:" + task.getPercent());
                    }

                    @Override
                    public void onStart(FileDownloadTask task) {
                        Log.i(TAG, "[preDownload]" + task.getPercent());
                        firstloading.setVisibility(View.VISIBLE);
                        // The task is registered with the manager when it starts and removed in
                        // onComplete, onError and onCancel, so it leaves the manager on each of
                        // these outcomes.
                        dlManager.addTask(task);
                    }

                    @Override
                    public void onComplete(FileDownloadTask task) {
                        Log.i(TAG, "[finishDownload]" + task.getPercent());
                        // Loads the same URI again now that its cache file has been written; the
                        // task is removed right after this call, without waiting for the image to
                        // finish loading.
                        loader.displayImage(downloadUri, imageView,
                                Constants.NO_MEMORY_CACHE_OPTIONS, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                                        firstloading.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                            Bitmap loadedImage) {
                                        ImageDetailsActivity.this.loadedImage = true;
                                        new ImageViewAttacher2(imageView);
                                        firstloading.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        firstloading.setVisibility(View.GONE);
                                    }
                                });
                        dlManager.removeTask(task);
                    }

                    @Override
                    public void onError(FileDownloadTask task, Throwable error) {
                        Log.i(TAG, "[errorDownload]" + task.getPercent());
                        firstloading.setVisibility(View.GONE);
                        dlManager.removeTask(task);
                    }

                    @Override
                    public void onCancel(FileDownloadTask task) {
                        Log.i(TAG, "[cancelDownload]" + task.getPercent());
                        firstloading.setVisibility(View.GONE);
                        dlManager.removeTask(task);
                    }
                });
            } else {
                // Here either the cache file exists or the URI is a local file, so the image
                // loader gets the URI directly.
                loader.displayImage(imageUri, imageView, Constants.NO_MEMORY_CACHE_OPTIONS,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                firstloading.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {
                                firstloading.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                    Bitmap loadedImage) {
                                ImageDetailsActivity.this.loadedImage = true;
                                new ImageViewAttacher2(imageView);
                                firstloading.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                firstloading.setVisibility(View.GONE);
                            }
                        });
            }

            // 给imageView设置tag，用于加载原图时查找对应的imageView
            if (imageUrl.getMessage_id() != -1) {
                // The message id is the tag when it is not -1, otherwise the ImageUrl object
                // itself; the load-original handler derives its lookup key the same way.
                imageView.setTag(imageUrl.getMessage_id());
            } else {
                imageView.setTag(imageUrl);
            }
            container.addView(imageView);

            return imageView;
        }

        @Override
        public int getCount() {
            // Page count follows imageUrls, which handleIntentData replaces before the adapter is
            // attached.
            return getImagesCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so a page object matches
            // only its own view.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added to the container.
            container.removeView((View) object);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.i(TAG, "[onPageScrollStateChanged]arg0:" + state);
    }

    /**
     * Used for the adapter's count and for the title, so both follow the list passed in the
     * intent.
     */
    protected int getImagesCount() {
        return imageUrls.size();
    }

    /**
     * Indexes imageUrls directly, so index must lie between 0 and getImagesCount() minus 1.
     */
    protected ImageUrl getCurrentImage(int index) {
        return imageUrls.get(index);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.i(TAG, "[onPageScrolled]");
    }

    /**
     * Runs on every page change and once from onCreate. It recomputes whether the right button is
     * enabled, replaces its click listener, updates the title, and shows the load-original button
     * only when that page's original can still be fetched.
     */
    @Override
    public void onPageSelected(final int currentPage) {
        Log.i(TAG, "[onPageSelected]currentPage:" + currentPage);

        final ImageUrl imageUrl = getCurrentImage(currentPage);

        if (isSaveEnable) {
            // A page saved earlier in this session keeps its save button disabled until its
            // original is loaded.
            if (savedList.contains(imageUrl)) {
                saveButton.setEnabled(false);
            } else {
                saveButton.setEnabled(true);
            }
        } else {
            saveButton.setEnabled(false);
            saveButton.setVisibility(View.GONE);
        }
        // The listener is replaced on each selection so the click acts on this page's index and
        // entry; in delete mode it returns that index as IMAGE_REMOVE_POSITION and finishes.
        saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cancelable) {
                    // 返回状态，并且带position
                    Intent intent = new Intent();
                    intent.putExtra("IMAGE_REMOVE_POSITION", currentPage);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // Saving tries the original first; when the original is not flagged, has no
                    // URL or cannot be copied, it falls back to the normal image, which also needs
                    // some full image to have finished loading.
                    if (imageUrl.isOriginal_image()
                            && !TextUtils.isEmpty(imageUrl.getOrignalUrl())
                            && storeImage(imageUrl.getOrignalUrl())) {
                        saveButton.setEnabled(false);
                        savedList.add(imageUrl);
                    } else {
                        // 检查是否已经load图片
                        if (loadedImage && storeImage(imageUrl.getNormalUrl())) {
                            saveButton.setEnabled(false);
                            savedList.add(imageUrl);
                        } else {
                            // Reached when neither copy succeeded, including when no page has
                            // loaded its full image yet.
                            UiHelper.showToast(
                                    ImageDetailsActivity.this,
                                    getString(R.string.mx_toast_img_download_not_complete_try_later),
                                    Toast.LENGTH_SHORT);
                        }
                    }
                }
            }

        });
        // Example: moving to index 0 of 4 shows 1/4.
        titleTextView.setText((currentPage + 1) + "/" + getImagesCount());

        final String orignalUrl = imageUrl.getOrignalUrl();

        boolean isOriginalImageFileExist = isOriginalImageFileExist(imageUrl);

        // Shown only when the original is flagged, has a URL and is neither a local file nor in
        // the disk cache; in every other case the container is hidden.
        if (!isOriginalImageFileExist && imageUrl.isOriginal_image()
                && !TextUtils.isEmpty(orignalUrl)) {
            load_org_btn_container.setVisibility(View.VISIBLE);
            load_org_btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The container is hidden as soon as the load starts; it shows again only when
                    // this page is selected again and its original is still not cached.
                    load_org_btn_container.setVisibility(View.GONE);
                    final ImageView imageView;

                    // 根据imageUrl的id获取对应的imageview
                    if (imageUrl.getMessage_id() != -1) {
                        // Finds the page's view by the tag set in instantiateItem, using the same
                        // key choice: the message id unless it is -1, else the ImageUrl itself.
                        imageView = (ImageView)viewPager.findViewWithTag(imageUrl.getMessage_id());
                    } else {
                        imageView = (ImageView)viewPager.findViewWithTag(imageUrl);
                    }
                    final String loadedOrignalUrl = imageUrl.getOrignalUrl();
                    String imageUri = loadedOrignalUrl;
                    if (imageUri == null || "".equals(imageUri)) {
                        return;
                    }

                    // 如果不包含协议和主机名，补全
                    if (!imageUri.startsWith("file://") && !imageUri.startsWith("http")) {
                        imageUri = MXKit.getInstance().getKitConfiguration().getServerHost()
                                + imageUri;
                    }
                    loader.displayImage(imageUri, imageView, Constants.NO_MEMORY_CACHE_OPTIONS,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    firstloading.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                                    firstloading.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {
                                    firstloading.setVisibility(View.GONE);
                                    new ImageViewAttacher2(imageView);
                                    // Re-enables saving if the configuration allows it and drops
                                    // the entry from savedList, since the original just loaded has
                                    // not been saved yet; the entry's listener, if any, gets the
                                    // original URL as stored, not the host-prefixed one.
                                    saveButton.setEnabled(isSaveEnable);
                                    savedList.remove(imageUrl);
                                    // 通知监听者原图已加载
                                    ImageUrl.ImageUrlLoadedListener l = imageUrl.getListener();
                                    if (l != null){
                                        l.onOrgnalUrlLoaded(loadedOrignalUrl);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    firstloading.setVisibility(View.GONE);
                                }
                            });
                }
            });
        } else {
            load_org_btn_container.setVisibility(View.GONE);
        }
    }

    private boolean storeImage(String imageUri) {
        // 如果不包含协议和主机名，补全
        if (!imageUri.startsWith("file://") && !imageUri.startsWith("http")) {
            imageUri = MXKit.getInstance().getKitConfiguration().getServerHost() + imageUri;
        }
        File f = loader.getDiskCache().get(imageUri);
        // 以当前时间生成文件名
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Names the copy IMG_ followed by the local date and time to the second, with a .jpg
        // suffix whatever the source format.
        String fileName = "IMG_" + s.format(new Date()) + ".jpg";
        File outputFile = null;
        String resourceFile = null;
        try {
            if (imageUri.startsWith("file://")) {
                resourceFile = imageUri.replaceFirst("file://", "");
            }
            if (resourceFile == null && f != null && f.exists()) {
                resourceFile = f.getAbsolutePath();
            }
            if (resourceFile == null) {
                return false;
            }
            File file = new File(resourceFile);
            if (file.exists() && file.length() > 0) {
                outputFile = new File(MXKit.getInstance().getKitConfiguration().getCameraroot(),
                        fileName);
                UiHelper.copyFile(file, outputFile);
                // 更新相册
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The scan request for the new file lets the system media index pick it up so it
                // appears in the album.
                Uri uri = Uri.fromFile(outputFile);
                intent.setData(uri);
                sendBroadcast(intent);
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("imagekit", e.getMessage(), e);
            UiHelper.showToast(ImageDetailsActivity.this,
                    getString(R.string.mx_toast_pic_save_fail), Toast.LENGTH_SHORT);
            return false;
        }

        UiHelper.showToast(ImageDetailsActivity.this,
                getString(R.string.mx_toast_pic_have_save_to_album), Toast.LENGTH_SHORT);
        return true;
    }

    // 判断原图是否已经下载成功了
    public boolean isOriginalImageFileExist(ImageUrl imageUrl) {
        String orignalUrl = imageUrl.getOrignalUrl();
        // 如果是本地文件路径直接返回true
        if (!TextUtils.isEmpty(orignalUrl) && orignalUrl.startsWith("file://")) {
            return true;
        }
        String imageUri = null;

        if (!TextUtils.isEmpty(orignalUrl)) {
            if (orignalUrl.startsWith("http")) {
                imageUri = orignalUrl;
            } else {
                imageUri = MXKit.getInstance().getKitConfiguration().getServerHost() + orignalUrl;
            }
        }
        return imageUrl.isOriginal_image() && !TextUtils.isEmpty(imageUri)
                && loader.getDiskCache().get(imageUri) != null
                && loader.getDiskCache().get(imageUri).exists();

    }
}
