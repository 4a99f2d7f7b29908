/*
 * Hosts the app center screen: an MXAppCenterView of apps, an optional header view from
 * AppCenterManager, an optional banner pager and a pull-to-refresh layout around them. A pull
 * refresh reloads the apps and fetches banners side by side; two flags guarded by refreshLock
 * record which half has finished, and stopRefresh runs once both are set. Banners come first from
 * the cache for the current identity, then from AppCenterService, with a two-slide placeholder
 * adapter when there is no data. onResume hands the view and a network-switch listener to the
 * manager and reloads; onPause withdraws both.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.OcuImageInfo;
import com.welbefen.kit.internal.common.bean.appstore.OcuImgItemInfo;
import com.welbefen.kit.internal.common.view.MXBannerViewPaper;
import com.welbefen.kit.ui.appcenter.internal.CustomPullLayout;

import java.util.List;

public class MXAppCenterActivity extends BaseActivity {

    private MXAppCenterView appView = null;

    private CustomPullLayout customPullLayout;

    private LinearLayout appCenterHeaderLayout;

    private UserAccount currentUserInfo;

    /**
     * Network id of the identity when apps were last loaded; onResume compares it with the cached
     * account to detect a network switch.
     */
    private int currentNetId = 0;

    private AppCenterManager appCenterManager;

    private RelativeLayout headerContainer;

    private MXBannerViewPaper mxBannerViewPaper;

    private OcuImageInfo ocuImageInfo;

    /**
     * Completion flags for the two halves of a refresh; both are reset when a pull starts.
     */
    private boolean appRefreshComplete = false;

    private boolean bannerRefreshComplete = false;

    /**
     * Every read and write of the two completion flags happens under this lock.
     */
    private Object refreshLock = new Object();

    /**
     * Time of the last handled configuration change, used to ignore changes that arrive within
     * 1000 ms of it.
     */
    private long lastConfigChangeTime = 0L;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK :

                // With a back listener, a stack of one entry lets the listener decide; a deeper
                // stack pops one level and consumes the key. Without a listener false is returned
                // and the app view is not popped.
                AppCenterManager.HomeScreenBackListener homeScreenBackListener = appCenterManager.getBackListener();
                if (homeScreenBackListener != null) {
                    if (appView.getStack().size() == 1) {
                        return homeScreenBackListener.onBack(MXAppCenterActivity.this);
                    } else {
                        this.appView.onBack();
                    }

                    return true;
                }

                return false;
            default :
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must be read before initView, which asks it for the header view; the account
        // is read without a null check.
        appCenterManager = MXUIEngine.getInstance()
                .getAppCenterManager();
        currentUserInfo = CacheManager.getInstance().getUserAccount();
        currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();
        appCenterManager.setAppCenterActivity(this);
        initView();
        // Must follow initView, which is where appView is assigned; it is undone in onDestroy.
        appView.enableAppChangeMonitor();
    }

    @Override
    protected void onDestroy() {
        appView.disableAppChangeMonitor();
        super.onDestroy();
    }

    private void initView() {
        setContentView(R.layout.mx_tab_app_center);

        customPullLayout = (CustomPullLayout) findViewById(R.id.mx_app_center_content);
        appView = (MXAppCenterView) findViewById(R.id.app_center_view);
        headerContainer = (RelativeLayout) findViewById(R.id.view_header);
        appCenterHeaderLayout = (LinearLayout) findViewById(R.id.app_center_header_layout);

        // A header supplied by the manager replaces whatever the container held.
        View headerView = appCenterManager.getHeaderView();
        if (headerView != null) {
            headerContainer.removeAllViews();
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerContainer.addView(headerView, layoutParams);
        }

        if (MXKit.getInstance().getKitConfiguration().isBannerShow()) {
            appCenterHeaderLayout.setVisibility(View.VISIBLE);
            mxBannerViewPaper = new MXBannerViewPaper(MXAppCenterActivity.this);
            UserAccount userAccount = CacheManager.getInstance().getUserAccount();
            // The cached banner for the current identity is shown at once, then getOcuImages
            // fetches fresh data that may replace it.
            if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                ocuImageInfo = CacheManager.getInstance()
                        .getOcuBannerInfo(userAccount.getCurrentIdentity().getId());
            }
            if (ocuImageInfo != null) {
                fillAdapter();
            } else {
                fillLocalAdapter();
            }
            appCenterHeaderLayout.addView(mxBannerViewPaper, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getOcuImages();
        } else {
            appCenterHeaderLayout.setVisibility(View.GONE);
        }

        customPullLayout.setPullRefreshAble(true);
        // Flags are reset, then the app load and banner fetch start; when banners are off, the
        // banner half is marked done at once, so the spinner waits only on the app load.
        customPullLayout.setOnRefreshListener(new CustomPullLayout.onRefreshListener() {

            @Override
            public void refresh() {
                synchronized (refreshLock) {
                    appRefreshComplete = false;
                    bannerRefreshComplete = false;
                }
                appView.loadData(null, new MXAppCenterView.OnAppCenterViewLoadCallBack() {

                    @Override
                    public void loadComplete() {
                        synchronized (refreshLock) {
                            appRefreshComplete = true;
                            if (appRefreshComplete && bannerRefreshComplete) {
                                customPullLayout.stopRefresh();
                            }
                        }
                    }
                });
                if (MXKit.getInstance().getKitConfiguration().isBannerShow()) {
                    getOcuImages();
                } else {
                    synchronized (refreshLock) {
                        bannerRefreshComplete = true;
                        if (appRefreshComplete && bannerRefreshComplete) {
                            customPullLayout.stopRefresh();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appCenterManager != null) {
            appCenterManager.setAppView(appView);
            // The listener is cleared in onPause, so network switches only reach a resumed
            // activity.
            appCenterManager.setNetworkSwitchListener(new MXUIEngine.NetworkSwitchListener() {

                @Override
                public void switchNetwork(int networkId) {
                    netWorkChange(networkId);
                }
            });
        }
        currentUserInfo = CacheManager.getInstance().getUserAccount();
        if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
            return;
        }
        if (currentNetId != currentUserInfo.getCurrentIdentity().getNetwork_id()) {
            // netWorkChange rereads the network id from the cache and ignores its argument, so
            // passing the old id still reloads for the new network.
            netWorkChange(currentNetId);
        } else {
            // loadData gets true only when the kit configuration exists, enables forced refresh,
            // and the session state asks for it; every other case passes false.
            if (MXKit.getInstance().getKitConfiguration() != null && MXKit.getInstance()
                    .getKitConfiguration().isAppForceRefresh()
                    && AppSessionState.getInstance().isForceRefresh()) {
                appView.loadData(true);
            } else {
                appView.loadData(false);
            }
        }

        appView.enableAppNetworkMonitor();

        // The pager exists only if banners were enabled at creation; it is rebuilt and refetched
        // on each resume.
        if (mxBannerViewPaper != null) {
            mxBannerViewPaper.initView();
            if (MXKit.getInstance().getKitConfiguration().isBannerShow()) {
                getOcuImages();
            } else {
                synchronized (refreshLock) {
                    bannerRefreshComplete = true;
                    if (appRefreshComplete && bannerRefreshComplete) {
                        customPullLayout.stopRefresh();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Editing is ended before the manager drops its reference to the view.
        appView.endEdit();
        if (appCenterManager != null) {
            appCenterManager.clearAppView();
            appCenterManager.setNetworkSwitchListener(null);
        }

        appView.disableAppNetworkMonitor();
        super.onPause();
    }

    protected void netWorkChange(int networkId) {
        currentUserInfo = CacheManager.getInstance().getUserAccount();
        if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
            return;
        }
        currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();
        // Updates currentNetId before reloading so the next onResume sees no difference and does
        // not reload again.
        appView.reLoad();
    }

    private void getOcuImages() {
        // Both success and failure mark the banner half done, so the pull spinner stops even when
        // the fetch fails.
        AppCenterService appCenterService = new AppCenterService();
        appCenterService.loadOcuBanner(new ToastCallBack(MXAppCenterActivity.this) {

            @Override
            public void success(final Object result) {
                super.success(result);
                synchronized (refreshLock) {
                    // Marked done before the result is checked, so a null result still lets the
                    // refresh finish.
                    bannerRefreshComplete = true;
                    if (appRefreshComplete && bannerRefreshComplete) {
                        customPullLayout.stopRefresh();
                    }
                }
                if (result == null) {
                    return;
                }

                // Only refresh the banner when the server data has changed
                if (ocuImageInfo == null || !TextUtils.equals(
                        ((OcuImageInfo) result).getLast_timestamps(),
                        ocuImageInfo.getLast_timestamps())) {
                    // An empty result clears the cache for the identity and shows the placeholder,
                    // but the ocuImageInfo field keeps its old value.
                    if (((OcuImageInfo) result).getData() == null
                            || ((OcuImageInfo) result).getData().size() == 0) {
                        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                        if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                            CacheManager.getInstance()
                                    .saveOcuBannerInfo(
                                            userAccount.getCurrentIdentity().getId(), (OcuImageInfo) null);
                        }
                        fillLocalAdapter();
                    } else {
                        ocuImageInfo = (OcuImageInfo) result;
                        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                        if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                            CacheManager.getInstance()
                                    .saveOcuBannerInfo(
                                            userAccount.getCurrentIdentity().getId(), ocuImageInfo);
                        }
                        fillAdapter();
                    }
                }
            }

            @Override
            public void failure(MXError e) {
                super.failure(e);
                synchronized (refreshLock) {
                    bannerRefreshComplete = true;
                    if (appRefreshComplete && bannerRefreshComplete) {
                        customPullLayout.stopRefresh();
                    }
                }
            }
        });
    }

    private void fillAdapter() {
        // Without data the pager keeps its current adapter unchanged.
        if (ocuImageInfo == null || ocuImageInfo.getData().isEmpty()) {
            return;
        }
        // The adapter reads the field on every call instead of copying the list, so a later
        // replacement of ocuImageInfo shows through it.
        mxBannerViewPaper.setBannerAdapter(new MXBannerViewPaper.BannerAdapter() {

            @Override
            public int getCount() {
                return ocuImageInfo.getData() == null ? 0 : ocuImageInfo.getData().size();


            }


            @Override
            public List<OcuImgItemInfo> getData() {
                return ocuImageInfo.getData();
            }


            @Override
            public boolean isTemp() {
                return false;
            }

            @Override
            public boolean isEmpty() {
                return ocuImageInfo.getData() == null ? true : ocuImageInfo.getData().isEmpty();
            }
        });

        mxBannerViewPaper.setCyclePlay(true);

    }

    // Placeholder banner shown when no server images are available
    private void fillLocalAdapter() {
        mxBannerViewPaper.setBannerAdapter(new MXBannerViewPaper.BannerAdapter() {

            @Override
            public int getCount() {
                // Two slides with no data list; isTemp true and isEmpty false set this adapter
                // apart from the server one.
                return 2;
            }

            @Override
            public List<OcuImgItemInfo> getData() {
                return null;
            }

            @Override
            public boolean isTemp() {
                return true;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

        });
        mxBannerViewPaper.setCyclePlay(true);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        long now = System.currentTimeMillis();
        // Example: a change at 5000 ms is handled, one at 5600 gives 600 and is ignored without
        // moving the timestamp, so one at 6100 is handled again.
        long timeD = now - lastConfigChangeTime;
        if (timeD < 1000) {
            return;
        }
        lastConfigChangeTime = now;
        if (mxBannerViewPaper != null) {
            // Same banner rebuild and fetch as in onResume, including the shortcut that marks the
            // banner half done when banners are off.
            mxBannerViewPaper.initView();
            if (MXKit.getInstance().getKitConfiguration().isBannerShow()) {
                getOcuImages();
            } else {
                synchronized (refreshLock) {
                    bannerRefreshComplete = true;
                    if (appRefreshComplete && bannerRefreshComplete) {
                        customPullLayout.stopRefresh();
                    }
                }
            }
        }
    }
}
