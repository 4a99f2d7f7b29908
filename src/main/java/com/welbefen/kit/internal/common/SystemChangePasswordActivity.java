/*
 * Lets the signed-in user change their password. The save area's click handler reads the three
 * text fields and checks them in a fixed order. Only when all three are non-blank and the two new
 * entries match does it pass the old and new values to UserService.resetPassword. The
 * ToastCallBack given there closes the screen after a success toast, and leaves failures to its
 * default handling. The title-bar left button and the hardware back key both just finish the
 * activity.
 */
package com.welbefen.kit.internal.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.UserService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;

public class SystemChangePasswordActivity extends BaseActivity {
    private EditText oldPwdEdit = null;
    private EditText newPwdEdit = null;
    private EditText newPwdConfirmEdit = null;
    private ImageButton leftbutton = null;
    private LinearLayout saveButtonLayout = null;
    private TextView system_titleName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView runs after super.onCreate, so BaseActivity's setup is done before the layout is
        // inflated.
        initView();
    }

    private void initView() {
        // The layout has to be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.mx_system_change_password);
        system_titleName = (TextView) findViewById(R.id.title_name);
        system_titleName.setText(R.string.mx_setting_change_password);
        oldPwdEdit = (EditText) findViewById(R.id.oldPwd);
        newPwdEdit = (EditText) findViewById(R.id.newPwd);
        newPwdConfirmEdit = (EditText) findViewById(R.id.newPwdConfirm);
        saveButtonLayout = (LinearLayout) findViewById(R.id.save_btn_layout);
        saveButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is what gets sent. The checks below only look at trimmed copies, so
                // " abc " passes and is submitted with its spaces.
                String oldPwd = SystemChangePasswordActivity.this.oldPwdEdit.getText().toString();
                String newPwd = SystemChangePasswordActivity.this.newPwdEdit.getText().toString();
                String newPwdConfirm = SystemChangePasswordActivity.this.newPwdConfirmEdit.getText().toString();
                // The order of the checks decides which prompt appears. With all three fields
                // empty, only the old-password toast is shown.
                if ("".equals(oldPwd.trim())) {
                    UiHelper.showToast(SystemChangePasswordActivity.this, SystemChangePasswordActivity.this.getString(R.string.mx_toast_please_input_old_pwd), Toast.LENGTH_SHORT);
                } else if ("".equals(newPwd.trim())) {
                    UiHelper.showToast(SystemChangePasswordActivity.this, SystemChangePasswordActivity.this.getString(R.string.mx_toast_please_input_new_pwd), Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(newPwdConfirm.trim())) {
                    UiHelper.showToast(SystemChangePasswordActivity.this, SystemChangePasswordActivity.this.getString(R.string.mx_label_please_input_new_pwd_again), Toast.LENGTH_SHORT);
                } else if (newPwdConfirm.trim().equals(newPwd.trim())) {
                    // A new UserService is created for each save attempt.
                    UserService userService = new UserService();
                    // The true flag plus the warning title and in-progress strings are handed to
                    // ToastCallBack, which decides how progress is shown.
                    userService.resetPassword(oldPwd, newPwd, new ToastCallBack(SystemChangePasswordActivity.this, true, SystemChangePasswordActivity.this.getResources().getString(R.string.mx_warning_dialog_title), SystemChangePasswordActivity.this.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                        @Override
                        public void success(Object callBackData) {
                            UiHelper.showToast(SystemChangePasswordActivity.this, SystemChangePasswordActivity.this.getString(R.string.mx_toast_please_pwd_change_success), Toast.LENGTH_SHORT);
                            // The screen closes only on success. On failure it stays open with the
                            // user's input so they can try again.
                            SystemChangePasswordActivity.this.finish();
                        }

                        @Override
                        public void failure(MXError mxError) {
                            // Defers entirely to ToastCallBack's own failure handling.
                            super.failure(mxError);
                        }
                    });
                } else {
                    // Reached only when all three fields are non-blank but the trimmed new
                    // password and confirmation differ.
                    UiHelper.showToast(SystemChangePasswordActivity.this, SystemChangePasswordActivity.this.getString(R.string.mx_toast_please_input_pwd_not_same), Toast.LENGTH_SHORT);
                }
            }
        });
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here by returning true, so super is not called for it. Every other key
        // falls through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);

    }
}
