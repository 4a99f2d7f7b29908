/*
 * Hosts two file-browsing screens under a tab switcher and keeps one running selection across
 * both, which complete() packs into a ChoiceItems result. onCreate must run handleIntentData
 * before findViewById and setListeners: the bottom bar's visibility depends on multiFileMode, and
 * both screens are built with the listeners that setListeners creates. Each selection callback
 * checks the count against maxFileCount, appends to both lists, adds to totalSelectedSize and
 * refreshes the count button and size label. Each deselection reverses this through
 * removeSelected. Back navigation either finishes or climbs one directory in the local screen,
 * depending on which tab is showing.
 */
package com.welbefen.kit.internal.filepicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ChoiceItems;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.view.DownloadFileScreen;
import com.welbefen.kit.internal.common.view.LocalFilePickScreen;
import com.welbefen.kit.internal.common.view.TabSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * Lets the user pick files from the downloaded-files tab or the local file system and returns them
 * as a ChoiceItems keyed by its canonical class name. selectedPaths and selectedNames are
 * filled and emptied together, so index i in both refers to the same file.
 */
public class FilePickerActivity extends BaseActivity {

    private TextView titleView;
    private ImageButton backButton;
    
    private TabSwitcher tabSwitcher;
    private LinearLayout contentLayout;

    //底部选择文件显示部分
    private RelativeLayout bottomSelectedLayout;
    /**
     * The size label shows totalSelectedSize through UiHelper.formatFileSize. The button shows the
     * selection count and finishes the pick when tapped.
     */
    private TextView selectedSizeText;
    private Button selectedCountButton;
    
    /**
     * downloadScreen is attached as soon as the activity is created. localFileScreen is built at
     * the same time but only attached when tab 1 is chosen.
     */
    private DownloadFileScreen downloadScreen;
    private LocalFilePickScreen localFileScreen;
    
    private List<String> selectedPaths = new ArrayList<>();
    private List<String> selectedNames = new ArrayList<>();
    /**
     * Running sum of the sizes of the selected files, using FilePO.getSize for downloaded files
     * and File.length (bytes) for local ones. It is only ever passed to UiHelper.formatFileSize.
     */
    private double totalSelectedSize;
    /**
     * Read from the MultiFileItem extra. When false, the bottom bar is hidden and every selection
     * callback calls complete() straight away.
     */
    private boolean multiFileMode = true;
    
    /**
     * Root of the local browser and the point at which back finishes instead of climbing. It is
     * never empty after handleIntentData.
     */
    private String startDirectory;
    
    /**
     * Tracks which screen is attached to contentLayout. onBack reads it to decide between
     * finishing and navigating up.
     */
    private boolean showingDownloadTab = true;

    /**
     * Both listeners stay null until setListeners runs, so the screens must be constructed after
     * it.
     */
    private DownloadFileScreen.FileSelectionListener downloadListener;
    private LocalFilePickScreen.FilePickListener localFileListener;

    /**
     * Compared against the lowercased extension in complete(). The video list is checked first.
     */
    private final String[] videoExtensions = { "avi", "mp4", "3gp" ,"mov"};
    private final String[] imageExtensions = { "jpeg", "jpg", "png", "gif", "bmp" , "wbmp"};

    /**
     * Falls back to Integer.MAX_VALUE when the extra is absent, so pickers opened through
     * startPicker have no count limit.
     */
    private int maxFileCount;

    private final boolean DEBUG = false;

    private final String TAG = "FilePickerActivity";

    /**
     * Sets only the mode flag, so maxFileCount falls back to Integer.MAX_VALUE. The result comes
     * back to the caller's onActivityResult under requestCode.
     */
    public static void startPicker(Activity activity, boolean multiFileMode, int requestCode) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("MultiFileItem", multiFileMode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Passes the count limit and no MultiFileItem extra, so multiFileMode falls back to true. The
     * start goes through CordovaInterface so the result is delivered to the given plugin.
     */
    public static void startPickerFromPlugin(CordovaPlugin plugin,
                                             Activity activity,
                                             CordovaInterface cordovaInterface,
                                             int maxFileCount, int requestCode) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("INTENT_KEY_FILE_MAX_SIZE", maxFileCount);
        cordovaInterface.startActivityForResult(plugin, intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mx_activity_file_picker);
        // The intent is read first because findViewById uses multiFileMode and the screens below
        // use startDirectory and the listeners from setListeners.
        handleIntentData();
        findViewById();
        setListeners();
        // The download screen is attached here as the first tab, matching showingDownloadTab's
        // initial true.
        downloadScreen = new DownloadFileScreen(FilePickerActivity.this, downloadListener, multiFileMode);
        contentLayout.addView(downloadScreen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        // Created eagerly and reused by switchTab, so the local screen keeps its current directory
        // across tab switches.
        localFileScreen = new LocalFilePickScreen(FilePickerActivity.this, startDirectory,
                localFileListener, multiFileMode);
    }

    private void setListeners() {
        tabSwitcher.setOnItemClickLisener(new TabSwitcher.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int tabIndex) {
                switchTab(tabIndex);
            }
        });

