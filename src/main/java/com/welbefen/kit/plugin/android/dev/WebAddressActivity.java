/*
 * Web debugging settings, with three switches backed by PreferenceEngine flags for web debug,
 * web-content debugging and cross-domain access, and an address field saved by a button. Each
 * switch starts from its stored value before its listener is attached, and every toggle after that
 * is saved at once. The address row is shown only while web debug is on. MXDevToolsActivity reads
 * the same web-debug flag on resume.
 */
package com.welbefen.kit.plugin.android.dev;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.welbefen.kit.UiHelper;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.widget.MXButton;
import com.welbefen.kit.ui.widget.MXVariableEditText;
import com.welbefen.kit.ui.widget.MXVariableTextView;

public class WebAddressActivity extends RootActivity {
    private ImageButton mx_title_back_btn;
    private MXVariableTextView title_name;
    private Switch mx_open_debug_gap;
    private Switch mx_open_chrome_remote_debug;

    private LinearLayout mx_web_update_address_layout;
    private MXVariableEditText mx_web_address;
    private MXButton save_button;
    private Switch mx_open_cross_domain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_web_address);
        init();

    }

    public void init() {
        // A stored address fills the field; a null or empty one leaves the field as the layout
        // defines it.
        String url = PreferenceEngine.getInstance(this).getDebugWebDebugOutputAddress();
        mx_title_back_btn = (ImageButton) findViewById(R.id.title_left_button);
        title_name = (MXVariableTextView) findViewById(R.id.title_name);
        mx_open_debug_gap = (Switch) findViewById(R.id.mx_open_debug_gap);
        mx_open_chrome_remote_debug = (Switch) findViewById(R.id.mx_open_chrome_remote_debug);
        mx_web_update_address_layout = (LinearLayout) findViewById(R.id.mx_web_update_address_layout);
        mx_web_address = (MXVariableEditText) findViewById(R.id.mx_web_address);
        save_button = (MXButton) findViewById(R.id.debug_btn_save);
        mx_open_cross_domain = (Switch) findViewById(R.id.mx_open_cross_domain);

        if (!TextUtils.isEmpty(url)) {
            mx_web_address.setText(url);
        }

        boolean web_isopen = PreferenceEngine.getInstance(this).isDebugWebDebug();
        boolean isWebContentDebug = PreferenceEngine.getInstance(this).isWebContentDebugEnable();
        boolean isCrossDomainEnable = PreferenceEngine.getInstance(this).isCrossDomainEnable();
        // Switches are set before their listeners are attached, so these calls do not write the
        // stored values back.
        mx_open_debug_gap.setChecked(web_isopen);
        //GAP调试
        mx_open_cross_domain.setChecked(isCrossDomainEnable);    //跨域访问
        //chrome调试
        mx_open_chrome_remote_debug.setChecked(isWebContentDebug);

        // The starting visibility follows the stored flag, and the web-debug listener keeps it in
        // step afterwards.
        if (web_isopen) {
            mx_web_update_address_layout.setVisibility(View.VISIBLE);
        } else {
            mx_web_update_address_layout.setVisibility(View.GONE);
        }
        mx_open_debug_gap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning web debug off only hides the address row; the saved address is kept.
                PreferenceEngine.getInstance(WebAddressActivity.this).setDebugWebDebug(isChecked);
                if (isChecked) {
                    mx_web_update_address_layout.setVisibility(View.VISIBLE);
                } else {
                    mx_web_update_address_layout.setVisibility(View.GONE);
                }
            }
        });

        mx_open_chrome_remote_debug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is saved immediately; this screen takes no other action on it.
                PreferenceEngine.getInstance(WebAddressActivity.this).setWebContentDebugEnable(isChecked);
            }
        });

        mx_open_cross_domain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceEngine.getInstance(WebAddressActivity.this).setCrossDomainEnable(isChecked);
            }
        });

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty rejects only an empty string, so an address of spaces passes
                // and is saved unchanged with no format check.
                String web_address = mx_web_address.getText().toString();
                if (TextUtils.isEmpty(web_address)) {
                    UiHelper.showToast(WebAddressActivity.this, "web检测输出地址不能为空", Toast.LENGTH_SHORT);
                    return;
                }
                // The address is saved only here, so text typed and then left with the back button
                // is not saved.
                PreferenceEngine.getInstance(WebAddressActivity.this).setDebugWebDebugOutputAddress(web_address);
                UiHelper.showToast(WebAddressActivity.this, "保存成功", Toast.LENGTH_SHORT);
            }
        });

        // The title is set after the views are bound and does not depend on the stored settings.
        title_name.setText(R.string.mx_open_web_detect);
        mx_title_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
