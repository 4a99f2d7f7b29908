/*
 * Shows the signed-in user's app center as a draggable grid, backed by a stack of AppInfo lists
 * whose top list is the one on screen. loadData rebuilds the top list from local storage through
 * AppCenterController and can also call requestUserApps. requestUserApps matches the server's apps
 * against the local ones, then redraws through loadData(false) or loadCategoryData.
 * prepareViewData hides apps, merges and pads the list and hands it to AppGridAdapter, and onLoad
 * toggles the empty-state image. A tap opens a folder page, runs the add action or launches the
 * app through AppcenterLaunchHelper; a long press starts an edit session that endEdit closes by
 * saving the new order. Two broadcast receivers, switched on and off in pairs by the caller,
 * reload the grid on app-change and network-status broadcasts.
 */
package com.welbefen.kit.ui.appcenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.AppGridAdapter;
import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.third.grid.DynamicGridView;
import com.welbefen.kit.ui.appcenter.handler.HandleAppCenterData;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Inflates its content in init, so both constructors leave a ready grid; callers then pick the
 * category mode and receivers before loading data.
 */
public class MXAppCenterView extends LinearLayout {
    private View                    content                  = null;
    private DynamicGridView           gridView                 = null;
    private ImageView nodata = null;
    private AppGridAdapter          adapter                  = null;
    private ProgressBar             loading                  = null;
    private AppCenterService        appCenterService         = null;
    private AppCenterManager appCenterManager = null;
    private AppCenterController appCenterController      = null;
    private Context                 mContext                 = null;
    private BroadcastReceiver       refreshBroadcastReceiver = null;
    private BroadcastReceiver       networkMonitor           = null;
    /**
     * Time in milliseconds of the last accepted tap, used by the one-second tap guard in the item
     * click listener.
     */
    private long                    lastTimeClick            = 0;
    /**
     * True from switchViewStateToEdit until endEdit; while set, taps on grid items are ignored.
     */
    private boolean                 isDeleteStatus           = false;
    private UserAccount             currentUserInfo          = null;
    /**
     * The grid always shows the top list. init pushes one base list, loadCategoryData pushes more,
     * prepareViewData on the main page swaps the top, and onBack pops down to the base.
     */
    private Stack<List<AppInfo>>    appCenterDataStack;
    /**
     * Read once from the kit configuration in init; when set on the main page, an add-button
     * AppInfo is kept as the last element of the top list.
     */
    private boolean appCenterAddButton = false;
    private static final String TAG = MXAppCenterView.class.getName();

    /**
     * Called from requestUserApps on both server success and failure, before the grid is redrawn.
     */
    public interface OnAppCenterViewLoadCallBack {

        void loadComplete();
    }

    /**
     * flag on inner category page
     */
    private boolean isCategoryPage = false;
    /**
     * On a category page, reloads, edit start and edit end go to this listener instead of loadData
     * or the manager's edit listener, so it must be set before those paths run.
     */
    private AppCenterCategoryActivity.CategoryChangeListener categoryChangeListener;

    /**
     * The container itself takes no clicks, long clicks or focus; the grid inside the inflated
     * content handles input.
     */
    public MXAppCenterView(Context context) {
        super(context);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        this.setClickable(false);
        this.setLongClickable(false);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        init();

    }

