/*
 * Lets the user report a message with one reason picked from a list fetched through
 * CircleMessageService. onCreate reads the message from the launching intent, builds a coloured
 * sender label and a short text preview, and loads the reasons into a grid. Picking a reason
 * stores its type in selectedReasonType, which the grid rows, the submit button's colour and the
 * submit click all read. A successful report sets resultCode, and finishWithResult returns the
 * altered message to the caller. The preview is trimmed once, on its first layout, through the
 * OnLayoutListener callback.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.AnnouceAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.ErrorReasonPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTextBodyPO;
import com.welbefen.kit.internal.common.bean.circle.WBVoteAttachmentPO;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.view.SpannableTextView;

import java.util.ArrayList;
import java.util.List;

public class MessageErrorPostActivity extends BaseActivity implements SpannableTextView.OnLayoutListener {
	/**
	 * The caller must pass a MessagePO under this key; onCreate dereferences it at once, so a
	 * missing extra fails there.
	 */
	public static final String EXTRA_MESSAGE_KEY = "message_key";
	private MessagePO message = null;

	private ImageButton backButton;
	private TextView titleName;
	private TextView senderNameText;
	private SpannableTextView contentText;
	private GridView reasonGrid;
	private Button submitButton;

	private ReasonAdapter reasonAdapter;
	private List<ErrorReasonPO> reasons = new ArrayList<ErrorReasonPO>();

	/**
	 * -999 means no reason has been chosen yet.
	 */
	private int selectedReasonType = -999;
	/**
	 * Becomes RESULT_OK only after reportMessage succeeds.
	 */
	private int resultCode = Activity.RESULT_CANCELED;
	private String senderPrefix;
	/**
	 * Preview body without the sender prefix. setContentPreview builds it, starting from this
	 * empty string, and onLayout shortens it.
	 */
	private String content = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_message_error_post);
		this.backButton = (ImageButton) this.findViewById(R.id.title_left_button);
		titleName = (TextView) this.findViewById(R.id.title_name);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		titleName.setText(R.string.mx_work_circle_comment_error);

		senderNameText = (TextView) this.findViewById(R.id.mx_message_error_name);
		contentText = (SpannableTextView) this.findViewById(R.id.mx_message_error_content);
		reasonGrid = (GridView) this.findViewById(R.id.mx_message_error_reason);
		submitButton = (Button) this.findViewById(R.id.post_error_btn);
		message = (MessagePO) this.getIntent().getSerializableExtra(EXTRA_MESSAGE_KEY);
		// The label starts with this same prefix string. The sender's name is appended when the
		// person cache has it, and senderNameEndPos then marks its end.
		String senderName = getString(R.string.mx_work_circle_comment_error);
		int senderNameEndPos = senderName.length();
		CachePerson person = PersonCache.getInstance().getPerson(this, message.getMessageItemPO().getSender_id());
		if (person != null) {
			senderName = senderName + person.getName();
			senderNameEndPos = senderName.length();
		}
		// The span offsets count from the start of the formatted string, so they fall on the name
		// only when the format begins with senderName. With no cached person, start equals end and
		// nothing is coloured.
		SpannableString contentSpann = new SpannableString(getResources().getString(R.string.mx_work_circle_comment_error_senderName, senderName));
		contentSpann.setSpan(new ForegroundColorSpan(Color.parseColor("#1a85fe")),
				getString(R.string.mx_work_circle_comment_error).length(),
				senderNameEndPos,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.senderNameText.setText(contentSpann);
		this.setContentPreview(person != null ? person.getName() : "");
		this.reasonAdapter = new ReasonAdapter();
		this.reasonGrid.setAdapter(this.reasonAdapter);
		this.loadReasons();

		this.reasonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Placeholder cells are hidden in the grid and ignore taps.
				if (reasons.get(i).isPlaceHolder()){
					return;
				}
				selectedReasonType = reasons.get(i).getType();
				reasonAdapter.notifyDataSetChanged();
				updateSubmitColor();
			}
		});
		this.updateSubmitColor();
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no reason chosen the tap does nothing; the grey text set by
				// updateSubmitColor is the only cue.
				if (selectedReasonType != -999) {
					submitError();
				}
			}
		});

		// onLayout runs on the next layout pass and then unregisters itself, so the trimming
		// happens once.
		this.contentText.setOnLayoutListener(this);
	}

	private void setContentPreview(String name) {
		// Sender name in blue followed by a full-width colon; kept separate so onLayout can trim
		// content without touching the name.
		this.senderPrefix = "<font color=\"#1a85fe\">" + name + "：" + "</font>";
		WBTextBodyPO textBody = message.getMessageItemPO().getBody();
		if (textBody != null && !TextUtils.isEmpty(textBody.getRich())) {
			content += textBody.getRich();
		}
		WBVoteAttachmentPO voteVO = message.getMessageItemPO().getVoteVO();
		WBTaskAttachmentPO taskVo = message.getMessageItemPO().getTaskVO();
		ActivityAttachmentPO activityVO = message.getMessageItemPO().getActivityVO();
		AnnouceAttachmentPO announceVO = message.getMessageItemPO().getAnnouceVO();
		// Each card type replaces content outright, so when several are present the last check
		// wins: announcement over activity over task over vote over the body text. The share and
		// attachment tags below are appended to whatever remains.
		if (voteVO != null) {
			content = "[" + getResources().getString(R.string.mx_vote) + "]" + voteVO.getTitle();
		}
		if(taskVo != null)
			content = "[" +getResources().getString(R.string.mx_work_circle_comment_error_type_task)+"]"+taskVo.getTitle();
		if(activityVO != null)
			content = "[" +getResources().getString(R.string.mx_work_circle_comment_error_type_activity)+"]"+activityVO.getTitle();
		if (announceVO != null) {
			content = "[" + getResources().getString(R.string.mx_work_circle_comment_error_type_Annoucement) + "]" + announceVO.getTitle();
		}
		if(message.getMessageItemPO().getGraphVO() != null){
			content += "[" +getResources().getString(R.string.mx_work_circle_comment_error_type_share)+"]";
		}
		ArrayList<WBNormalMessageAttachmentPO> attachments = message.getMessageItemPO().getAttachments();
		// Assumes getAttachments never returns null. Each attachment adds one bracketed tag, so
		// body "hi" with two images and one file gives "hi", two picture tags and one attachment
		// tag.
		if (attachments.size() != 0){
			for (WBNormalMessageAttachmentPO attachment:attachments){
				if (attachment.getFileType() == FileType.IMAGE){
					content += "[" +getResources().getString(R.string.mx_app_panel_item_picture)+"]";
				}else if (attachment.getFileType() == FileType.VIDEO) {
					content += "[" +getResources().getString(R.string.mx_app_panel_item_video)+"]";
				}else {
					content += "[" +getResources().getString(R.string.mx_work_circle_comment_error_type_attachment)+"]";
				}
			}
		}

		this.contentText.setRichText(senderPrefix + content);
	}

	private void loadReasons() {
		CircleMessageService apiProvider = new CircleMessageService();
		apiProvider.loadErrorReasons(new ToastCallBack(MessageErrorPostActivity.this) {
			@Override
			public void success(Object reasonPOs) {
				super.success(reasonPOs);
				if (reasonPOs != null) {
					// The field is replaced by the response list. The adapter reads reasons on
					// every call, so notifying is enough. A null response keeps the empty list.
					reasons = (List<ErrorReasonPO>) reasonPOs;
					reasonAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
			}
		});
	}

	private void submitError() {

		CircleMessageService apiProvider = new CircleMessageService();
		// On failure, only ToastCallBack's handling runs and the screen stays open, so the user
		// can submit again.
		apiProvider.reportMessage(message.getMessageItemPO().getId(), this.selectedReasonType, new ToastCallBack(MessageErrorPostActivity.this) {
			@Override
			public void success(Object success) {
				super.success(success);
				resultCode = Activity.RESULT_OK;
				UiHelper.showToast(MessageErrorPostActivity.this, MessageErrorPostActivity.this.getResources().getString(R.string.mx_work_circle_comment_error_post_success),
						Toast.LENGTH_SHORT);
				finishWithResult();
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
			}
		});
	}

	class ReasonAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return reasons.size();
		}

		@Override
		public Object getItem(int position) {
			return reasons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call; convertView is not reused.
			View view = View.inflate(MessageErrorPostActivity.this, R.layout.mx_message_error_reason, null);

			ImageView radio = (ImageView) view.findViewById(R.id.mx_vote_option_img_radio);
			ImageView check = (ImageView) view.findViewById(R.id.mx_vote_option_img_check);
			TextView text = (TextView) view.findViewById(R.id.mx_vote_option_text);

			radio.setVisibility(View.VISIBLE);
			// Only the round radio image is used; the check image is always hidden.
			check.setVisibility(View.GONE);
			text.setText(reasons.get(position).getContent());

			// Rows are matched by reason type, not by position, so the checked mark follows
			// selectedReasonType when the list is reloaded.
			if (selectedReasonType == reasons.get(position).getType()) {
				radio.setBackgroundDrawable(getResources().getDrawable(R.drawable.mx_radio_button_checked));
			} else {
				radio.setBackgroundDrawable(getResources().getDrawable(R.drawable.mx_radio_button_unchecked));
			}

			if (reasons.get(position).isPlaceHolder()) {
				radio.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
			} else {
				radio.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
			}

			return view;
		}

	}

	@Override
	public void onLayout(TextView view) {
		// Shortens content until the preview fits in three lines, reading the line count again
		// after each setRichText. Above eight lines it halves the text; otherwise it cuts four
		// characters and adds three dots, a net loss of one character per pass. For example, 200
		// characters at ten lines become 103, and once at eight lines or fewer the length goes
		// 102, 101 and so on.
		while (contentText.getLineCount() > 3) {
			if (contentText.getLineCount() > 8) {
				content = content.substring(0, content.length() / 2);
				content += "...";
				contentText.setRichText(senderPrefix + content);
			} else {
				content = content.substring(0, content.length() - 4);
				content += "...";
				contentText.setRichText(senderPrefix + content);
			}
		}
		// Later layouts would otherwise trim the already shortened text again.
		contentText.removeOnLayoutListener(this);
	}

	private void updateSubmitColor() {
		// Only the text colour changes; the button stays clickable and the click handler does the
		// check.
		if (this.selectedReasonType == -999) {
			submitButton.setTextColor(getResources().getColor(R.color.mx_app_add_confirm_disable));
		} else {
			submitButton.setTextColor(getResources().getColor(R.color.mx_white));
		}
	}

	/**
	 * Only after a successful report does this hand back the message, marked with state 1 and its
	 * body, if it has one, replaced by the error notice.
	 */
	private boolean finishWithResult() {
		// With no successful report, setResult is not called here, so the caller gets the default
		// RESULT_CANCELED with no data.
		if (this.resultCode == Activity.RESULT_OK) {
			Intent data = new Intent();
			if (message != null) {
				message.getMessageItemPO().setState(1);
				if (message.getMessageItemPO().getBody() != null) {
					message.getMessageItemPO().getBody().setRich(getResources().getString(R.string.mx_work_circle_comment_error_text));
				}
				// Sent back under the key "message", not EXTRA_MESSAGE_KEY.
				data.putExtra("message", message);
			}

			this.setResult(this.resultCode, data);
		}

		this.finish();
		return true;
	}
}
