/*
 * Lets the user pick images from one MediaStore image bucket, whose id must arrive in the
 * launching intent, and returns their paths to the caller. onCreate reads the intent limits, then
 * init wires the grid, buttons and adapter and starts GalleryLoadThread. That thread posts
 * queryGalleryItems to mHandler, which was created on the UI thread, so the query and adapter
 * update run there. In multi-select mode, clicks toggle items and the send button returns all
 * selected paths. In single-select mode, the first click returns one path. Result code 99 tells
 * the caller the user backed out, while RESULT_CANCELED means cancel.
 */
package com.welbefen.kit.internal.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.GalleryAdapter;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.GalleryItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 图库界面
 */
public class GalleryActivity extends BaseActivity {

    private GridView gridView = null;

    private Handler mHandler = null;

    private GalleryAdapter galleryAdapter = null;

    private ImageView selectedCountBg = null;

    private TextView selectedCountText = null;

    private Button sendBtn = null;

    /**
     * Bucket id from SELECTED_GALLERY_ID; a null or empty value makes onCreate finish before init
     * runs.
     */
    private String galleryId = null;

    private ContentResolver contentResolver = null;

    public static final String MULTI_SELECT_KEY = "is_multi_select";

    private boolean isMultiSelect = true;

    private boolean isMaxSizeEnabled = true;

    public static final String THUMBNAIL_PATH_KEY = "THUMBNAIL_PATH";

    public static final String ALL_PATH_KEY = "all_path";

    public static final String CURRENT_ATTACHMENTS_SIZE_KEY = "INTENT_KEY_CURRENT_ATTACHMENTS_SIZE";

    public static final String IMAGE_MAX_SIZE_KEY = "INTENT_KEY_IMAGE_MAX_SIZE";

    public static final String IS_MAX_SIZE_ENABLE_KEY = "IS_MAX_SIZE_ENABLE";

    public static final String IS_ORIGN_IMAGE_ENABLE_KEY = "IS_ORIGN_IMAGE_ENABLE";

    /**
     * Number of attachments the caller already holds, handed to the adapter so it counts against
     * the selection limit.
     */
    private int currentAttachmentsSize;

    /**
     * Selection limit, default 9 when the intent omits it; it only applies while isMaxSizeEnabled
     * is true.
     */
    private int imageMaxSize;

