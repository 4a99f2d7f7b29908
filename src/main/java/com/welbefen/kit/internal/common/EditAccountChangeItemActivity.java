/*
 * Edits a single account field. The field key, its current value and the screen title come from
 * the intent extras edit_item, item_value and item_name. Saving sends the trimmed text to
 * UserService.saveAccountInfo, and on success returns the value and field key to the caller with
 * RESULT_OK. For the name field, an empty value is refused before any request, and a successful
 * save also renames the cached current identity and its identity-map entry. The back key and the
 * title's left button just finish, so no result is set.
 */
package com.welbefen.kit.internal.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.UserService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;

public class EditAccountChangeItemActivity extends BaseActivity {

    private EditText    itemInput       = null;
    private ImageButton leftbutton      = null;
    private Button      saveButton      = null;
    private TextView    system_titleName    = null;
    private UserService userService     = null;
    private String      itemName        = null;
    private String      editItem        = null;
    /**
     * Holds the original value from the intent. It is used as a fallback when the department
     * response carries no value.
     */
    private String      itemValue       = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userService = new UserService();
        initView();
    }

    private void initView() {
        setContentView(R.layout.mx_edit_account_change_item);

        system_titleName = (TextView) findViewById(R.id.title_name);

        editItem = getIntent().getStringExtra("edit_item");
        itemValue = getIntent().getStringExtra("item_value");
        itemInput = (EditText) findViewById(R.id.item);
        // The input is prefilled only for a non-empty value, and the cursor is placed at the end
        // of the text.
        if (itemValue != null && !"".equals(itemValue)) {
            itemInput.setText(itemValue);
            itemInput.setSelection(itemValue.length());
        }
        itemName = getIntent().getStringExtra("item_name");
        system_titleName.setText(itemName);

        saveButton = (Button) findViewById(R.id.title_right_button);
        saveButton.setText(R.string.mx_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The text is trimmed, so "  abc " is saved as "abc", and whitespace-only input
                // becomes empty.
                final String text = itemInput.getText().toString().trim();
                // Only the name field must be non-empty; other fields can be saved as empty text.
                if ("name".equals(EditAccountChangeItemActivity.this.editItem) && "".equals(text)) {
                    UiHelper.showToast(EditAccountChangeItemActivity.this,
                        getString(R.string.mx_toast_please_input_name_to_change), Toast.LENGTH_SHORT);
                    return;
                }
                userService.saveAccountInfo(text, EditAccountChangeItemActivity.this.editItem, new ToastCallBack(
                    EditAccountChangeItemActivity.this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources()
                        .getString(R.string.mx_warning_dialog_in_progress)) {
                    public void success(Object _obj) {
                        if ("name".equals(EditAccountChangeItemActivity.this.editItem)) {
                            UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                            // The identity map is keyed by the network id converted to a String.
                            // Both the current identity and its map entry are renamed, and the
                            // account is then saved to the cache, so either lookup sees the new
                            // name.
                            UserIdentity mappedIdentity = userAccount.getIdentityMap().get(
                                String.valueOf(userAccount.getCurrentIdentity().getNetwork_id()));
                            userAccount.getCurrentIdentity().setName(text);
                            mappedIdentity.setName(text);
                            CacheManager.getInstance().saveUserAccount(userAccount);
                        }
                        // This local variable shadows the field. For department, the returned
                        // value is read from the response JSON under the key "department", falling
                        // back to the original value when it is empty.
                        String itemValue = text;
                        if ("department".equals(editItem)) {
                            JSONObject jsonObject = (JSONObject) _obj;
                            itemValue = jsonObject.getString(editItem);
                            if (TextUtils.isEmpty(itemValue)) itemValue = EditAccountChangeItemActivity.this.itemValue;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("change_value", itemValue);
                        intent.putExtra("change_column", editItem);
                        EditAccountChangeItemActivity.this.setResult(Activity.RESULT_OK, intent);
                        EditAccountChangeItemActivity.this.finish();
                    }

                    public void failure(MXError error) {
                        super.failure(error);
                    }
                });

            }
        });

        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes directly and returns true to consume the event, so no result is set.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
