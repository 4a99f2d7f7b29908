/*
 * Lets the user rename a group conversation: the current name and id come from the intent, Save
 * sends the new name to the server, and on success the name goes back to the caller with
 * RESULT_OK. The back key and the title's left button finish without setting a result.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.ConversationService;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;

public class ConversationSettingChangeNameActivity extends BaseActivity {
	private EditText nameEditText = null;

	private ImageButton leftbutton = null;

	private Button saveButton = null;

	private TextView system_titleName = null;

	private ConversationService service = null;

	/**
	 * Stays -999 when the "Conversation_id" extra is missing, and that value is then sent to the
	 * server as is.
	 */
	private int conversationID = -999;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		service = new ConversationService();

		initView();
	}

	private void initView() {
		setContentView(R.layout.mx_conversation_message_setting_change_name);
		system_titleName = (TextView) findViewById(R.id.title_name);
		system_titleName.setText(R.string.mx_message_setting_change_title);
		String groupName = getIntent().getStringExtra("Conversation_name");

		nameEditText = (EditText) findViewById(R.id.changed_name);
		// Only a non-empty name is prefilled, with the cursor placed at its end.
		if (groupName != null && !"".equals(groupName)) {
			nameEditText.setText(groupName);
			nameEditText.setSelection(groupName.length());
		}
		conversationID = getIntent().getIntExtra("Conversation_id", -999);

		saveButton = (Button) findViewById(R.id.title_right_button);
		saveButton.setText(R.string.mx_save);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String newTitle = nameEditText.getText().toString();
				// A blank or whitespace-only name is refused with a toast; otherwise the text is
				// sent untrimmed.
				if ("".equals(newTitle.trim())) {
					UiHelper.showToast(ConversationSettingChangeNameActivity.this,
							getString(R.string.mx_toast_input_group_chat_name), Toast.LENGTH_SHORT);
					return;
				}
				service.changeConversationName(conversationID, newTitle, new ToastCallBack(
						ConversationSettingChangeNameActivity.this, true, getResources().getString(R.string.mx_warning_dialog_title),
						getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object result) {
						Intent intent = new Intent();
						// Returned under the same key the current name was read from.
						intent.putExtra("Conversation_name", newTitle);
						setResult(RESULT_OK, intent);
						finish();
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
					}
				});
			}
		});

		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		leftbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	/**
	 * 物理键盘监听事件，比如点击返回键等
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Finishes without setResult, so the caller receives RESULT_CANCELED.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