    public MXAppCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        this.setClickable(false);
        this.setLongClickable(false);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        init();
    }

    /**
     * The order here matters: initAppList must push the base list before the adapter is built from
     * peek(), because peek on an empty Stack throws EmptyStackException.
     */
    @SuppressLint("InflateParams")
    private void init() {
        appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        appCenterAddButton = MXKit.getInstance().getKitConfiguration().isAppCenterAddButton();
        currentUserInfo = CacheManager.getInstance().getUserAccount();
        content = LayoutInflater.from(mContext).inflate(R.layout.mx_app_center_view, null);
        gridView = (DynamicGridView) content.findViewById(R.id.mx_gridview);
        nodata = (ImageView) content.findViewById(R.id.nodata);
        loading = (ProgressBar) content.findViewById(R.id.firstloading);
        appCenterDataStack = new Stack<List<AppInfo>>();
        initAppList();
        appCenterService = new AppCenterService();
        adapter = new AppGridAdapter(mContext, appCenterDataStack.peek(), 3);
        adapter.setHandler(new PublicGridHandler());
        gridView.setAdapter(adapter);
        // Starts install or update for the tapped cell without running the app, and does not
        // consume the event.
        adapter.setOnInstallListener(new AppGridAdapter.OnInstallListener() {
            @Override
            public boolean onInstall(AppInfo app, View view) {
                appInstallOrUpdate(app, view, false, false);
                return false;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the current top list of the stack.
                AppInfo app = appCenterDataStack.peek().get(position);
                //判断是否在呼吸模式下，不能进入应用,进入编辑模式
                if (isDeleteStatus) {
                    return;
                }
                long currentTime = System.currentTimeMillis();
                // Taps within 1000 ms of the last accepted one are dropped: with lastTimeClick at
                // 5000, a tap at 5600 returns here, while a tap at 6100 passes and becomes the new
                // lastTimeClick.
                if (currentTime - lastTimeClick < 1000) {
                    return;
                }
                lastTimeClick = currentTime;
                if (app.isPlaceHolder())// placeholder cells are not clickable
                    return;
                // A registered click listener can veto the launch by returning false; with no
                // listener, the tap always proceeds.
                boolean isContinue = true;
                /** 应用启动时需要执行的方法， true 继续执行，false 中断执行 **/
                AppCenterManager.OnAppClickListener appClickListener = appCenterManager
                        .getAppListener();
                if (appClickListener != null) {
                	isContinue = appClickListener.onClick(mContext, app.getApp_id());
                }
                if (isContinue) {
                	if(app.isAppCenterAddButton()){
                		appCenterManager.addApp(mContext);
                	} else {
	                    // Type 0 items open AppCenterCategoryActivity with the item as the
	                    // "INTER_CATEGORY_PAGE" extra. Other types launch with both
	                    // run-immediately and auto-install set, and a thrown exception becomes a
	                    // failure toast.
	                    if(app.getType() == 0) {// is folder
		                    Intent i = new Intent(mContext, AppCenterCategoryActivity.class);
		                    i.putExtra("INTER_CATEGORY_PAGE", app);
		                    mContext.startActivity(i);
	                    } else {
		                    try {
			                    appInstallOrUpdate(app, view, true, true);
		                    } catch (Exception e) {
			                    e.printStackTrace();
			                    UiHelper.showToast(mContext, mContext.getResources().getString(R.string.mx_app_store_app_launch_fail), Toast.LENGTH_SHORT);
		                    }
	                    }
                	}
                }
            }
        });
        // The install listener is set on the shared controller only for views outside
        // AppCenterCategoryActivity. On each install it queues the app in the adapter when it is
        // not yet present, then redraws from local data without a network call.
        AppCenterController appcenterController = AppCenterController.getInstance();
        // setIsCategoryPage comes only after this constructor, so a category page is told by its screen.
        if (!(mContext instanceof AppCenterCategoryActivity)) {
            appcenterController.setOnAppInstallListener(new AppCenterController.OnAppInstallListener() {
                @Override
                public boolean onInstall(AppInfo app) {
                    if (!AppCenterManager.isAppAvaliableAppExist(mContext, app)) {
                        adapter.addToInstallQueue(app);
                    }
                    loadData(false);
                    return false;
                }
            });
        }
        // Placeholders and the add button return false, leaving the long press unconsumed; any
        // other item starts edit mode at its position.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo appInfo = (AppInfo) adapter.getItem(position);
                if (appInfo.isPlaceHolder())// placeholders cannot be edited
                    return false;
                if(appInfo.isAppCenterAddButton())
                	return false;
                switchViewStateToEdit(position);
                return true;
            }
        });
        // Drag callbacks only log; the new order is read from the adapter later, in endEdit.
        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                Log.d(TAG, "drag started at position " + position);
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                Log.d(TAG, String.format("drag item position changed from %d to %d", oldPosition, newPosition));
            }
        });
        addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns early when there is no cell view, when the launch helper is already loading this app
     * id, or when the app's progress text contains "%". Otherwise it shows the spinner, gives the
     * shared helper this cell's flag views, the spinner and the adapter, and launches. Each call
     * replaces the views the helper held before.
     */
    private void appInstallOrUpdate(AppInfo app, View view, boolean isRunImmediately, boolean autoInstall) {
        if(view == null)
            return;
        if(AppcenterLaunchHelper.getInstance().loadingAppContain(app.getApp_id()))
            return;
        TextView progressBar = (TextView) view.findViewById(R.id.app_upgrade_progress);
        String text = app.getProgressText();
        if(!TextUtils.isEmpty(text) && text.contains("%"))
            return;
        loading.setVisibility(View.VISIBLE);
        ImageView mark = (ImageView) view.findViewById(R.id.app_new_flag);
        ImageView install = (ImageView) view.findViewById(R.id.app_need_install_flag);
        AppcenterLaunchHelper.getInstance().setAppNeedInstallMarkView(install);
        AppcenterLaunchHelper.getInstance().setAppNewMarkView(mark);
        AppcenterLaunchHelper.getInstance().setLoadingView(loading);
        AppcenterLaunchHelper.getInstance().setAdapter(adapter);
        AppcenterLaunchHelper.getInstance().launch(mContext, app, isRunImmediately, autoInstall);
    }

    // intentionally does nothing
    public void autoInstallOrUpgrade() {
    }

    /**
     * Receives messages sent by the adapter. what 0 carries an app id String in obj and asks the
     * user to confirm removal; other codes are ignored.
     */
    class PublicGridHandler extends Handler {

        private PublicGridHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // uninstall
                    final String app_id = (String) msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.mx_ask_uninstall_app);
                    builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final AppInfo app;
                            // With no cached account, the confirmed dialog closes and nothing is
                            // removed.
                            UserAccount current = CacheManager.getInstance().getUserAccount();
                            if (current == null)
                                return;
                            app = DBStoreHelper.getInstance(mContext).getAppByAppId(current.getCurrentIdentity().getId(), app_id);
                            // The app is looked up for the current identity, and its id list from
                            // HandleAppCenterData is sent to the server for removal.
                            String appIds = HandleAppCenterData.getInstance().getAppIds(mContext, app);
                            appCenterService.removeAppFromMine(appIds, new ToastCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                                @Override
                                public void success(Object result) {
                                    // After the server confirms, the unread count is cleared and
                                    // the local row deleted. For a folder (type 0), each inner app
                                    // found by category id is cleared and deleted the same way.
                                    MXUIEngine.getInstance().getAppCenterManager().setAppUnreadCount(mContext, app_id, 0);
                                    DBStoreHelper.getInstance(mContext).deleteApp(app_id, currentUserInfo.getCurrentIdentity().getId());
                                    if (app != null) {
                                        appCenterManager.unInstallApp(mContext, app);
                                    }
                                    if(app != null && app.getType() == 0) {
	                                   List<AppInfo> innerApps =  HandleAppCenterData.getInstance().getAppInfoByCategoryId(mContext, app.getApps());
										for(AppInfo info : innerApps){
                                          MXUIEngine.getInstance().getAppCenterManager().setAppUnreadCount(mContext, info.getApp_id(), 0);
                                          DBStoreHelper.getInstance(mContext).deleteApp(info.getApp_id(), currentUserInfo.getCurrentIdentity().getId());
										}
                                    }
                                    // A category page asks its listener to reload; the main page
                                    // redraws from local data.
                                    if (isCategoryPage) {
                                        categoryChangeListener.gridCategoryReLoadData();
                                    } else {
                                        loadData(false);
                                    }
                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 刷新应用中心，可以是数据增加和减少，
     * 其中项目没有数据或者数据减少时不需要请求网络
     */
    public void refresh() {
        // Redraws from the in-memory top list only, touching neither storage nor network; it does
        // nothing while that list is empty.
        if (appCenterDataStack.peek() == null || appCenterDataStack.peek().isEmpty())
            return;
        prepareViewData();
        onLoad();
    }

    /**
     * 重新加载数据，无论数据源是否减少或增加
     * 都请求网络重新加载数据
     */
    public void reLoad() {
        // Re-reads the cached account so a changed identity is used, returns when there is none,
        // and then loads local data and asks the server.
        currentUserInfo = CacheManager.getInstance().getUserAccount();
        if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
            return;
        }
        nodata.setVisibility(View.GONE);
        loadData(true);
    }

    /**
     * Filters hidden apps in place. On the main page it pops the top list, merges category data
     * into it, pads it with placeholders, pushes the result and gives that same list to the
     * adapter, so the top object is replaced. On a category page the stack is left as it is and
     * only the adapter gets the padded items.
     */
    private void prepareViewData() {
        filterHideApps(appCenterDataStack.peek());
        if (!isCategoryPage) {
            // merge category data to main page
            List<AppInfo> merge = HandleAppCenterData.getInstance().handleMainData(appCenterDataStack.pop());
            List<AppInfo> placeHolder = HandleAppCenterData.getInstance().addPlaceHolder(merge);
            appCenterDataStack.push(placeHolder);
            onLoad();
            adapter.setItems(appCenterDataStack.peek());
        } else {
            onLoad();
            adapter.setItems(HandleAppCenterData.getInstance().addPlaceHolder(appCenterDataStack.peek()));
        }
    }

    /**
     * Hidden apps are first collected and then removed with removeAll, since removing inside the
     * for-each loop would throw ConcurrentModificationException. It needs currentUserInfo and its
     * identity to be non-null.
     */
    private void filterHideApps(List<AppInfo> apps) {
        List<AppInfo> hiddenApps = new ArrayList<AppInfo>();
        for(AppInfo app : apps){
            // collect apps that the user has hidden
            if(PreferenceEngine.getInstance(mContext).isAppHidden(currentUserInfo.getCurrentIdentity().getId(), app.getApp_id())){
                hiddenApps.add(app);
            }
        }
        apps.removeAll(hiddenApps);
    }

    /**
     * isStateChanged becomes true only when delete mode or grid edit mode is newly entered, so a
     * second long press in the same session does not fire onStartEditMode again. A category page
     * gets gridEditStart on every call.
     */
    private void switchViewStateToEdit(int position) {
        boolean isStateChanged = false;
        if (!isDeleteStatus) {
            isStateChanged = true;
            adapter.enterDeleteMode();
        }

        prepareViewData();

        isDeleteStatus = true;

        if (!gridView.isEditMode()) {
            isStateChanged = true;
            gridView.startEditMode(position);
        }

        if (isCategoryPage) {
            categoryChangeListener.gridEditStart();
        } else if (appCenterManager.getEditModeListener() != null) {
            if (isStateChanged)
                appCenterManager.getEditModeListener().onStartEditMode();
        }
    }

    /**
     * Leaves delete mode and grid edit mode if active. When the grid was in edit mode, it copies
     * the adapter's items, in their order after dragging, into the top list in place and saves
     * that id order for the current identity. It then redraws, and notifies as
     * switchViewStateToEdit does.
     */
    public void endEdit() {
        boolean isStateChanged = false;
        if (isDeleteStatus) {
            isStateChanged = true;
            adapter.exitDeleteMode();
            isDeleteStatus = !isDeleteStatus;
        }
        if (gridView.isEditMode()) {
            isStateChanged = true;
            gridView.stopEditMode();
            List<AppInfo> showApps = appCenterDataStack.peek();
            showApps.clear();
            List<AppInfo> items = (List) adapter.getItems();
            List<String> showIds = new ArrayList<String>();
            for (AppInfo app : items) {
                showIds.add(String.valueOf(app.getApp_id()));
                showApps.add(app);
            }
            DBStoreHelper.getInstance(mContext).updateAppOrder(showIds, currentUserInfo.getCurrentIdentity().getId());
        }

        if (currentUserInfo != null) {
            prepareViewData();
        }

        if (isCategoryPage) {
            categoryChangeListener.gridEditEnd();
        } else if (appCenterManager.getEditModeListener() != null) {
            if (isStateChanged)
                appCenterManager.getEditModeListener().onEndEditMode();
        }
    }

    /**
     * Keeps callBack for this and any later server loads. With category ids it asks the server and
     * then redraws only those categories; with null ids it runs a full loadData(true).
     */
    public synchronized void loadData(List<String> categoryIds, OnAppCenterViewLoadCallBack callBack) {
        this.callBack = callBack;
        if (categoryIds != null) {
            int userId = currentUserInfo.getCurrentIdentity().getId();
            List<AppInfo> datas = AppCenterController.getInstance().loadAppList(mContext, userId);
            requestUserApps(datas, categoryIds);
        } else {
            loadData(true);
        }
    }

    /**
     * Set only by loadData(List, OnAppCenterViewLoadCallBack) and never cleared, so once set it is
     * called on every later server response.
     */
    private OnAppCenterViewLoadCallBack callBack;

    /**
     * Returns when there is no account. It clears the top list (the add button stays), appends the
     * apps stored locally, and then either asks the server, which redraws in its callback, or
     * redraws now.
     */
    public synchronized void loadData(boolean networkDataLoad) {
        if (currentUserInfo == null) {
            return;
        }
        int userId = currentUserInfo.getCurrentIdentity().getId();
        clearAppList();
        List<AppInfo> localApps = AppCenterController.getInstance().loadAppList(mContext, userId);
        addToAppList(localApps);
        if (networkDataLoad) {
            requestUserApps(localApps, null);
        } else {
            prepareViewData();
            onLoad();
        }
    }

    /**
     * Both callback branches end by redrawing: from local storage through loadData(false) when
     * categoryIds is null, otherwise from the category subset through loadCategoryData.
     */
    private void requestUserApps(final List<AppInfo> localApps, final List<String> categoryIds) {
        ToastCallBack callback = new ToastCallBack(mContext) {

            @Override
            public void success(Object result) {
                if (callBack != null) {
                    callBack.loadComplete();
                }
                // When the kit is set to force refresh, a successful response turns that flag off
                // in the session state.
                if (MXKit.getInstance().getKitConfiguration() != null) {
                    if (MXKit.getInstance().getKitConfiguration().isAppForceRefresh()) {
                        AppSessionState.getInstance().disableForceRefresh();
                    }
                }
                // A null result stops here, with no database change and no redraw.
                if (result == null)
                    return;
                List<AppInfo> values = (ArrayList<AppInfo>) result;
                List<AppInfo> appsToUpdate = new ArrayList<AppInfo>();
                // Every server app goes into appsToUpdate. Each
                // local app the server also returned is removed from localApps, leaving only the
                // apps the server no longer lists. For example, with local [a, b, c] and server
                // [b, d], [b, d] is updated and [a, c] is deleted from the database.
                for (int i = 0; i < values.size(); i++) {
                    AppInfo netApp = values.get(i);
                    String appId = netApp.getApp_id();
                    if (localApps != null && !localApps.isEmpty()) {
                        for (int j = 0; j < localApps.size(); j++) {
                            AppInfo localApp = localApps.get(j);
                            if (localApp.getApp_id() == null || "".equals(localApp.getApp_id()))// skip placeholder
                                continue;
                            if (localApp.getApp_id().equals(appId)) {
                                // The loop breaks right after the removal, so the shifted indexes
                                // of localApps are never used.
                                localApps.remove(localApp);
                                break;
                            }
                        }
                    }
                    appsToUpdate.add(netApp);
                }

                if (!appsToUpdate.isEmpty()) {
                    AppCenterController.getInstance().updateAppList(mContext, appsToUpdate);
                }
                // Local apps are deleted only when the server returned at least one app, so an
                // empty server list (for example []) updates nothing and deletes nothing.
                if (localApps != null && !appsToUpdate.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).deleteApps(localApps);
                }
                if(categoryIds == null){
                    /**
                     * req all app datas or app group datas
                     */
                    loadData(false);
                } else {
                    // category page, only refresh category data instead of flush all data
                    List<AppInfo> apps = HandleAppCenterData.getInstance().getAppInfoByCategoryId(mContext, categoryIds);
                    loadCategoryData(apps);
                }
            }

            @Override
            public void failure(MXError error) {
                if (callBack != null) {
                    callBack.loadComplete();
                }
                // On failure the spinner is hidden and the grid shows whatever is stored locally.
                loading.setVisibility(View.GONE);
                if (categoryIds == null) {
                    loadData(false);
                } else {
                    loadCategoryData(HandleAppCenterData.getInstance().getAppInfoByCategoryId(mContext, categoryIds));
                }
            }

        };
        AppCenterController.getInstance().loadAppsFromServer(MXInterface.APPSTORE_APPS_MINE, currentUserInfo.getCurrentIdentity().getId(), -1, callback);

    }

    /**
     * The no-data image shows only when the top list is null or empty.
     */
    private void onLoad() {
        if (appCenterDataStack.peek() != null && appCenterDataStack.peek().size() > 0) {
            nodata.setVisibility(View.GONE);
        } else {
            nodata.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unregisters any earlier receiver first, so repeated calls leave only one registered. The
     * receiver requires the kit's signature permission from senders. A true reload extra re-reads
     * local data, or asks a category page's listener to reload; otherwise refresh() redraws from
     * memory.
     */
    public void enableAppChangeMonitor() {
        if (refreshBroadcastReceiver != null) {
            mContext.unregisterReceiver(refreshBroadcastReceiver);
            refreshBroadcastReceiver = null;
        }

        IntentFilter refreshAppsFilter = new IntentFilter();
        refreshAppsFilter.addAction("com.welbefen.appstore.refresh");

        refreshBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.welbefen.appstore.refresh")) {
                    if (intent.getBooleanExtra("com.welbefen.appstore.refresh.isNeedReoload", false)) {
                        if (isCategoryPage) {
                            // category page need refresh data instead of request net data
                            categoryChangeListener.gridCategoryReLoadData();
                        } else {
                            loadData(false);
                        }
                    } else {
                        refresh();
                    }
                }
            }
        };

        mContext.registerReceiver(refreshBroadcastReceiver, refreshAppsFilter, MXKit.getInstance().getAppSignaturePermission(), null);
    }

    /**
     * Must be called on the same Context before it goes away, so that the receiver from
     * enableAppChangeMonitor is unregistered.
     */
    public void disableAppChangeMonitor() {
        if (refreshBroadcastReceiver != null) {
            mContext.unregisterReceiver(refreshBroadcastReceiver);
            refreshBroadcastReceiver = null;
        }
    }

    /**
     * Replaces any earlier network receiver. On a network-status broadcast, while the network is
     * available, it does a full reload that includes a server request.
     */
    public void enableAppNetworkMonitor() {
        if (networkMonitor != null) {
            mContext.unregisterReceiver(networkMonitor);
            networkMonitor = null;
        }
        IntentFilter refreshAppsFilter = new IntentFilter();
        refreshAppsFilter.addAction("com.welbefen.action.network.status");

        networkMonitor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.welbefen.action.network.status".equals(intent.getAction())) {
                    if (UiHelper.isNetworkAvailable(mContext)) {
                        loadData(true);
                    }
                }
            }
        };

        mContext.registerReceiver(networkMonitor, refreshAppsFilter, MXKit.getInstance().getAppSignaturePermission(), null);
    }

    public void disableAppNetworkMonitor() {
        if (networkMonitor != null) {
            mContext.unregisterReceiver(networkMonitor);
            networkMonitor = null;
        }
    }

    /**
     * Clears the top list in place, so the adapter holding the same list object sees the change,
     * and puts the add button back when it is enabled on the main page.
     */
    private void clearAppList() {
        synchronized (appCenterDataStack.peek()) {
            List<AppInfo> list = appCenterDataStack.peek();
            list.clear();
            if(appCenterAddButton && !isCategoryPage) {
                AppInfo app = new AppInfo();
                app.setAppCenterAddButton(appCenterAddButton);
                app.setName(mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
                list.add(app);
            }
        }
    }

    /**
     * With the add button, this relies on clearAppList having just made the button the last
     * element: it removes the button, appends the apps and adds a new button, so [add] plus [a, b]
     * becomes [a, b, add].
     */
    private void addToAppList(List<AppInfo> applist) {
        synchronized (appCenterDataStack.peek()) {
            if(appCenterAddButton && !isCategoryPage){
                List<AppInfo> addToList = appCenterDataStack.peek();
                addToList.remove(addToList.size() - 1);
                addToList.addAll(applist);
                AppInfo app = new AppInfo();
                app.setAppCenterAddButton(appCenterAddButton);
                app.setName(mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
                addToList.add(app);
            } else {
                appCenterDataStack.peek().addAll(applist);
            }

        }
    }

    /**
     * Builds the base list that stays at the bottom of the stack. isCategoryPage is still false
     * while init runs.
     */
    private void initAppList(){
        List<AppInfo> list = new ArrayList<>();
        if(appCenterAddButton && !isCategoryPage) {
            AppInfo app = new AppInfo();
            app.setAppCenterAddButton(appCenterAddButton);
            app.setName(mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
            list.add(app);
        }
        appCenterDataStack.push(list);
    }

    /**
     * Returns the live stack, so any change a caller makes shows up in the grid on the next
     * redraw.
     */
    public Stack<List<AppInfo>> getStack() {
        return appCenterDataStack;
    }

    /**
     * Pops only while more than one list is stacked, so the base list is never removed, then shows
     * the new top.
     */
    public void onBack() {
        if (appCenterDataStack.size() > 1) {
            appCenterDataStack.pop();
            onLoad();
            List<AppInfo> info = appCenterDataStack.peek();
            adapter.setItems(info);
        }
    }

    /**
     * init has already run by the time this is called, so it affects only later loads, redraws and
     * edits.
     */
    public void setIsCategoryPage(boolean isCategoryPage) {
        this.isCategoryPage = isCategoryPage;
    }

    //category page
    public void loadCategoryData(List<AppInfo> apps) {
        List<AppInfo> paddedApps = HandleAppCenterData.getInstance().addPlaceHolder(apps);
        appCenterDataStack.push(paddedApps);
        onLoad();
        adapter.setItems(appCenterDataStack.peek());
    }

    public void setCategoryChangeListener(AppCenterCategoryActivity.CategoryChangeListener categoryChangeListener) {
        this.categoryChangeListener = categoryChangeListener;
    }

    public boolean isGridEdit() {
        return gridView.isEditMode();
    }
}
