/*
 * Renames a group. It shows the current name from the "group_name" extra and sends the edited name
 * for the "group_id" extra through GroupManager.renameGroup. When the call succeeds, it returns
 * the new name under "group_name" with RESULT_OK. groupManager is created in onCreate before
 * initView, so the save listener can use it. Blank input is rejected with a toast and nothing is
 * sent.
 */
package com.welbefen.kit.internal.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.GroupManager;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;

public class WorkcircleSettingChangeNameActivity extends BaseActivity {

	private EditText nameInput = null;
	private ImageButton leftbutton = null;
	private Button saveButton = null;
	private TextView system_titleName = null;

	private GroupManager groupManager = null;
	/**
	 * -999 when the intent has no group id; that value is passed unchanged to renameGroup.
	 */
	private int groupId = -999;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		groupManager = new GroupManager();
		initView();
	}

	private void initView() {
		// The layout is set here, so initView must run before any view lookup.
		setContentView(R.layout.mx_conversation_message_setting_change_name);
		system_titleName = (TextView) findViewById(R.id.title_name);
		system_titleName.setText(R.string.mx_work_circle_setting_change_title);
		String currentName = getIntent().getStringExtra("group_name");

		nameInput = (EditText) findViewById(R.id.changed_name);

		// A null or empty name leaves the field blank. Otherwise the cursor goes to the end; for
		// example, "Team" gives selection 4.
		if (currentName != null && !"".equals(currentName)) {
			nameInput.setText(currentName);
			nameInput.setSelection(currentName.length());
		}
		groupId = getIntent().getIntExtra("group_id", -999);

		saveButton = (Button) findViewById(R.id.title_right_button);

		saveButton.setText(R.string.mx_save);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String newName = nameInput.getText().toString();
				// Trimming is only for this check: "  " is rejected, while " A " is sent with its
				// spaces as typed.
				if ("".equals(newName.trim())) {
					UiHelper.showToastRes(WorkcircleSettingChangeNameActivity.this,
							R.string.mx_create_group_name_hint, Toast.LENGTH_SHORT);
				} else {

					groupManager.renameGroup(groupId, newName, new ToastCallBack(WorkcircleSettingChangeNameActivity.this, true,
							WorkcircleSettingChangeNameActivity.this.getResources().getString(
									R.string.mx_warning_dialog_title), WorkcircleSettingChangeNameActivity.this
									.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
						
						@Override
						public void success(Object data) {
							Intent output_data = new Intent();
							// Returns the untrimmed text that was sent.
							output_data.putExtra("group_name", newName);
							setResult(RESULT_OK, output_data);
							finish();
						}
						
						@Override
						public void failure(MXError error) {
							// Failure uses ToastCallBack's default handling and keeps the
							// screen open.
							super.failure(error);
						}
					});
				}
			}
		});
		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		// Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
		leftbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the screen and consumes the event; other keys get the default handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
