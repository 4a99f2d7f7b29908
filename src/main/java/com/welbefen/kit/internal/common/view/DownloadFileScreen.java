/*
 * Lists the files stored locally for the current identity and lets the user pick them, with a
 * search box that narrows the list. Each load or search runs FileDao on a new thread and posts its
 * result, tagged with a generation number, to a handler on the thread that built the view. The
 * handler drops any result that is not from the latest query, so a slow earlier query cannot
 * overwrite a newer one. Taps report to a FileSelectionListener; files over 50 MiB are refused
 * with a toast. Files join selectedFiles only through addSelectedFile, which accepts a file only
 * if its local path exists.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DownloadFileAdapter;
import com.welbefen.kit.FileDao;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.FilePO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFileScreen extends LinearLayout {

    private Context mContext;
    private XListView fileListView;
    private ArrayList<FilePO> files = new ArrayList<FilePO>();
    /**
     * Selected files, matched by name through indexOfFile and handed to the adapter after each
     * change.
     */
    private List<FilePO> selectedFiles = new ArrayList<FilePO>();
    private DownloadFileAdapter fileAdapter;
    private ImageView nodata;
    /**
     * Handler message codes: no results, or a result list in obj.
     */
    private static final int MSG_EMPTY = 0x00;
    private static final int MSG_LOADED = 0x01;
    private boolean multiSelect = true;
    private FileSelectionListener callback;
    private EditText searchEditText;
    private ImageView clearIcon;
    /**
     * Raised on each new load or search; a result is applied only if its tag still matches.
     */
    private int queryGeneration;

    public DownloadFileScreen(Context context, AttributeSet attrs, FileSelectionListener fileSelectedCallback, boolean multiSelect) {
        super(context, attrs);
        mContext = context;
        callback = fileSelectedCallback;
        this.multiSelect = multiSelect;
        init();
    }

    public DownloadFileScreen(Context context, FileSelectionListener fileSelectedCallback, boolean multiSelect) {
        super(context);
        mContext = context;
        callback = fileSelectedCallback;
        this.multiSelect = multiSelect;
        init();
    }

    /**
     * Runs from both constructors. mHandler is a field initializer, so it already exists when
     * loadLocalFiles runs here.
     */
    private void init() {
        View view = View.inflate(mContext, R.layout.mx_download_file_screen, null);
        fileListView = (XListView) view.findViewById(R.id.overload_file_xlist);
        nodata = (ImageView) view.findViewById(R.id.mx_file_pick_download_nodata);
        searchEditText = (EditText) view.findViewById(R.id.searchName);
        clearIcon = (ImageView)view.findViewById(R.id.remove_icon);
        // Both pull gestures are off, so the list is only filled by loads and searches.
        fileListView.setPullLoadEnable(false);
        fileListView.setPullRefreshEnable(false);
        fileAdapter = new DownloadFileAdapter(mContext, files, multiSelect);
        fileListView.setAdapter(fileAdapter);
        // The first load starts before the listeners are attached; its result reaches the list
        // later through the handler.
        loadLocalFiles();
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // List positions count header views, so they are subtracted: with one header,
                // position 1 maps to files[0].
                FilePO file = files.get(position - fileListView.getHeaderViewsCount());
                // 50 * 1024 * 1024 = 52,428,800 bytes; larger files are refused and no callback
                // runs.
                if (file.getSize() > 50 * 1024 * 1024) {
                    UiHelper.showToast(mContext, mContext.getString(R.string.mx_conversation_file_pick_limit), Toast.LENGTH_SHORT);
                } else {
                    if (multiSelect) {
                        ImageView icon = (ImageView) view.findViewById(R.id.checkbox);
                        int index = indexOfFile(selectedFiles, file);
                        // Tapping a selected file removes it, updates the adapter and reports the
                        // deselection.
                        if (index != -1) {
                            selectedFiles.remove(index);
                            fileAdapter.setSelectedFiles(selectedFiles);
                            callback.onFileDeselected(file);
                        } else {
                            // An unselected file is only reported here; it is added to
                            // selectedFiles through addSelectedFile.
                            callback.onFileSelected(file);
                        }
                    } else {
                        callback.onFileSelected(file);
                    }
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty edit starts a new search. Clearing the text reloads the full list
                // and hides the keyboard.
                String searchText = s.toString();
                if (!TextUtils.isEmpty(searchText)) {
                    clearIcon.setVisibility(VISIBLE);
                    searchFiles(searchText);
                } else {
                    clearIcon.setVisibility(GONE);
                    loadLocalFiles();
                    UiHelper.hideSoftInput(mContext,searchEditText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires onTextChanged with empty text, which reloads the full
                // list.
                searchEditText.setText("");
            }
        });

        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        fileListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView parent, int scrollState) {
                // Any change in scroll state hides the soft keyboard.
                UiHelper.hideSoftInput(mContext,searchEditText);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });
    }

    /**
     * Implemented by the host to receive taps on files that pass the size limit; deselection is
     * reported only in multi-select mode.
     */
    public static interface FileSelectionListener {
        void onFileSelected(FilePO file);

        void onFileDeselected(FilePO file);
    }

    /**
     * Bound to the looper of the thread that builds the view; arg1 holds the generation of the
     * query that sent the message.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the most recently started query may change the list.
            if (msg.arg1 != queryGeneration) {
                return;
            }
            switch (msg.what) {
                case MSG_EMPTY:
                    // An empty result hides the list but leaves the old files in it.
                    fileListView.setVisibility(View.GONE);
                    nodata.setVisibility(View.VISIBLE);
                    break;
                case MSG_LOADED:
                    fileListView.setVisibility(View.VISIBLE);
                    nodata.setVisibility(View.GONE);
                    // files is the list given to the adapter's constructor, so it is refilled in
                    // place rather than replaced, then redrawn.
                    files.clear();
                    files.addAll((ArrayList<FilePO>) msg.obj);
                    fileAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private void loadLocalFiles() {
        // The user id and generation are read on the calling thread before the worker starts, so
        // each worker keeps the values it began with.
        final int userId = CacheManager.getInstance()
                .getUserAccount().getCurrentIdentity().getId();
        final FileDao fileDao = FileDao.getInstance(mContext);
        final int generation = ++queryGeneration;
        Thread getFiles = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the list is only touched on the handler thread.
                ArrayList<FilePO> results = fileDao.getFilesByUserId(userId);
                if (!results.isEmpty()) {
                    Message msg = Message.obtain();
                    msg.obj = results;
                    msg.what = MSG_LOADED;
                    msg.arg1 = generation;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = MSG_EMPTY;
                    msg.arg1 = generation;
                    mHandler.sendMessage(msg);
                }
            }
        });

        getFiles.start();
    }

    private void searchFiles(final String query) {
        final int userId = CacheManager.getInstance()
                .getUserAccount().getCurrentIdentity().getId();
        final FileDao fileDao = FileDao.getInstance(mContext);
        // Same flow as loadLocalFiles, but with the search query, and it also raises the
        // generation, so typing ends any load still running.
        final int generation = ++queryGeneration;
        Thread searchFiles = new Thread(new Runnable() {
            @Override
            public void run() {
                List<FilePO> results = fileDao.searchFilesByUser(userId, query);
                if (!results.isEmpty()) {
                    Message msg = Message.obtain();
                    msg.obj = results;
                    msg.what = MSG_LOADED;
                    msg.arg1 = generation;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = MSG_EMPTY;
                    msg.arg1 = generation;
                    mHandler.sendMessage(msg);
                }
            }
        });

        searchFiles.start();
    }

    /**
     * Linear scan that compares names with TextUtils.equals, so two null names count as equal;
     * returns the first match or -1.
     */
    public int indexOfFile(List<FilePO> fileList, FilePO file) {
        for (int i = 0; i < fileList.size(); i++) {
            if (TextUtils.equals(fileList.get(i).getName(), file.getName()))
                return i;
        }
        return -1;
    }

    /**
     * Adds the file only if its local path exists, then refreshes the adapter; returns false and
     * changes nothing otherwise.
     */
    public Boolean addSelectedFile(Context mContext, FilePO file) {
        boolean success = false;
        File localFile = new File(file.getLocal_file_path());
        if (localFile.exists()) {
            success = true;
            selectedFiles.add(file);
            fileAdapter.setSelectedFiles(selectedFiles);
            fileAdapter.notifyDataSetChanged();
        }
        return success;
    }
}
