/*
 * Lists server files with their local download status, paged and filtered the same way as the file
 * picker, and uploads a file the user picks. onCreate loads page 1 and builds the filter popup,
 * whose entries set queryType and, for groups, groupId and selectedGroup before refreshing.
 * onRefresh replaces the shared files list, onLoadMore appends to it, and each fetched file gets
 * its status from FileDownloadManager2 before the adapter is notified. The upload button opens
 * UploadTypeDialog, and onActivityResult turns the returned result into a local path, uploads it
 * and refreshes the list. The MessageActionListener methods have empty bodies.
 */
package com.welbefen.kit.internal.common;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.MessageActionListener;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.NetFileComplexAdapter;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.UploadTypeDialog;
import com.welbefen.kit.CenterPopup;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.FileApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.PopCenterEntity;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.pop.VioletPopupLayoutGravity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnlineFileActivity extends BaseActivity implements MessageActionListener, XListView.XListViewListener {
    /**
     * Filter for every request; the title shows its description once a refresh succeeds.
     */
    private FileQueryType queryType = FileQueryType.FILE_FOLLOW_BY_ME;
    private TextView titleName;
    private LinearLayout middle_title;
    private ImageButton title_left_button;
    private Button rightButton;
    private CenterPopup centerPopup;
    private XListView xlist;
    private ProgressBar firstloading;
    private ImageView nodata;
    private FileApi fileService = new FileApi();
    /**
     * Backing list shared with fileAdapter; it is changed in place and then the adapter is
     * notified.
     */
    private ArrayList<FilePO> files = new ArrayList<FilePO>();
    private NetFileComplexAdapter fileAdapter;
    /**
     * 1-based number of the last page requested; reset by onRefresh, raised by onLoadMore and
     * lowered again when a current load-more fails.
     */
    private int currentPage = 1;
    /**
     * Stays -1 until a group entry is picked and is sent with every request afterwards.
     */
    private int groupId = -1;
    /**
     * Group last picked in the popup; its name becomes the title after a successful group refresh.
     */
    private GroupPO selectedGroup;
    /**
     * Kept as a field because onActivityResult reads its targetFile for a camera result.
     */
    private UploadTypeDialog uploadDialog;
    /**
     * Bumped by each onRefresh so that load-more responses started before it are ignored.
     */
    private int loadGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_online_file);
        middle_title = (LinearLayout) findViewById(R.id.middle_title);
        titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(R.string.mx_onlinefile);
        title_left_button = (ImageButton) findViewById(R.id.title_left_button);
        title_left_button.setVisibility(View.VISIBLE);
        rightButton = (Button) findViewById(R.id.title_right_button);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_upload);

        title_left_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Handle the back button
                finish();

            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Let the user choose how to pick the file to upload
                uploadDialog = new UploadTypeDialog(OnlineFileActivity.this, R.style.mx_common_dialog);
                uploadDialog.show();

            }
        });

        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        nodata = (ImageView) findViewById(R.id.nodata);

        xlist = (XListView) findViewById(R.id.xlist);

        xlist.setPullLoadEnable(false);
        fileAdapter = new NetFileComplexAdapter(this, files);
        xlist.setAdapter(fileAdapter);
        xlist.setXListViewListener(this);
        xlist.setPullLoadEnable(false);

        titleName.setText(queryType.getDesc(this));

        // The first load starts before the popup exists; its callbacks touch only the list, title
        // and spinner.
        onRefresh();

        // 初始化下拉选项
        centerPopup = new CenterPopup(LayoutInflater.from(this).inflate(R.layout.mx_pop_center, null), UiHelper.getDimensionPixels(this, R.dimen.mx_center_pop_width),
                UiHelper.getDimensionPixels(this, R.dimen.mx_center_pop_height), true);
        centerPopup.setContext(this);
        middle_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!centerPopup.isShowing()) {
                    // Opens the filter popup centred over the title area, only if it is not
                    // already showing.
                    centerPopup.showAt(view, VioletPopupLayoutGravity.CENTER);
                }
            }
        });

        setupPopMenu();

    }

    /**
     * Fills the popup with one entry per joined group, resolved through the cached group map, plus
     * the fixed filter entries. No title is set here; onRefresh sets it when its request succeeds,
     * so the title changes together with the list.
     */
    public void setupPopMenu() {
        ArrayList<PopCenterEntity> fileEntries = UiHelper.getFileFilterEntries(this);
        ArrayList<PopCenterEntity> networkItems = new ArrayList<PopCenterEntity>();
        List<String> groupIds = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getJoined_groups();
        final HashMap<String, GroupPO> groupHm = CacheManager.getInstance().getGroups();

        for (String gid : groupIds) {
            PopCenterEntity entity = new PopCenterEntity();
            final GroupPO group = groupHm.get(gid);
            entity.setName(group.getName());
            entity.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupId = group.getId();
                    queryType = FileQueryType.FILE_GROUP;
                    selectedGroup = group;
                    centerPopup.dismiss();
                    firstloading.setVisibility(View.VISIBLE);
                    onRefresh();
                }
            });
            networkItems.add(entity);
        }

        for (PopCenterEntity item : fileEntries) {
            final String itemName = item.getName();
            item.setClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Entries are matched by their shown text; a name that matches neither
                    // description keeps the current queryType and still refreshes.
                    if (itemName.equals(FileQueryType.FILE_FOLLOW_BY_ME.getDesc(OnlineFileActivity.this))) {
                        queryType = FileQueryType.FILE_FOLLOW_BY_ME;

                    } else if (itemName.equals(FileQueryType.FILE_UPLOAD_BY_ME.getDesc(OnlineFileActivity.this))) {
                        queryType = FileQueryType.FILE_UPLOAD_BY_ME;

                    }
                    centerPopup.dismiss();
                    firstloading.setVisibility(View.VISIBLE);
                    onRefresh();

                }
            });
        }

        centerPopup.addFixItems(fileEntries);
        centerPopup.addGroupItems(networkItems);
    }

    /**
     * Message events do not affect this screen, so every listener method is left empty.
     */
    @Override
    public void messageDataChange(Object data) {

    }

    @Override
    public void messageRemoved(MessagePO messagePO) {
    }

    @Override
    public void messageReplyRemoved(MessagePO replyMessagePO, MessagePO targetMessagePO) {

    }

    @Override
    public void messageShare(MessagePO messagePO) {

    }

    @Override
    public void messageMoreOption(final MessagePO data) {

    }

    @Override
    public void onMessageAttachClick(WBNormalMessageAttachmentPO normalAtta) {
    }

    @Override
    public void onScrollTo(MessagePO message) {
    }

    /**
     * Common ending of a successful load: stops both indicators, stamps the refresh time and shows
     * the list or the empty-state image, enabling pull-to-load only when files is non-empty.
     */
    private void onLoad() {
        firstloading.setVisibility(View.GONE);
        xlist.stopRefresh();
        xlist.stopLoadMore();
        String date = UiHelper.formatCurrentDate(getString(R.string.mx_refresh_format_m_d));
        xlist.setRefreshTime(date);
        if (files.size() > 0) {
            xlist.setPullLoadEnable(true);
            nodata.setVisibility(View.GONE);
        } else {
            xlist.setPullLoadEnable(false);
            nodata.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onRefresh() {

        currentPage = 1;
        // Bumping loadGeneration makes any load-more still in flight drop its page instead of
        // appending it to the new list.
        loadGeneration++;

        fileService.getFileList(queryType, groupId, -1, -1, currentPage, new ToastCallBack(this) {
            @Override
            public void success(Object data) {
                super.success(data);

                ArrayList<FilePO> fileList = (ArrayList<FilePO>) data;
                // Each file gets its local download status before the adapter sees it.
                for (FilePO file : fileList) {
                    file.setStatus(FileDownloadManager2.getInstance(mContext).getFileStatus(file));
                }
                // Group queries take the picked group's name as the title; other queries use the
                // filter description.
                if (queryType != FileQueryType.FILE_GROUP) {
                    titleName.setText(queryType.getDesc(OnlineFileActivity.this));
                } else {
                    titleName.setText(selectedGroup.getName());
                }

                // Cleared and refilled in place so the adapter keeps the same list reference.
                files.clear();
                files.addAll(fileList);
                fileAdapter.notifyDataSetChanged();
                onLoad();
            }

            public void failure(MXError error) {
                super.failure(error);
                firstloading.setVisibility(View.GONE);
                xlist.stopRefresh();
            }

        });
    }

    @Override
    public void onLoadMore() {

        currentPage++;
        // Captured so the reply can tell whether an onRefresh ran after it was sent.
        final int generation = loadGeneration;
        fileService.getFileList(queryType, groupId, -1, -1, currentPage, new ToastCallBack(this) {
            @Override
            public void success(Object data) {
                if (generation != loadGeneration) {
                    return;
                }

                ArrayList<FilePO> fileList = (ArrayList<FilePO>) data;

                // An empty or null page ends paging and turns pull-to-load off. currentPage keeps
                // its increment.
                if (fileList == null || fileList.isEmpty()) {
                    firstloading.setVisibility(View.GONE);
                    xlist.stopRefresh();
                    xlist.stopLoadMore();
                    xlist.setPullLoadEnable(false);
                    return;
                }
                // Status is filled in for the new page only; rows already shown keep theirs.
                for (FilePO file : fileList) {
                    file.setStatus(FileDownloadManager2.getInstance(mContext).getFileStatus(file));
                }
                int start = files.size();
                // Inserting at files.size() appends the page to the end.
                files.addAll(start, fileList);
                fileAdapter.notifyDataSetChanged();
                onLoad();
            }

            public void failure(MXError error) {
                super.failure(error);
                // super.failure still reports the error for a stale request, but paging state is
                // left alone.
                if (generation != loadGeneration) {
                    return;
                }
                // Undoes the increment so the next pull asks for the same page again.
                currentPage--;
                xlist.stopLoadMore();
            }
        });
    }

    /**
     * Turns the result of the camera or picker started from UploadTypeDialog into a local file
     * path, uploads that file and reloads page 1. Unknown request codes, a null path or a
     * cancelled result end without uploading.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker leaves nothing to upload.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Stays null when no path can be resolved, which skips the upload.
        String localPath = null;

        switch (requestCode) {
            case 2:
                // Photo taken with the camera
                localPath = uploadDialog.targetFile.getAbsolutePath();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // These request codes expect a content Uri in the result Intent; no Intent returns
                // at once, and no Uri falls through to the null-path check.
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                if (uri == null) {
                    break;
                }

                // The path is read from the DATA column of the first row, the only column
                // requested in the projection.
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                cursor.moveToFirst();
                if (cursor.getString(0) != null) {
                    localPath = cursor.getString(0);
                }
                // The cursor is closed once its one value has been read.
                cursor.close();
                break;
        }

        if (localPath == null) {
            return;
        }
        // The upload callback reloads the list on success and shows its own toast on failure.
        fileService.uploadFile(localPath, new ToastCallBack(this, true, getString(R.string.mx_warning_dialog_title), getString(R.string.mx_toast_uploading)) {

            @Override
            public void success(Object data) {
                // Shows the spinner and reloads page 1 of the current filter so the list reflects
                // the finished upload.
                firstloading.setVisibility(View.VISIBLE);
                onRefresh();
            };

            @Override
            public void failure(MXError error) {
                // An upload-failed toast is shown directly instead of calling super.failure.
                UiHelper.showToast(OnlineFileActivity.this, OnlineFileActivity.this.getString(R.string.mx_toast_upload_fail), Toast.LENGTH_SHORT);
            }
        });
    }

}
