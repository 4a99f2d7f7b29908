/*
 * Screen that lists the apps of one category, given as an AppInfo in the INTER_CATEGORY_PAGE
 * intent extra. onCreate builds the views, reads the extra and turns on app-change monitoring.
 * Each onResume sets the title, filters the category's apps through HandleAppCenterData into the
 * grid and sets a listener. That listener shows or hides the finish-edit button and reloads the
 * grid the same way. Pull-to-refresh instead passes the category's raw app list to loadData, and
 * pausing ends edit mode.
 */
package com.welbefen.kit.ui.appcenter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.ui.appcenter.handler.HandleAppCenterData;
import com.welbefen.kit.ui.appcenter.internal.CustomPullLayout;

import java.util.List;

public class AppCenterCategoryActivity extends BaseActivity {

    /**
     * Intent extra key; its value must be a Serializable AppInfo whose name is the title and whose
     * apps are the category's contents.
     */
    public static final String INTER_CATEGORY_PAGE = "INTER_CATEGORY_PAGE";

    private ImageButton        title_left_button;

    private Button             finish_edit_btn;

    private TextView           title;
    private CustomPullLayout   customPullLayout;
    private LinearLayout       appCenterHeaderLayout;
    private RelativeLayout     headerContainer;
    private MXAppCenterView     appView = null;

    private int                currentNetId = 0;

    private UserAccount  currentUserInfo;

    private AppInfo            appInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_tab_app_center);
        currentUserInfo = CacheManager.getInstance().getUserAccount();
        // Needs a cached account with a current identity; without one, this line throws before any
        // view is set up.
        currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();
        initView();
        // The extra is read after initView, which is harmless because appInfo is first used in
        // onResume or on refresh.
        handleIntentData();
        // Must follow initView, because appView is assigned there.
        appView.enableAppChangeMonitor();
    }

    private void handleIntentData(){
        appInfo = (AppInfo) getIntent().getSerializableExtra(INTER_CATEGORY_PAGE);
    }

    private void initView() {
        appView = (MXAppCenterView) findViewById(R.id.app_center_view);
        headerContainer=(RelativeLayout)findViewById(R.id.view_header);
        title_left_button = (ImageButton) findViewById(R.id.title_left_button);
        finish_edit_btn = (Button) findViewById(R.id.finish_edit_btn);
        customPullLayout = (CustomPullLayout) findViewById(R.id.mx_app_center_content);
        appCenterHeaderLayout = (LinearLayout) findViewById(R.id.app_center_header_layout);
        title = (TextView) findViewById(R.id.title);
        title_left_button.setVisibility(View.VISIBLE);
        title_left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        finish_edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appView.endEdit();
            }
        });
        // The shared layout's header section is hidden on this screen.
        appCenterHeaderLayout.setVisibility(View.GONE);
        customPullLayout.setPullRefreshAble(true);
        customPullLayout.setOnRefreshListener(new CustomPullLayout.onRefreshListener() {
            @Override
            public void refresh() {
                // Refresh loads appInfo.getApps() directly, without the getAppInfoByCategoryId
                // step used in onResume. loadComplete stops the pull spinner.
                appView.loadData( appInfo.getApps(), new MXAppCenterView.OnAppCenterViewLoadCallBack() {
                    @Override
                    public void loadComplete() {
                        customPullLayout.stopRefresh();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // appInfo must be non-null here, so the activity has to be started with the
        // INTER_CATEGORY_PAGE extra.
        title.setText(appInfo.getName());

        // The category-page flag is set before the data is loaded into the view.
        appView.setIsCategoryPage(true);

        List<AppInfo> appInfos = HandleAppCenterData.getInstance().getAppInfoByCategoryId(AppCenterCategoryActivity.this,appInfo.getApps());

        this.appView.loadCategoryData(appInfos);

        // A new listener is set on every resume; its callbacks read the appInfo field at the time
        // they run.
        appView.setCategoryChangeListener(new CategoryChangeListener() {
            @Override
            public void gridEditStart() {
                finish_edit_btn.setVisibility(View.VISIBLE);
            }

            @Override
            public void gridEditEnd() {
                finish_edit_btn.setVisibility(View.GONE);
            }

            @Override
            public void gridCategoryReLoadData() {
                // Recomputes the list exactly as onResume does, so a reload after a change matches
                // a fresh resume.
                List<AppInfo> appInfos = HandleAppCenterData.getInstance().getAppInfoByCategoryId(AppCenterCategoryActivity.this,appInfo.getApps());
                appView.loadCategoryData(appInfos);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Edit mode is ended whenever the screen leaves the foreground.
        appView.endEdit();
    }

    /**
     * Calls from MXAppCenterView back into this screen: a reload request plus the start and end of
     * grid editing, which here toggle the finish button.
     */
    public interface CategoryChangeListener {
        public void gridCategoryReLoadData();

        public void gridEditStart();

        public void gridEditEnd();
    }
}
