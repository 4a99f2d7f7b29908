/*
 * Shows the text of one chat message full-screen on a watermarked layout and closes on a tap. The
 * message arrives serialized in the mx_conversation_show_detail_msg extra. Notice messages get an
 * @-all prefix, text containing a link is shown as it is, and all other text goes through
 * StringUtils.textToHtml.
 */
package com.welbefen.kit.internal.im;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.view.SpannableTextView;

public class ConversationChatDetailActivity extends BaseActivity {

	private ConversationMessage message;
	private SpannableTextView messageText;
	private LinearLayout detailContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_conversation_chat_text_detail_layout);
		messageText = (SpannableTextView) findViewById(R.id.message_text);
		detailContainer = (LinearLayout) findViewById(R.id.mx_conversation_chat_detail);

		// The code below reads message directly, so the starting intent must carry this extra.
		loadMessage();

		UiHelper.setWatermarkBackground(detailContainer, DisplayUtils
				.getDisplayMetrics(ConversationChatDetailActivity.this).density);		

		String plainText = message.getBody_text();
		// Notice messages get the @-all label in front of the converted text. For example, body hi
		// is shown as @, the all-members label, a space, then textToHtml of hi.
		if ("notice_message".equals(message.getMessage_type())) {
			messageText
					.setText("@" + getResources().getString(R.string.mx_target_all) + " "	+ StringUtils.textToHtml(plainText));
		} else if (StringUtils.containsLink(plainText)) {
			// Text containing a link is set without the HTML conversion the other two branches
			// apply.
			messageText.setText(plainText);
		} else {
			messageText.setText(StringUtils.textToHtml(plainText));
		}

		// 点击任意位置关闭详情
		detailContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// A tap on the text closes the screen as well as a tap on the surrounding container.
		messageText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});    
	}

	private void loadMessage() {
		message = (ConversationMessage) this.getIntent().getSerializableExtra(
				"mx_conversation_show_detail_msg");
	}

}
