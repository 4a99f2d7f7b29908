/*
 * Lets the user pick a UI font size from the FontStyle values through a spinner. Each selection is
 * saved per account in PreferenceEngine, applied to AppSessionState at once, and the screen's
 * views are asked to redraw. The style stored when the screen opened is kept in currentFontStyle.
 * On leaving, through the title button or back, the stored size is compared with it: if it differs
 * the app is relaunched through MXKit, otherwise the screen simply closes. The spinner entries
 * follow FontStyle.values() order, so list position i corresponds to FontStyle.values()[i].
 */
package com.welbefen.kit.internal.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.ui.widget.FontStyle;
import com.welbefen.kit.ui.widget.MXVariableTextView;

public class UICustomActivity extends BaseActivity {

    private MXVariableTextView title_name;
    private RelativeLayout fontSizeContainer;
    private MXVariableTextView fontSizeTitleView;
    /**
     * This is the baseline that isFontStyleChanged compares against. It stays null when no account
     * was cached at creation.
     */
    private FontStyle currentFontStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        if (userAccount != null) {
            // Read after initView and kept unchanged afterwards, while spinner selections only
            // update the stored preference.
            currentFontStyle = PreferenceEngine.getInstance(this).getUiFontSize(userAccount.getAccount_id());
        }
    }

    private void initView() {
        setContentView(R.layout.mx_activity_ui_custom_config);

        title_name = (MXVariableTextView) findViewById(R.id.title_name);
        title_name.setText(getResources().getString(R.string.mx_settings_font_size_setting_tittle));

        fontSizeContainer = (RelativeLayout) findViewById(R.id.font_size_setting_container);
        fontSizeTitleView = (MXVariableTextView) findViewById(R.id.font_size_setting_title);

        final Spinner fontSizeSpinner = (Spinner) findViewById(R.id.font_size_setting_value);
        // The titles are collected in enum order, so the spinner positions line up with FontStyle
        // ordinals.
        String[] fontStyles = new String[FontStyle.values().length];
        for (int i = 0; i < FontStyle.values().length; i++) {
            fontStyles[i] = FontStyle.values()[i].getTitle(this);
        }
        ArrayAdapter fontSizeAdapter = new ArrayAdapter(this, R.layout.mx_simple_spinner_item, fontStyles);
        fontSizeSpinner.setAdapter(fontSizeAdapter);
        fontSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The chosen style is found by matching its title text against each FontStyle,
                // rather than by position.
                String selectedFontSize = (String) fontSizeSpinner.getSelectedItem();

                for (int i = 0; i < FontStyle.values().length; i++) {
                    if (FontStyle.values()[i].getTitle(UICustomActivity.this).equals(selectedFontSize)) {

                        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                        if (userAccount != null) {
                            // Saved only when an account is cached. The session font style below
                            // is set either way.
                            PreferenceEngine.getInstance(UICustomActivity.this).setUiFontSize(FontStyle.values()[i], userAccount.getAccount_id());
                        }

                        AppSessionState.getInstance().setFontStyle(FontStyle.values()[i]);
                        // Each affected view on this screen is asked to redraw so it can reflect
                        // the new session style.
                        title_name.invalidate();
                        fontSizeTitleView.invalidate();
                        fontSizeSpinner.invalidate();
                        view.invalidate();
                        fontSizeContainer.invalidate();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        if (userAccount != null) {
            // The stored style's ordinal is used directly as the spinner position, which relies on
            // the enum-order array built above.
            fontSizeSpinner.setSelection(PreferenceEngine.getInstance(this).getUiFontSize(userAccount.getAccount_id()).ordinal());
        }

        ImageButton backButton = ((ImageButton) findViewById(R.id.title_left_button));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as onBackPressed: relaunch the app when the size changed, otherwise
                // just close.
                if (isFontStyleChanged()) {
                    MXKit.getInstance().reLaunchApp(UICustomActivity.this);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Compares sizes rather than enum constants, so two styles with the same size count as
     * unchanged. With no cached account it returns false.
     */
    protected boolean isFontStyleChanged() {
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        if (userAccount != null) {
            return PreferenceEngine.getInstance(this).getUiFontSize(userAccount.getAccount_id()).getSize() != currentFontStyle.getSize();
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Leaving with a new stored size relaunches the app instead of popping back normally.
        if (isFontStyleChanged()) {
            MXKit.getInstance().reLaunchApp(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Ignores convertView and inflates resourceId on every call. Items must be FontStyle values,
     * and the layout root must be a TextView for the casts to hold.
     */
    public class ResourceArrayAdapter<T> extends ArrayAdapter<T> {

        private int resourceId;

        public ResourceArrayAdapter(Context context, int resourceId, T[] objects) {
            super(context, resourceId, objects);
            this.resourceId = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(resourceId, null);
            String fontStyleTitle = ((FontStyle) getItem(position)).getTitle(UICustomActivity.this);
            TextView textTextView = (TextView) view;
            textTextView.setText(fontStyleTitle);
            return view;
        }
    }

    /**
     * Exposes a FontStyle array directly, using each entry's position as its id.
     */
    public class FontStyleAdapter extends BaseAdapter {

        private FontStyle[] fontStyles;
        private Context mContext;

        public FontStyleAdapter(Context mContext, FontStyle[] fontStyles) {
            this.mContext = mContext;
            this.fontStyles = fontStyles;
        }

        @Override
        public int getCount() {
            return fontStyles.length;
        }

        @Override
        public Object getItem(int position) {
            return fontStyles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new row on every call, with the layout root used as the TextView that
            // shows the style's title.
            View view = LayoutInflater.from(mContext).inflate(R.layout.mx_simple_spinner_item, null);

            if (view != null) {

                FontStyle fontStyle = (FontStyle) getItem(position);
                String text = fontStyle.getTitle(UICustomActivity.this);

                TextView textTextView = (TextView) view;
                textTextView.setText(text);
            }
            return view;
        }
    }

}
