/*
 * A developer-tools screen. One switch stores the detailed-log flag through SharedPreferenceKeys,
 * and rows open the diagnostic, web-debug and phone-detail screens or send an implicit demo
 * intent. onResume reads the web-debug flag again from PreferenceEngine, so a change made in
 * WebAddressActivity shows as the "opened" label on return. Repeated taps on the middle title
 * reveal a test-tools row that opens MXTestActivity; the tap count is a static field shared by
 * every instance.
 */
package com.welbefen.kit.plugin.android.dev;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.SharedPreferenceKeys;
import com.welbefen.kit.plugin.android.dignostic.DiagnosticActivity;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.widget.MXVariableTextView;

public class MXDevToolsActivity extends RootActivity implements View.OnClickListener {
    private ImageButton mx_title_back_btn;
    private MXVariableTextView title_name;
    private Switch mx_open_detail_log;
    private LinearLayout mx_app_diagnostic;
    private FrameLayout mx_open_web_detect;
    private LinearLayout mx_about_phone;
    private LinearLayout mx_demo_classes;
    private MXVariableTextView hava_opended;
    private boolean web_detect_is_open;
    private boolean log_is_open;
    String zipFileFullPath = "";
    private LinearLayout middle_title;
    /**
     * Because this count is static it survives across instances of the activity, and only the
     * delayed runnable sets it back to 0.
     */
    private static int CLICK_NUM = 0;
    private LinearLayout mx_test_tools;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_activity_develop_tools);
        init();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void init() {
        mx_title_back_btn = (ImageButton) findViewById(R.id.title_left_button);
        title_name = (MXVariableTextView) findViewById(R.id.title_name);
        mx_open_detail_log = (Switch) findViewById(R.id.mx_open_detail_log);
        mx_app_diagnostic = (LinearLayout) findViewById(R.id.mx_app_diagnostic);
        mx_open_web_detect = (FrameLayout) findViewById(R.id.mx_open_web_detect);
        mx_about_phone = (LinearLayout) findViewById(R.id.mx_about_phone);
        mx_demo_classes = (LinearLayout) findViewById(R.id.mx_demo_classes);
        hava_opended = (MXVariableTextView) findViewById(R.id.have_opended);

        // Read once, only to set the switch's starting state.
        log_is_open = SharedPreferenceKeys.isDebugEnable(this);
        web_detect_is_open = PreferenceEngine.getInstance(this).isDebugWebDebug();

        mx_test_tools = (LinearLayout) findViewById(R.id.mx_test_tools);


        // The checked state is set before the listener is attached, so showing the stored value
        // does not write it back.
        mx_open_detail_log.setChecked(log_is_open);
        mx_demo_classes.setOnClickListener(this);
        middle_title = (LinearLayout) findViewById(R.id.middle_title);

        mx_open_detail_log.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferenceKeys.setDebugEnable(MXDevToolsActivity.this, isChecked);
            }
        });

        mx_app_diagnostic.setOnClickListener(this);
        mx_open_web_detect.setOnClickListener(this);
        mx_about_phone.setOnClickListener(this);
        title_name.setText(R.string.mx_log_file_setting);
        mx_title_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initMiddleTitleEvent();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume because WebAddressActivity can change this flag while this screen
        // is in the background.
        web_detect_is_open = PreferenceEngine.getInstance(this).isDebugWebDebug();
        if (web_detect_is_open) {
            hava_opended.setVisibility(View.VISIBLE);
        } else {
            hava_opended.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Views are matched by id; the test-tools row is not handled here because it gets its own
        // listener once revealed.
        if (id == R.id.mx_app_diagnostic) {
            Intent intent = new Intent(this, DiagnosticActivity.class);
            startActivity(intent);
        } else if (id == R.id.mx_open_web_detect) {
            Intent web_new_intent = new Intent(this, WebAddressActivity.class);//set new activity to input web address
            startActivity(web_new_intent);
        } else if (id == R.id.mx_about_phone) {
            Intent detail_intent = new Intent(this, PhoneDetailsActivity.class);
            startActivity(detail_intent);
        } else if (id == R.id.mx_demo_classes) {
            // This is an implicit intent, and startActivity throws ActivityNotFoundException if no
            // activity handles the action.
            startActivity(new Intent("com.sys.myAction"));
        }
    }

    private void initMiddleTitleEvent() {
        middle_title.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                // more than five taps within three seconds reveal the test tools entry
                if (CLICK_NUM == 0) {
                    // The reset is scheduled only on the first tap of a burst and fires 3000 ms
                    // later however many taps follow.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CLICK_NUM = 0;
                        }
                    }, 3000);
                }
                // Taps one to five raise the count to 5, and the sixth tap within the window takes
                // the else branch and shows the row.
                if (CLICK_NUM < 5) {
                    CLICK_NUM += 1;
                } else {
                    mx_test_tools.setVisibility(View.VISIBLE);
                    // Every further tap before the reset sets an equivalent listener again.
                    mx_test_tools.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MXDevToolsActivity.this, MXTestActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }
        });
    }
}
