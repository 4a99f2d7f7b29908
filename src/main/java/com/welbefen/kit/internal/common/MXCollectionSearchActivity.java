/*
 * Shows a searchable list of the user's collection items and lets the user open, delete or play
 * them, reporting deleted ids back to the caller. Typing clears the shown results. The keyboard's
 * search action runs a first-page query, and stopping a scroll at the end fetches the next page,
 * using the last result's id as a cursor. searchResults holds the data, and refreshList copies it
 * on the UI thread into listItems, the list the adapter draws. Voice items play through the shared
 * AudioPlayer, downloaded first when not cached. While a clip plays, the proximity sensor,
 * registered in onResume and released in onPause, switches streams and blanks the screen.
 */
package com.welbefen.kit.internal.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.CollectionAdapter;
import com.welbefen.kit.FileViewer;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.AudioPlayer;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.FileClickMenu;
import com.welbefen.kit.FileDownloadTask;
import com.welbefen.kit.DownloadCallback;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.CollectionApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.MediaCacheUtil;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MXCollectionSearchActivity extends BaseActivity implements
        SensorEventListener {

    /**
     * The adapter's own backing list. It is only refilled in place from searchResults by
     * refreshList, because the adapter keeps this reference.
     */
    private List<CollectionObject> listItems = new ArrayList<>();
    /**
     * The data all handlers read and change. Positions from list clicks and from PlaybackHandler
     * index into it, so it must match what listItems last showed.
     */
    private List<CollectionObject> searchResults = new ArrayList<>();

    private ImageButton leftbutton = null;
    private TextView titleName = null;
    private TextView cancel_btn = null;
    private EditText search_input = null;
    private ImageView remove_icon = null;
    private ProgressBar firstloading = null;

    private LinearLayout nodata;
    private ListView listView = null;

    private CollectionApi collectionService = null;
    private CollectionAdapter collectionAdapter = null;
    /**
     * Whether another page may exist. It is set from each page's size, cleared while a next-page
     * request is out, and cleared for good on an empty page or an error.
     */
    private boolean hasMore = true;
    private UserAccount currentUserInfo;

    private FileDownloadManager2 downloadManager = null;
    private FileClickMenu filePreviewPopup = null;

    /**
     * The text of the last search run. Any edit resets it to "", so an unchanged query is not sent
     * twice but a retyped one is.
     */
    private String keyword = "";

    /**
     * Ids deleted on the server during this visit, handed back through returnRemovedResult when
     * the screen closes via its own buttons.
     */
    private List<Integer> removedIds = new ArrayList<>();

    private SensorManager sensorManager;
    private Sensor proximitySensor;

    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * A view shown over the screen while the phone is held to the ear during voice playback.
     */
    private View blackPlaceHolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before initView calls setContentView, as Android rejects
        // it once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the keyboard hidden and the layout unshifted at start; the delayed post below then
        // forces the keyboard up for the search box.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        currentUserInfo = CacheManager.getInstance().getUserAccount();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is tagged with the class name. enterProximityMode and exitProximityMode use it
        // to drop and restore the lock screen.
        keyguardLock = keyguardManager.newKeyguardLock(getClass().getName());
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // initView must come before the adapter setup below, because it assigns listView and the
        // other views the listeners touch.
        initView();
        downloadManager = FileDownloadManager2.getInstance(this);
        collectionService = new CollectionApi();

        collectionAdapter = new CollectionAdapter(this, listItems);
        // The adapter sends voice play requests to this handler, which resolves them against
        // searchResults.
        collectionAdapter.setHandler(new PlaybackHandler());
        listView.setAdapter(collectionAdapter);

        setupListListeners();

        // The 200 ms delay gives the window time to attach before showSoftInput, which otherwise
        // may not open the keyboard for the EditText.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(search_input,
                        InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private void setupListListeners() {
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                // A position equal to the result count lies past the last result, so it is
                // consumed without a dialog.
                if (position == searchResults.size()) {
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        MXCollectionSearchActivity.this);
                final CollectionObject selected = searchResults.get(position);
                if (selected == null) {
                    return false;
                }
                builder.setMessage(R.string.mx_collections_ask_delete);
                builder.setPositiveButton(R.string.mx_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The dialog closes right away. Only a successful server reply
                                // records the id and removes the item; a failed delete leaves the
                                // list unchanged, with ToastCallBack left to report it.
                                collectionService.deleteCollection(selected.getId(),
                                        new ToastCallBack(
                                                MXCollectionSearchActivity.this) {
                                            @Override
                                            public void success(Object object) {
                                                removedIds.add(selected.getId());
                                                searchResults.remove(selected);
                                                refreshList();
                                            }
                                        });
                                dialog.dismiss();
                            }
                        });

                builder.setNegativeButton(R.string.mx_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
                return true;
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {

                // Same guard as the long click: a row past the last result does nothing.
                if (position == searchResults.size()) {
                    return;
                }

                CollectionObject object = searchResults.get(position);
                final String message_type = object.getMessage_type();
                // Dispatch is by message_type: file, image, video, voice_file, and link or thread.
                // Any other type does nothing on tap.
                if ("file".equals(message_type)) {

                    if (object.getDownload_url() == null
                            || "".equals(object.getDownload_url())) {
                        return;
                    }

                    // Four cases follow. If downloads are forbidden and there is a preview URL,
                    // the web preview opens. If there is no preview URL and downloads are allowed,
                    // the file is opened or downloaded. If both are missing, a toast appears. If
                    // downloads are allowed and a preview URL exists, a menu pops up.
                    boolean forbidden = MXKit.getInstance().getKitConfiguration().isFileDownloadForbidden();
                    if (forbidden || TextUtils.isEmpty(object.getOwa_url())) {
                        if (!TextUtils.isEmpty(object.getOwa_url())) {
                            String preview_url = MXKit.getInstance().getKitConfiguration().getServerHost() + object.getOwa_url();
                            MXWebActivity.loadUrl(MXCollectionSearchActivity.this, preview_url);
                        } else if (!forbidden) {
                            FileViewer fileViewer = new FileViewer(MXCollectionSearchActivity.this);
                            if (object.getDownload_url().startsWith("file://")) {
                                fileViewer.openPath(object.getDownload_url().replaceFirst("file://", ""), object.getContent_type(), MXCollectionSearchActivity.this);
                                return;
                            }
                            FilePO filePO = new FilePO();
                            filePO.setName(object.getFile_name());
                            // created_at must be a numeric string, as Long.parseLong throws
                            // NumberFormatException otherwise.
                            filePO.setCreated_at(DateUtils.formatIso8601(Long.parseLong(object.getCreated_at())));
                            filePO.setDownload_url(object.getDownload_url());
                            filePO.setThumbnail_url(object.getThumbnail_url());
                            filePO.setSize(object.getFile_size());
                            filePO.setContent_type(object.getContent_type());
                            filePO.setCreator_id(object.getSender_id());
                            UiHelper.downloadFile(MXCollectionSearchActivity.this, filePO, true);
                        } else {
                            UiHelper.showToastRes(MXCollectionSearchActivity.this, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
                        }
                    } else {
                        // A new menu is built on each tap for this item and the current identity;
                        // it is lifted above the navigation bar so it is not hidden behind it.
                        filePreviewPopup = new FileClickMenu(MXCollectionSearchActivity.this, object, currentUserInfo.getCurrentIdentity().getId());
                        if (!filePreviewPopup.isShowing()) {
                            filePreviewPopup.showAtLocation(listView, Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(MXCollectionSearchActivity.this));
                        }

                    }

                } else if ("image".equals(message_type)) {

                    Intent intent = new Intent(MXCollectionSearchActivity.this, ImageDetailsActivity.class);
                    ArrayList<ImageUrl> tempList = new ArrayList<ImageUrl>();
                    ImageUrl imageUrl = new ImageUrl();
                    // With a thumbnail "t", the normal size is "t/1280x1280". Without a thumbnail,
                    // the download URL is used as is.
                    String normalUrl = TextUtils.isEmpty(object.getThumbnail_url()) ? object.getDownload_url() : object.getThumbnail_url() + "/1280x1280";
                    String thumbNailUrl = object.getThumbnail_url();
                    String originalUrl = object.getDownload_url();
                    imageUrl.setThumbnailUrl(thumbNailUrl);
                    // Each missing size falls back to the next one down. If both normal and
                    // original are empty, all three become the thumbnail URL. If only the original
                    // is empty, it takes the normal URL.
                    if (normalUrl == null || "".equals(normalUrl)) {
                        imageUrl.setNormalUrl(thumbNailUrl);
                        imageUrl.setOrignalUrl(thumbNailUrl);
                    } else {
                        imageUrl.setNormalUrl(normalUrl);
                        if (originalUrl == null || "".equals(originalUrl))
                            imageUrl.setOrignalUrl(normalUrl);
                        else
                            imageUrl.setOrignalUrl(originalUrl);
                    }
                    tempList.add(imageUrl);

                    // The viewer gets a one-item list, so the start position is always 0.
                    intent.putExtra("image_position", 0);
                    intent.putExtra("image_urls", tempList);
                    startActivity(intent);

                } else if ("video".equals(message_type)) {

                    if (object.getDownload_url() == null
                            || "".equals(object.getDownload_url())) {
                        return;
                    }
                    Intent intent = new Intent(MXCollectionSearchActivity.this,
                            ConversationMessageRecordPreviewActivity.class);
                    String file_name = object.getFile_name();
                    // For "clip.mp4" this yields ".mp4"; a name without a dot yields "".
                    String file_ext = file_name.lastIndexOf(".") >= 0 ? file_name.substring(
                            file_name.lastIndexOf("."), file_name.length()) : "";
                    intent.putExtra("fileName", object.getFile_id() + file_ext);
                    intent.putExtra("fileName", object.getFile_id() + ".mp4");
                    intent.putExtra("is_preview", false);
                    intent.putExtra("message_id", object.getMessage_id());
                    intent.putExtra("video_donwload_url",
                            object.getDownload_url());
                    intent.putExtra("video_length",
                            (double) object.getFile_size());
                    startActivity(intent);

                } else if ("voice_file".equals(message_type)) {

                    // The adapter only toggles its own state here; actual playback comes back
                    // through PlaybackHandler.
                    collectionAdapter.togglePlay(position);

                } else if ("link".equals(message_type)
                        || "thread".equals(message_type)) {

                    // A positive message id marks a shared-link record, handled through the plugin
                    // listener and native launch. Otherwise the plain URL, if any, opens in the
                    // web view.
                    if (object.getMessage_id() > 0) {

                        ShareLink sharelink = new ShareLink();
                        sharelink.setTitle(object.getTitle());
                        sharelink.setThumbnail(object.getThumbnail_url());
                        sharelink.setUrl(object.getUrl());
                        sharelink.setAppUrl(object.getApp_url());

                        MXDataPlugin.MXShareLinkListener shareListener = MXDataPlugin
                                .getInstance().getMXShareLinkListener();
                        boolean intercept = false;
                        // A registered listener can take over the click by returning true, in
                        // which case nothing else runs.
                        if (shareListener != null) {
                            intercept = shareListener.onLinkClicked(
                                    MXCollectionSearchActivity.this, sharelink);
                        }

                        if (!intercept) {

                            NativeOperation nativeOperation = new NativeOperation();

                            if (sharelink.getAppUrl() != null
                                    && !"".equals(sharelink.getAppUrl())) {
                                // The app URL is tried first by the app-center launcher and then
                                // by the native invoker. Only if both fail does the web view open
                                // the plain URL, passing along extra parameters parsed from the
                                // app URL.
                                nativeOperation.construct(sharelink.getAppUrl());

                                boolean launchSuccess = UrlAppLaunchHelper
                                        .getInstance().launch(
                                                MXCollectionSearchActivity.this,
                                                nativeOperation, null);
                                if (!launchSuccess) {
                                    launchSuccess = NativeOperationInvoker
                                            .getInstance().handleNativeInvoke(
                                                    MXCollectionSearchActivity.this,
                                                    nativeOperation, null);
                                }

                                if (!launchSuccess) {
                                    if (sharelink.getUrl() != null
                                            && !"".equals(sharelink.getUrl())) {
                                        Intent intent = new Intent(
                                                MXCollectionSearchActivity.this,
                                                MXWebActivity.class);
                                        intent.putExtra(
                                                "MXKIT_WEB_LAUNCH_URL",
                                                sharelink.getUrl());
                                        intent.putExtra(
                                                "MXKIT_WEB_SHARE_GRAPH",
                                                sharelink);
                                        intent.putExtra(
                                                "MXKIT_WEB_LAUNCH_EXT_PARAMS",
                                                nativeOperation
                                                        .getExtParamForUrl());
                                        startActivity(intent);
                                    }
                                }
                            } else {
                                // Without an app URL, nativeOperation was never built from a URL,
                                // so the extra parameters come from a fresh instance.
                                if (sharelink.getUrl() != null
                                        && !"".equals(sharelink.getUrl())) {
                                    Intent intent = new Intent(
                                            MXCollectionSearchActivity.this,
                                            MXWebActivity.class);
                                    intent.putExtra(
                                            "MXKIT_WEB_LAUNCH_URL",
                                            sharelink.getUrl());
                                    intent.putExtra(
                                            "MXKIT_WEB_SHARE_GRAPH",
                                            sharelink);
                                    intent.putExtra(
                                            "MXKIT_WEB_LAUNCH_EXT_PARAMS",
                                            nativeOperation
                                                    .getExtParamForUrl());
                                    startActivity(intent);
                                }
                            }
                        }
                    } else {

                        // Only the URL is passed here, with no share graph or extra parameters.
                        if (object.getUrl() != null
                                && !"".equals(object.getUrl())) {
                            Intent intent = new Intent(
                                    MXCollectionSearchActivity.this,
                                    MXWebActivity.class);
                            intent.putExtra("MXKIT_WEB_LAUNCH_URL",
                                    object.getUrl());
                            startActivity(intent);
                        }
                    }
                }
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView paramAbsListView,
                    int state) {
                // Reaching the last row fires at most one request per page. hasMore is cleared
                // right after the call so further idle events wait for the reply, and the callback
                // sets it again from the page size.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (listView.getLastVisiblePosition() == (listView
                            .getCount() - 1)) {
                        if (hasMore) {
                            loadMoreCollections();
                            hasMore = false;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView paramAbsListView,
                    int paramInt1, int paramInt2, int paramInt3) {
            }
        });
    }

    private void initView() {
        setContentView(R.layout.mx_collections_search_list);
        blackPlaceHolder = findViewById(R.id.black_place_holder);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        listView = (ListView) findViewById(R.id.list);

        cancel_btn = (TextView) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing with deletions returns RESULT_OK with their ids. Closing without any
                // just finishes, so the caller gets Activity's default canceled result.
                if (!removedIds.isEmpty()) {
                    returnRemovedResult();
                } else {
                    finish();
                }
            }
        });
        search_input = (EditText) findViewById(R.id.search_input);
        search_input.setOnEditorActionListener(new OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only the keyboard's search action is handled. Other actions return false so the
                // system deals with them.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String tempKeyword = v.getText().toString();
                    // A search runs only when the text differs from the last searched keyword, for
                    // example pressing search twice on "abc" without editing sends one request.
                    if (tempKeyword != null
                            && !tempKeyword.equals(keyword)) {
                        keyword = tempKeyword;
                        searchCollections();
                    }
                    return true;
                }
                return false;
            }
        });
        search_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // Every edit clears the shown results so old hits never sit under new text. Every
                // edit also resets keyword, so searching the same word again still runs.
                keyword = "";
                // The clear icon shows only when the text has non-space characters, so "  " keeps
                // it hidden.
                if (s.toString().trim().length() == 0) {
                    remove_icon.setVisibility(View.GONE);
                } else {
                    remove_icon.setVisibility(View.VISIBLE);
                }

                searchResults.clear();
                nodata.setVisibility(View.GONE);
                refreshList();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        remove_icon = (ImageView) findViewById(R.id.remove_icon);
        remove_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting keyword first means a later search for the same word runs again.
                // setText("") also fires the text watcher.
                keyword = "";
                search_input.setText("");
                searchResults.clear();
                refreshList();
            }
        });
        initTitleBar();
    }

    private void initTitleBar() {
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        // Same exit rule as the cancel button, so deletions reach the caller by either path.
        leftbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!removedIds.isEmpty()) {
                    returnRemovedResult();
                } else {
                    finish();
                }
            }
        });
        titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(R.string.mx_common_search);
    }

    private void searchCollections() {
        firstloading.setVisibility(View.VISIBLE);
        // A max_id of -1 asks for the first page. A non-empty reply replaces the shown results.
        collectionService.loadCollections(keyword, -1, new ToastCallBack(this) {

            @Override
            public void success(Object object) {
                firstloading.setVisibility(View.GONE);
                if (object != null) {
                    List<CollectionObject> collection = (List<CollectionObject>) object;
                    if (!collection.isEmpty()) {
                        searchResults.clear();
                        searchResults.addAll(collection);
                        refreshList();

                        // A page shorter than MXCollectionActivity.PAGE_SIZE is the last one; a
                        // full page means another may follow.
                        if (collection.size() < MXCollectionActivity.PAGE_SIZE) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }

                        nodata.setVisibility(View.GONE);
                    } else {
                        // An empty reply only shows the no-data view; searchResults and hasMore
                        // keep their previous values.
                        nodata.setVisibility(View.VISIBLE);
                    }
                } else {
                    nodata.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(MXError mxError) {
                // The toast from the base callback comes first, then the spinner is hidden and the
                // no-data view shown.
                super.failure(mxError);
                firstloading.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Pages are keyed by the last result's id, so a result with id 120 at the end asks for items
     * after 120. With no results the first page is requested.
     */
    private synchronized void loadMoreCollections() {
        int max_id = -1;
        if (!searchResults.isEmpty()) {
            max_id = searchResults.get(searchResults.size() - 1).getId();
        }
        firstloading.setVisibility(View.VISIBLE);
        collectionService.loadCollections(
                keyword, max_id, new ToastCallBack(this) {

                    @Override
                    public void success(Object object) {
                        firstloading.setVisibility(View.GONE);
                        if (object != null) {
                            List<CollectionObject> collection = (List<CollectionObject>) object;
                            if (!collection.isEmpty()) {
                                // Next pages are appended, unlike searchCollections, which
                                // replaces.
                                searchResults.addAll(collection);
                                refreshList();

                                // A full page keeps paging open; a short or empty one ends it.
                                if (collection.size() < MXCollectionActivity.PAGE_SIZE) {
                                    hasMore = false;
                                } else {
                                    hasMore = true;
                                }
                            } else {
                                hasMore = false;
                            }
                        } else {
                            hasMore = false;
                        }
                    }

                    @Override
                    public void failure(MXError mxError) {
                        // An error stops further paging for this search until a new search resets
                        // hasMore from its first page.
                        hasMore = false;
                        super.failure(mxError);
                        firstloading.setVisibility(View.GONE);
                    }
                });
    }

    // Receives play requests from the adapter; obj carries the item position as a string.
    class PlaybackHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Only message code 1 is handled. msg.obj must be a decimal string and a valid index
            // into searchResults, or parseInt or get throws.
            if (msg.what == 1) {
                int position = Integer.parseInt((String) msg.obj);
                CollectionObject object = searchResults.get(position);
                toggleVoicePlayback(object);
            }
        }
    }

    /**
     * While anything is playing, any tap only stops playback, even on another item. Otherwise the
     * cached voice file is played, or the file is downloaded first.
     */
    private void toggleVoicePlayback(final CollectionObject object) {
        // This branch also runs when the tapped item is not the one playing, so the tap only stops
        // the other clip.
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stopPlayback();
            collectionAdapter.setPlaying(false);
            refreshList();
            return;
        }
        // The cached path is voice directory, separator, file id and the name's extension. Id 42
        // with "a.amr" gives ".../42.amr". The file name must contain a dot, since substring(-1)
        // throws.
        File mediaFile = new File(
                MediaCacheUtil.getVoiceDirectory() + File.separator
                        + object.getFile_id() + object.getFile_name().substring(object.getFile_name().lastIndexOf(".")));
        if (mediaFile.exists()) {
            // On completion the adapter's playing flag is cleared and it stops its own media
            // state, so the row's play indicator resets.
            AudioPlayer.getInstance().setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            collectionAdapter.setPlaying(false);
                            refreshList();
                            collectionAdapter.stopMedia();
                        }
                    });
            AudioPlayer.getInstance().setAudioFile(mediaFile);
            // The flag is set before play so the refresh at the end of the method already shows
            // the playing state.
            collectionAdapter.setPlaying(true);
            AudioPlayer.getInstance().play(AudioManager.STREAM_MUSIC, 0);
        } else {
            // Not cached yet. The download saves under the same name and calls this method again
            // when done.
            downloadVoiceFile(object);
        }
        // Runs after both branches so the row reflects playing or downloading at once.
        refreshList();
    }

    private void downloadVoiceFile(final CollectionObject collection) {
        String file_name = collection.getFile_name();
        // The extension is computed the same way as in toggleVoicePlayback. That keeps the saved
        // name and the looked-up name identical, so the second call finds the file.
        final String file_ext = file_name.substring(
                file_name.lastIndexOf("."), file_name.length());
        downloadManager.downloadFromUrl(
                collection.getDownload_url(),
                collection.getFile_id() + file_ext,
                MediaCacheUtil.getVoiceDirectory() + File.separator,
                new DownloadCallback() {

                    @Override
                    public void onStart(FileDownloadTask fileDownloadTask) {
                    }

                    @Override
                    public void onProgress(FileDownloadTask fileDownloadTask) {
                    }

                    @Override
                    public void onComplete(FileDownloadTask fileDownloadTask) {
                        AudioPlayer.getInstance().setAudioFile(
                                new File(MediaCacheUtil.getVoiceDirectory()
                                        + File.separator
                                        + collection.getFile_id() + file_ext));
                        // The re-entry finds the file now present and starts playback, unless
                        // something began playing meanwhile, in which case it stops that instead.
                        toggleVoicePlayback(collection);
                    }

                    @Override
                    public void onError(FileDownloadTask fileDownloadTask,
                            Throwable throwable) {
                    }

                    @Override
                    public void onCancel(FileDownloadTask fileDownloadTask) {
                    }
                });
    }

    private void refreshList() {
        // Posted to the UI thread because it is called from network, download and player
        // callbacks, and the adapter must change only there.
        runOnUiThread(new Runnable() {
            public void run() {
                listItems.clear();
                listItems.addAll(searchResults);
                collectionAdapter.notifyDataSetChanged();
            }
        });
    }

    private void returnRemovedResult() {
        Intent intent = new Intent();
        // The ids travel as a serializable list under this key for the caller to read in its
        // result handler.
        intent.putExtra("collections_search_removed_result",
                (Serializable) removedIds);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // values[0] is the measured distance; a value at or above the sensor's maximum range means
        // nothing is near.
        float range = sensorEvent.values[0];
        // When nothing is playing, any reading just makes sure the screen is shown and the
        // keyguard restored.
        if (!AudioPlayer.getInstance().isPlaying()) {
            exitProximityMode();
            return;
        }

        if (range >= proximitySensor.getMaximumRange()) {
            // Moving away unmutes and resumes on the music stream from the player's current
            // position, then removes the black cover.
            AudioPlayer.getInstance().setMuted(false);
            AudioPlayer.getInstance().play(AudioManager.STREAM_MUSIC,
                    AudioPlayer.getInstance().getPosition());
            exitProximityMode();
        } else {
            // Device is held close: blank the screen and switch to the voice call stream.
            try {
                enterProximityMode();
                AudioPlayer.getInstance().setMuted(true);
                // The near branch restarts from position 0 on the voice call stream, so the clip
                // plays over the earpiece from its beginning.
                AudioPlayer.getInstance().play(AudioManager.STREAM_VOICE_CALL, 0);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void enterProximityMode() {
        // The keyguard is dropped and the keyboard hidden so neither shows over the blanked
        // screen.
        keyguardLock.disableKeyguard();
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), 0);
        }
        blackPlaceHolder.setVisibility(View.VISIBLE);
    }

    private void exitProximityMode() {
        try {
            // Any throwable from re-enabling is swallowed so the cover is always removed.
            keyguardLock.reenableKeyguard();
        } catch (Exception e) {
        } catch (Throwable e) {
        }
        blackPlaceHolder.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Unregistering first stops sensor callbacks from re-entering proximity mode after
        // playback is stopped and the screen restored.
        sensorManager.unregisterListener(this);
        AudioPlayer.getInstance().stopPlayback();
        exitProximityMode();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Sensor readings arrive only between onResume and onPause, matching the unregister there.
        sensorManager.registerListener(this, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }
}
