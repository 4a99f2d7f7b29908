/*
 * An EditText that shows a KeyBoardDialogUtils dialog for itself whenever it gains focus or is
 * clicked. Every constructor runs init, so the dialog helper and both listeners exist however the
 * view is created. showSafeKeyBoardEvent and hideSafeKeyBoardEvent relay to a registered
 * SafeKeyBoardEventsListener and do nothing while none is set.
 */
package com.welbefen.kit.ui.widget.safeKeyboard;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class SafeKeyBoardEditText extends EditText {

    private Context mContext;

    private KeyBoardDialogUtils mKeyBoardDialogUtils;

    private SafeKeyBoardEventsListener mSafeKeyBoardEventsListener;

    public SafeKeyBoardEditText(Context context) {
        super(context);
        this.mContext = context;
        init();

    }

    public SafeKeyBoardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public SafeKeyBoardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    private void init() {
        // The cast requires the view to be created with an Activity context; any other Context
        // throws ClassCastException during construction.
        mKeyBoardDialogUtils = new KeyBoardDialogUtils((Activity) mContext);
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus shows the dialog; losing focus does nothing here.
                if (hasFocus) {
                    mKeyBoardDialogUtils.show(SafeKeyBoardEditText.this);
                }
            }
        });
        // Covers taps on a field that already has focus, where no focus change fires.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mKeyBoardDialogUtils.show(SafeKeyBoardEditText.this);
            }
        });
    }

    public void showSafeKeyBoardEvent() {

        if (mSafeKeyBoardEventsListener != null) {
            mSafeKeyBoardEventsListener.showSafeKeyBoard();
        }
    }

    public void hideSafeKeyBoardEvent() {
        if (mSafeKeyBoardEventsListener != null) {
            mSafeKeyBoardEventsListener.HideSafeKeyBoard();
        }
    }

    /**
     * Replaces any earlier listener; passing null turns both event methods into no-ops.
     */
    public void setmSafeKeyBoardEventsListener(SafeKeyBoardEventsListener safeKeyBoardEventsListener) {
        mSafeKeyBoardEventsListener = safeKeyBoardEventsListener;
    }

    public interface SafeKeyBoardEventsListener {
        void showSafeKeyBoard();

        void HideSafeKeyBoard();
    }
}