        downloadListener = new DownloadFileScreen.FileSelectionListener() {
            @Override
            public void onFileSelected(FilePO filePO) {
                // The limit is checked against the count before adding. With maxFileCount 3 and
                // three files already chosen, a fourth tap is refused with the alert toast.
                if (selectedNames.size() < maxFileCount) {
                    // When addSelectedFile returns false, nothing is recorded in the lists or the
                    // total and only a toast is shown.
                    if (downloadScreen.addSelectedFile(FilePickerActivity.this, filePO)) {
                        selectedPaths.add(filePO.getLocal_file_path());
                        selectedNames.add(filePO.getName());
                        totalSelectedSize += filePO.getSize();
                        selectedCountButton.setText(String.format(
                                getResources().getString(R.string.mx_ok_number),
                                selectedNames.size()));
                        selectedSizeText.setText(String.format(
                                getResources().getString(R.string.mx_conversation_file_pick_select_size),
                                UiHelper.formatFileSize(totalSelectedSize)));
                    } else {
                        UiHelper.showToast(
                                FilePickerActivity.this,
                                getString(R.string.mx_toast_download_file_delete),
                                Toast.LENGTH_SHORT);
                    }
                } else {
                    UiHelper.showToast(FilePickerActivity.this,
                            String.format(getString(R.string.mx_work_circle_attachments_max_alert), maxFileCount),
                            Toast.LENGTH_SHORT);
                }
                // In single-file mode complete() runs after every tap, even if the file was not
                // added. With an empty selection, complete() shows the empty toast and the picker
                // stays open.
                if(!multiFileMode){
                    complete();
                }

            }

            @Override
            public void onFileDeselected(FilePO filePO) {

                // Deselection drops the first entry whose path and name both match, at the same
                // index in both lists. The size subtracted is the one reported now.
                totalSelectedSize -= filePO.getSize();
                removeSelected(filePO.getLocal_file_path(), filePO.getName());
                selectedCountButton.setText(String.format(
                        getResources().getString(R.string.mx_ok_number),
                        selectedNames.size()));
                selectedSizeText.setText(String.format(
                        getResources().getString(R.string.mx_conversation_file_pick_select_size),
                        UiHelper.formatFileSize(totalSelectedSize)));
            }
        };

        localFileListener = new LocalFilePickScreen.FilePickListener() {
            @Override
            public void onFileSelected(File file) {
                // The return value of the local screen's addSelectedFile is not checked, so every
                // tap under the limit records the file.
                if (selectedNames.size() < maxFileCount) {
                    localFileScreen.addSelectedFile(file);
                    selectedPaths.add(file.getAbsolutePath());
                    selectedNames.add(file.getName());
                    // File.length gives bytes, and 0 for a file that cannot be read.
                    totalSelectedSize += file.length();
                    selectedCountButton.setText(String.format(
                            getResources().getString(R.string.mx_ok_number),
                            selectedNames.size()));
                    selectedSizeText.setText(String.format(
                            getResources().getString(R.string.mx_conversation_file_pick_select_size),
                            UiHelper.formatFileSize(totalSelectedSize)));
                } else {
                    UiHelper.showToast(FilePickerActivity.this,
                            String.format(getString(R.string.mx_work_circle_attachments_max_alert), maxFileCount),
                            Toast.LENGTH_SHORT);
                }

                // Same as the download tab: single-file mode completes on every tap, whether or
                // not it was recorded.
                if(!multiFileMode){
                    complete();
                }

            }

            @Override
            public void onFileDeselected(File file) {

                // The entry is removed first, then the file's current length is subtracted from
                // the total.
                removeSelected(file.getAbsolutePath(), file.getName());
                totalSelectedSize -= file.length();
                selectedSizeText.setText(String.format(
                        getResources().getString(R.string.mx_conversation_file_pick_select_size),
                        UiHelper.formatFileSize(totalSelectedSize)));
                selectedCountButton.setText(String.format(
                        getResources().getString(R.string.mx_ok_number),
                        selectedNames.size()));
            }
        };

