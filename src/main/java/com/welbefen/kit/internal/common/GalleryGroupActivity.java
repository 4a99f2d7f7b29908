/*
 * Lists MediaStore image buckets as folders and opens GalleryActivity for the one tapped.
 * GroupLoadThread posts queryGroups to mHandler on the UI thread. That method groups image rows by
 * bucket id into groupItemsById and groupCounts, filters and sorts them, and the result replaces
 * data, which the adapter shares. The limits from this activity's intent are forwarded to
 * GalleryActivity with request code 3. onActivityResult then decides from the result code whether
 * to stay, close, or pass the picked paths back to its own caller.
 */
package com.welbefen.kit.internal.common;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.GalleryGroupAdapter;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.GalleryGroupItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片文件夹界面
 */
public class GalleryGroupActivity extends BaseActivity {

    private GridView gridView;

    private GalleryGroupAdapter groupAdapter;

    private Handler mHandler = null;

    /**
     * The same list instance is handed to GalleryGroupAdapter, so it is changed in place and
     * followed by notifyDataSetChanged instead of being replaced.
     */
    private List<GalleryGroupItem> data = new ArrayList<GalleryGroupItem>();

    /**
     * Maps each bucket id to the first row seen for it. Because rows come newest first, that row
     * holds the bucket's latest image.
     */
    private Map<String, GalleryGroupItem> groupItemsById = new HashMap<String, GalleryGroupItem>();

    /**
     * Number of non-empty image files per bucket id, kept apart from the items and copied into
     * them only after the scan.
     */
    private Map<String, Integer> groupCounts = new HashMap<String, Integer>();

    private ContentResolver contentResolver = null;

    public static final int GALLERY_REQUEST_CODE = 21;

    public static final String MULTI_SELECT_KEY = "is_multi_select";

    private int currentAttachmentsSize;

    private boolean isMaxSizeEnabled;

