/*
 * Shows device details on a read-only screen: the Android SDK level, the display density and the
 * screen width and height from DisplayUtils. Each value is written as text once in init, and the
 * back button closes the screen.
 */
package com.welbefen.kit.plugin.android.dev;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.R;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.widget.MXVariableTextView;

public class PhoneDetailsActivity extends RootActivity {
    private ImageButton mx_title_back_btn;
    private MXVariableTextView title_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_phone_details);
        init();
    }

    public void init() {
        TextView android_version = (TextView) findViewById(R.id.android_version);
        TextView screen_density = (TextView) findViewById(R.id.screen_density);
        TextView screen_width = (TextView) findViewById(R.id.screen_width);
        TextView screen_height = (TextView) findViewById(R.id.screen_height);
        title_name = (MXVariableTextView) findViewById(R.id.title_name);
        mx_title_back_btn = (ImageButton) findViewById(R.id.title_left_button);
        mx_title_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // SDK_INT is the API level as an int, e.g. 30 is shown as "30".
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        //android 版本号
        android_version.setText("" + currentapiVersion);

        // density is the scale factor dpi/160, e.g. a 440 dpi screen gives 2.75, shown as "2.75".
        float density = getResources().getDisplayMetrics().density;
        screen_density.setText("" + density);
        //屏幕宽度
        int sw = DisplayUtils.getScreenWidth(this);
        // The height comes from DisplayUtils like the width above, so both use the same measure.
        int sh = DisplayUtils.getScreenHeight(this);
        screen_width.setText("" + sw);
        screen_height.setText("" + sh);

    }

    /**
     * Only calls super, so the values set in init are not refreshed here.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