        // The count button returns whatever is selected. It lives in the bottom bar, which is
        // hidden in single-file mode.
        selectedCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complete();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });


    }

    /**
     * Removes every child before attaching the chosen screen, so only one screen is ever inside
     * contentLayout. Indices other than 0 and 1 leave the view unchanged.
     */
    private void switchTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                contentLayout.removeAllViews();
                contentLayout.addView(downloadScreen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                showingDownloadTab = true;
                break;
            case 1:
                contentLayout.removeAllViews();
                contentLayout.addView(localFileScreen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                showingDownloadTab = false;
                break;
            default:
                break;
        }
    }

    /**
     * Takes no arguments, so the calls inside resolve to the framework's findViewById(int). It
     * must run after handleIntentData because the bottom bar's visibility follows multiFileMode.
     * The labels start at 0 files and a formatted total of 0.
     */
    private void findViewById() {
        titleView = (TextView) findViewById(R.id.title_name);
        tabSwitcher = (TabSwitcher) findViewById(R.id.file_pick_switcher);
        contentLayout = (LinearLayout) findViewById(R.id.mx_file_pick_content);
        selectedSizeText = (TextView) findViewById(R.id.file_selected_size);
        selectedCountButton = (Button) findViewById(R.id.file_selected_size_btn);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        bottomSelectedLayout = (RelativeLayout) findViewById(R.id.mx_file_pick_bottom_selected);
        if(multiFileMode){
            bottomSelectedLayout.setVisibility(View.VISIBLE);
        }else{
            bottomSelectedLayout.setVisibility(View.GONE);
        }
        selectedCountButton.setText(String.format(getResources().getString(R.string.mx_ok_number),
                selectedNames.size()));
        selectedSizeText.setText(String.format(
                getResources().getString(R.string.mx_conversation_file_pick_select_size),
                UiHelper.formatFileSize(totalSelectedSize)));

    }

    /**
     * A StartDirectory extra is kept only if it names an existing directory. Otherwise the
     * external storage root is used when media is mounted, else "/". Example: "/sdcard/missing" is
     * reset to null, then replaced by the external storage path.
     */
    private void handleIntentData() {
        multiFileMode = getIntent().getBooleanExtra("MultiFileItem", true);
        maxFileCount = getIntent().getIntExtra("INTENT_KEY_FILE_MAX_SIZE", Integer.MAX_VALUE);
        if (getIntent().hasExtra("StartDirectory")) {
            startDirectory = getIntent().getStringExtra("StartDirectory");
            if (startDirectory != null && startDirectory.length() > 0) {
                File path = new File(startDirectory);
                if (!path.exists() || !path.isDirectory()) {
                    startDirectory = null;
                }
            }
        }
        if (TextUtils.isEmpty(startDirectory)) {
            startDirectory = "/";
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                startDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
    }
    
    private void complete() {
        // With nothing selected the activity stays open and only shows a toast.
        if (selectedPaths.isEmpty() || selectedNames.isEmpty()) {
            UiHelper.showToast(this, getString(R.string.mx_conversation_file_pick_empty),
                    Toast.LENGTH_SHORT);
        } else {
            Intent intent = new Intent();
            if (selectedNames != null && !selectedNames.isEmpty()) {
                ChoiceItems choiceItems = null;
                // These arrays run parallel to selectedNames by index. Video is tested first, so
                // no file is flagged as both; other extensions leave both flags false.
                boolean[] isImage = new boolean[selectedNames.size()];
                boolean[] isVideo = new boolean[selectedNames.size()];
                for (int i = 0; i < selectedNames.size(); i++) {
                    String filename = selectedNames.get(i);
                    if(Arrays.asList(videoExtensions).contains(getFileExtension(filename))){
                        isVideo[i] = true;
                    }else if (Arrays.asList(imageExtensions).contains(getFileExtension(filename))){
                        isImage[i] = true;
                    }
                }
                // The last argument is the number of items, taken from the names list.
                choiceItems = new ChoiceItems(selectedPaths, selectedNames, isImage, isVideo, selectedNames.size());
                // The result is stored under the canonical class name, so the receiver must read
                // it with the same key.
                intent.putExtra(ChoiceItems.class.getCanonicalName(), choiceItems);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @SuppressLint("DefaultLocale")
    private String getFileExtension(String fileName){
        int dotIndex = fileName.lastIndexOf(".");
        if(dotIndex == -1){
            return "";
        }
        return fileName.substring(dotIndex + 1, fileName.length()).toLowerCase(Locale.ROOT);
    }

    /**
     * Removes only the first index where both path and name match, from both lists, so a duplicate
     * entry keeps its other copies. With no match, both lists are left unchanged.
     */
    private void removeSelected(String path, String name) {
        for (int i = 0; i < selectedPaths.size(); i++) {
            if (TextUtils.equals(selectedPaths.get(i), path)
                    && TextUtils.equals(selectedNames.get(i), name)) {
                selectedPaths.remove(i);
                selectedNames.remove(i);
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
       onBack();

    }

    /**
     * The download tab finishes at once. The local tab climbs one level per press until the
     * current path equals startDirectory or "/".
     */
    private void onBack() {
        if (showingDownloadTab) {
            finish();
        } else {
            String currentPath = localFileScreen.getCurrentPath();
            if (TextUtils.equals(startDirectory, currentPath)
                    || TextUtils.equals("/", currentPath)) {
                finish();
            } else {
                localFileScreen.navigateToParent();
            }
        }
    }

    /**
     * Only runs for configuration changes the activity handles itself. It re-measures and animates
     * the tab indicator, then redraws the switcher so it fits the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        tabSwitcher.setLineWidth();
        tabSwitcher.animateIndicator();
        tabSwitcher.invalidate();
    }
}