    private int imageMaxSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mx_sd_card_media_folder);
        currentAttachmentsSize = getIntent().getIntExtra(GalleryActivity.CURRENT_ATTACHMENTS_SIZE_KEY, 0);
        isMaxSizeEnabled = getIntent().getBooleanExtra(GalleryActivity.IS_MAX_SIZE_ENABLE_KEY, true);
        imageMaxSize = getIntent().getIntExtra(GalleryActivity.IMAGE_MAX_SIZE_KEY, 9);
        init();
    }

    private void init() {
        contentResolver = getContentResolver();

        View backButton = findViewById(R.id.title_left_button);
        backButton.setVisibility(View.GONE);

        TextView titleView= (TextView) findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.mx_gallery_title);

        Button finishButton = (Button) findViewById(R.id.title_right_cancel_button);
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        gridView = (GridView) findViewById(R.id.media_gv);
        groupAdapter = new GalleryGroupAdapter(this, data);
        gridView.setAdapter(groupAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes data directly, which is valid because the adapter displays that
                // same list.
                GalleryGroupItem groupItem = data.get(position);
                Intent galleryIntent = new Intent(GalleryGroupActivity.this, GalleryActivity.class);
                galleryIntent.putExtra("SELECTED_GALLERY_ID", groupItem.getGroupID());
                // MULTI_SELECT_KEY is passed through from this activity's own intent, so the
                // caller's choice reaches GalleryActivity.
                galleryIntent.putExtra(MULTI_SELECT_KEY, getIntent().getBooleanExtra(MULTI_SELECT_KEY, true));
                galleryIntent.putExtra(GalleryActivity.CURRENT_ATTACHMENTS_SIZE_KEY, currentAttachmentsSize);
                galleryIntent.putExtra(GalleryActivity.IS_MAX_SIZE_ENABLE_KEY, isMaxSizeEnabled);
                galleryIntent.putExtra(GalleryActivity.IMAGE_MAX_SIZE_KEY, imageMaxSize);
                // Request code 3 is what onActivityResult checks before passing the picked paths
                // on.
                startActivityForResult(galleryIntent, 3);
            }
        });

        mHandler = new Handler();
        loadThread = new GroupLoadThread(this);
        loadThread.start();

    }

    private GroupLoadThread loadThread;

    static class GroupLoadThread extends Thread {

        private WeakReference<GalleryGroupActivity> weakReference;

        public GroupLoadThread(GalleryGroupActivity activity) {
            weakReference = new WeakReference<GalleryGroupActivity>(activity);
        }

        @Override
        public void run() {
            Looper.prepare();
            // The looper is captured here so the posted Runnable, running on the UI thread, can
            // quit it. This lets Looper.loop below return once the work has run.
            final Looper looper = Looper.myLooper();
            weakReference.get().mHandler.post(new Runnable() {
                @Override
                public void run() {
                    looper.quit();
                    weakReference.get().data.clear();
                    weakReference.get().data.addAll(weakReference.get().queryGroups());
                    weakReference.get().groupAdapter.notifyDataSetChanged();
                    weakReference.get().checkIfEmpty();
                }
            });
            Looper.loop();
        }
    }

    private void checkIfEmpty() {
        if (data.isEmpty()) {
        }
    }

    private List<GalleryGroupItem> queryGroups() {

        String[] columns = new String[]{MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA};
        // An empty selection places no condition, so every external image row is read.
        String condition = "";
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, condition, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String groupID = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
                // File.length is 0 for a missing or empty file, so such rows are neither counted
                // nor able to create a bucket.
                if (file.length() == 0) {
                    continue;
                }
                GalleryGroupItem groupItem;
                // A later row in a known bucket only raises its count. For example, rows of one
                // bucket with DATE_ADDED 300, 200 and 100 create the item from the 300 row, and
                // the count ends at 3.
                if (groupItemsById.containsKey(groupID)) {
                    int count = groupCounts.get(groupID);
                    count++;
                    groupCounts.put(groupID, count);
                } else {
                    groupItem = new GalleryGroupItem();
                    groupItem.setGroupID(groupID);
                    groupItem.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)));
                    groupItem.setLatestDateAdded(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));
                    groupItem.setGroupThumbnailPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
                    groupItemsById.put(groupID, groupItem);
                    groupCounts.put(groupID, 1);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        List<GalleryGroupItem> groups = new ArrayList<GalleryGroupItem>();
        for (Map.Entry<String, GalleryGroupItem> entry : groupItemsById.entrySet()) {
            GalleryGroupItem groupItem = entry.getValue();
            // Buckets with no display name, or named with the "drawable-" prefix, stay in the maps
            // but are left out of the returned list.
            if (groupItem.getName() == null || "".equals(groupItem.getName())) {
                continue;
            }
            if (groupItem.getName().startsWith("drawable-")) {
                continue;
            }
            groupItem.setGroupPictureCount(groupCounts.get(groupItem.getGroupID()));
            groups.add(groupItem);
        }

        Collections.sort(groups, new Comparator<GalleryGroupItem>() {

            @Override
            public int compare(GalleryGroupItem groupItem1, GalleryGroupItem groupItem2) {
                return compareByLatestDateAdded(groupItem1, groupItem2);
            }

            private int compareByLatestDateAdded(GalleryGroupItem groupItem1, GalleryGroupItem groupItem2) {
                // Subtracting first from second gives newest-first order. For example, comparing
                // 300 with 100 returns -200, so the 300 folder sorts ahead.
                return groupItem2.getLatestDateAdded() - groupItem1.getLatestDateAdded();
            }
        });
        return groups;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 99 means the user went back from GalleryActivity, so the folder list stays open.
        if (resultCode == 99) {
            return;
        }

        // A cancel in GalleryActivity closes this screen too, without setting a result here.
        if (resultCode == RESULT_CANCELED) {
            finish();
            return;
        }

        // The picked-image intent from GalleryActivity is returned unchanged to this activity's
        // caller.
        if (resultCode == RESULT_OK && requestCode == 3) {
            setResult(RESULT_OK, data);
            finish();
            return;
        }

        if (resultCode == RESULT_OK && requestCode == GALLERY_REQUEST_CODE) {
            setResult(RESULT_OK, data);
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (groupAdapter != null) {
            groupAdapter.recycleBitmaps();
        }
        if (mHandler != null) {
            mHandler = null;
        }
    }
}
