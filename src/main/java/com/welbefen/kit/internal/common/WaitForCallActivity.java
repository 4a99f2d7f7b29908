/*
 * Shows a waiting screen while a dial-back call is requested for the number passed in the
 * launching intent, with the callee's name and avatar shown if they are given. About 4000 ms after
 * a resume, a task posted on dialBackHandler sets dialBackRequested and sends the request through
 * ContactApi. Either response closes the screen. onPause removes a task that has not yet run, and
 * onResume posts a new one only while dialBackRequested is still false. The cancel image and the
 * back key both call cancelCall and then finish.
 */
package com.welbefen.kit.internal.common;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.Constants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.view.RoundImageView;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

public class WaitForCallActivity extends BaseActivity {

    private RoundImageView avatarView = null;
    private TextView waitingText = null;
    private ImageView cancelButton = null;
    private String callName = null;
    private String callAvatar = null;
    private String callNumber = null;
    private ContactApi callService = null;
    /**
     * Created on the thread that builds the activity, which is the main thread, so the delayed
     * task runs there and can call finish and show toasts.
     */
    private final Handler dialBackHandler = new Handler();
    /**
     * Stays false until the posted task actually runs, so pausing before the delay ends lets the
     * next resume post the task again.
     */
    private boolean dialBackRequested = false;
    /**
     * Intent extra keys read in onCreate; call_number must be present and non-empty or the screen
     * closes at once.
     */
    public static final String EXTRA_CALL_NAME = "call_name";
    public static final String EXTRA_CALL_AVATAR = "call_avatar";
    public static final String EXTRA_CALL_NUMBER = "call_number";

    /*
     * 语音通话中，若按返回键取消通话
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key leads to cancelCall and finish; other keys fall through to the same
        // return.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelCall();
            finish();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_wating_for_call);
        callService = new ContactApi();

        // getStringExtra returns null for a missing extra, and the null or empty checks below
        // cover that for all three values.
        callName = this.getIntent().getStringExtra(EXTRA_CALL_NAME);
        callAvatar = this.getIntent().getStringExtra(EXTRA_CALL_AVATAR);
        callNumber = this.getIntent().getStringExtra(EXTRA_CALL_NUMBER);

        avatarView = (RoundImageView) this.findViewById(R.id.avatar_big);
        waitingText = (TextView) this.findViewById(R.id.tv_wating_for_call);
        cancelButton = (ImageView) this.findViewById(R.id.iv_cancel_call);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelCall();
                finish();

            }
        });
        // Name and avatar are optional and leave the layout's own text and image when null or
        // empty; only a missing number ends the screen.
        if (callNumber == null || "".equals(callNumber)) finish();
        else {
            if (callName != null && !"".equals(callName)) waitingText.setText(callName);
            // The avatar is loaded asynchronously through the shared ImageLoader, using the kit's
            // avatar display options.
            if (callAvatar != null && !"".equals(callAvatar))
                ImageLoader.getInstance().displayImage(callAvatar, avatarView, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);

        }
    }

    private void cancelCall() {
    }

    @Override
    protected void onResume() {
        // The request goes out 4000 ms after the resume. A pending request is dropped on pause
        // and posted again on resume until it has been sent once.
        if (!dialBackRequested) dialBackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is set before the request goes out, so a pause and resume while the
                // request is still pending does not send a second one.
                dialBackRequested = true;
                callService.requestDialBack(callNumber, new ToastCallBack(WaitForCallActivity.this) {
                    @Override
                    public void success(Object result) {
                        // A successful result is cast to a fastjson JSONObject with "status" and
                        // "message" keys; the toast appears only when status equals "success", but
                        // finish runs either way.
                        JSONObject object = (JSONObject) result;
                        String status = object.getString("status");
                        String message = object.getString("message");
                        if ("success".equals(status))
                            UiHelper.showToast(WaitForCallActivity.this, message, Toast.LENGTH_SHORT);
                        finish();
                    }

                    @Override
                    public void failure(MXError error) {
                        // Keeps the base callback's failure handling, then closes the screen as
                        // the success path does.
                        super.failure(error);
                        finish();
                    }
                });
            }
        }, 4000);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // A null token removes every callback and message on this handler, so a dial-back still
        // waiting out its 4000 ms delay is dropped; because the flag is still false, the next
        // resume starts the full delay again.
        dialBackHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }


}
