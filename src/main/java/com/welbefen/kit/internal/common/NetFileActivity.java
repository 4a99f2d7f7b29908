/*
 * Lets the user tick files from a paged server file list and hands the ticked files back to the
 * calling activity. onCreate wires the title bar, the list and a drop-down filter popup, then
 * calls onRefresh to load page 1. The popup entries change queryType, and for groups also groupId,
 * before refreshing again. onRefresh replaces the shared files list and onLoadMore appends the
 * next page; both end in onLoad, which settles the list indicators and enables pull-to-load only
 * while files is non-empty. Taps toggle entries in selectedFiles, which the adapter also reads,
 * and the OK button returns that list in the result Intent.
 */
package com.welbefen.kit.internal.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.NetFileAdapter;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.CenterPopup;
import com.welbefen.kit.FileApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.PopCenterEntity;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 全网文件窗口
 * 
 */
public class NetFileActivity extends BaseActivity implements XListView.XListViewListener {
    private XListView xlist;
    private NetFileAdapter fileAdapter;
    /**
     * Filter passed to every getFileList call. It starts on the followed-files view and is changed
     * only by the popup entries.
     */
    private FileQueryType queryType = FileQueryType.FILE_FOLLOW_BY_ME;
    private ProgressBar firstloading;
    private ImageView nodata;
    /**
     * Backing list shared with fileAdapter. Callbacks change it in place and then notify the
     * adapter, so it must keep the same instance for the adapter to see new rows.
     */
    private ArrayList<FilePO> files = new ArrayList<FilePO>();
    private TextView titleName;
    private ImageButton titleLeftButton;
    private Button rightButton;
    private CenterPopup centerPopup;
    /**
     * Files the user has ticked. The adapter gets the same list so it can draw check marks, and
     * the OK button sends it back.
     */
    private ArrayList<FilePO> selectedFiles = new ArrayList<FilePO>();
    private FileApi fileService = new FileApi();
    /**
     * 1-based number of the last page requested. onRefresh resets it to 1, onLoadMore raises it
     * before sending, and a failed current load-more lowers it again.
     */
    private int currentPage = 1;
    /**
     * Stays -1 until a group entry is picked. It is sent with every request, including the
     * non-group filters, and picking a file filter does not reset it.
     */
    private int groupId = -1;
    /**
     * Bumped by each onRefresh so that load-more responses started before it are ignored.
     */
    private int loadGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_net_file);

        titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        rightButton = (Button) findViewById(R.id.title_right_button);
        titleName = (TextView) findViewById(R.id.title_name);

        titleLeftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_ok);

        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Handle the back button
                finish();

            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Return the selected files to the caller
                Intent data = new Intent();
                // The caller reads the ticked list back under the "selectedFiles" key.
                data.putExtra("selectedFiles", selectedFiles);
                setResult(RESULT_OK, data);
                finish();

            }
        });

        // The title starts as the description of the default filter and is replaced whenever a
        // popup entry is chosen.
        titleName.setText(queryType.getDesc(this));

        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        nodata = (ImageView) findViewById(R.id.nodata);

        xlist = (XListView) findViewById(R.id.xlist);

        // Pull-to-load stays off until onLoad sees at least one file.
        xlist.setPullLoadEnable(false);
        // The adapter gets the same files and selectedFiles instances that this activity mutates.
        fileAdapter = new NetFileAdapter(this, files, selectedFiles);
        xlist.setAdapter(fileAdapter);
        xlist.setXListViewListener(this);

        xlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include XListView header rows, so the header count is subtracted; with
                // one header, a tap at position 3 toggles files.get(2).
                FilePO file = files.get(position - xlist.getHeaderViewsCount());
                // The check icon on the tapped row is flipped directly, so no adapter refresh is
                // needed for a toggle.
                if (selectedFiles.contains(file)) {
                    selectedFiles.remove(file);
                    view.findViewById(R.id.file_ischeck).setVisibility(View.GONE);
                } else {
                    selectedFiles.add(file);
                    view.findViewById(R.id.file_ischeck).setVisibility(View.VISIBLE);
                }

            }
        });

        // 初始化下拉选项, 尺寸是硬编码的
        centerPopup = new CenterPopup(LayoutInflater.from(this).inflate(R.layout.mx_pop_center, null), 300, 450, true);
        centerPopup.setContext(this);
        titleName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!centerPopup.isShowing()) {
                    centerPopup.showAsDropDown(view, 0, 0);
                }
            }
        });

        // Popup entries are built after the popup exists, since their listeners dismiss it.
        setupPopMenu();

        // Loads page 1 of the default filter; firstloading's starting visibility comes from the
        // layout.
        onRefresh();

    }

    /**
     * Fills the popup with one entry per joined group id, each resolved through the cached group
     * map, plus the fixed filter entries. Group entries switch to FILE_GROUP with that group's id;
     * filter entries pick a query type by matching their display name. Both kinds dismiss the
     * popup, show the spinner and refresh from page 1.
     */
    public void setupPopMenu() {
        ArrayList<PopCenterEntity> fileEntries = UiHelper.getFileFilterEntries(this);
        ArrayList<PopCenterEntity> networkItems = new ArrayList<PopCenterEntity>();
        List<String> groupIds = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getJoined_groups();
        final HashMap<String, GroupPO> groupHm = CacheManager.getInstance().getGroups();

        // Group entries appear in the order of the identity's joined-group list.
        for (String gid : groupIds) {
            PopCenterEntity entity = new PopCenterEntity();
            final GroupPO group = groupHm.get(gid);
            entity.setName(group.getName());
            entity.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupId = group.getId();
                    queryType = FileQueryType.FILE_GROUP;
                    titleName.setText(group.getName());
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
                    // description leaves queryType unchanged but still refreshes.
                    if (itemName.equals(FileQueryType.FILE_FOLLOW_BY_ME.getDesc(NetFileActivity.this))) {
                        queryType = FileQueryType.FILE_FOLLOW_BY_ME;

                    } else if (itemName.equals(FileQueryType.FILE_UPLOAD_BY_ME.getDesc(NetFileActivity.this))) {
                        queryType = FileQueryType.FILE_UPLOAD_BY_ME;

                    }
                    titleName.setText(queryType.getDesc(NetFileActivity.this));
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
     * Common ending of a successful load: stops both list indicators, stamps the refresh time and
     * shows either the list or the empty-state image. Pull-to-load is enabled only when files
     * holds at least one item.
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
        // Bumping loadGeneration makes any load-more still in flight see a stale generation, so
        // its page is dropped instead of being appended to the new list.
        loadGeneration++;

        fileService.getFileList(queryType, groupId, -1, -1, currentPage, new ToastCallBack(this) {
            @Override
            public void success(Object data) {
                super.success(data);

                ArrayList<FilePO> fileList = (ArrayList<FilePO>) data;
                // Cleared and refilled in place so the adapter keeps pointing at the same list.
                files.clear();
                files.addAll(fileList);
                fileAdapter.notifyDataSetChanged();
                onLoad();
            }

            public void failure(MXError error) {
                super.failure(error);
                // The refresh header and any visible firstloading spinner are stopped. The old
                // files are left as they were.
                firstloading.setVisibility(View.GONE);
                xlist.stopRefresh();
            }

        });
    }

    @Override
    public void onLoadMore() {

        currentPage++;
        // Captured so the callback can tell whether an onRefresh ran after this request was sent.
        final int generation = loadGeneration;
        fileService.getFileList(queryType, groupId, -1, -1, currentPage, new ToastCallBack(this) {
            @Override
            public void success(Object data) {
                // A newer refresh has replaced the list, so this page belongs to the old one.
                if (generation != loadGeneration) {
                    return;
                }

                ArrayList<FilePO> fileList = (ArrayList<FilePO>) data;

                // An empty or null page is taken as the end of the list, and pull-to-load is
                // turned off. currentPage keeps its increment.
                if (fileList == null || fileList.isEmpty()) {
                    firstloading.setVisibility(View.GONE);
                    xlist.stopRefresh();
                    xlist.stopLoadMore();
                    xlist.setPullLoadEnable(false);
                    return;
                }

                int start = files.size();
                // Inserting at files.size() appends; with 20 rows shown, a 20-row page fills
                // indexes 20 to 39.
                files.addAll(start, fileList);
                fileAdapter.notifyDataSetChanged();
                onLoad();
            }

            public void failure(MXError error) {
                super.failure(error);
                // The toast from super.failure still appears for a stale request, but paging state
                // is left alone so the refreshed list's page count is not disturbed.
                if (generation != loadGeneration) {
                    return;
                }
                // Undoes the increment so the next pull asks for the same page; a failed page 3
                // sets currentPage back to 2.
                currentPage--;
                xlist.stopLoadMore();
            }
        });
    }
}
