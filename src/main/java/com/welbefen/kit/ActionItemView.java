/*
 * Shows an activity attachment of a circle message as a card with title, time range, location,
 * description, reply deadline, reply counts and an answer button. setupViews must run before
 * bindMessage: it inflates the card, keeps its child views in fields and attaches it to the base
 * layout, and bindMessage then only writes into those fields. bindMessage reads the attachment
 * from the message, decides whether the expired banner and description block show, and labels the
 * answer button from the current user's reply and the deadline. Tapping the button opens an
 * ActionDialog for the same message and listener.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.circle.ActionDialog;
import com.welbefen.kit.internal.circle.plugin.ScheduleStatus;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.ActivityResponsePO;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.view.SpannableTextView;

public class ActionItemView extends CircleMessageRenderer {

	private Context mContext;
	private MessageActionListener listener;

	private View itemView;

	private LinearLayout contentLayout;

	private TextView timeView = null;
	private TextView locationView = null;
	private SpannableTextView descriptionView;
	private TextView confirmView = null;
	private ActivityAttachmentPO activityVO;

	private TextView titleView;

	private LinearLayout expiredLayout;

	private TextView responseView = null;

	private Button answerButton = null;

	public ActionItemView(Context mContext, MessageActionListener listener) {
		this.mContext = mContext;
		this.listener = listener;
	}

	@Override
	public void setupViews(View rootView, RelativeLayout baseLayout) {

		itemView = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_action_item, null);
		contentLayout = (LinearLayout) itemView.findViewById(R.id.schedual_content_layout);
		descriptionView = (SpannableTextView) itemView.findViewById(R.id.desc);
		timeView = (TextView) itemView.findViewById(R.id.schedual_time);
		locationView = (TextView) itemView.findViewById(R.id.schedual_location);
		confirmView = (TextView) itemView.findViewById(R.id.schedual_confirm);
		titleView = (TextView) itemView.findViewById(R.id.schedual_title);
		expiredLayout = (LinearLayout) itemView.findViewById(R.id.action_status_expired);
		responseView = (TextView) itemView.findViewById(R.id.action_response);
		answerButton = (Button) itemView.findViewById(R.id.answer_button);

		baseLayout.addView(itemView);
	}

	@Override
	public void bindMessage(final MessagePO message, boolean isExpand) {

		// Stored in a field and replaced on every bind; when it is null the method returns at
		// once, so the views keep whatever an earlier bind wrote into them.
		activityVO = message.getMessageItemPO().getActivityVO();

		if (activityVO == null) {
			return;
		}

		String title = activityVO.getTitle();

		String startTime = activityVO.getStart(mContext);
		String endTime = activityVO.getEnd(mContext);
		String confirm_end_time = activityVO.getConfirm_end_time(mContext);
		String locaitonStr = activityVO.getLocation(mContext);
		String description = activityVO.getDescription(mContext);

		// The three display strings use the short month-day-hour-minute pattern from resources,
		// while the raw endTime is kept for the overdue check below.
		startTime = DateUtils.formatDateString(startTime, mContext.getString(R.string.mx_date_format_m_d_h_m));
		String endTimeStr = DateUtils.formatDateString(endTime, mContext.getString(R.string.mx_date_format_m_d_h_m));
		String confirmEndTimeStr = DateUtils.formatDateString(confirm_end_time, mContext.getString(R.string.mx_date_format_m_d_h_m));
		// The overdue check reformats the raw end time with the full year-to-second pattern before
		// ScheduleStatus judges it, and only ACTION_OVERDUE shows the expired banner.
		if (ScheduleStatus.ACTION_OVERDUE == ScheduleStatus.getActionStatus(mContext,
		        DateUtils.formatDateString(endTime, mContext.getString(R.string.mx_date_format_y_m_d_h_m_s)))) {
			expiredLayout.setVisibility(View.VISIBLE);
		} else {
			expiredLayout.setVisibility(View.GONE);
		}

		// The title is wrapped in hash signs, so "Picnic" is shown as "#Picnic#".
		titleView.setText("#" + title + "#");

		timeView.setText(startTime + "~" + endTimeStr);

		locationView.setText(locaitonStr);

		// A null, empty or whitespace-only description hides the whole content block, though the
		// text is still set below.
		if (description == null || "".equals(description.trim())) {
			contentLayout.setVisibility(View.GONE);
		} else {
			contentLayout.setVisibility(View.VISIBLE);
		}

		descriptionView.setText(description);

		confirmView.setText(mContext.getString(R.string.mx_lable_circle_action_deadline) + confirmEndTimeStr);

		ActivityResponsePO responses = message.getMessageItemPO().getActivityVO().getResponses();

		// With no responses, or with all three reply lists null, the method stops here, leaving
		// the answer button text, its click handler and the reply counts as an earlier bind left
		// them.
		if (responses == null) {
			return;
		}

		MessageAttributePO yes = responses.getYes();
		MessageAttributePO no = responses.getNo();
		MessageAttributePO maybe = responses.getMaybe();
		if (yes == null && no == null && maybe == null) {
			return;
		}

		// Stays 0 when there is no account or no current identity; the id is compared as a string
		// because the reply lists hold string ids.
		int currentID = 0;
		if (CacheManager.getInstance().getUserAccount() != null && CacheManager.getInstance().getUserAccount().getCurrentIdentity() != null) {
			currentID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
		}
		// Every branch sets the same background, and only the text differs: the modify label if
		// the user's id is in the yes, no or maybe list, otherwise the confirm-now label.
		if (yes != null && yes.getIds().contains(String.valueOf(currentID))) {
			answerButton.setText(mContext.getResources().getString(R.string.mx_modify_selected));
			answerButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
		} else if (no != null && no.getIds().contains(String.valueOf(currentID))) {
			answerButton.setText(mContext.getResources().getString(R.string.mx_modify_selected));
			answerButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
		} else if (maybe != null && maybe.getIds().contains(String.valueOf(currentID))) {
			answerButton.setText(mContext.getResources().getString(R.string.mx_modify_selected));
			answerButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
		} else {
			answerButton.setText(mContext.getResources().getString(R.string.mx_confirm_now));
			answerButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
		}

		// Runs after the branches above, so once the reply deadline has passed the result label
		// replaces whichever label they chose; the deadline is reformatted with "yyyy-M-d
		// HH:mm:ss" so it can be parsed into milliseconds and compared with the clock.
		if (System.currentTimeMillis() > DateUtils.parseDateTime(DateUtils.formatDateString(confirm_end_time, "yyyy-M-d HH:mm:ss"))) {
			answerButton.setText(mContext.getResources().getString(R.string.mx_work_circle_action_status_result));
			answerButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
		}

		answerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog gets the message captured at bind time and closes on a touch outside
				// it.
				ActionDialog dialog = new ActionDialog(mContext, listener, message, R.style.mx_common_dialog);

				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});

		// Arguments go to the format string in the order yes, maybe, no, and a null list counts as
		// 0; for example 3 yes ids, no maybe list and 1 no id give 3, 0, 1.
		responseView.setText(String.format(mContext.getString(R.string.mx_work_circle_action_response), yes == null ? 0 : yes.getIds().size(), maybe == null ? 0 : maybe.getIds().size(), no == null ? 0 : no.getIds().size()));
	}
}
