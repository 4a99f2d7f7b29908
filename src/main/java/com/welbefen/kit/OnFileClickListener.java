package com.welbefen.kit;

import android.widget.ProgressBar;

import com.welbefen.kit.internal.common.bean.FilePO;

/**
 * Told when a file row is tapped; progressBar is the row's download progress bar, for a download
 * started from the tap.
 */
public interface OnFileClickListener {
    void onFileClick(ProgressBar progressBar, FilePO file);
}
