package com.welbefen.kit.mail.k9.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;

import com.welbefen.kit.ActivityThemeHelper;

/**
 * Base of the mail screens: the mail language and theme are applied before the screen is made,
 * and touches go through the theme helper's gesture detector.
 */
public class K9Activity extends Activity {

    private ActivityThemeHelper mThemeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mThemeHelper = ActivityThemeHelper.create(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mThemeHelper != null) {
            mThemeHelper.handleTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Gives the action bar the theme's background colour.
     */
    protected void applyActionBarStyle() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && mThemeHelper != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(mThemeHelper.getThemeColor()));
        }
    }

    /**
     * Finishes the action bar set-up of a screen.
     */
    protected void setupActionBar() {
        applyActionBarStyle();
    }
}
