/*
 * Keeps one list of File rows for the current directory, which loadDirectory clears and refills in
 * place before notifying the FileListAdapter it was given. A row tap goes through onFileClick. The
 * fixed rows and directories call loadDirectory again. Files above the size limit raise a toast,
 * and the rest are reported to the listener or deselected. The selected set lives here and is
 * pushed to the adapter after each change.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.FileListAdapter;
import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Browses the local file system from a start directory. Below "/" the first two rows are the root
 * and the parent directory. Taps on files are reported through FilePickListener, and a file
 * becomes selected only when the host calls addSelectedFile, as in DownloadFileScreen.
 */
public class LocalFilePickScreen extends LinearLayout {

    /**
     * The same limit as the downloaded-files tab: 50 * 1024 * 1024 bytes.
     */
    private static final long MAX_FILE_SIZE = 50 * 1024 * 1024;

    private Context mContext;
    private String currentPath;
    private boolean multiSelect = true;
    private FilePickListener callback;
    private TextView pathView;
    private ListView fileListView;
    private FileListAdapter fileAdapter;
    /**
     * The same list object passed to FileListAdapter in init; it is mutated in place and never
     * reassigned.
     */
    private List<File> files = new ArrayList<File>();
    /**
     * Grows only through addSelectedFile and shrinks only by a tap in multi-select mode; it holds
     * no duplicates.
     */
    private List<File> selectedFiles = new ArrayList<File>();

    public LocalFilePickScreen(Context context, String startDirectory, FilePickListener filePickListener, boolean multiSelect) {
        super(context);
        mContext = context;
        callback = filePickListener;
        this.multiSelect = multiSelect;
        // A null or empty start directory opens the file system root.
        currentPath = TextUtils.isEmpty(startDirectory) ? "/" : startDirectory;
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        pathView = new TextView(mContext);
        pathView.setPadding(pad, pad, pad, pad);
        pathView.setSingleLine(true);
        // Cuts the front of a long path so that the current directory name stays visible.
        pathView.setEllipsize(TextUtils.TruncateAt.START);
        addView(pathView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        fileListView = new ListView(mContext);
        fileAdapter = new FileListAdapter(mContext, files, currentPath, multiSelect);
        fileListView.setAdapter(fileAdapter);
        addView(fileListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFileClick(position);
            }
        });
        // The list is filled once during construction; later listings come only from taps and
        // navigateToParent.
        loadDirectory(currentPath);
    }

    private void onFileClick(int position) {
        // Ignores positions outside the list, which could occur if the data changed between layout
        // and click.
        if (position < 0 || position >= files.size()) {
            return;
        }
        // At the root there are no fixed rows, so position 0 is already the first real entry.
        if (!TextUtils.equals(currentPath, "/")) {
            if (position == 0) {
                loadDirectory("/");
                return;
            } else if (position == 1) {
                navigateToParent();
                return;
            }
        }
        File file = files.get(position);
        if (file.isDirectory()) {
            loadDirectory(file.getAbsolutePath());
            return;
        }
        // The limit is exclusive: a file of exactly 52428800 bytes passes, while one byte more
        // shows the toast.
        if (file.length() > MAX_FILE_SIZE) {
            UiHelper.showToast(mContext, mContext.getString(R.string.mx_conversation_file_pick_limit), Toast.LENGTH_SHORT);
            return;
        }
        // Tapping a selected file deselects it; tapping another only reports it.
        if (multiSelect && selectedFiles.contains(file)) {
            selectedFiles.remove(file);
            fileAdapter.setSelectedFiles(selectedFiles);
            callback.onFileDeselected(file);
        } else {
            callback.onFileSelected(file);
        }
    }

    /**
     * Lists a directory: directories first, then files, each by name; hidden entries are left out.
     * An unreadable directory shows no entries below the root and parent rows.
     */
    private void loadDirectory(String path) {
        File dir = new File(path);
        // currentPath is always absolute, so the comparisons with "/" here and in onFileClick
        // recognise the root.
        currentPath = dir.getAbsolutePath();
        files.clear();
        if (!TextUtils.equals(currentPath, "/")) {
            files.add(new File("/"));
            File parent = dir.getParentFile();
            // A directory without a parent entry still gets a second row, pointing to the root, so
            // that the two fixed rows stay at positions 0 and 1.
            files.add(parent != null ? parent : new File("/"));
        }
        // listFiles returns null for unreadable paths or non-directories; then only the fixed rows
        // remain.
        File[] children = dir.listFiles();
        if (children != null) {
            List<File> entries = new ArrayList<File>(Arrays.asList(children));
            // Directories sort before files. Names are compared after lowercasing in the default
            // locale, so "b.txt" sorts between "A.txt" and "C.txt".
            java.util.Collections.sort(entries, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().toLowerCase(Locale.getDefault())
                            .compareTo(b.getName().toLowerCase(Locale.getDefault()));
                }
            });
            for (File entry : entries) {
                // Entries whose names start with a dot are dropped after sorting and never shown.
                if (!entry.getName().startsWith(".")) {
                    files.add(entry);
                }
            }
        }
        pathView.setText(currentPath);
        fileAdapter.setCurrentPath(currentPath);
        fileAdapter.notifyDataSetChanged();
        // Jumps back to the top row so that a new directory does not open at the old scroll
        // position.
        fileListView.setSelection(0);
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Goes up one directory; at "/" it stays.
     */
    public void navigateToParent() {
        // getParentFile of "/" is null, so the root reloads itself.
        File parent = new File(currentPath).getParentFile();
        loadDirectory(parent != null ? parent.getAbsolutePath() : "/");
    }

    /**
     * Marks the file as selected after the host has accepted it.
     */
    public void addSelectedFile(File file) {
        // Does not call the listener; the host calls this after it has accepted the file reported
        // by onFileSelected.
        if (!selectedFiles.contains(file)) {
            selectedFiles.add(file);
        }
        fileAdapter.setSelectedFiles(selectedFiles);
    }

    public static interface FilePickListener {
        void onFileSelected(File file);

        void onFileDeselected(File file);
    }
}
