/*
 * Shows a pull-to-refresh list of files in one of two modes, chosen by the request_type intent
 * extra. In local mode it lists the files recorded in the local database for the current identity
 * and offers a name search box. In uploaded mode it lists the files the current identity uploaded,
 * fetched page by page from the server. Local loads run on worker threads and post their result
 * back through mHandler, which replaces fileList; server callbacks replace or extend fileList
 * directly. Both modes share fileList with whichever adapter is active, and loads and deletes then
 * call onLoad to stop the loading indicators and toggle the empty view.
 */
package com.welbefen.kit.internal.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.OnFileClickListener;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.DownloadedFileAdapter;
import com.welbefen.kit.NetFileComplexAdapter;
import com.welbefen.kit.FileViewer;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.FileClickMenu2;
import com.welbefen.kit.WorkCircleMenu;
import com.welbefen.kit.TransferListener;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.FileDao;
import com.welbefen.kit.FileApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.internal.common.view.XListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class DownloadedFileActivity extends BaseActivity implements XListView.XListViewListener {
    /**
     * The single backing list for both adapters. It is changed only on the main thread, and each
     * change is followed by notifyDataSetChanged on the adapter of the current mode.
     */
    private ArrayList<FilePO> fileList     = new ArrayList<FilePO>();
    /**
     * Set on the main thread when the onRefresh or searchFiles thread finishes. mHandler copies it
     * into fileList on the main thread.
     */
    private ArrayList<FilePO> loadedFiles;

    /**
     * Created only in local mode; myFileAdapter is created only in uploaded mode, so the adapter
     * of the other mode stays null.
     */
    private DownloadedFileAdapter fileAdapter;
    private NetFileComplexAdapter myFileAdapter;
    private XListView             xlist;
    private TextView              titleView;
    private ImageButton           title_left_button;
    private ProgressBar           firstloading;
    /**
     * Message code that mHandler treats as an instruction to copy loadedFiles into fileList.
     */
    private final static int      refreshWhat = 0;
    /**
     * Set only in local mode; fileService is set only in uploaded mode, so each is used only from
     * code paths of its own mode.
     */
    private FileDao               fileStore;
    private FileApi               fileService;
    /**
     * Last server page requested in uploaded mode. onRefresh resets it to 1, and onLoadMore
     * increments it before each request; a failed request decrements it again, so the same page is
     * asked for next time.
     */
    private int                   currentPage = -1;

    public final static int       REQUEST_TYPE_LOCAL = 0;
    public final static int       REQUEST_TYPE_UPLOADED  = 1;

    private LinearLayout          searchLayout;
    private EditText              searchInput;
    private ImageView             removeIcon;
    private LinearLayout          nodata;//无数据的视图

    public final static String    EXTRA_REQUEST_TYPE     = "request_type";
    /**
     * Read once in onCreate, defaulting to local when the extra is absent. A value matching
     * neither constant runs neither switch branch, so no adapter is attached and onRefresh does
     * nothing.
     */
    private int                   requestType        = REQUEST_TYPE_LOCAL;

    private WorkCircleMenu        popMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_downloaded_file);
        requestType = getIntent().getIntExtra(EXTRA_REQUEST_TYPE, REQUEST_TYPE_LOCAL);
        titleView = (TextView) findViewById(R.id.title_name);
        title_left_button = (ImageButton) findViewById(R.id.title_left_button);
        title_left_button.setVisibility(View.VISIBLE);
        title_left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadedFileActivity.this.finish();
            }

        });
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        searchLayout = (LinearLayout) findViewById(R.id.file_selected_search_layout);
        searchInput = (EditText) findViewById(R.id.searchName);
        removeIcon = (ImageView) findViewById(R.id.remove_icon);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        xlist = (XListView) findViewById(R.id.xlist);
        xlist.setXListViewListener(this);
        // Pull-to-load-more starts off. onLoad turns it on only in uploaded mode and only when the
        // list is non-empty.
        xlist.setPullLoadEnable(false);
        switch (requestType) {
            case REQUEST_TYPE_LOCAL:
                searchLayout.setVisibility(View.VISIBLE);
                fileStore = FileDao.getInstance(this);
                titleView.setText(R.string.mx_downloaded_file);

                fileAdapter = new DownloadedFileAdapter(this, fileList);
                xlist.setAdapter(fileAdapter);
                xlist.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Header views count toward position, so subtracting getHeaderViewsCount
                        // maps the row back to its index in fileList; with one header, position 1
                        // gives fileList.get(0).
                        final FilePO fileItem = fileList.get(position - xlist.getHeaderViewsCount());
                        String name = fileItem.getName();
                        final FileViewer fileViewer = new FileViewer(DownloadedFileActivity.this);
                        // 原始类型为6的文件按本地路径打开,本地不存在时先弹框提示
                        if (TextUtils.equals(fileItem.getOriginal_type(), String.valueOf(6))) {
                            final File localFile = new File(fileItem.getLocal_file_path());
                            if (!localFile.exists()) { // 本地不存在,弹框询问
                                // The parent directory is created before the dialog appears, so
                                // writeStreamToFile has a directory to write into if the user
                                // confirms.
                                File parentFile = localFile.getParentFile();
                                if (!parentFile.exists()) {
                                    parentFile.mkdirs();
                                }
                                UiHelper.showConfirmDialog(DownloadedFileActivity.this, getString(R.string.mx_system_tip),
                                    getString(R.string.mx_delete_systemdialog_message), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            try {
                                                // The download URL is read as a content URI and
                                                // copied into localFile. The file is opened only
                                                // if the URI could be read.
                                                InputStream stream = getContentResolver().openInputStream(Uri.parse(fileItem.getDownload_url()));
                                                FileUtils.writeStreamToFile(localFile, stream);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                                Toast.makeText(DownloadedFileActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
                                                // Returning here skips openFile, so a failed copy
                                                // never tries to open the missing file.
                                                return;
                                            }
                                            fileViewer.openFile(localFile, fileItem.getContent_type(), DownloadedFileActivity.this);
                                        }
                                    }, null, false);
                                return;
                            } else {
                                fileViewer.openFile(localFile, fileItem.getContent_type(), DownloadedFileActivity.this);
                            }
                            // Both branches return, so files of this original type never reach the
                            // download-status check below.
                            return;
                        }
                        // 已下载则直接打开,否则提示重新下载
                        if (FileDownloadManager2.getInstance(DownloadedFileActivity.this).getFileStatus(fileItem) == FileStatus.DOWNLOADED) {
                            // The configured download root and the file name are joined with plain
                            // concatenation; no separator is inserted here.
                            fileViewer.open(
                                MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + name,
                                fileItem.getCatalog(), fileItem.getContent_type(), fileItem.getDownload_url(), DownloadedFileActivity.this);
                        } else {
                            // Any status other than DOWNLOADED, for example a file whose local
                            // copy is gone, leads to the redownload prompt.
                            redownloadFile(fileItem);
                        }
                    }
                });

                xlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        final FilePO fileItem = fileList.get(position - xlist.getHeaderViewsCount());
                        // A fresh menu is built on each long press, and its delete listener
                        // captures this row's fileItem.
                        popMenu = new WorkCircleMenu(DownloadedFileActivity.this);
                        popMenu.setTitle(R.string.mx_tab_more_delete_file);
                        popMenu.setDeleteListener(new WorkCircleMenu.DeleteListener() {
                            @Override
                            public void updateDataAfterChange() {
                                // The row is removed from the database, then from the list, then
                                // the adapter is notified. onLoad then shows the empty view if the
                                // last row was removed.
                                fileStore.deleteFile(fileItem);
                                fileList.remove(fileItem);
                                fileAdapter.notifyDataSetChanged();
                                onLoad();
                            }
                        });

                        if (!popMenu.isShowing()) {
                            popMenu.showAtLocation(xlist, Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(DownloadedFileActivity.this));
                        }
                        // Returning true consumes the long press, so the item click listener does
                        // not also fire.
                        return true;
                    }
                });

                // 添加监听
                searchInput.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        String keywords = charSequence.toString();
                        // An empty box reloads the full list, while non-empty text runs a name
                        // search. Each keystroke starts its own load.
                        if (TextUtils.isEmpty(keywords)) {
                            removeIcon.setVisibility(View.GONE);
                            // 隐藏键盘
                            UiHelper.hideSoftInput(DownloadedFileActivity.this, searchInput);
                            onRefresh(); // 刷新UI
                        } else {
                            removeIcon.setVisibility(View.VISIBLE);
                            searchFiles(keywords);
                        }
                    }

                    @Override public void afterTextChanged(Editable editable) {}
                });

                removeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the text triggers onTextChanged with an empty string, which
                        // hides this icon and reloads the full list.
                        searchInput.setText("");
                    }
                });
                break;
            case REQUEST_TYPE_UPLOADED:
                // Uploaded mode has no search box. Long presses here arrive through the adapter's
                // handler rather than through a listener on the list.
                searchLayout.setVisibility(View.GONE);
                fileService = new FileApi();
                titleView.setText(R.string.mx_work_circle_my_file);

                myFileAdapter = new NetFileComplexAdapter(this, fileList);
                myFileAdapter.setOnFileClickListener(new OnFileClickListener() {

                    @Override
                    public void onFileClick(final ProgressBar progressBar, final FilePO fileItem) {
                        // A tap opens a menu whose download action hands this row's progress bar
                        // and file to the adapter's startDownload.
                        FileClickMenu2 fileMenu = new FileClickMenu2(DownloadedFileActivity.this,
                            fileItem);
                        fileMenu.setDownloadClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                myFileAdapter.startDownload(progressBar, fileItem);
                            }
                        });

                        if (!fileMenu.isShowing()) {
                            fileMenu.showAtLocation(xlist, Gravity.BOTTOM, 0,
                                UiHelper.getNavigationBarHeight(DownloadedFileActivity.this));
                        }
                    }
                });
                myFileAdapter.setLongClickEnabled(true);
                // This handler expects message code 0 with obj holding the row index as a String;
                // for example "3" selects fileList.get(3). The index is used on fileList as it
                // arrives.
                myFileAdapter.setHandler(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            int i = Integer.parseInt((String) msg.obj);
                            final FilePO fileItem = fileList.get(i);
                            popMenu = new WorkCircleMenu(DownloadedFileActivity.this);
                            popMenu.setTitle(R.string.mx_tab_more_delete_file);
                            popMenu.setDeleteListener(new WorkCircleMenu.DeleteListener() {
                                @Override
                                public void updateDataAfterChange() {
                                    // The row is removed from fileList only in the success
                                    // callback, so after a server failure the row stays. failure
                                    // only delegates to the base callback.
                                    fileService.deleteUploadedFile(fileItem.getId(), new ToastCallBack(
                                        DownloadedFileActivity.this) {
                                        public void success(Object obj) {
                                            fileList.remove(fileItem);
                                            myFileAdapter.notifyDataSetChanged();
                                            onLoad();
                                        }

                                        @Override
                                        public void failure(MXError error) {
                                            super.failure(error);
                                        }

                                    });
                                }
                            });

                            if (!popMenu.isShowing()) {
                                popMenu.showAtLocation(xlist, Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(DownloadedFileActivity.this));
                            }
                        }
                    }
                });
                xlist.setAdapter(myFileAdapter);

                break;

        }
        // Performs the initial load for whichever mode was set up above.
        onRefresh();
    }

    /**
     * Ends the refresh and load-more animations, stamps the refresh time, and shows the nodata
     * view exactly when fileList is empty. Pull-to-load stays off in local mode even when rows are
     * present.
     */
    private void onLoad() {
        firstloading.setVisibility(View.GONE);
        xlist.stopRefresh();
        xlist.stopLoadMore();
        String stringDate = UiHelper.formatCurrentDate(getString(R.string.mx_refresh_format_m_d));
        xlist.setRefreshTime(stringDate);
        if (fileList.size() > 0) {
            if (requestType == REQUEST_TYPE_UPLOADED) {
                xlist.setPullLoadEnable(true);
            }
            nodata.setVisibility(View.GONE);
        } else {
            xlist.setPullLoadEnable(false);
            nodata.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        switch (requestType) {
            case REQUEST_TYPE_LOCAL:
                // The search text is captured before the thread starts. The posted runnable drops
                // the result if the box has changed since; if the user types "a" while the load
                // runs, the full list is not shown.
                final String keywords = searchInput.getText().toString();
                new Thread() {
                    @Override
                    public void run() {
                        // The database query runs on the worker thread, off the main thread.
                        final ArrayList<FilePO> result = fileStore.getFilesByUserId(CacheManager.getInstance().getUserAccount()
                            .getCurrentIdentity().getId());
                        // Posting to mHandler moves both the text comparison and the assignment
                        // onto the main thread, where the EditText may be read.
                        mHandler.post(new Runnable() {
                            @Override public void run() {
                                if (TextUtils.equals(keywords, searchInput.getText().toString())) {
                                    loadedFiles = result;
                                    // handleMessage is called directly, so fileList is replaced
                                    // synchronously inside this runnable rather than through a
                                    // second queued message.
                                    mHandler.handleMessage(Message.obtain(mHandler, refreshWhat));
                                }
                            }
                        });
                    }

                }.start();
                break;
            case REQUEST_TYPE_UPLOADED:
                // A refresh always restarts at page 1 and replaces the whole list with that page.
                currentPage = 1;
                fileService.getFileList(FileQueryType.FILE_UPLOAD_BY_ME, -1, CacheManager.getInstance().getUserAccount().getCurrentIdentity()
                    .getId(), -1, currentPage, new ToastCallBack(this) {
                    public void success(Object obj) {
                        super.success(obj);
                        ArrayList<FilePO> array = (ArrayList<FilePO>) obj;
                        // Each item's status is taken from the download manager before display, so
                        // the adapter can show whether it is already downloaded.
                        for (FilePO fileItem : array) {
                            fileItem.setStatus(FileDownloadManager2.getInstance(context).getFileStatus(fileItem));
                        }
                        // The list is cleared and refilled in the same main-thread callback, so
                        // the adapter never sees a half-built list.
                        fileList.clear();
                        fileList.addAll(array);
                        myFileAdapter.notifyDataSetChanged();
                        onLoad();
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        // onLoad also runs on failure to stop the spinner; the rows already shown
                        // are kept.
                        onLoad();
                    }
                });
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // Local mode has no paging. Its pull-to-load is never enabled, and this return covers any
        // call that arrives anyway.
        if (requestType == REQUEST_TYPE_LOCAL) {
            return;
        }
        // Incremented before the request, so after a refresh that loaded page 1, the first
        // load-more asks for page 2.
        currentPage++;
        fileService.getFileList(FileQueryType.FILE_UPLOAD_BY_ME, -1, CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId(),
            -1, currentPage, new ToastCallBack(this) {
                public void success(Object obj) {
                    ArrayList<FilePO> array = (ArrayList<FilePO>) obj;
                    // A null or empty page is treated as the end of the data. The indicators stop
                    // and further pull-to-load is disabled without calling onLoad, so the empty
                    // view keeps its current state.
                    if (array != null && !array.isEmpty()) {
                        for (FilePO fileItem : array) {
                            fileItem.setStatus(FileDownloadManager2.getInstance(mContext).getFileStatus(fileItem));
                        }
                        int size = fileList.size();
                        // Inserting at index size appends the new page after the rows already
                        // loaded.
                        fileList.addAll(size, array);
                        myFileAdapter.notifyDataSetChanged();
                        onLoad();
                    } else {
                        firstloading.setVisibility(View.GONE);
                        xlist.stopRefresh();
                        xlist.stopLoadMore();
                        xlist.setPullLoadEnable(false);
                    }
                }

                @Override
                public void failure(MXError error) {
                    super.failure(error);
                    // Rolls back the increment made before the request, so a retry asks for the
                    // same page.
                    currentPage--;
                    xlist.stopLoadMore();
                }
            });
    }

    /**
     * Created as a field initializer on the main thread, so this Handler is bound to the main
     * looper. Both local loaders post their results here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case refreshWhat:

                    fileList.clear();
                    // A null or empty result leaves fileList empty, and onLoad then shows the
                    // nodata view.
                    if (loadedFiles != null && loadedFiles.size() > 0) {
                        fileList.addAll(loadedFiles);
                    }
                    onLoad();
                    // Only the local loaders send refreshWhat, so fileAdapter is the adapter in
                    // use whenever this runs.
                    fileAdapter.notifyDataSetChanged();
                    break;

            }
        }

    };

    /**
     * Searches the local database by name for the current user on a background thread. The user id
     * is read on the main thread before the thread starts. Typing fast starts one thread per
     * keystroke, and only a result whose keywords still match the search box sets the list.
     */
    private void searchFiles(final String keywords) {
        // The identity id is resolved before the thread starts, and keywords is captured for the
        // staleness check in the posted runnable.
        final int userId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        new Thread(new Runnable() {
            @Override public void run() {
                // The search result is cast to ArrayList so it can be stored in loadedFiles.
                final ArrayList<FilePO> result = (ArrayList<FilePO>) fileStore.searchFilesByUser(userId, keywords);
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        if (TextUtils.equals(keywords, searchInput.getText().toString())) {
                            loadedFiles = result;
                            mHandler.handleMessage(Message.obtain(mHandler, refreshWhat));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the user to confirm, then drops the stale database record for the file. It attaches a
     * listener that shows a progress dialog during the download and opens the file when done, then
     * starts the download into the configured download root.
     */
    private void redownloadFile(final FilePO file) {
        UiHelper.showConfirmDialog(DownloadedFileActivity.this, getString(R.string.mx_system_tip), "本地文件已删除，是否重新下载？",
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The stale record is deleted before the download starts.
                    fileStore.deleteFile(file);
                    file.setListener(new TransferListener() {
                        // The dialog is created in start, and error and completed dismiss it, so
                        // they depend on start having run first for this transfer.
                        ProgressDialog progressDialog = null;

                        @Override
                        public void start() {
                            file.setStatus(FileStatus.DOWNLOADING);
                            progressDialog = ProgressDialog.show(DownloadedFileActivity.this,
                                DownloadedFileActivity.this.getString(R.string.mx_dialog_please_wait),
                                DownloadedFileActivity.this.getString(R.string.mx_dialog_attachment_loading), true, true);
                        }

                        @Override
                        public void progress(long current, long total) {
                            file.setStatus(FileStatus.DOWNLOADING);
                        }

                        @Override
                        public void error(String msg) {
                            file.setStatus(FileStatus.UNDOWNLOAD);
                            progressDialog.dismiss();
                        }

                        @Override
                        public void completed() {
                            // On completion the file is opened through the same root-plus-name
                            // path used for files that were already downloaded.
                            file.setStatus(FileStatus.DOWNLOADED);
                            progressDialog.dismiss();
                            FileViewer fileViewer = new FileViewer(DownloadedFileActivity.this);
                            fileViewer.open(
                                MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + file.getName(),
                                file.getCatalog(), file.getContent_type(), file.getDownload_url(), DownloadedFileActivity.this);
                        }
                    });

                    // The listener is attached before download is called, so it is in place for
                    // the transfer's callbacks.
                    FileDownloadManager2.getInstance(DownloadedFileActivity.this).download(file,
                        MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
                }
            }, null, true);
    }
}