    private CheckBox originalCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mx_sd_card_media_folder_preview);
        handleIntentData();
        // Without a bucket id the MediaStore query has no selection argument, so the screen closes
        // at once and none of the views are wired.
        if (galleryId == null || "".equals(galleryId)) {
            finish();
            return;
        }
        init();
    }

    private void handleIntentData() {
        Intent intent = getIntent();
        galleryId = intent.getStringExtra("SELECTED_GALLERY_ID");
        isMultiSelect = intent.getBooleanExtra(MULTI_SELECT_KEY, true);
        isMaxSizeEnabled = intent.getBooleanExtra(IS_MAX_SIZE_ENABLE_KEY, true);
        currentAttachmentsSize = intent.getIntExtra(CURRENT_ATTACHMENTS_SIZE_KEY, 0);
        imageMaxSize = intent.getIntExtra(IMAGE_MAX_SIZE_KEY, 9);
    }

    private void init() {
        contentResolver = getContentResolver();
        mHandler = new Handler();

        gridView = (GridView) findViewById(R.id.media_in_folder_gv);
        galleryAdapter = new GalleryAdapter(this);
        galleryAdapter.setLimitEnabled(isMaxSizeEnabled);
        galleryAdapter.setMaxSelectCount(imageMaxSize);
        galleryAdapter.setAlreadySelectedCount(currentAttachmentsSize);

        ImageButton leftButton = (ImageButton) findViewById(R.id.title_left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 99 is the code GalleryGroupActivity treats as going back to the folder list; it
                // stays open instead of finishing.
                setResult(99);
                finish();
            }
        });

        Button rightBtn = (Button) findViewById(R.id.title_right_cancel_button);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED makes GalleryGroupActivity finish as well, so cancel closes the
                // whole picker.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        sendBtn = (Button) findViewById(R.id.media_send);
        originalCheckBox = (CheckBox) findViewById(R.id.orign_send);
        originalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateOriginalCheckText();
            }
        });
        sendBtn.setOnClickListener(sendClickListener);


        // Only multi-select mode shows the send button; single-select returns on the first tap, so
        // there is nothing to send.
        if (isMultiSelect) {
            gridView.setOnItemClickListener(multiItemClickListener);
            sendBtn.setVisibility(View.VISIBLE);
        } else {
            gridView.setOnItemClickListener(singleItemClickListener);
            sendBtn.setVisibility(View.GONE);
        }
        selectedCountBg = (ImageView) findViewById(R.id.media_selected_count_bg);
        selectedCountText = (TextView) findViewById(R.id.media_selected_count);
        galleryAdapter.setMultiSelect(isMultiSelect);
        gridView.setAdapter(galleryAdapter);
        // The thread is started last, after the adapter is attached to the grid, because its
        // posted work calls setData on that adapter.
        loadThread = new GalleryLoadThread(this);
        loadThread.start();
    }

    /**
     * When "original" is checked and at least one item is selected, the label gets the formatted
     * byte total appended. With nothing selected it shows the plain label and unchecks the box.
     * This means a check made with an empty selection is undone at once. The method is called from
     * both the checkbox listener and each multi-select click, so the total follows the selection.
     */
    protected void updateOriginalCheckText() {

        boolean isChecked = originalCheckBox.isChecked();
        int selectedCount = galleryAdapter.getSelectedItems().size();
        if (isChecked && selectedCount > 0) {
            String fileSize = FileUtils.formatFileSize(getSelectedTotalLength());
            originalCheckBox.setText(getString(R.string.mx_button_send_original_pic) + "(" + fileSize + ")");
        } else {
            originalCheckBox.setText(getString(R.string.mx_button_send_original_pic));
            if (isChecked && selectedCount <= 0) {
                originalCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Sums the byte sizes of the selected items from the adapter. For example, items of 1048576
     * and 524288 bytes give 1572864, which updateOriginalCheckText passes to
     * FileUtils.formatFileSize.
     */
    private long getSelectedTotalLength() {

        long length = 0;
        List<GalleryItem> selectGalleryItemList = galleryAdapter.getSelectedItems();
        for (GalleryItem galleryItem : selectGalleryItemList) {
            length += galleryItem.getLength();
        }

        return length;
    }

    View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            List<GalleryItem> selectGalleryItems = galleryAdapter.getSelectedItems();
            if (selectGalleryItems.size() == 0) {
                UiHelper.showToast(GalleryActivity.this,
                        GalleryActivity.this.getString(R.string.mx_toast_select_pic_you_want_send),
                        Toast.LENGTH_SHORT);
                return;
            }
            // allPath and thumbnailPath are parallel by index, so the caller can pair entry i of
            // ALL_PATH_KEY with entry i of THUMBNAIL_PATH_KEY.
            String[] allPath = new String[selectGalleryItems.size()];
            String[] thumbnailPath = new String[selectGalleryItems.size()];
            for (int i = 0; i < allPath.length; i++) {
                allPath[i] = selectGalleryItems.get(i).getSdcardPath();
                thumbnailPath[i] = selectGalleryItems.get(i).getSdcardThumbnailPath();
                // An item without a stored thumbnail path uses its full path, so the thumbnail
                // array never carries a null entry.
                if (thumbnailPath[i] == null) {
                    thumbnailPath[i] = allPath[i];
                }
            }
            Intent intent = new Intent();
            intent.putExtra(ALL_PATH_KEY, allPath);
            intent.putExtra(THUMBNAIL_PATH_KEY, thumbnailPath);
            if(originalCheckBox.isChecked()){
                intent.putExtra(IS_ORIGN_IMAGE_ENABLE_KEY, true);
            }else{
                intent.putExtra(IS_ORIGN_IMAGE_ENABLE_KEY, false);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    AdapterView.OnItemClickListener multiItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            // The adapter owns the selection and its limit. The count is read back afterwards, and
            // not tracked here, so a toggle the adapter refuses leaves the badge unchanged.
            galleryAdapter.toggleSelection(v, position);

            int selectedCount = galleryAdapter.getSelectedItems().size();
            // The count badge is shown only while something is selected, and send is enabled only
            // then.
            if (selectedCount > 0) {
                selectedCountBg.setVisibility(View.VISIBLE);
                selectedCountText.setVisibility(View.VISIBLE);
                selectedCountText.setText(String.valueOf(selectedCount));
                sendBtn.setEnabled(true);
            } else {
                selectedCountBg.setVisibility(View.GONE);
                selectedCountText.setVisibility(View.GONE);
                sendBtn.setEnabled(false);
            }
            updateOriginalCheckText();
        }
    };

    AdapterView.OnItemClickListener singleItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Single mode returns just the full path under "single_path", with no thumbnail or
            // original flag.
            GalleryItem galleryItem = galleryAdapter.getGalleryItem(position);
            Intent intent = new Intent().putExtra("single_path", galleryItem.getSdcardPath());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private GalleryLoadThread loadThread;

    static class GalleryLoadThread extends Thread {

        private WeakReference<GalleryActivity> weakReference;

        public GalleryLoadThread(GalleryActivity activity) {
            weakReference = new WeakReference<GalleryActivity>(activity);
        }

        @Override
        public void run() {
            // The thread gets its own looper, which is quit after posting so Looper.loop() returns.
            Looper.prepare();
            // Runs on the UI thread through mHandler, so the query, setData and the empty check
            // are all done there rather than on this thread.
            weakReference.get().mHandler.post(new Runnable() {
                @Override
                public void run() {
                    weakReference.get().galleryAdapter.setData(weakReference.get().queryGalleryItems());
                    weakReference.get().checkIfEmpty();
                }
            });
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    private void checkIfEmpty() {
        if (galleryAdapter.isEmpty()) {
        }
    }

    private ArrayList<GalleryItem> queryGalleryItems() {
        ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
        // Selects rows of the one bucket. galleryId is bound as a ? argument rather than spliced
        // into the SQL text.
        String where = MediaStore.Images.Media.BUCKET_ID + " = ?";
        String[] selectionArgs = {galleryId};
        try {
            String[] projection = new String[]{
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.SIZE};
            // Newest rows come first because _ID descends. DATA gives the file path, and SIZE
            // feeds the "original" total.
            Cursor cursor = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    where,
                    selectionArgs,
                    MediaStore.Images.Media._ID + " DESC");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    GalleryItem galleryItem = new GalleryItem();
                    galleryItem.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                    galleryItem.setSdcardPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    galleryItem.setLength(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
                    // Rows whose SIZE is 0 are dropped, so they never appear in the grid or count
                    // towards the original-size total.
                    if(galleryItem.getLength()!=0){
                        items.add(galleryItem);
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (galleryAdapter != null) {
            galleryAdapter.recycleBitmaps();
        }
        if (mHandler != null) {
            // Removing every pending callback stops a still-queued load Runnable from touching the
            // adapter after the activity is destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back returns 99 like the left title button, so the folder list stays open.
                setResult(99);
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
