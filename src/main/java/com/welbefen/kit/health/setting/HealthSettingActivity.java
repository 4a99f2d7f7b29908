/*
 * Settings screen for the health feature, opened through start() with app info and a conversation
 * id as extras. onCreate reads the extras, builds the HealthApi, finds views, binds clicks and
 * loads app details, whose name, description and avatar fill the entry row and button label. Every
 * onResume refetches the health settings, and the privacy row opens HealthSettingPrivacyRemind
 * with them only after a load has succeeded. The other rows go back, open the main page for the
 * current user, or start a chat with the app.
 */
package com.welbefen.kit.health.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.AvatarLoader;
import com.welbefen.kit.AppInfoBean;
import com.welbefen.kit.HealthApi;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.health.BaseActivity;
import com.welbefen.kit.health.MainPageActivity;
import com.welbefen.kit.health.bean.HealthSettingPO;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

public class HealthSettingActivity extends BaseActivity implements View.OnClickListener {
    public static final String PARAM_KEY = "health_setting_param";
    public static final String CONVERSATION_ID_KEY = "health_setting_conversation_id";
    //header部分
    private ImageButton backButton;
    private TextView titleView;

    //入口部分
    private ImageView avatar;
    private TextView nameView;
    private TextView functionView;
    private RelativeLayout comeInLayout;

    //消息隐私部分
    private RelativeLayout privacyLayout;

    private Button operationButton;

    private MXAppInfo appInfo;
    private String conversationId;

    private HealthApi presenter;

    /**
     * Meaningful only while settingLoaded is true.
     */
    private HealthSettingPO settingPO;
    /**
     * Cleared at each onResume and on a failed load, so a privacy click during a reload or after a
     * failure does nothing instead of passing stale or null settings.
     */
    private boolean settingLoaded = false;

    public static void start(Context context, MXAppInfo appInfo, String conversationId) {
        Intent intent = new Intent(context, HealthSettingActivity.class);
        intent.putExtra(PARAM_KEY, appInfo);
        intent.putExtra(CONVERSATION_ID_KEY, conversationId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_health_setting_layout);
        // Order matters: the extras and presenter must exist before loadAppInfo, and the views
        // must be found before its callback writes to them.
        readIntentExtras();
        presenter = new HealthApi();
        initViews();
        bindListeners();
        loadAppInfo();
    }

    private void readIntentExtras() {
        appInfo = (MXAppInfo) getIntent().getSerializableExtra(PARAM_KEY);
        conversationId = (String) getIntent().getSerializableExtra(CONVERSATION_ID_KEY);
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.mx_health_header_left);
        titleView = (TextView) findViewById(R.id.mx_health_header_title);
        avatar = (ImageView) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.name);
        functionView = (TextView) findViewById(R.id.function);
        comeInLayout = (RelativeLayout) findViewById(R.id.mx_health_come_in_main_layout);
        privacyLayout = (RelativeLayout) findViewById(R.id.mx_health_privacy_setting_layout);
        operationButton = (Button) findViewById(R.id.operation_btn);
        titleView.setText(R.string.mx_health_setting_title);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        comeInLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        operationButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mx_health_header_left) {
            finish();
        } else if (v.getId() == R.id.mx_health_come_in_main_layout) {
            // Opens the main page for the logged-in user's id.
            MainPageActivity.launch(this, MXAPI.getInstance(this).currentUser().getId(), null, false);
        } else if (v.getId() == R.id.mx_health_privacy_setting_layout) {
            if (settingLoaded) {
                HealthSettingPrivacyRemind.start(this, settingPO);
            }
        } else if (v.getId() == R.id.operation_btn) {
            // Needs the app id from the extras; without appInfo the button does nothing.
            if (appInfo != null) {
                MXAPI.getInstance(this).startOcuChat(appInfo.getAppID());
            }
        }
    }

    private void loadAppInfo() {
        if (appInfo == null) {
            return;
        }
        // Each override calls super first so ToastCallBack's own handling still runs; getAppInfo
        // must deliver an AppInfoBean, since the result is cast to it.
        presenter.getAppInfo(appInfo.getAppID(), new ToastCallBack(this) {
            @Override
            public void success(Object data) {
                super.success(data);
                AppInfoBean appInfoBean = (AppInfoBean) data;
                // The string resource holds a format placeholder that receives the app name for
                // the button label.
                operationButton.setText(String.format(HealthSettingActivity.this.getString(R.string.mx_health_come_in_health), appInfoBean.getName()));
                nameView.setText(appInfoBean.getName());
                functionView.setText(appInfoBean.getDescription());
                // AvatarLoader turns the stored avatar URL into a loadable one before ImageLoader
                // puts it into the view.
                ImageLoader.getInstance().displayImage(AvatarLoader.resolveUrl(appInfoBean.getAvatar_url()), avatar);
            }

            @Override
            public void failure(MXError mxError) {
                super.failure(mxError);
            }
        });
    }

    private void loadSettingPO() {
        presenter.getHealthSettings(new ToastCallBack(this) {
            @Override
            public void success(Object data) {
                super.success(data);
                // The result must be a HealthSettingPO; storing it and then setting the flag
                // enables the privacy row.
                settingPO = (HealthSettingPO) data;
                settingLoaded = true;
            }

            @Override
            public void failure(MXError mxError) {
                super.failure(mxError);
                settingLoaded = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset before the request so the privacy row stays inert until fresh settings arrive;
        // coming back from the privacy screen thus reloads any values changed there.
        settingLoaded = false;
        loadSettingPO();
    }
}
